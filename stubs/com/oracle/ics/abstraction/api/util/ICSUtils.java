/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package com.oracle.ics.abstraction.api.util;

import com.oracle.ics.abstraction.api.common.ICSAbstractionException;

/**
 * Platform settings. They are system properties here.
 */
public class ICSUtils {

  /**
   * The setting that holds the URI of the messaging service.
   */
  public static final String OMS_URL_PROPERTY = "oracle.ics.internal.oms.url";

  private ICSUtils() {
  }

  /**
   * The system property of that name, or defaultValue when it is not set.
   */
  public static String getICSPropertyV2(String name, String defaultValue) throws ICSAbstractionException {
    return System.getProperty(name, defaultValue);
  }

  /**
   * The URI of the messaging service: the setting oracle.ics.internal.oms.url, by default
   * http://localhost:8080/messaging. The messaging service is kept in memory, so the URI only
   * names its namespace.
   */
  public static String readOmsUrl() throws ICSAbstractionException {
    return getICSPropertyV2(OMS_URL_PROPERTY, "http://localhost:8080/messaging");
  }
}
