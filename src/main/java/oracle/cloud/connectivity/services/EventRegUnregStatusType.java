/*
 * Outcomes of registering and unregistering an event subscription, each with a numeric code and a
 * message. Codes 0, 1 and 2 repeat across the two operations, so compare constants, not codes, to
 * tell them apart.
 */
package oracle.cloud.connectivity.services;

public enum EventRegUnregStatusType {
	
	REGTRATION_SUCCESS(0, "Event subscription is successfull"), 
	REGTRATION_FAILURE(1, "Event subscription has failed"), 
	REGTRATION_NOTSUPPORTED(2 , "Event subscription is not supported"),
	UNREGTRATION_SUCCESS(0, "Event un-subscription is successfull"), 
	UNREGTRATION_FAILURE(1, "Event un-subscription has failed"), 
	UNREGTRATION_NOTSUPPORTED(2 , "Event un-subscription is not supported");
	
	private String statusPhrase;

	private int statusCode;

	private EventRegUnregStatusType(int statusCode, String statusPhrase) {
		this.statusCode = statusCode;
		this.statusPhrase = statusPhrase;

	}

	public int getStatusCode() {
		return statusCode;
	}


	public String getStatusPhrase() {
		return statusPhrase;
	}


}
