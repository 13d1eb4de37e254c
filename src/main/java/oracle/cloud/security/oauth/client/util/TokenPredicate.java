package oracle.cloud.security.oauth.client.util;

/**
 * One segment of a JSON path such as "tokens[2]": the field name and, when the segment has one,
 * the array index.
 */
public class TokenPredicate {
  private String token;

  private int index;

  private boolean predicate;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
    this.predicate = true;
  }

  /**
   * True once an index has been set.
   */
  public boolean hasPredicate() {
    return predicate;
  }
}
