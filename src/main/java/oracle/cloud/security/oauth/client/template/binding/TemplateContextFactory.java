/*
 * Builds one JAXB context for AuthTemplate when the class loads and shares it. A creation failure
 * becomes an AssertionError, which stops class initialization.
 */
package oracle.cloud.security.oauth.client.template.binding;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class TemplateContextFactory {

  private static final JAXBContext CONTEXT = createContext();

  private static JAXBContext createContext() {
    try {
      return JAXBContext.newInstance(AuthTemplate.class);
    } catch (JAXBException e) {
      throw new AssertionError(e);
    }
  }

  public static JAXBContext getContext() {
    return CONTEXT;
  }
}
