/* Stand-in (web platform): messages shown to the session's user on the next page. */
package com.elvevik.api.ui;

import com.elvevik.api.servlet.Request;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.nodes.Element;

public final class Feedback {

	private static final String MESSAGES = Feedback.class.getName();

	private Feedback() {
	}

	public static void success(String bundle, String key, Object... args) {
		add("alert-success", bundle, key, args);
	}

	public static void error(String bundle, String key, Object... args) {
		add("alert-danger", bundle, key, args);
	}

	/** The messages waiting for the session's next page; each is shown once. */
	@SuppressWarnings("unchecked")
	public static List<Element> take(HttpServletRequest request) {
		var session = request.getSession(false);
		if (session == null)
			return List.of();
		synchronized (Feedback.class) {
			var messages = (List<String[]>) session.getAttribute(MESSAGES);
			session.removeAttribute(MESSAGES);
			return messages == null ? List.of()
					: messages.stream().map(m -> message(m[0], m[1], m[2], (Object[]) Arrays.copyOfRange(m, 3, m.length))).toList();
		}
	}

	/** A message whose text the page pipeline takes from the bundle. */
	public static Element message(String cssClass, String bundle, String key, Object... args) {
		var element = Html.i18n(bundle, key).addClass("alert").addClass(cssClass);
		for (var i = 0; i < args.length; i++)
			element.attr("jad:arg" + i, String.valueOf(args[i]));
		return element;
	}

	@SuppressWarnings("unchecked")
	private static void add(String cssClass, String bundle, String key, Object... args) {
		var session = Request.get().getSession();
		var message = new ArrayList<>(List.of(cssClass, bundle, key));
		Arrays.stream(args).map(String::valueOf).forEach(message::add);
		synchronized (Feedback.class) {
			var messages = (ArrayList<String[]>) session.getAttribute(MESSAGES);
			if (messages == null)
				messages = new ArrayList<>();
			messages.add(message.toArray(new String[0]));
			session.setAttribute(MESSAGES, messages);
		}
	}
}
