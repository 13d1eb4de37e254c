// Stand-in for outside code that is not available here (the adapter SDK), written from the
// project's callers.
package oracle.tip.tools.ide.adapters.cloud.api.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.tip.tools.ide.adapters.cloud.impl.metadata.wsdl.WSDLMetadataParser;

/**
 * The metadata parsers by media type.
 */
public class MetadataParserRegistry {

  private static final Map<String, Object> PARSERS = new ConcurrentHashMap<String, Object>();

  static {
    PARSERS.put("application/wsdl+xml", new WSDLMetadataParser());
  }

  /**
   * @return the parser of the media type, or null when there is none
   */
  public static Object getParser(String mediaType) {
    return PARSERS.get(mediaType);
  }
}
