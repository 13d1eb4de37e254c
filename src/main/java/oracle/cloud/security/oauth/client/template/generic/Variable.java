package oracle.cloud.security.oauth.client.template.generic;

/**
 * A named value of a template message, such as a header or a query param. Its value may be a
 * placeholder that resolve replaces.
 */
public class Variable implements ResolveAble<Variable> {
  private String name;

  private String value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public Variable resolve(Resolver resolver) {
    value = resolver.resolve(value);
    return this;
  }
}
