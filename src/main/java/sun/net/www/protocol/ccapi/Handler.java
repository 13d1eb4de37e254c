/*
 * Maps each URL handled by this package to a new CloudConnectivityURLConnection, which resolves
 * the content itself.
 */
package sun.net.www.protocol.ccapi;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return new CloudConnectivityURLConnection(u);
    }
}
