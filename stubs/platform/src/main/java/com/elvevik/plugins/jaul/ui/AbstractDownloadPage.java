/*
 * Stand-in (platform's update plug-in): a page that offers a product's downloads from its update feed. The feed is
 * read from the page's update URL with its scheme, host and port replaced by the platform.updatesUrl setting, the
 * host becoming the first folder below it, so no run calls the address the code names. Unset, that is this
 * server's /app/updates/, the local stand-in of the feeds, which serves <data folder>/updates/. A feed is an
 * updates.xml update feed: <updateDescriptor baseUrl="..."><entry fileName="..." newVersion="..." fileSize="..."/>
 * ...; #downloadForm offers its entries, and posting it sends the browser to the chosen file (baseUrl, else the
 * feed's own folder, + fileName).
 */
package com.elvevik.plugins.jaul.ui;

import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticatedPage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDownloadPage extends AuthenticatedPage {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractDownloadPage.class);

	/** One file of the feed. */
	public record Download(String fileName, String version, long size, URI uri) {
	}

	@Autowired
	protected I18nService i18nService;

	/** The update feed the downloads are read from. */
	protected abstract String updateUrl();

	protected abstract String productInfo();

	protected abstract String productName();

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		document.title(productName());
		document.getElementById("productName").text(productName());
		document.getElementById("productInfo").text(productInfo());
		List<Download> downloads;
		try {
			downloads = downloads();
		} catch (IOException | RuntimeException e) {
			LOG.warn("Could not read the update feed {}: {}", feed(), e.toString());
			downloads = List.of();
		}
		var select = document.getElementById("download");
		for (var download : downloads)
			select.appendElement("option").val(download.fileName())
					.text(download.fileName() + " (" + download.version() + ", " + (download.size() + 1023) / 1024 + " KiB)");
		if (downloads.isEmpty())
			document.getElementById("downloadButton").attr("disabled", "");
		else
			document.getElementById("noDownloads").remove();
	}

	/** Sends the browser to the chosen file. */
	@Override
	protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		var name = Optional.ofNullable(request.getParameter("download")).orElse("");
		var download = downloads().stream().filter(d -> d.fileName().equals(name)).findFirst();
		if (download.isPresent())
			response.sendRedirect(download.get().uri().toString());
		else {
			showError(document, "jaul", "downloadPage.noSuchDownload");
			generateAuthenticatedContent(document);
		}
	}

	/** The entries of the feed, in its order. */
	protected List<Download> downloads() throws IOException {
		var feed = feed();
		var connection = feed.toURL().openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try (var in = connection.getInputStream()) {
			var xml = Jsoup.parse(in, "UTF-8", feed.toString(), Parser.xmlParser());
			var base = Optional.ofNullable(xml.selectFirst("updateDescriptor")).map(d -> d.attr("baseUrl")).filter(b -> !b.isBlank())
					.map(b -> URI.create(b.endsWith("/") ? b : b + "/")).orElse(feed);
			return xml.select("updateDescriptor > entry").stream().map(e -> new Download(e.attr("fileName"), e.attr("newVersion"),
					e.attr("fileSize").matches("\\d+") ? Long.parseLong(e.attr("fileSize")) : 0, base.resolve(e.attr("fileName")))).toList();
		}
	}

	/** Where the feed of updateUrl() is read from here. */
	protected URI feed() {
		var url = URI.create(updateUrl());
		var base = System.getProperty("platform.updatesUrl", "http://localhost:" + Request.get().getLocalPort() + "/app/updates");
		return URI.create(base.replaceAll("/+$", "") + "/" + url.getHost() + url.getRawPath());
	}
}
