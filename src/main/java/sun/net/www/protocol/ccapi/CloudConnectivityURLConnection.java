/*
 * Serves the bytes behind a URL from one of two sources. getInputStream first searches the
 * connection properties held by the current ConnectivityServiceContext. Only when that yields
 * nothing does it ask the FileSystemService for the URL's host to read the file named by its path.
 * getContent drains that stream into a String, and logMessage writes FINE records through the
 * context logger captured at construction. connect does no work, so no call order is required.
 */
package sun.net.www.protocol.ccapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.services.FileSystemServiceFactory;
import oracle.tip.tools.ide.adapters.cloud.api.service.AdapterPluginServiceException;
import oracle.tip.tools.ide.adapters.cloud.api.service.FileSystemService;

public class CloudConnectivityURLConnection extends URLConnection {

    /**
     * Stays null when no context existed at construction, and logMessage then skips logging.
     */
    private java.util.logging.Logger logger;
    private static final String UPLOADED_CONTENT_SUFFIX = "content";

    protected CloudConnectivityURLConnection(URL url) {
      super(url);

       //check the logger object
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        if (serviceContext != null) {
            logger = serviceContext.getLogger();
        }
    }

    public void connect() throws IOException {
        
    }

    /**
     * Get the file from connectivity service context
     * if not available then get the file from file system service context
     */
    @Override
    public InputStream getInputStream() throws IOException {
        byte[] content = null;
         ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
         if(serviceContext != null){
            content = getContentFromConnectionProperties(serviceContext);
         }
        // A null from the properties lookup, whether from no context or no matching entry, falls
        // through to the file system service.
        if(content == null)
            content = getSavedContentFromAppInstance();
        if (content != null)
            return new ByteArrayInputStream(content);
        // Reached only when the file system service also gave null; getContent turns this into a
        // FileNotFoundException.
        return null;
    }

    private byte[] getSavedContentFromAppInstance() throws IOException {
        byte[] content = null;

        String urlPath = url.getPath();
        if (urlPath.startsWith("/"))
            urlPath = urlPath.substring(1);

        String instanceCode = url.getHost();
        String attachmentId = urlPath;

        FileSystemService service = FileSystemServiceFactory.getInstance(instanceCode);
        try {
            logMessage("Fetching attachment for " + instanceCode + ", " + attachmentId);
            content = service.readFile(attachmentId);
        }catch(AdapterPluginServiceException e ){
            // Wrapped so the failure surfaces through the IOException that URLConnection callers
            // expect.
            throw new IOException(e);
        }
        return content;

    }

    private byte[] getContentFromConnectionProperties(ConnectivityServiceContext serviceContext) {
        byte[] content = null;
        Properties connectionProperties = (Properties)serviceContext.getContextObject("connectionProperties");
        if (connectionProperties != null && !connectionProperties.isEmpty()) {
          Enumeration<?> propertyNames = connectionProperties.propertyNames();
          while (propertyNames.hasMoreElements()) {
            String propertyName = (String)propertyNames.nextElement();
            // A property whose value equals the whole URL string marks the entry, and its Base64
            // payload sits under that name plus content. For example, wsdl points at the URL and
            // wsdlcontent holds the data.
            if (connectionProperties.getProperty(propertyName).equals(url.toString())) {    
              String encodedContent = (String)connectionProperties.get(propertyName + UPLOADED_CONTENT_SUFFIX);
              if (encodedContent != null) {
                content = Base64.getDecoder().decode(encodedContent);
                // The first match with a payload wins; a match without one keeps the search going.
                break;
              }
            }
          }
        }
        return content;
    }

    private void logMessage(String message) {
        // Logs only when the logger's own level is set to exactly FINE; an inherited null level or
        // a finer setting such as FINEST skips the message.
        if (logger != null && logger.getLevel() != null && logger.getLevel().equals(Level.FINE)) {
            logger.log(Level.FINE, message);
        }
    }

    public Object getContent() throws IOException {
        logMessage("Fetching content for " + getURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = getInputStream()) {
            // getInputStream answers null when there is no content for this URL
            if (is == null)
                throw new FileNotFoundException("No content for " + getURL());
            int read;
            while (true) {
                byte[] buff = new byte[1024];
                read = is.read(buff);
                if (read < 0)
                    break;
                out.write(buff, 0, read);
            }
        }
        // decoded once as a whole, so a character split across two chunks stays whole
        return out.toString();
    }

}
