/*
 * Contract for sending one command with optional string arguments to a single NetworkDevice; the
 * implementation below queues the delivery.
 */
package com.elvevik.plugins.nodal.vpnserver;

public interface ClientCommandChannelService {

    void send(NetworkDevice device, ClientCommandChannelServiceImpl.Command command, String... args);
}
