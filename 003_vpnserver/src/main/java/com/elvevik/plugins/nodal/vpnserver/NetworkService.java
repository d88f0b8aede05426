/*
 * Declares operations on persisted Network objects. These cover starting and stopping them,
 * checking and deauthorizing devices, lookup by name, and validating ranges, names and ports. Each
 * validation and port call takes an optional remote node agent.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

public interface NetworkService extends AbstractUUIDObjectService<Network>, DynamicColumnService {
	
	/**
	 * Read from a system property with a default of 30 and clamped to at least 30. A non-numeric
	 * value throws when the interface is initialised.
	 */
	int EXPIRY_SWEEP_SECONDS = Math.max(30, Integer.parseInt(System.getProperty("nodal.vpn.expirySweepSecs", "30")));
	String CLIENT_ADDRESS = "client";
	/**
	 * Integer.MAX_VALUE days, an effectively unlimited lease.
	 */
	Duration DEFAULT_LEASE_LENGTH = Duration.ofDays(Integer.MAX_VALUE);
	String SITE_ADDRESS = "site";
	
	void startNetwork(Network nif) throws IOException;
	

	void stopNetwork(Network nif) throws IOException;
	

	boolean isConnected(NetworkDevice device);
	
	void deauthorize(NetworkDevice device);
	
	Network getByName(String name);
	
	void initNetwork(Network network);

	/**
	 * Networks passed in exclude are left out of the clash check.
	 */
	boolean validateRange(Optional<VPNNodeAgent> remote, String range, Network... exclude);

	boolean validateNetworkName(Optional<VPNNodeAgent> remote, String name, Network... exclude);
	
	int nextFreePort(Optional<VPNNodeAgent> remote);
	
	void releasePort(Optional<VPNNodeAgent> remote, int port);
	
	int reservePort(Optional<VPNNodeAgent> remote);


}
