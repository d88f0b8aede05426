package com.elvevik.plugins.nodal.vpnserver.ip;

import java.time.Duration;
import java.time.Instant;

/**
 * Immutable lease: address, start instant, duration, info and holder identifier.
 */
public record IpLease<C>(C ipAddress, Instant leased, Duration duration, String info, String identifier) {
}
