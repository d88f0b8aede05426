/* Stand-in (web platform): the product's identity and images. */
package com.elvevik.api.product;

public interface ProductService {

	enum ImageURIFormat {
		/** A path the web server serves. */
		PUBLIC_WEB_URI
	}

	String getLogoResource(ImageURIFormat format);
}
