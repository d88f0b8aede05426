/*
 * Contract for a closeable platform helper giving host details, a scheduled executor, port
 * testing, cluster connection data and port allocation; NetworkStatsServiceImpl schedules each
 * network's stats timers on its getQueue executor.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.plugins.nodal.vpnserver.remote.ClusterConnectionInfo;

import java.io.Closeable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public interface PlatformServiceSupplemental extends Closeable {

	String[] getExternalAddresses();

	String getLocalHostname();

	ScheduledExecutorService getQueue();

	Map<String, String> getSystemProperties();

	Map<String, String> getEnvironment();

	/**
	 * Redeclared without IOException, so callers need not catch it.
	 */
	@Override
	void close();

	void startPortTest(int localPort);

	boolean isPortTestRunning();

	String awaitTestReply();

	void stopPortTest();

	Set<ClusterConnectionInfo> getClusterConnections();

	int nextFreePort();

	void releasePort(int port);

	int reservePort();

}
