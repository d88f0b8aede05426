/* Stand-in (web platform): how strictly a scope's requests are checked. */
package com.elvevik.api.auth.oauth2;

public enum Strictness {
	STRICT, LAX
}
