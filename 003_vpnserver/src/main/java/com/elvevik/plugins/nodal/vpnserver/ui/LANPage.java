/*
 * Renders and handles the LAN settings form of the VPN server for the selected node, which is
 * either this host or a remote node agent. A POST first records the chosen node. Only when that
 * choice is unchanged does it apply the posted interface checkboxes and default gateway through
 * the current platform service, and then it re-renders with generateAuthenticatedContent.
 * Rendering fills the node selector according to the VPN mode, shows the hostname and external
 * addresses, and clones the lanItem template once for each LAN interface. The static
 * INTERFACE_GATEWAYS preferences keep each interface's last known gateway address between renders,
 * so the form can offer it again.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import static com.elvevik.plugins.nodal.vpnserver.ip.IpUtils.removeInterfaceIfPresent;
import static java.util.Optional.ofNullable;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.nodal.core.lib.InterfaceAddressInfo;
import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.PlatformService.Gateway;
import com.elvevik.plugins.nodal.vpnserver.NetworkInterfaceService;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration.VPNMode;
import com.elvevik.plugins.nodal.vpnserver.ip.IpUtils;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "lan")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "help", "i18n" })
@PageMenu(feature = "networks", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-ethernet", weight = 1000, path = "/app/ui/lan", bundle = "lan", i18n = "lan.name", withPermission = "networks.read")
public class LANPage extends AuthenticatedPage {

	private static Logger LOG = LoggerFactory.getLogger(LANPage.class);

	// Persistent per-user preferences keyed by interface native name, holding the last gateway
	// address seen on that interface. They are written while the current gateway row is rendered
	// and read back into every row's last-set-gateway data attribute.
	private static final Preferences INTERFACE_GATEWAYS = Preferences.userNodeForPackage(LANPage.class);

	public static final String RESOURCE_KEY = "lan";
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private NetworkInterfaceService networkInterfaceService;

	@Autowired
	private VPNNodeAgentService nodeAgentService;

	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;

	public String getUri() {
		return "lan";
	}

	@Override
	protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		try {
			var gwIface = request.getParameter("defaultGateway");
			var gwAddr = request.getParameter("gatewayAddress");
			var nodeName = request.getParameter("node");
			// Every node and platform call below runs inside the user's permission context, which
			// try-with-resources closes afterwards.
			try(var ctx = permissionService.userContext()) {
				// The previous node is captured before set or clear so the two can be compared
				// afterwards. A missing node parameter throws at the equals call below and ends in
				// the outer catch, which shows the LAN error.
				var currentNode = VPNNodeAgent.get().orElse(null);
				if(nodeName.equals("local")) {
					VPNNodeAgent.clear();
				}
				else {
					VPNNodeAgent.set(nodeAgentService.getNodeAgentByName(nodeName));
				}
				
				
				// Only process if nodes are unchanged
				if(Objects.equals(currentNode, VPNNodeAgent.get().orElse(null))) {
					nodeAgentService.currentPlatformService().ifPresent(platformService -> {
						
						var allLANInterfaceAddresses = networkInterfaceService.allLANInterfaceAddresses(platformService).toList();
						// With a single LAN interface the checkboxes are rendered disabled and so
						// are not posted; reading them here would switch the only interface off,
						// so it is left untouched.
						if(allLANInterfaceAddresses.size() > 1) {
							allLANInterfaceAddresses.forEach(nif -> {
								// Unchecked boxes are not posted, so a missing iface-<name>
								// parameter sets that interface to false.
								networkInterfaceService.setServerLANInterface(platformService, nif.nativeName(), "on".equals(request.getParameter( "iface-" + nif.nativeName())));
							});
						}
						else {
							LOG.info("Single LAN interface, it will always be considered as VPN accessible");
						}
	
						var currentGateway = platformService.defaultGateway();
						var vpnConfig = config.getObject(VPNConfiguration.class);
						// A disabled gateway radio (a single adapter, or one that is down) is not
						// posted, so the gateway then keeps its interface.
						var iface = gwIface == null ? currentGateway.map(Gateway::nativeIface).orElse("") : gwIface;
						// A change is applied when the interface differs from the current
						// gateway's, or when it matches and the address differs. For example,
						// current eth0 with address A and posted eth0 with address B takes the
						// inner branch, while posted eth1 takes the outer branch whatever the
						// address. With no current gateway both sides fall back to "".
						if(Objects.equals(iface, currentGateway.map(Gateway::nativeIface).orElse(""))) {
							if(!Objects.equals(gwAddr, currentGateway.map(Gateway::address).orElse(""))) {
								/* Gateway address change on same interface */
								changeGateway(iface, gwAddr, platformService, vpnConfig);
							}
						}
						else {
							/* Gateway interface change */
							changeGateway(iface, gwAddr, platformService, vpnConfig);
						}
					});
				
					// Shown only when the form was applied. A node switch just re-renders the
					// newly selected node, because the posted fields described the previous node's
					// interfaces.
					showInfo(document, RESOURCE_KEY, "info.lanUpdated");
				}
			}
			// Runs inside the try, so a rendering failure also reports the LAN error, and the page
			// shows the state as it is after the update.
			generateAuthenticatedContent( document);
		} catch (Exception e) {
			LOG.error("Failed to update LAN interfaces.", e);
			showError(document, RESOURCE_KEY, "error.failedToUpdateLAN");
		}
	}

	// Writes the gateway into the stored configuration and to the platform, then persists the
	// configuration. IpUtils.of runs first and its result is unused, so if it throws for the
	// posted address nothing has changed yet. If the platform call throws, saveObject is not
	// reached.
	void changeGateway(String gwIface, String gwAddr, PlatformService<?> platformService, VPNConfiguration vpnConfig) {
		IpUtils.of(gwAddr);
		vpnConfig.setGatewayInterface(gwIface);
		vpnConfig.setGatewayAddress(gwAddr);
		platformService.defaultGateway(Optional.of(new Gateway(gwIface, gwAddr)));
		config.saveObject(vpnConfig);
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {

		try(var ctx = permissionService.userContext()) {
			var currentNode = VPNNodeAgent.get();
			var gatewayInterfaceEl = document.getElementById("gatewayInterface");
			var gatewayAddressEl = document.getElementById("gatewayAddress");
			var nodeEl  = document.getElementById("node");
			var nodeSelectEl = nodeEl.select("select").first();
			var mode = nodeAgentService.resolveMode();
			// "This Host" is offered for ON_PREM and HYBRID and is selected when no node agent is
			// set. CLOUD and HYBRID then add every node agent, selected when it equals the current
			// node.
			switch(mode) {
			case ON_PREM:
			case HYBRID:
				if(currentNode.isEmpty())
					nodeSelectEl.appendChild(Html.option("local", "This Host", "").attr("selected", true));
				else
					nodeSelectEl.appendChild(Html.option("local", "This Host", ""));
				break;
			default:
				break;
			}
			
			switch(mode) {
			case CLOUD:
			case HYBRID:
				nodeAgentService.streamAll().forEach(nag -> {
					if(currentNode.isPresent() && currentNode.get().equals(nag)) {
						nodeSelectEl.appendChild(Html.option(nag.getName(), nag.getName(), "").attr("selected", true));
					}
					else {
						nodeSelectEl.appendChild(Html.option(nag.getName(), nag.getName(), ""));
					}
				});
				break;
			default:
				break;
			}
			

			/* Disable if only one option */
			if(nodeSelectEl.childrenSize() == 1) {
				nodeSelectEl.attr("disabled", true);
			}
			/* Hide if on-premise only */
			if(mode == VPNMode.ON_PREM) {
				nodeEl.addClass("d-none");
			}
			
			// Without supplemental platform data only the offline WAN block remains. Otherwise the
			// hostname is shown, and the online or offline block is removed depending on whether
			// any external address is known.
			nodeAgentService.currentPlatformServiceSupplemental().ifPresentOrElse(platformServiceSupplemental -> {
				// Hostname
				document.getElementById("hostname").text("@" + platformServiceSupplemental.getLocalHostname());

				// External IPs
				String[] ext = platformServiceSupplemental.getExternalAddresses();
				if (ext.length == 0) {
					document.getElementById("wanOnline").remove();
				} else {
					document.getElementById("wan").text(String.join(" ", ext));
					document.getElementById("wanOffline").remove();
				}
			}, () -> {
				document.getElementById("wanOnline").remove();
			});
			

			// List of interfaces
			var lan = document.getElementById("lan");
			// lanItem is a template row: it is detached and then cloned once per LAN interface
			// address.
			var lanItem = document.getElementById("lanItem");
			nodeAgentService.currentPlatformService().ifPresentOrElse(platformService -> {

				var dnsOr = platformService.dns();
				var defaultGw = platformService.defaultGateway();

				// Row counter that gives each clone's collapsible section a distinct id such as
				// extra0 or extra1, which its deviceName link targets.
				var idx = new AtomicInteger();
				
				lanItem.remove();
				var lanAdapters = networkInterfaceService.allLANInterfaceAddresses(platformService).toList();
				lanAdapters.forEach(addr -> {
					var newLanItem = lanItem.clone();

					var deviceName = newLanItem.getElementById("deviceName");
					var mac = newLanItem.getElementById("mac");
					var statusIcon = newLanItem.getElementById("statusIcon");
					var enabled = newLanItem.getElementById("enabled");
					var defaultGateway = newLanItem.getElementById("defaultGateway");

					var nativeName = addr.nativeName();
					var isLANInterface = networkInterfaceService.isServerLANInterface(platformService, nativeName);

					enabled.attr("checked", isLANInterface);
					enabled.attr("name", "iface-" + nativeName);

					/* State icons */
					if(addr.isUp()) {
						// Status colour combines two flags: up and LAN is success, up and not LAN
						// is primary, down and LAN is danger, down and not LAN is muted.
						if(isLANInterface)
							statusIcon.addClass("text-success");
						else
							statusIcon.addClass("text-primary");
					}
					else {
						// A down interface's gateway radio is disabled, so it is never posted as
						// the new gateway interface.
						defaultGateway.attr("disabled", "");					
						if(isLANInterface)
							statusIcon.addClass("text-danger");
						else
							statusIcon.addClass("text-muted");
					}

					defaultGw.ifPresent((gw) -> {
						// Only the current gateway interface's row is checked and fills the shared
						// gateway address field, its @interface label and its placeholder. Its
						// address is also remembered in INTERFACE_GATEWAYS.
						if(nativeName.equals(gw.nativeIface())) {
							defaultGateway.attr("checked", "");
							gatewayAddressEl.attr("value", gw.address());
							gatewayInterfaceEl.text( "@" + gw.nativeIface());
							addr.networkInterface().ifPresent(nif -> {
								gatewayAddressEl.attr("placeholder", getPlaceHolder(nif));
							});
							INTERFACE_GATEWAYS.put(nativeName, gw.address());
						}
					});
					
					defaultGateway.attr("value", nativeName);
					deviceName.text(nativeName);
			        /* Save the last set gateway address on the interface
			         * incase the user changes interface
			         */
					defaultGateway.dataset().put("last-set-gateway", INTERFACE_GATEWAYS.get(nativeName, ""));
					newLanItem.dataset().put("iface", nativeName);
					
					ofNullable(addr.getMac()).ifPresentOrElse(m -> {
						mac.text(m);
					}, () -> {
						mac.attr("jad:bundle", "lan").attr("jad:i18n", "lan.noMAC").addClass("text-muted");
					});
					

					addr.networkInterface().ifPresent(nif -> {
						var ipAddresses = newLanItem.getElementById("ipAddresses");
						defaultGateway.dataset().put("address-placeholder", getPlaceHolder(nif));
						Arrays.asList(nif.getInterfaceAddresses()).forEach(ia -> {
							try {
								var ipAddr = InetAddress.getByName(ia.getAddress());
								// Only addresses that are not wildcard, link-local or loopback are
								// listed, each shown after removeInterfaceIfPresent. An address
								// that fails to resolve is logged and skipped.
								if (!ipAddr.isAnyLocalAddress() && !ipAddr.isLinkLocalAddress()
										&& !ipAddr.isLoopbackAddress()) {
									var daddr = Html.div();
									daddr.text(removeInterfaceIfPresent(ipAddr.getHostAddress()));
									ipAddresses.appendChild(daddr);

								}
							} catch (UnknownHostException uhe) {
								LOG.warn("Failed to resolve interface address.", uhe);
							}
						});
					});
					
					var extra = newLanItem.getElementById("extra");
					extra.attr("id", "extra" + idx.get());
					deviceName.attr("href", "#extra" + idx.get());
					deviceName.attr("aria-controls", "#extra" + idx.get());
					
					
					var dnsEl = extra.getElementById("dnsServers");
					var domainsEl = extra.getElementById("dnsDomains");
					// A missing entry, or an empty server or domain list, shows a translated
					// placeholder. An exception from the lookup puts its message in the servers
					// field, and no DNS provider at all shows a warning.
					dnsOr.ifPresentOrElse(dns -> {
						try {
							var entry = dns.entry(nativeName);

							if (entry.isEmpty() || entry.get().servers().length == 0) {
								dnsEl.addClass("text-muted");
								dnsEl.attr("jad:bundle", "lan");
								dnsEl.attr("jad:i18n", "lan.noDNS");
							} else {
								dnsEl.text(String.join(", ", entry.get().servers()));
							}
							if (entry.isEmpty() || entry.get().domains().length == 0) {
								domainsEl.addClass("text-muted");
								domainsEl.attr("jad:bundle", "lan");
								domainsEl.attr("jad:i18n", "lan.noDomains");
							} else {
								domainsEl.text(String.join(", ", entry.get().domains()));
							}
						} catch (Exception e) {
							dnsEl.addClass("text-error");
							dnsEl.text(e.getMessage());
						}
					}, () -> {
						dnsEl.addClass("text-warning");
						dnsEl.attr("jad:bundle", "lan");
						dnsEl.attr("jad:i18n", "lan.noDNSProvider");
					});

					lan.appendChild(newLanItem);
					idx.incrementAndGet();
					
					// With fewer than two adapters the gateway radio and LAN checkbox are
					// disabled, which is why processPost leaves a single interface and the gateway
					// interface as they are.
					if(lanAdapters.size() < 2) {
						defaultGateway.attr("disabled", "");
						enabled.attr("disabled", "");
					}
				});
			}, () -> {
				// The current node has no platform service, so the interface area is removed and
				// the inactive-node warning is shown instead.
				document.getElementById("nodeActive").remove();
				document.getElementById("nodeInactiveWarning").removeClass("d-none");
			});
		}
	}

	private String getPlaceHolder(NetworkInterfaceInfo<?> nif) {
		try {
			for (InterfaceAddressInfo ia : nif.getInterfaceAddresses()) {
				String bc = ia.getBroadcast();
				if (!bc.equals("")) {
					return bc.replaceAll("(\\.255)+$", ".");
				}
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}

}
