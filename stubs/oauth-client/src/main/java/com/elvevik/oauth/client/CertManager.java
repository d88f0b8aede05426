/* Stand-in (OAuth client library): decides which server certificates an HTTP client trusts. */
package com.elvevik.oauth.client;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public interface CertManager {

	void accept(String encodedKey);

	boolean isAccepted(String encodedKey);

	void reject(String encodedKey);

	void save(String encodedKey);

	SSLContext getSSLContext();

	SSLParameters getSSLParameters();
}
