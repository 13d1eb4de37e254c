/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.messaging.common;

/**
 * Credentials a messaging service client signs in with.
 */
public interface Credentials {
}
