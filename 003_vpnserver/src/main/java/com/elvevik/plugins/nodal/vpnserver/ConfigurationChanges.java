/*
 * Records which kinds of setting differ between two versions of a client or a network, so callers
 * can ask which scopes an update touches. Each diff method compares field pairs with
 * Objects.equals and adds the matching Type to one shared ordered set. Calling both methods on the
 * same instance therefore builds one combined result. Every Type maps to exactly one Target, and
 * changes(Target) filters the accumulated set through that mapping. Nothing clears the set, so
 * results of every call on an instance accumulate.
 */
package com.elvevik.plugins.nodal.vpnserver;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Used to determine what changed in an update.
 */
public final class ConfigurationChanges {

    /**
     * Scope of configuration change.
     */
    public enum Target {
        /**
         * Applies to the entire interface.
         */
        INTERFACE,
        /**
         * Applies to the local peer configuration.
         */
        LOCAL_PEER,
        /**
         * Applies to the local.
         */
        LOCAL,
        /**
         * Applies to the remote.
         */
        REMOTE,
        /**
         * Applies to this peer only.
         */
        PEER,
        /**
         * Applies to all.
         */
        ALL
    }

    /**
     * Type of configuration change .
     */
    public enum Type {
        /**
         * {@link Network#enabled}.
         */
        ENABLED,
        /**
         * {@link Network#iface}/{@link Network#bindPort}
         */
        IFACE,
        /**
         * {@link Network#poolRange}/{@link Network#additionalRoutes}/{@link Site2SiteNetworkClient#reserveAddress}
         */
        IP,
        /**
         * {@link Network#dnsAddresses}/{@link Network#domainSearch}/{@link Network#systemDns}
         */
        DNS,
        /**
         * {@link NetworkClient#additionalRoutes}/{@link NetworkClient#routeAll}/{@link NetworkClient#vpnSubnet}/{@link NetworkClient#serverSubnet}
         */
        ALLOWED_IPS,
        /**
         * {@link Site2SiteNetworkClient#sharedRoutes}
         */
        SITE_ROUTES,
        /**
         * {@link Network#natType}/
         */
        NAT,
        /**
         * {@link Network#fwMark}/
         */
        FWMARK,
        /**
         * target() maps this to INTERFACE.
         */
        LISTENING_PORT,
        /**
         * {@link Network#mtu}/
         */
        MTU,
        /**
         * {@link NetworkClient#mtu}/
         */
        CLIENT_MTU,
        /**
         * target() maps SYSTEM_DNS, EXTERNAL_ADDRESS and EXTERNAL_PORT to REMOTE and
         * NAT_INTERFACES to INTERFACE.
         */
        SYSTEM_DNS,
        NAT_INTERFACES,
        EXTERNAL_ADDRESS,
        EXTERNAL_PORT,
        /**
         * {@link Network#postDown}/{@link Network#postUp}/{@link Network#preDown}/{@link Network#preUp}.
         */
        LOCAL_SCRIPTS,
        /**
         * {@link NetworkClient#keepAlive}/
         */
        KEEPALIVE,
        /**
         * {@link NetworkClient#scripts}/
         */
        REMOTE_SCRIPTS,
        /**
         * {@link Network#privateKey}/{@link Network#publicKey}/
         */
        PUBLIC_KEY,
        /**
         * {@link Network#presharedKey}.
         */
        PRESHARED_KEY,
        /**
         * {@link TimedNetworkClient#duration}/{@link TimedNetworkClient#expire}/{@link TimedNetworkClient#time}/{@link TimedNetworkClient#unit}.
         */
        EXPIRY,
        /**
         * {@link NetworkClient#users}/{@link NetworkClient#roles}
         */
        ASSIGNMENT;

