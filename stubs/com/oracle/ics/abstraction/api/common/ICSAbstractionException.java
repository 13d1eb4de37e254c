/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package com.oracle.ics.abstraction.api.common;

public class ICSAbstractionException extends Exception {

  public ICSAbstractionException(String message) {
    super(message);
  }

  public ICSAbstractionException(String message, Throwable cause) {
    super(message, cause);
  }
}
