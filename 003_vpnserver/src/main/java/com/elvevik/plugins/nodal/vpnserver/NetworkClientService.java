/*
 * Declares the NetworkClient service, adding lookups by network, by name and for a default client.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;

public interface NetworkClientService extends AbstractUUIDObjectService<NetworkClient>, DynamicColumnService {

	Iterable<NetworkClient> listClientsForNetwork(Network network);
	
	NetworkClient getDefaultClient();
	
	NetworkClient getByName(String name);
}