        /**
         * Get the target this change {@link Type} applies to.
         * @return target
         */
        public Target target() {
            // Every constant of Type has a case, so the default branch throws only if a constant
            // is added without extending this switch. Scopes follow the type, not where it was
            // recorded: FWMARK is INTERFACE even when a client diff records it, and DNS is REMOTE
            // although interfaceChanged records it.
            return switch (this) {
                case ENABLED, NAT, LISTENING_PORT, NAT_INTERFACES, LOCAL_SCRIPTS, FWMARK, MTU -> Target.INTERFACE;
                case IP -> Target.LOCAL_PEER;
                case ALLOWED_IPS, DNS, SYSTEM_DNS, EXTERNAL_ADDRESS, EXTERNAL_PORT, REMOTE_SCRIPTS -> Target.REMOTE;
                case PUBLIC_KEY, ASSIGNMENT -> Target.ALL;
                case CLIENT_MTU, PRESHARED_KEY, KEEPALIVE, SITE_ROUTES, EXPIRY -> Target.PEER;
                case IFACE -> Target.LOCAL;
                default -> throw new UnsupportedOperationException();
            };
        }
    }

    /**
     * Keeps insertion order and holds each Type once, however many fields trigger it; entries
     * accumulate across calls.
     */
    private final Set<Type> changes = new LinkedHashSet<>();

    /**
     * Calculate changes that have occurred in the network client.
     * @param oldConfiguration old
     * @param newConfiguration new
     */
    public void configurationChanged(NetworkClient oldConfiguration, NetworkClient newConfiguration) {
        // Subtype fields are compared only when both sides are that subtype. If either side is
        // null or another class, this block records no SITE_ROUTES, reserve-address IP or EXPIRY,
        // even when the values differ.
        if(newConfiguration instanceof Site2SiteNetworkClient s2s && oldConfiguration instanceof Site2SiteNetworkClient os2s) {
            change(os2s.getSharedRoutes(), s2s.getSharedRoutes(), Type.SITE_ROUTES);
            change(os2s.getReserveAddress(), s2s.getReserveAddress(), Type.IP);
        }
        if(newConfiguration instanceof TimedNetworkClient timed && oldConfiguration instanceof TimedNetworkClient otimed) {
            change(otimed.getDuration(), timed.getDuration(), Type.EXPIRY);
            change(otimed.getExpire(), timed.getExpire(), Type.EXPIRY);
            change(otimed.getTime(), timed.getTime(), Type.EXPIRY);
            change(otimed.getUnit(), timed.getUnit(), Type.EXPIRY);
        }
        // A null side counts as if every value were null, so diffing null against a new client
        // records each type whose new value is non-null. For example, an empty but non-null routes
        // list still records ALLOWED_IPS.
        change(oldConfiguration == null ? null : oldConfiguration.getAdditionalRoutes(),
                newConfiguration == null ? null : newConfiguration.getAdditionalRoutes(),
                Type.ALLOWED_IPS);
        change(oldConfiguration == null ? null : oldConfiguration.getMtu(),
                newConfiguration == null ? null : newConfiguration.getMtu(),
                Type.CLIENT_MTU);
        change(oldConfiguration == null ? null : oldConfiguration.isRouteAll(),
                newConfiguration == null ? null : newConfiguration.isRouteAll(),
                Type.ALLOWED_IPS);
        change(oldConfiguration == null ? null : oldConfiguration.isServerSubnet(),
                newConfiguration == null ? null : newConfiguration.isServerSubnet(),
                Type.ALLOWED_IPS);
        change(oldConfiguration == null ? null : oldConfiguration.isVpnSubnet(),
                newConfiguration == null ? null : newConfiguration.isVpnSubnet(),
                Type.ALLOWED_IPS);
        change(oldConfiguration == null ? null : oldConfiguration.getFwMark(),
                newConfiguration == null ? null : newConfiguration.getFwMark(),
                Type.FWMARK);
        change(oldConfiguration == null ? null : oldConfiguration.getKeepAlive(),
                newConfiguration == null ? null : newConfiguration.getKeepAlive(),
                Type.KEEPALIVE);
        change(oldConfiguration == null ? null : oldConfiguration.getRoles(),
                newConfiguration == null ? null : newConfiguration.getRoles(),
                Type.ASSIGNMENT);
        change(oldConfiguration == null ? null : oldConfiguration.getUsers(),
                newConfiguration == null ? null : newConfiguration.getUsers(),
                Type.ASSIGNMENT);
        change(oldConfiguration == null ? null : oldConfiguration.getScripts(),
                newConfiguration == null ? null : newConfiguration.getScripts(),
                Type.REMOTE_SCRIPTS);
    }

    /**
     * Objects.equals treats two nulls as equal and otherwise uses the old value's equals, so
     * collections compare as their own equals defines.
     */
    private void change(Object oldValue, Object newValue, Type type) {
        if(!Objects.equals(oldValue, newValue)) {
            changes.add(type);
        }
    }

