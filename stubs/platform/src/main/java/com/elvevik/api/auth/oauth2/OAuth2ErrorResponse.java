/* Stand-in (web platform): an OAuth 2.0 error body (RFC 6749 section 5.2). */
package com.elvevik.api.auth.oauth2;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OAuth2ErrorResponse(String error, @JsonProperty("error_description") String errorDescription) {
}
