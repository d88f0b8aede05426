/* Stand-in (web platform): the JSON answer of an API call that returns no object. */
package com.elvevik.api.json;

public interface RequestStatus {

	boolean isSuccess();

	String getMessage();
}
