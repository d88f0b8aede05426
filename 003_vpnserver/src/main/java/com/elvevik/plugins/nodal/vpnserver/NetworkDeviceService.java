/*
 * Service contract for network devices: lookups by public key, instance, user and client,
 * configuration text generation, device acquisition, and a check on a client. It also supplies the
 * five dynamic columns that NetworkDevice's table declares and routes to this service.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.user.User;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface NetworkDeviceService extends AbstractUUIDObjectService<NetworkDevice>, DynamicColumnService {

    NetworkDevice getDeviceByPublicKey(String publicKey);

    NetworkDevice getDeviceByInstance(String instance);

    String generateConfiguration(NetworkDevice device, boolean extensions);

    /**
     * The private key may be empty. Callers must handle interruption, execution failure and
     * timeout.
     */
    NetworkDevice aquireDevice(ClientIdentifier identifier, User user, Optional<String> privateKey) throws InterruptedException, ExecutionException, TimeoutException;

    Iterable<NetworkDevice> listDevicesForUser(User user);
    
    Iterable<NetworkDevice> listDevicesForClient(NetworkClient client);

    long countDevicesForUserAndClient(User user, NetworkClient client);

	Iterable<NetworkDevice> listDevicesForUserAndClient(User user, NetworkClient client);

    void assertAssignmentAndEnabled(NetworkClient client);
}
