// Stand-in for outside code that is not available here (adapter runtime), written from the project's callers.
package oracle.cloud.adapter;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Base of the shared adapter bundle. It lets callers set the parent bundle, which is then searched
 * for keys this bundle does not hold.
 */
public abstract class CloudAdapterResourceBundleBase extends ListResourceBundle {

  @Override
  public void setParent(ResourceBundle parent) {
    super.setParent(parent);
  }
}
