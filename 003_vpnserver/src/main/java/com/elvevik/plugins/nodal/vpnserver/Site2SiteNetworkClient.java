/*
 * Site-to-site client type: a permanent client that authenticates by device token and can carry
 * shared CIDR routes and an optional reserved address. When reserveAddress is blank, each lease
 * method defers to NetworkClient. Otherwise leases are looked up, created or renewed in the pool
 * under this client's UUID rather than per device, so every device of the client resolves to one
 * address record. newLease goes through maybeNewLease, and addDeviceLease expects that lease to be
 * in the pool already.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.nodal.core.lib.ipmath.AbstractIp;
import com.elvevik.plugins.nodal.vpnserver.ip.IpAddressPool;
import com.elvevik.plugins.nodal.vpnserver.ip.IpLease;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@ObjectDefinition(resourceKey = Site2SiteNetworkClient.RESOURCE_KEY, bundle = "networkClients")
public final class Site2SiteNetworkClient extends NetworkClient {

    private static final long serialVersionUID = 5905082597228362004L;

    public final static String RESOURCE_KEY = "siteClient";
    public final static String VIEW_SITE = "site";

    /**
     * Routes this site exposes; each entry must pass either the IPv4 or the IPv6 CIDR validator,
     * and the getter hands out the stored collection itself.
     */
    @ObjectField(type = FieldType.TEXT, view = VIEW_SITE, weight = 900000)
    @Validators({@Validator(type = ValidationType.CIDR_V4), @Validator(type = ValidationType.CIDR_V6)})
    private Collection<String> sharedRoutes;
    
    /**
     * A single IPv4 or IPv6 address; a blank value switches every lease method below back to the
     * per-device behaviour of NetworkClient.
     */
    @ObjectField(type = FieldType.TEXT, view = VIEW_SITE, weight = 900001)
    @Validators({@Validator(type = ValidationType.IPV4), @Validator(type = ValidationType.IPV6)})
    private String reserveAddress;
    
    public Site2SiteNetworkClient() {
    }

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public Longevity getLongevity() {
		return Longevity.PERMANENT;
	}

	@Override
	public List<AuthMethod> getAuthMethods() {
		return Arrays.asList(AuthMethod.DEVICE_TOKEN);
	}
	
	public String getReserveAddress() {
		return reserveAddress;
	}

	public void setReserveAddress(String reserveAddress) {
		this.reserveAddress = reserveAddress;
	}

	@Override
	public Collection<String> getSharedRoutes() {
		return sharedRoutes;
	}

	public void setSharedRoutes(Collection<String> sharedRoutes) {
		this.sharedRoutes = sharedRoutes;
	}

	/**
	 * With a reservation, creation is the same as maybeNewLease; the device address is then set a
	 * second time from the same lease, which is harmless.
	 */
	@Override
	public IpLease<? extends AbstractIp<?, ?>> newLease(NetworkDevice device, IpAddressPool<?, ?> pool) {
		if(StringUtils.isBlank(getReserveAddress())) {
			return super.newLease(device, pool);
		} else {
			var lease = maybeNewLease(device, pool);
			device.setIpAddress(lease.ipAddress().toString());
			return lease;
		}
		
	}
	
	@Override
	public IpLease<? extends AbstractIp<?, ?>> maybeNewLease(NetworkDevice device, IpAddressPool<?, ?> pool) {
		if(StringUtils.isBlank(getReserveAddress())) {
			return super.maybeNewLease(device, pool);
		} else {
			// The lease is keyed by the client UUID with the SITE_ADDRESS marker, so repeated
			// calls for different devices return the same reserved entry.
			var lease = leaseForUUID(pool, NetworkService.SITE_ADDRESS, getUuid());
			device.setIpAddress(lease.ipAddress().toString());
			return lease;
		}
	}
	
	@Override
	public IpLease<?> addDeviceLease(NetworkDevice dev, IpAddressPool<?, ?> pool) {
		if(StringUtils.isBlank(getReserveAddress())) {
			return super.addDeviceLease(dev, pool);
		} else {
			// Only looks the lease up and never creates it, so newLease or maybeNewLease must have
			// run first or this throws IllegalStateException.
			var reserved = pool.get(getUuid());
			if(reserved == null) {
				throw new IllegalStateException("Expected IP to to be reserved.");
			}
			return reserved;
		}
	}
	
	@Override
	public IpLease<?> renewLease(NetworkDevice dev, IpAddressPool<?, ?> pool) {
		if(StringUtils.isBlank(getReserveAddress())) {
			return super.renewLease(dev, pool);
		}
		else {
			// Renews by the configured address and client UUID for DEFAULT_LEASE_LENGTH,
			// independent of which device is passed.
			return pool.renewLease(getReserveAddress(), getUuid(), NetworkService.SITE_ADDRESS, NetworkService.DEFAULT_LEASE_LENGTH);
		}
	}
	
	@Override
	public Optional<IpLease<? extends AbstractIp<?, ?>>> getLease(NetworkDevice device, IpAddressPool<?, ?> pool) {
		if(StringUtils.isBlank(getReserveAddress())) {
			return super.getLease(device, pool);
		} else {
			// An empty Optional means no lease has yet been made for this client's UUID.
			return Optional.ofNullable(pool.get(getUuid()));
		}
	}

	@Override
	public NetworkDeviceType getType() {
		return NetworkDeviceType.Site2Site;
	}
}
