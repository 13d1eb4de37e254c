/*
 * Nine independent icon slots: a plain, a muted-gray and a muted-white variant for each of small,
 * medium and large, each with its own getter and setter. No slot falls back to another, so an
 * unset variant stays null and a caller that needs a muted icon must check for null and pick a
 * substitute itself. Setters keep the AppIcon reference they are given, so later changes to that
 * object show through this set.
 */
package oracle.cloud.connectivity;

/**
 * The icons of an adapter in three sizes, each also in muted grey and muted white.
 */
public class AppIconSet {

  /**
   * Plain small icon; its two muted variants follow it, the same order used for medium and large.
   */
  private AppIcon small;
  private AppIcon smallMutedGray;
  private AppIcon smallMutedWhite;
  private AppIcon medium;
  private AppIcon mediumMutedGray;
  private AppIcon mediumMutedWhite;
  private AppIcon large;
  private AppIcon largeMutedGray;
  private AppIcon largeMutedWhite;

  public AppIconSet() {
  }

  public AppIcon getSmall() {
    return small;
  }

  public void setSmall(AppIcon small) {
    this.small = small;
  }

  public AppIcon getSmallMutedGray() {
    return smallMutedGray;
  }

  public void setSmallMutedGray(AppIcon smallMutedGray) {
    this.smallMutedGray = smallMutedGray;
  }

  public AppIcon getSmallMutedWhite() {
    return smallMutedWhite;
  }

  public void setSmallMutedWhite(AppIcon smallMutedWhite) {
    this.smallMutedWhite = smallMutedWhite;
  }

  public AppIcon getMedium() {
    return medium;
  }

  public void setMedium(AppIcon medium) {
    this.medium = medium;
  }

  public AppIcon getMediumMutedGray() {
    return mediumMutedGray;
  }

  public void setMediumMutedGray(AppIcon mediumMutedGray) {
    this.mediumMutedGray = mediumMutedGray;
  }

  public AppIcon getMediumMutedWhite() {
    return mediumMutedWhite;
  }

  public void setMediumMutedWhite(AppIcon mediumMutedWhite) {
    this.mediumMutedWhite = mediumMutedWhite;
  }

  public AppIcon getLarge() {
    return large;
  }

  public void setLarge(AppIcon large) {
    this.large = large;
  }

  public AppIcon getLargeMutedGray() {
    return largeMutedGray;
  }

  public void setLargeMutedGray(AppIcon largeMutedGray) {
    this.largeMutedGray = largeMutedGray;
  }

  public AppIcon getLargeMutedWhite() {
    return largeMutedWhite;
  }

  public void setLargeMutedWhite(AppIcon largeMutedWhite) {
    this.largeMutedWhite = largeMutedWhite;
  }
}
