/* Stand-in (web platform): the product's logo, images given as data URIs or served paths, the colour theme and
 * the plug-ins' messages from i18n/<bundle>.properties on their class path. */
package com.elvevik.platform;

import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.ui.pages.ext.Base64Images;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaTypeFactory;
import org.springframework.stereotype.Component;

@Component
public class Content implements ProductService, Base64Images, BootstrapThemeService, I18nService {

	private static final String CONTENT = "/app/content/";

	@Autowired
	private ApplicationContext context;

	@Override
	public String getLogoResource(ImageURIFormat format) {
		return CONTENT + "logo.svg";
	}

	@Override
	public Optional<Image> decodeBase64URI(String uri) {
		if (uri == null || !uri.startsWith("data:") || !uri.contains(";base64,"))
			return Optional.empty();
		var type = uri.substring(5, uri.indexOf(';'));
		var data = Base64.getDecoder().decode(uri.substring(uri.indexOf(";base64,") + 8));
		return Optional.of(new Image(type, type.substring(type.indexOf('/') + 1).split("\\+")[0], data));
	}

	@Override
	public Image decode(String uri) {
		return decodeBase64URI(uri).orElseGet(() -> {
			if (!uri.startsWith(CONTENT))
				throw new IllegalArgumentException("Not an image this server has: " + uri);
			try (var in = context.getClassLoader().getResourceAsStream("content/" + uri.substring(CONTENT.length()))) {
				if (in == null)
					throw new FileNotFoundException(uri);
				var type = MediaTypeFactory.getMediaType(uri).map(Object::toString).orElse("application/octet-stream");
				return new Image(type, uri.substring(uri.lastIndexOf('.') + 1), in.readAllBytes());
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
		});
	}

	@Override
	public Theme getTheme() {
		return () -> false;
	}

	/** The message, or the key itself when the bundle has none. */
	@Override
	public String format(String bundle, Locale locale, String key, Object... args) {
		try {
			var text = ResourceBundle.getBundle("i18n." + bundle, locale, context.getClassLoader()).getString(key);
			return args.length == 0 ? text : MessageFormat.format(text, args);
		} catch (MissingResourceException mre) {
			return key;
		}
	}
}
