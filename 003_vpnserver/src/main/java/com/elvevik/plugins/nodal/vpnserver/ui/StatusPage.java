/*
 * Renders the status page for one VPN device. It loads the device and the VPN configuration,
 * writes the device details, allowed IPs, owner link and client link into fixed elements of the
 * page template, and removes the template blocks that do not apply. Live peer data from the
 * network state drives the remote address and handshake sections, and the connection check drives
 * the status badge. The body data attributes, the delete button's uuid and CSRF token, and the
 * amCharts scripts give the client-side vpn.js and chart code what it needs.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.plugins.nodal.vpnserver.Driver;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.NetworkDeviceService;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.NetworkStateService;
import com.elvevik.plugins.nodal.vpnserver.TimedNetworkClient;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "vpn-status/{uuid}")
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class StatusPage extends AuthenticatedPage {

	@Autowired
	private NetworkDeviceService networkDeviceService;
	
	@Autowired
	private NetworkStateService networkStateService;

	@Autowired
	private NetworkService networkService;

	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private BootstrapThemeService themeResolver; 

	@Autowired
	private SessionUtils sessionUtils; 
	
	@Autowired
	private Driver driver;
	
	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;
	
	// Identifier of the device shown; it is used for the device lookup and copied onto the delete
	// button.
	private String uuid;
	
	@Override
	public String getUri() {
		return "vpn-status";
	}
	
	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		
		PageHelper.appendHeadScript(document, "/app/content/js/vpn.js");
		
		// All lookups run inside the permission service's user context, which try-with-resources
		// closes when rendering ends, including when an exception is thrown.
		try(var ctx = permissionService.userContext()) {
			
			VPNConfiguration vpnOptions = config.getObject(VPNConfiguration.class);
			
			NetworkDevice dev = networkDeviceService.getObjectByUUID(uuid);

			Map<String, String> bodyData = document.body().dataset();
			bodyData.put("pubkey", dev.getPublicKey());
			bodyData.put("uuid", dev.getUuid());
			// Converts the configured megabytes per second into bytes per second by multiplying by
			// one million, so a setting of 10 becomes 10000000.
			bodyData.put("tx-max", String.valueOf(vpnOptions.getUploadMbytesPerSec() * 1000L * 1000L));
			bodyData.put("rx-max", String.valueOf(vpnOptions.getDownloadMbytesPerSec() * 1000L * 1000L));
			
			document.getElementById("pubkey").attr("value", dev.getPublicKey());
			
			document.getElementById("address").text(dev.getIpAddress());
			document.getElementById("deviceName").text(dev.getDeviceName());
			
			
			var allowedIps = document.getElementById("allowedIps");
			// Adds one list item for each address the driver calculates for this device.
			for(var ip: driver.calculateRemoteAllowedIps(dev)) {
				allowedIps.appendElement("li").text(ip).addClass("list-group-item");
			}
			
			var userEl = document.getElementById("user");
			userEl.attr("href", "/app/ui/view/adminUser/" + dev.getUser().getUuid());
			userEl.text(dev.getUser().getDisplayName());
			
			var clientEl = document.getElementById("client");
			clientEl.attr("href", "/app/ui/view/siteClient/" + dev.getClient().getUuid());
			clientEl.text(dev.getClient().getName());
			
			var states = networkStateService.get(dev.getClient().getNetwork()).vpn();
			
			// When the network state has no peer for the device's public key, the last-handshake
			// block is removed and the remote address shows the translated no-address message; the
			// no-handshake block stays.
			states.information().peer(dev.getPublicKey()).ifPresentOrElse(peer -> {
				
				
				peer.remoteAddress().ifPresentOrElse(addr -> 
					document.getElementById("remoteAddress").text(addr.getHostString() + ":" + addr.getPort())
				, () ->
					document.getElementById("remoteAddress").attr("jad:bundle",  "networkClients").attr("jad:i18n", "statusPage.noAddress")
				);
				
				var timems = peer.lastHandshake().toEpochMilli();
				// A handshake time of epoch zero means no handshake has happened. An unauthorized
				// device then loses both handshake blocks, while an authorized one keeps the
				// no-handshake notice.
				if (timems == 0) {
					document.getElementById("lastHandshakeContainer").remove();
					if(!dev.isAuthorized())
						document.getElementById("noHandshakeContainer").remove();
				}
				else {
					document.getElementById("noHandshakeContainer").remove();
					// The date is formatted in the JVM default locale's date-time style.
					document.getElementById("lastHandshake").html(DateFormat.getDateTimeInstance().format(new Date(timems)));
				}
				
				
			}, () -> {
				document.getElementById("lastHandshakeContainer").remove();
				document.getElementById("remoteAddress").attr("jad:bundle",  "networkClients").attr("jad:i18n", "statusPage.noAddress");
			});
				
			// Only timed clients have an expiry; for any other client the expiry block is removed.
			if(dev.getClient() instanceof TimedNetworkClient tc) {	
				tc.getExpiryTime(dev, null);
				document.getElementById("expiry").text(DateFormat.getDateTimeInstance().format(new Date(tc.getExpiryTime(dev, null).toEpochMilli())));
			}
			else {
				document.getElementById("expiryContainer").remove();
			}
			
			var deleteDevice = document.getElementById("deleteDevice");
			deleteDevice.dataset().put("uuid", uuid);
			// The delete button carries the device uuid and a CSRF token set up under the
			// networkDevices key, for the client script to send with the delete request.
			deleteDevice.dataset().put("csrftoken", sessionUtils.setupCSRFToken(Request.get(), "networkDevices"));
			
			// Authorized devices keep the public key block and unauthorized ones keep the
			// no-public-key block, so exactly one of the two remains.
			if(dev.isAuthorized()) {
				document.getElementById("noPublicKeyContainer").remove();
			}
			else {
				document.getElementById("publicKeyContainer").remove();
			}
			
			if(networkService.isConnected(dev)) {
				document.getElementById("statusText").attr("jad:i18n", "status.active");
				document.getElementById("statusIcon").addClass("text-success");
			}
			else {
				// Offline devices swap the badge background from success to warning and give the
				// icon the matching warning colour.
				document.getElementById("statusText").attr("jad:i18n", "status.offline").removeClass("bg-success").addClass("bg-warning");
				document.getElementById("statusIcon").addClass("text-warning");
			}
			
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/radar.js");
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
			// The dark amCharts theme is loaded only when the current Bootstrap theme is dark.
			if(themeResolver.getTheme().isDark()) {
				PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Dark.js");
			}
		}
	}

}
