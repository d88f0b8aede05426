/*
 * Outbound throughput gauge: its maximum is the configured upload rate, and summaries are ordered
 * by tx value, smallest first, before the base class keeps five.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.plugins.nodal.vpnserver.NetworkStatsServiceImpl;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;

import java.util.Comparator;
import java.util.Map;

import org.pf4j.Extension;

@Extension
public class LiveThroughputOutGauge extends LiveThroughputGauge {

	public LiveThroughputOutGauge() {
		super("liveThroughputOutGauge");
	}

	@Override
	protected long getMax(VPNConfiguration vpnOptions) {
		return vpnOptions.getUploadMbytesPerSec();
	}

	@Override
	protected Comparator<? super Map.Entry<String, NetworkStatsServiceImpl.NetworkSummary>> createComparator() {
		return (o1,o2) -> ((Long)o1.getValue().tx()).compareTo((Long)o2.getValue().tx());
	}

}
