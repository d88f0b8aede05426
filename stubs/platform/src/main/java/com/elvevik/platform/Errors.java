/* Stand-in (web platform): what a failed request answers. A thrown redirect is followed; other failures answer
 * their status with the message (bundle messages in their text; a FileNotFoundException is 404); a missing Authorization
 * header asks for a bearer token. */
package com.elvevik.platform;

import com.elvevik.api.auth.oauth2.ResponseEntityException;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.Redirect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.MissingRequestHeaderException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class Errors {

	private static final Logger LOG = LoggerFactory.getLogger(Errors.class);

	@Autowired
	private I18nService i18n;

	/** A refusal's text: a bundle message (ObjectException, ValidationException) in the locale, else its own message. */
	public static String message(I18nService i18n, Throwable exception, Locale locale) {
		if (exception instanceof ObjectException oe)
			return i18n.format(oe.getBundle(), locale, oe.getKey(), oe.getArgs());
		if (exception instanceof ValidationException ve)
			return i18n.format(ve.getBundle(), locale, ve.getKey(), ve.getArgs());
		return exception.getMessage();
	}

	@ExceptionHandler(Redirect.class)
	public void redirect(Redirect redirect, HttpServletResponse response) throws IOException {
		response.sendRedirect(redirect.getUri());
	}

	@ExceptionHandler(ResponseEntityException.class)
	public ResponseEntity<?> entity(ResponseEntityException exception) {
		return exception.getEntity();
	}

	@ExceptionHandler(Exception.class)
	public void error(Exception exception, HttpServletRequest request, HttpServletResponse response) throws IOException {
		int status;
		var message = message(i18n, exception, request.getLocale());
		if (exception instanceof MissingRequestHeaderException missing && missing.getHeaderName().equals("Authorization"))
			response.setHeader("WWW-Authenticate", "Bearer realm=\"platform\"");
		if (exception instanceof ErrorResponse spring)
			status = spring.getStatusCode().value();
		else if (exception instanceof UnauthorizedException) {
			status = HttpServletResponse.SC_UNAUTHORIZED;
			response.setHeader("WWW-Authenticate", "Basic realm=\"platform\"");
		} else if (exception instanceof AccessDeniedException)
			status = HttpServletResponse.SC_FORBIDDEN;
		else if (exception instanceof ObjectNotFoundException || exception instanceof FileNotFoundException)
			status = HttpServletResponse.SC_NOT_FOUND;
		else if (exception instanceof ObjectException || exception instanceof ValidationException
				|| exception instanceof IllegalStateException || exception instanceof IllegalArgumentException)
			status = HttpServletResponse.SC_BAD_REQUEST;
		else
			status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		if (status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
			LOG.error("{} failed.", request.getRequestURI(), exception);
		else
			LOG.info("{} answered {}: {}", request.getRequestURI(), status, message);
		response.sendError(status, message);
	}
}
