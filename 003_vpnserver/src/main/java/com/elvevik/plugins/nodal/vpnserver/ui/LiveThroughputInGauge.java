/*
 * Inbound throughput gauge: its maximum is the configured download rate, and summaries are ordered
 * by rx value, smallest first, before the base class keeps five.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.plugins.nodal.vpnserver.NetworkStatsServiceImpl;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;

import java.util.Comparator;
import java.util.Map;

import org.pf4j.Extension;

@Extension
public class LiveThroughputInGauge extends LiveThroughputGauge {

	public LiveThroughputInGauge() {
		super("liveThroughputInGauge");
	}


	@Override
	protected long getMax(VPNConfiguration vpnOptions) {
		return vpnOptions.getDownloadMbytesPerSec();
	}


	@Override
	protected Comparator<? super Map.Entry<String, NetworkStatsServiceImpl.NetworkSummary>> createComparator() {
		return (o1,o2) -> ((Long)o1.getValue().rx()).compareTo((Long)o2.getValue().rx());
	}

}
