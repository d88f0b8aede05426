/*
 * Turns networks and devices into the VPN peer, adapter and endpoint settings for both ends of a
 * tunnel. deviceToLocalPeer describes the device to the network's own interface, using the
 * device's key and VPN address plus shared routes. deviceToRemotePeerBuilder describes the network
 * to the device, using the network key, the endpoint text and the routes from
 * calculateRemoteAllowedIps. Those routes draw on calculateDns, the network's other clients and
 * the node's local addresses through the injected services. Both peer kinds start from the
 * network's preshared key. Keepalive goes on whichever end the client's originator setting names.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.github.jgonian.ipmath.Ipv4;
import com.github.jgonian.ipmath.Ipv6;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.nodal.core.lib.VpnAdapterConfiguration;
import com.elvevik.nodal.core.lib.VpnConfiguration;
import com.elvevik.nodal.core.lib.VpnPeer;
import com.elvevik.plugins.nodal.vpnserver.ip.IpLease;
import com.elvevik.plugins.nodal.vpnserver.ip.IpUtils;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class Driver {

    public static final int PROTOCOL_VERSION = 3;

    static Logger LOG = LoggerFactory.getLogger(Driver.class);

    @Autowired
    private SystemContext ctx;

    @Autowired
    private VPNNodeAgentService nodeAgentService;

    @Autowired
    private NetworkInterfaceService networkInterfaceService;

    @Autowired
    private NetworkClientService networkClientService;

    /**
     * Result order: the network's DNS addresses, then IPv4 and IPv6 servers from each LAN
     * interface's system entry when system DNS is on, then search domains. The LinkedHashSet drops
     * duplicates, keeps first-seen order, and mixes addresses with domain names.
     */
    public Set<String> calculateDns(NetworkDevice device) {

        var l = new LinkedHashSet<String>();
        var nwk = device.getClient().getNetwork();
        l.addAll(nwk.getDnsAddresses());
        var ps = nodeAgentService.forDevice(device);
        if(nwk.isSystemDns()) {
            // A missing DNS provider or interface entry only logs a warning; an IOException for
            // one interface is logged and the loop carries on with the next.
            ps.dns().ifPresentOrElse(dns -> networkInterfaceService.allLANInterfaceAddresses(ps).forEach(nic -> {
                try {
                    dns.entry(nic.nativeName()).ifPresentOrElse(entry -> {
                        l.addAll(Arrays.asList(entry.ipv4Servers()));
                        l.addAll(Arrays.asList(entry.ipv6Servers()));
                    }, () -> LOG.warn("System DNS was requested, but no local DNS configuration could be found for {}.", nic.displayName()));
                } catch (IOException e) {
                    LOG.warn("Could not obtain system DNS.", e);
                }
            }), () -> LOG.warn("No system DNS providers found, cannot determine system DNS."));
        }

        // Search domains are added only when at least one server was collected, so a network with
        // domain search but no servers yields an empty set.
        if(!l.isEmpty()) {
            l.addAll(nwk.getDomainSearch());
            if(nwk.isSystemDns()) {
                ps.dns().ifPresent(dns -> networkInterfaceService.allLANInterfaceAddresses(ps).forEach(nic -> {
                    try {
                        dns.entry(nic.nativeName()).ifPresent(entry -> l.addAll(Arrays.asList(entry.domains())));
                    } catch (IOException e) {
                        LOG.warn("Could not obtain system DNS.", e);
                    }
                }));
            }
        }
        return l;
    }

    /**
     * Gathers DNS server addresses, network routes, other clients' shared routes, node addresses
     * and additional routes for the device's side of the tunnel, then passes them through
     * IpUtils.optimizeIps.
     */
    public Collection<String> calculateRemoteAllowedIps(NetworkDevice device) {
        var allowedIps = new LinkedHashSet<String>();
        var platformService = nodeAgentService.forDevice(device);
        if(device.getClient().isRouteAll()) {
            if (IpUtils.four(device.getIpAddress())) {
                return Arrays.asList("0.0.0.0/0");
            }
            return Arrays.asList("0:0:0:0:0:0:0:0/0");
        } 
        
        /* Get whatever the local DNS servers are, and add to allowed-ips. Only
         * IP addresses are added, anything else (such as hostnames) is skipped.
         */
        var dns = calculateDns(device);
        for(var addr : dns) {
            /* IPv4 */
            try {
                // Only entries that parse as an IPv4 or IPv6 address are kept; search domains from
                // calculateDns fail both parses and are dropped.
                Ipv4.of(addr);
                allowedIps.add(addr);
                continue;
            } catch(Exception e1) {
            }

            /* IPv6 */
            try {
                Ipv6.of(addr);
                allowedIps.add(addr);
                continue;
            } catch(Exception e1) {
            }
        }

        /* Add the VPN subnet and the routes shared by other VPN subnet clients */
        if(device.getClient().isVpnSubnet()) {
            allowedIps.addAll(device.getClient().getNetwork().calculateAllowedIps());
            // Adds the shared routes of every other VPN-subnet client on the same network; the
            // device's own shared routes go on the local side through calculateLocalAllowedIps.
            allowedIps.addAll(
                    StreamSupport.stream(
                            networkClientService.listClientsForNetwork(device.getClient().getNetwork()).spliterator(), false
                    ).filter(NetworkClient::isVpnSubnet)
                    .filter(n -> !n.equals(device.getClient()))
                    .flatMap(n -> n.getSharedRoutes().stream())
                    .toList()
            );
        }
        if(device.getClient().isServerSubnet()) {
            allowedIps.addAll(networkInterfaceService.getBestLocalAddresses(platformService));
        }

        allowedIps.addAll(device.getClient().getNetwork().getAdditionalRoutes());
        allowedIps.addAll(device.getClient().getAdditionalRoutes());

        return IpUtils.optimizeIps(allowedIps);
    }

    public VpnPeer deviceToLocalPeer(NetworkDevice dev) {
        var bldr = deviceToPeerBuilder(dev)
                .withPublicKey(dev.getPublicKey())
                .withAllowedIps(/* This is the client peer's IP ON THE LOCAL interface */ calculateLocalAllowedIps(dev));
        // Keepalive goes on this peer only for originator BOTH or SERVER;
        // deviceToRemotePeerBuilder does the same for BOTH or CLIENT, so BOTH sets it on both
        // ends.
        if(dev.getClient().getKeepAliveWhere() == Originator.BOTH ||
                dev.getClient().getKeepAliveWhere() == Originator.SERVER) {
            bldr.withPersistentKeepalive(dev.getClient().getKeepAlive());
        }
        return bldr.build();
    }

    /**
     * Returns the builder rather than a peer, so callers can add further settings before build.
     */
    public VpnPeer.Builder deviceToRemotePeerBuilder(NetworkDevice dev, IpLease<?> lease) {
        var bldr = deviceToPeerBuilder(dev)
                .withPublicKey(dev.getClient().getNetwork().getPublicKey())
                .withAllowedIps(calculateRemoteAllowedIps(dev))
                .withEndpoint(endpoint(dev.getClient().getNetwork()));
        if(dev.getClient().getKeepAliveWhere() == Originator.BOTH ||
                dev.getClient().getKeepAliveWhere() == Originator.CLIENT) {
            bldr.withPersistentKeepalive(dev.getClient().getKeepAlive());
        }
        return bldr;
    }

    public Vpn networkToVpn(Network network, VpnAdapterConfiguration adapter) {
        return new Vpn.Builder()
                .withPlatformService(nodeAgentService.forNetwork(network))
                .withSystemContext(ctx)
                .withInterfaceName(network.getIface())
                .withVpnConfiguration(new VpnConfiguration.Builder().
                        fromConfiguration(adapter).build()).build();
    }

    public VpnAdapterConfiguration.Builder networkToVpnAdapterBuilder(Network network) {
        return new VpnAdapterConfiguration.Builder()
                .withListenPort(network.getBindPort())
                .withPrivateKey(network.getPrivateKey())
                .withFwMark(network.getFwMark())
                .withPublicKey(network.getPublicKey());
    }

    public String endpoint(Network network, String... defaultAddresses) {
        var ip = network.getExternalAddress();
        if(StringUtils.isBlank(ip)) {
            // With no external address, the first external address reported for the network's node
            // is used. defaultAddresses is the fallback when no supplemental service exists, and
            // an empty array gives the placeholder with no port.
            var addresses = nodeAgentService.supplementalFor(network).map(PlatformServiceSupplemental::getExternalAddresses).orElseGet(() -> defaultAddresses);
            if(addresses.length == 0) {
                return "?.?.?.?";
            }
            ip = addresses[0];
        } else {
            try {
                // A hostname is resolved to a literal address; if resolution fails, the configured
                // text is kept unchanged.
                ip = InetAddress.getByName(ip).getHostAddress();
            }
            catch(Exception e) {
            }
        }
        // IPv6 literals are bracketed so the port separator stays unambiguous. Example: blank
        // external address, first reported address ::1, external port 0 and bind port 51820 give
        // [::1]:51820.
        if(ip.contains(":")) {
            ip = "[" + ip + "]";
        }
        if(network.getExternalPort() > 0) {
            return ip + ":" + network.getExternalPort();
        }
        else {
            return ip + ":" +
                    network.getBindPort();
        }
    }

    /**
     * Prints the interface name for a sample network name, which comes out as My-Office-VPN.
     */
    public static void main(String[] args) {
        System.out.println(networkNameToIface("My Office VPN"));
    }

    /**
     * Whitespace runs collapse to one dash, slashes become dashes, and the result is cut to 15
     * characters. Example: "Head  Office/Site A" becomes "Head-Office-Site-A", then
     * "Head-Office-Sit". Leading whitespace leaves a leading dash, because split keeps the empty
     * first token.
     */
    public static String networkNameToIface(String networkName) {
        var proposed_iface = String.join(" ", networkName.split("\\s+")).
                replace(' ', '-').
                replace('/', '-');
        if(proposed_iface.length() > 15)
            proposed_iface = proposed_iface.substring(0, 15);
        return proposed_iface;
    }

    private Collection<String> calculateLocalAllowedIps(NetworkDevice device) {
        var allowedIps = new LinkedHashSet<String>();

        // Precondition: the device must already have an address; StringUtils.isEmpty treats null
        // and empty alike, and both throw.
        if(StringUtils.isEmpty(device.getIpAddress())) {
            throw new IllegalArgumentException("Device has no IP address.");
        }

        /* The local device IP address */
        allowedIps.add(device.getIpAddress());

        /* The local VPN subnet */
        if(device.getClient().isVpnSubnet()) {
            allowedIps.addAll(device.getClient().getSharedRoutes());
        }

        return IpUtils.optimizeIps(allowedIps);
    }

    /**
     * Common base for both peer kinds, so every peer on a network carries that network's preshared
     * key.
     */
    private VpnPeer.Builder deviceToPeerBuilder(NetworkDevice dev) {
        return new VpnPeer.Builder()
                .withPresharedKey(dev.getClient().getNetwork().getPresharedKey());
    }
}
