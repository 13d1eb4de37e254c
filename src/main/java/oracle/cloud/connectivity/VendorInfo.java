/*
 * Carries the vendor details an adapter shows. Every field is a string kept exactly as set and
 * null until set, with no checks, so NLS tokens pass through unchanged.
 */
package oracle.cloud.connectivity;

/**
 * Who makes an adapter, with its release notes and documentation link (may hold NLS tokens).
 */
public class VendorInfo {

  private String name;
  private String description;
  private String releaseNotes;
  /**
   * Held as a plain string, and nothing here checks that it is a well-formed URL.
   */
  private String documentationURL;

  public VendorInfo() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getReleaseNotes() {
    return releaseNotes;
  }

  public void setReleaseNotes(String releaseNotes) {
    this.releaseNotes = releaseNotes;
  }

  public String getDocumentationURL() {
    return documentationURL;
  }

  public void setDocumentationURL(String documentationURL) {
    this.documentationURL = documentationURL;
  }
}
