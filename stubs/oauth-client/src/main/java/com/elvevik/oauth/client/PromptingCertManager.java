/*
 * Stand-in (OAuth client library): trusts what the JDK trusts; unless strict, a certificate the
 * JDK refuses is trusted when its key (Base64 of the encoded public key) is accepted, or when
 * the user accepts it at a prompt.
 */
package com.elvevik.oauth.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class PromptingCertManager implements CertManager {

	public enum PromptType {
		INFORMATION, WARNING, ERROR
	}

	private final ResourceBundle bundle;
	private final boolean strictSSL;
	private SSLContext sslContext;

	protected PromptingCertManager(ResourceBundle bundle, boolean strictSSL) {
		this.bundle = bundle;
		this.strictSSL = strictSSL;
	}

	public abstract boolean promptForCertificate(PromptType alertType, String title, String content, String path,
			String host, String message);

	protected abstract boolean isToolkitThread();

	protected abstract void runOnToolkitThread(Runnable r);

	@Override
	public synchronized SSLContext getSSLContext() {
		if (sslContext == null) {
			try {
				var tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				var jdk = (X509TrustManager) tmf.getTrustManagers()[0];
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new Trust(jdk) }, null);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return sslContext;
	}

	@Override
	public SSLParameters getSSLParameters() {
		return getSSLContext().getDefaultSSLParameters();
	}

	private boolean prompt(X509Certificate cert, String key) {
		var title = bundle == null ? "Untrusted certificate" : bundle.getString("title");
		var result = new AtomicBoolean();
		Runnable r = () -> result.set(promptForCertificate(PromptType.WARNING, title,
				cert.getSubjectX500Principal().getName(), null, null, key));
		if (isToolkitThread())
			r.run();
		else
			runOnToolkitThread(r);
		return result.get();
	}

	private final class Trust implements X509TrustManager {
		private final X509TrustManager jdk;

		private Trust(X509TrustManager jdk) {
			this.jdk = jdk;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			jdk.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				jdk.checkServerTrusted(chain, authType);
			} catch (CertificateException ce) {
				if (strictSSL)
					throw ce;
				var key = Base64.getEncoder().encodeToString(chain[0].getPublicKey().getEncoded());
				if (isAccepted(key))
					return;
				if (!prompt(chain[0], key))
					throw ce;
				accept(key);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return jdk.getAcceptedIssuers();
		}
	}
}
