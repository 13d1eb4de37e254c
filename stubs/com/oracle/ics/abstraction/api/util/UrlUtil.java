/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package com.oracle.ics.abstraction.api.util;

import oracle.jrf.PortabilityLayerException;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

/**
 * URLs of the server.
 */
public class UrlUtil {

  public UrlUtil() {
    super();
  }

  /**
   * The base URL of the admin server's HTTP port, e.g. http://localhost:8080.
   */
  public String getAdminServerHttpPort() throws PortabilityLayerException {
    ServerPlatformSupport platform = ServerPlatformSupportFactory.getInstance();
    return platform.getPortConfig(platform.getAdminServerName()).getHttpPort().getURLString();
  }
}
