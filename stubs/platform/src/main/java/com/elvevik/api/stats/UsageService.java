/* Stand-in (web platform): records usage figures under a key path (e.g. "vpn", "MINUTE", iface, "tx"). */
package com.elvevik.api.stats;

public interface UsageService {

	void log(long value, String... keys);
}
