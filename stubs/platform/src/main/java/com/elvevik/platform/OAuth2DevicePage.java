/* Stand-in (web platform): the verification page of the device authorization grant (RFC 8628 section 3.3). A
 * logged-in user enters (or follows a link with) the user code and approves it: the scope's verifyPermissions
 * decides whether this user may, then the request is approved and the scope's onApproved runs (a redirect it
 * throws is followed). */
package com.elvevik.platform;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.RequestPage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "oauth2-device")
public class OAuth2DevicePage extends AuthenticatedPage {

	/** The request attribute naming what a POST came to: approved, unknown or refused. */
	private static final String OUTCOME = OAuth2DevicePage.class.getName() + ".outcome";

	@Autowired
	private OAuth2 oauth2;

	@Override
	public String getUri() {
		return "oauth2-device";
	}

	@Override
	protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response) {
		decide(document, request, response);
		generateAuthenticatedContent(document);
	}

	private void decide(Document document, HttpServletRequest request, HttpServletResponse response) {
		var pending = oauth2.pending(request.getParameter("user_code"));
		if (pending.isEmpty()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			request.setAttribute(OUTCOME, "unknown");
			return;
		}
		var device = pending.get();
		try {
			device.getScope().verifyPermissions(Optional.of(device), getCurrentUser());
		} catch (AccessDeniedException ade) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			request.setAttribute(OUTCOME, "refused");
			document.getElementById("reason").text(String.valueOf(ade.getMessage()));
			return;
		}
		oauth2.approve(device, getCurrentUser());
		request.setAttribute(OUTCOME, "approved");
		device.getScope().onApproved(device);
	}

	@Override
	protected void generateAuthenticatedContent(Document document) {
		var request = Request.get();
		var outcome = request.getAttribute(OUTCOME);
		for (var id : List.of("approved", "unknown", "refused")) {
			if (!id.equals(outcome))
				document.getElementById(id).remove();
		}
		var code = request.getParameter("user_code");
		var pending = "approved".equals(outcome) ? Optional.<OAuth2.DeviceRequest>empty() : oauth2.pending(code);
		pending.ifPresentOrElse(device -> document.getElementById("scope").attr("jad:bundle", device.getScope().getBundle())
				.attr("jad:i18n", device.getScope().getId() + ".name"), () -> document.getElementById("request").remove());
		if ("approved".equals(outcome))
			document.getElementById("approve").remove();
		else
			document.getElementById("user_code").val(code == null ? "" : code);
	}
}