    /**
     * Calculate changes that have occurred in a local network.
     * @param oldInterface old
     * @param newInterface new
     */
    public void interfaceChanged(Network oldInterface, Network newInterface) {

        change(oldInterface == null ? null : oldInterface.isEnabled(),
                newInterface == null ? null : newInterface.isEnabled(),
                Type.ENABLED);
        // Pool range and network additional routes both count as IP, the same type a site-to-site
        // reserve address produces, so callers cannot tell these apart.
        change(oldInterface == null ? null : oldInterface.getPoolRange(),
                newInterface == null ? null : newInterface.getPoolRange(),
                Type.IP);
        change(oldInterface == null ? null : oldInterface.getIface(),
                newInterface == null ? null : newInterface.getIface(),
                Type.IFACE);
        change(oldInterface == null ? null : oldInterface.getBindPort(),
                newInterface == null ? null : newInterface.getBindPort(),
                Type.IFACE);
        change(oldInterface == null ? null : oldInterface.getPostDown(),
                newInterface == null ? null : newInterface.getPostDown(),
                Type.LOCAL_SCRIPTS);
        change(oldInterface == null ? null : oldInterface.getPostUp(),
                newInterface == null ? null : newInterface.getPostUp(),
                Type.LOCAL_SCRIPTS);
        change(oldInterface == null ? null : oldInterface.getPreDown(),
                newInterface == null ? null : newInterface.getPreDown(),
                Type.LOCAL_SCRIPTS);
        change(oldInterface == null ? null : oldInterface.getPreUp(),
                newInterface == null ? null : newInterface.getPreUp(),
                Type.LOCAL_SCRIPTS);
        change(oldInterface == null ? null : oldInterface.getPresharedKey(),
                newInterface == null ? null : newInterface.getPresharedKey(),
                Type.PRESHARED_KEY);
        change(oldInterface == null ? null : oldInterface.getPublicKey(),
                newInterface == null ? null : newInterface.getPublicKey(),
                Type.PUBLIC_KEY);
        // A private key change is reported as PUBLIC_KEY, the same as a public key change.
        change(oldInterface == null ? null : oldInterface.getPrivateKey(),
                newInterface == null ? null : newInterface.getPrivateKey(),
                Type.PUBLIC_KEY);
        change(oldInterface == null ? null : oldInterface.getAdditionalRoutes(),
                newInterface == null ? null : newInterface.getAdditionalRoutes(),
                Type.IP);
        change(oldInterface == null ? null : oldInterface.getDnsAddresses(),
                newInterface == null ? null : newInterface.getDnsAddresses(),
                Type.DNS);
        change(oldInterface == null ? null : oldInterface.getDomainSearch(),
                newInterface == null ? null : newInterface.getDomainSearch(),
                Type.DNS);
        change(oldInterface == null ? null : oldInterface.getFwMark(),
                newInterface == null ? null : newInterface.getFwMark(),
                Type.FWMARK);
        change(oldInterface == null ? null : oldInterface.getMtu(),
                newInterface == null ? null : newInterface.getMtu(),
                Type.MTU);
        change(oldInterface == null ? null : oldInterface.getNatType(),
                newInterface == null ? null : newInterface.getNatType(),
                Type.NAT);
        // Toggling system DNS is recorded as DNS, not SYSTEM_DNS.
        change(oldInterface == null ? null : oldInterface.isSystemDns(),
                newInterface == null ? null : newInterface.isSystemDns(),
                Type.DNS);
    }

    /**
     * Get any changes that apply to a particular {@link Target}.
     * @param target target
     * @return relevant changes
     */
    public Set<Type> changes(Target target) {
        // Builds a new set on each call by running every recorded type through target();
        // Collectors.toSet does not keep the recorded order. Example: recorded {ENABLED, DNS, MTU}
        // with INTERFACE gives {ENABLED, MTU}.
        return changes().stream().filter(t -> t.target().equals(target)).collect(Collectors.toSet());
    }

    /**
     * Get all changes.
     * @return all changes
     */
    public Set<Type>changes() {
        // Returns the internal set itself, so it reflects later diff calls, and any change by the
        // caller alters this object's record.
        return changes;
    }
}
