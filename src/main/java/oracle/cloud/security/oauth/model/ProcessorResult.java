package oracle.cloud.security.oauth.model;

/**
 * The outcome of a connectors.Processor step.
 */
public class ProcessorResult {
}
