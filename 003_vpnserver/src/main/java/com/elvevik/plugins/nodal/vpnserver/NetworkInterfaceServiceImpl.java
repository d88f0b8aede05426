/*
 * Decides which LAN interfaces the VPN server serves. The choice is backed by a persisted
 * VPNConfiguration that either sets an 'all' flag or lists selected native names.
 * allLANInterfaceAddresses supplies the candidate addresses that both the selection queries and
 * setServerLANInterface read. Toggling an interface rewrites the name set and saves the
 * configuration, and the set collapses back to the 'all' flag once every candidate is selected.
 * The best local NIC addresses are also reduced to network CIDR strings.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.github.jgonian.ipmath.Ipv4;
import com.github.jgonian.ipmath.Ipv6;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnAddress;
import com.elvevik.plugins.nodal.vpnserver.ip.IpUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@LicensedFeature(value = "networks", group = FeatureGroup.FREE)
public class NetworkInterfaceServiceImpl implements NetworkInterfaceService {

	private static Logger LOG = LoggerFactory.getLogger(NetworkInterfaceServiceImpl.class);
	
	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;
	
	public boolean isServerLANInterface(PlatformService<?> platformService, String name) {
		var vpnConfig = config.getObject(VPNConfiguration.class);
		if(vpnConfig.isAllServerLANInterfaces()) {
			return true;
		}
		// Counts address entries rather than distinct names, so two addresses sharing one
		// interface name still count as two and skip this shortcut.
		var single = allLANInterfaceAddresses(platformService).count() < 2;
		if(single) {
			// Special case, if there is only one interface, then it's enabled because there is no alternative and is
			// the 'best' one
			return true;
		}
		return vpnConfig.getServerLANInterfaces().contains(name);
	}
	
	public <INFO extends NetworkInterfaceInfo<?>> List<INFO> enabledNetworkInterfaces(PlatformService<?> platformService) {
		var vpnConfig = config.getObject(VPNConfiguration.class);
		// There is no single-interface shortcut here. With the flag off and an empty list, nothing
		// is returned, and addresses without a network interface are dropped.
		return allLANInterfaceAddresses(platformService)
				.filter((addr -> vpnConfig.isAllServerLANInterfaces() || vpnConfig.getServerLANInterfaces().contains(addr.nativeName())))
				.map(addr -> (Optional<INFO>)addr.networkInterface())
				.filter(Optional::isPresent)
				.map(Optional::get)
				.toList();
	}

	public void setServerLANInterface(PlatformService<?> platformService, String name, boolean selected) {
		// Acts only when the effective state changes, which includes the 'all' flag and
		// single-interface cases, so a repeated call saves nothing.
		if(isServerLANInterface(platformService, name) != selected) {		
			var vpnConfig = config.getObject(VPNConfiguration.class);
			if(vpnConfig.isAllServerLANInterfaces()) {
				if(!selected) {
					// Currently 'all', so we just add all but the one being disabled
					var newifaces = new LinkedHashSet<String>(allLANInterfaceAddresses(platformService).map(VpnAddress::nativeName).toList());
					newifaces.remove(name);
					vpnConfig.setServerLANInterfaces(newifaces);
					// The flag is cleared only after the explicit list is set, so every other
					// interface stays selected.
					vpnConfig.setAllServerLANInterfaces(false);
				}
			} else {
				// We may or may not have all interfaces
				var newifaces = new LinkedHashSet<String>(vpnConfig.getServerLANInterfaces());
				if(selected) {
					newifaces.add(name);
				} else {
					newifaces.remove(name);
				}
				vpnConfig.setServerLANInterfaces(newifaces);
				// Example: with candidates eth0 and eth1 and list {eth0}, selecting eth1 gives
				// {eth0, eth1}. That covers every name, so the list is emptied and the 'all' flag
				// is set instead.
				if(vpnConfig.getServerLANInterfaces().containsAll(allLANInterfaceAddresses(platformService).map(VpnAddress::nativeName).toList())) {
					vpnConfig.setAllServerLANInterfaces(true);
					vpnConfig.setServerLANInterfaces(Collections.emptyList());
				}
			}
			config.saveObject(vpnConfig);
		}
	}
	
	@Override
	public NetworkInterfaceInfo<?> getBestLocalNic(PlatformService<?> platformService) {
		// Returns null when the platform reports no best NIC.
		return platformService.getBestLocalNic().orElse(null);
	}
	
	@Override
	public List<String> getBestLocalAddresses(PlatformService<?> platformService) {
		return platformService.getBestLocalNics().stream().
				flatMap(nic -> Stream.of(nic.getInterfaceAddresses())).
				map(ipAddr -> {

					/* Always lower bound, working with CIDR masks only,
					 * also always string versions of the IP for when it becomes
					 * a connection profile, we can just feed in the strings
					 * directly
					 */
					int pref = ipAddr.getNetworkPrefixLength();
					String address;
					try {
						address = Ipv4.of(ipAddr.getAddress()).lowerBoundForPrefix(pref).toString();
					} catch(Exception e) {
						try {
							address = Ipv6.of(IpUtils.removeInterfaceIfPresent(ipAddr.getAddress())).lowerBoundForPrefix(pref).toString();
						} catch(Exception e2) {
							LOG.warn("Failed to parse {} as any kind IP address.", ipAddr.getAddress());
							return null;
						}
					}
					return  address + "/" + pref;
				}).filter(s -> Objects.nonNull(s)).toList();
	}
	
	public Stream<? extends VpnAddress> allLANInterfaceAddresses(PlatformService<?> platformService) {
		// Names of the VPN adapters' own addresses, so those adapters are not offered as LAN
		// interfaces alongside the loopback exclusion.
		var adapters = platformService.adapters().stream().map(VpnAdapter::address).map(VpnAddress::name).toList();
		return platformService.addresses().stream().filter(a -> !a.isLoopback() && !adapters.contains(a.name()));
	}
}
