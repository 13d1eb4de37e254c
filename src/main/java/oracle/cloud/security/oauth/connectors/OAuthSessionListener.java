/*
 * Tracks HTTP sessions for the servlet container. A static counter shared by every listener
 * instance counts sessions created minus sessions destroyed. Each live session is also stored as a
 * ServletContext attribute keyed by its session id, so other code can find a session by id until
 * it is destroyed.
 */
package oracle.cloud.security.oauth.connectors;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * This class listens to create/destroy session action
 */
public class OAuthSessionListener implements HttpSessionListener {

  /**
   * Atomic, so concurrent creations and destructions keep an exact count.
   */
  private static final AtomicInteger totalActiveSessions = new AtomicInteger();

  // soalogger
  protected Logger _soaLogger = Logger.getLogger ("oracle.soa.adapter");

  public OAuthSessionListener() {
    super();
  }

  public static int getTotalActiveSession() {
    return totalActiveSessions.get();
  }

  public void sessionCreated(HttpSessionEvent se) {
    totalActiveSessions.incrementAndGet();
    if (this._soaLogger != null){
      this._soaLogger.log( Level.INFO, "sessionCreated - add one session into counter");
    }
    HttpSession session = se.getSession();
    ServletContext context = session.getServletContext();
    // Registering under the id lets the session be looked up from the context, and
    // sessionDestroyed removes the same key.
    context.setAttribute(session.getId(), session);
  }

  public void sessionDestroyed(HttpSessionEvent se) {
    totalActiveSessions.decrementAndGet();
    if (this._soaLogger != null){
      this._soaLogger.log( Level.INFO, "sessionDestroyed - deduct one session from counter");
    }
    HttpSession session = se.getSession();
    ServletContext context = session.getServletContext();
    context.removeAttribute(session.getId());
  }

}
