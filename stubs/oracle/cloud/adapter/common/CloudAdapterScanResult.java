// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter.common;

/**
 * The outcome of the archive scan for one file: the archive itself or a library it carries.
 */
public class CloudAdapterScanResult {

  private final String fileName;
  private final int noOfFailures;
  private final int noOfWarnings;
  private final int noOfHints;
  private final String reportFilePath;

  CloudAdapterScanResult(String fileName, int noOfFailures, int noOfWarnings, int noOfHints,
                         String reportFilePath) {
    this.fileName = fileName;
    this.noOfFailures = noOfFailures;
    this.noOfWarnings = noOfWarnings;
    this.noOfHints = noOfHints;
    this.reportFilePath = reportFilePath;
  }

  public String getFileName() {
    return fileName;
  }

  public int getNoOfFailures() {
    return noOfFailures;
  }

  public int getNoOfWarnings() {
    return noOfWarnings;
  }

  public int getNoOfHints() {
    return noOfHints;
  }

  /**
   * The report of the whole scan.
   */
  public String getReportFilePath() {
    return reportFilePath;
  }

  /**
   * "PASSED" when the file has no failure, else "FAILED".
   */
  public String getStatus() {
    return noOfFailures == 0 ? CloudAdapterArchiveScan.PASSED : CloudAdapterArchiveScan.FAILED;
  }
}
