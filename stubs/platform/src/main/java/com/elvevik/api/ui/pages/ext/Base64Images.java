/* Stand-in (web platform): images given as data URIs or as paths the web server serves. */
package com.elvevik.api.ui.pages.ext;

import java.util.Optional;

public interface Base64Images {

	record Image(String contentType, String extension, byte[] data) {

		public long size() {
			return data.length;
		}
	}

	/** The image of a "data:" URI; empty when the text is not one. */
	Optional<Image> decodeBase64URI(String uri);

	/** The image a URI (data or served path) names. */
	Image decode(String uri);
}
