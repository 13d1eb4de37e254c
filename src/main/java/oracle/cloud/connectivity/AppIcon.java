/*
 * Bean for a single icon: a free-text description, the location to load it from, and its image
 * format.
 */
package oracle.cloud.connectivity;

/**
 * One icon of an adapter: where to load it and its format.
 */
public class AppIcon {

  private String description;
  private String iconURL;
  /**
   * Held as the AppIconType enum, so only its constants or null can be stored; it stays null until
   * set.
   */
  private AppIconType iconType;

  public AppIcon() {
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getIconURL() {
    return iconURL;
  }

  public void setIconURL(String iconURL) {
    this.iconURL = iconURL;
  }

  public AppIconType getIconType() {
    return iconType;
  }

  public void setIconType(AppIconType iconType) {
    this.iconType = iconType;
  }
}
