/* Stand-in (web platform): a successful request status, or a failed one with its message. */
package com.elvevik.api.json;

public class RequestStatusImpl implements RequestStatus {

	private final boolean success;
	private final String message;

	public RequestStatusImpl() {
		this(true, null);
	}

	public RequestStatusImpl(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
