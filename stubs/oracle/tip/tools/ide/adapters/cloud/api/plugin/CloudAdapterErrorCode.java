// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The SDK error codes. Each message is kept under its code in CloudAdapterErrorBundle.
 */
public enum CloudAdapterErrorCode implements ErrorCode {
  ERR_APPLICATION_ERROR("0001"),
  ERR_PARSING_ERROR("0002"),
  ERR_HOST_UNREACHABLE("0003"),
  ERR_AGENT_UNAVAILABLE("0004"),
  ERR_REGISTRATION("0005"),
  ERR_ADAPTERS_SEARCH("0006"),
  ERR_ADAPTER_NOTFOUND("0007"),
  ERR_OMCS_CONNECTIVITY("0008"),
  ERR_DEPLOYMENT_FORMAT("0011"),
  ERR_MISSING_DEPLOYMENTCONFIG("0012"),
  ERR_PREINSTALLED_CONFLICT("0013"),
  ERR_VAL_PLUGIN_FAILED("0014"),
  ERR_INVALID_KEY("0015"),
  ERR_PERSISTENCE_QUERY("0016"),
  ERR_PERSISTENCE_SAVE("0017"),
  ERR_GENERIC_UPLOAD("0018"),
  ERR_UNAUTHORIZED_DEPLOYMENT("0019"),
  ERR_SCAN_FAILED("0020");

  private static final String BUNDLE = "oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorBundle";

  private final String code;

  private CloudAdapterErrorCode(String number) {
    this.code = "CASDK-" + number;
  }

  public String getErrorCode() {
    return code;
  }

  public String getResourceBundle() {
    return BUNDLE;
  }

  public String getMessageId() {
    return code;
  }

  /**
   * The message under messageId in the bundle, with {0}, {1}... replaced by args.
   */
  public static String getLocalizedMessage(String bundle, String messageId, String[] args) {
    String pattern = ResourceBundle.getBundle(bundle).getString(messageId);
    return MessageFormat.format(pattern, (Object[]) args);
  }
}
