/*
 * Deprecated endpoints kept for older VPN clients: the brand logo as raw image bytes, branding
 * details as JSON, a check of whether a peer public key still exists, and a page that only raises
 * an error. The logo comes from the stored brand configuration when it holds a base64 data URI,
 * and from the product's default logo resource otherwise. The branding response points clients
 * back at the logo endpoint whenever a custom logo is set, so the two endpoints read the same
 * stored logo field.
 */
package com.elvevik.plugins.nodal.vpnserver.controllers;

import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.product.ProductService.ImageURIFormat;
import com.elvevik.api.ui.pages.ext.Base64Images;
import com.elvevik.plugins.branding.BrandConfiguration;
import com.elvevik.plugins.features.LicenseConfigurationService;
import com.elvevik.plugins.nodal.vpnserver.NetworkDeviceService;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Extension
@Controller
public class VPNLegacyController extends AuthenticatedController {
	
	public static record RequestStatus(boolean success, String message) {}
	public static record AuthenticationRequired(boolean success, FormTemplate formTemplate) {}
	public static record InputField(String label, InputFieldType type, String defaultValue) {}
	public static record FormTemplate(String resourceKey, InputField... inputFields) {}
	public static enum InputFieldType {a, p, text}
	/**
	 * JSON body of branding(), which always sets success to true and message to null.
	 */
	public static record Branding(boolean success, String message, String logo, BrandingInfo resource) {}
	public static record BrandingInfo(String background, String foreground, String name) {}
	
	static Logger LOG = LoggerFactory.getLogger(VPNLegacyController.class);
	
	@Autowired
	private NetworkDeviceService networkDeviceService; 
	
	@Autowired
	private ProductService productService; 
	
	@AutowiredExtension
	private LicenseConfigurationService licenseConfigurationService;
	
	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config; 
	
	@Autowired
	private SingletonObjectDatabase<BrandConfiguration> brandConfig; 
	
	@Autowired
	private Base64Images base64Images; 
	
	@Autowired
	private App appService; 
	

	@RequestMapping(value = "/app/api/brand/logo", method = RequestMethod.GET)
	@ResponseBody
	@Deprecated
	public void logo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		var brandOptions = brandConfig.getObject(BrandConfiguration.class);
		var logo = brandOptions.getLogo();
		// An empty result means the stored logo is not a decodable base64 data URI, so the product
		// default is served instead.
		var b64imgOr = base64Images.decodeBase64URI(logo);
		
		if(b64imgOr.isPresent()) {
			var b64img = b64imgOr.get();
			response.setContentType(b64img.contentType());
			response.setContentLengthLong(b64img.size());
			// The download file name takes the decoded image's extension in lower case, for
			// example logo.png.
			response.setHeader("Content-Disposition", "attachment; filename=logo." + b64img.extension().toLowerCase());
			try(var out = response.getOutputStream()) {
				out.write(b64img.data());
			}
		} else {
			// This path sets no Content-Disposition and leaves the output stream to the container
			// to close.
			var img = base64Images.decode(productService.getLogoResource(ImageURIFormat.PUBLIC_WEB_URI));
			response.setContentType(img.contentType());
			response.setContentLengthLong(img.size());
			response.getOutputStream().write(img.data());
		}		
	}
	
	@RequestMapping(value = "/app/api/brand/info", method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@Deprecated
	public Branding branding(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		var vpnOptions = config.getObject(VPNConfiguration.class);
		var brandOptions = brandConfig.getObject(BrandConfiguration.class);
		var logo = brandOptions.getLogo();
		
		// With no custom logo, clients get the product logo's public URI; otherwise they get the
		// logo endpoint above, which decodes the stored value.
		if(StringUtils.isBlank(logo)) {
			logo = productService.getLogoResource(ImageURIFormat.PUBLIC_WEB_URI);
		} else
			logo = "/app/api/brand/logo";
		
		// The licensee name fills the brand name shown by the client.
		var licensee = licenseConfigurationService.getLicensee();
		
		return new Branding(true, null, logo,
				new BrandingInfo(vpnOptions.getClientAccent(),
						vpnOptions.getClientForeground(), licensee));
	}
	
	@RequestMapping(value = "/app/api/peers/check/**", method = RequestMethod.GET,
			produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	@Deprecated
	public void validate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The key is everything after the context path plus "/api/peers/check/"; with context
		// "/app" and URI "/app/api/peers/check/abc=" the split yields "abc=".
		var publicKey = request.getRequestURI().split(
				request.getContextPath() + "/api/peers/check/")[1];
		
		try {
			// The device itself is discarded; only whether the lookup succeeds decides 200 or 410
			// Gone.
			networkDeviceService.getDeviceByPublicKey(publicKey);
			response.sendError(200);
		} catch(ObjectNotFoundException onfe) {
			response.sendError(HttpServletResponse.SC_GONE);
		}
	}
	
	@RequestMapping(value = "/app/logonBoxVPNClient", method = RequestMethod.GET,
			produces = { MediaType.TEXT_HTML_VALUE })
	@Deprecated
	public void versionError(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Always throws, so clients that still request this page receive an error that tells them
		// to upgrade.
		throw new UnsupportedOperationException("This server is incompatible with ELVEVIK or LogonBox VPN clients of less than version 3.1.0. Please upgrade your client.");
	}
}
