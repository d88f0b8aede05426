/* Stand-in (web platform): a pending OAuth 2.0 authorization request. */
package com.elvevik.api.auth.oauth2;

public interface OAuth2Request {
}
