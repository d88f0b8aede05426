/*
 * Renders the current user's VPN overview from a template inside the main element. The first
 * section clones a list-item template for up to five of the user's devices, showing the address,
 * the last handshake, the connection status and a link to the device's status page. If the user
 * has no devices, it shows a notice with a launch link for the default client instead. The second
 * section clones another template for every network client assigned to the user, with an icon
 * chosen by client type and the client's configuration URL. Both sections run inside the user
 * permission context.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.Session;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.nodal.vpnserver.NetworkClient;
import com.elvevik.plugins.nodal.vpnserver.NetworkClientService;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.NetworkDeviceService;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.NetworkStateService;
import com.elvevik.plugins.nodal.vpnserver.Site2SiteNetworkClient;
import com.elvevik.plugins.nodal.vpnserver.TimedNetworkClient;
import com.elvevik.plugins.nodal.vpnserver.WireGuardNetworkClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "vpn-devices")
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "help", "i18n" } )
@PageMenu(parent = "390a4865-e96a-4382-929f-ab0db0591fe7", icon = "fa-laptop-mobile", withoutPermission = "tenant.read", weight = 5, path = "/app/ui/vpn-devices", bundle = "networkDevices", i18n = "yourDevices.name")
public class YourDevicesPage extends AuthenticatedPage {

	@Autowired
	private NetworkDeviceService networkDeviceService;

	@Autowired
	private NetworkStateService networkStateService;

	@Autowired
	private NetworkClientService networkClientService;

	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private I18nService i18nService;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private AssignableObjectDatabase<NetworkClient> networkClientDatabase;

	@Override
	public String getUri() {
		return "vpn-devices";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		

		var element = document.getElementsByTag("main").first();
		

		try(var ctx = permissionService.userContext()) {
			
			var user = permissionService.getCurrentUser();
			
			var yourDevices = element.getElementById("yourDevices");
			var liTemplate = yourDevices.getElementById("yourDevicesItem");
			// The template is detached before cloning, so only filled copies appear in the list.
			liTemplate.remove();
			var count = 0;
			
			for (NetworkDevice dev : networkDeviceService.listDevicesForUser(permissionService.getCurrentUser())) {

				// The counter rises before the check, so the sixth device raises it to 6 and stops
				// the loop. At most five devices are rendered, and count stays zero only when the
				// user has no devices.
				if (++count > 5)
					break;

				var el = liTemplate.clone();
				yourDevices.appendChild(el);
				
				el.getElementById("ipAddress").text(dev.getIpAddress());
				networkStateService.get(dev.getClient().getNetwork()).vpn().information().peer(dev.getPublicKey()).ifPresentOrElse(peer -> {
					var timems = peer.lastHandshake().toEpochMilli();
					// Epoch zero means no handshake yet, so the last-seen line is dropped; the
					// same happens when the network state has no peer for the key.
					if (timems == 0) {
						el.getElementById("lastSeen").remove();
					} else {
						
						// Both the message and the date use the JVM default locale, not the
						// request's locale.
						el.getElementById("lastSeen").html(i18nService.format("networkDevices", Locale.getDefault(), "yourDevices.lastSeen", DateFormat.getDateTimeInstance().format(new Date(timems))));
					}

				}, () -> {
					el.getElementById("lastSeen").remove();
				});
				
				el.getElementById("statusIcon").addClass(styleForStatus(networkService.isConnected(dev)));
				el.getElementById("deviceName").text(dev.getDeviceName()).attr("href",  "/app/ui/vpn-status/" + dev.getUuid());
			}

			// With no devices, the list is removed and the noDevices block gets a launch link to
			// the default client. Any exception while resolving that client removes the link
			// instead of failing the page.
			if (count == 0) {

				try {
					element.getElementById("launchLink").attr("href", "launch-vpn/" + networkClientService.getDefaultClient().getUuid());
				}
				catch(Exception e) {
					element.getElementById("launchLink").remove();
				}
				
				yourDevices.remove();
			} else {
				element.getElementById("noDevices").remove();
			}
			
			/*
			 * Render the configurations the user has the ability to use.
			 */
			
			var yourConfigurations = element.getElementById("yourConfigurations");
			liTemplate = yourConfigurations.getElementById("yourConfigurationsItem");
			liTemplate.remove();
			
			// The current request is fetched once and reused for every configuration URL.
			var req = Request.get();
			for(var client : networkClientDatabase.getAssignedObjects(NetworkClient.class, user)) {
				
				var el = liTemplate.clone();
				yourConfigurations.appendChild(el);
				
				var icon = el.getElementById("typeIcon");
				// The checks run in order and the first match picks the icon; a client of none of
				// these types gets the user-shield icon.
				if(client instanceof Site2SiteNetworkClient) {
					icon.addClass("fa-solid").addClass("fa-buildings");
				}
				else if(client instanceof TimedNetworkClient) {
					icon.addClass("fa-solid").addClass("fa-clock");
				}
				else if(client instanceof WireGuardNetworkClient) {
					icon.addClass("fa-solid").addClass("fa-seal");
				}
				else {
					icon.addClass("fa-solid").addClass("fa-user-shield");
				}
				
				var tenant = tenantService.getCurrentTenant();
				// The last argument is true for the system tenant or when the session is not
				// impersonating, so it is false only for an impersonating session in a non-system
				// tenant.
				var url = client.calcURL(user, tenant, req, tenant.isSystem() || !Session.get().isImpersontating()).toExternalForm();
				el.getElementById("configurationName").text(client.getName());
				el.getElementById("configurationURLLink").attr("href", url);
				el.getElementById("configurationURL").text(url);
			}
			
		}
	}

	// Connected devices get the network icon with the success text colour and all others get the
	// danger colour.
	static String styleForStatus(boolean connected) {
		if(connected) {
			return "fa-solid fa-network-wired text-success";
		}
		else {
			return "fa-solid fa-network-wired text-danger";
		}
	}
}
