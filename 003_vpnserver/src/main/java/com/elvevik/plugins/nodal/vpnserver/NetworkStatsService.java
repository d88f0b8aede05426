/*
 * Declares lookups of network traffic summaries, per tenant as a map or for one peer by public
 * key. It also defines the constant keys for VPN activity and for transmit and receive totals and
 * rates.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.plugins.nodal.vpnserver.NetworkStatsServiceImpl.NetworkSummary;

import java.util.Map;

public interface NetworkStatsService {

	public final static String VPN_PREFIX = "vpn";
	public final static String ACTIVE = "active";

	public enum Resolution {
		MINUTE, HOUR, DAY
	}

	public final static String TX = "tx";
	public final static String RX = "rx";
	/**
	 * Rate counterparts of the tx and rx keys.
	 */
	public final static String TX_BPS = "txbps";
	public final static String RX_BPS = "rxbps";

	Map<String, NetworkSummary> summaries(Tenant tenant);
	
	NetworkSummary peer(String publicKey);

}
