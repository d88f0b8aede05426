/*
 * Manages VPN network devices: acquiring a device for a client identifier by reusing a stored one
 * or registering a new one, enforcing per-user device limits by edition, writing client
 * configuration text, rendering table columns, and reacting to device events. Changes to the live
 * VPN adapter are handed as tasks to the platform service queue that vpnNodeAgentService returns
 * for the device. Acquisition and registration wait up to one minute for those tasks and re-enter
 * the captured tenant inside them. Address leases come from the pool in the network's interface
 * state from networkStateService, and an inactive network gives IllegalArgumentException. Handlers
 * registered after construction remove peers when a stored authorized device is de-authorized, and
 * remove peers and release leases when a device is deleted.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.VpnAdapterConfiguration;
import com.elvevik.nodal.core.lib.VpnConfiguration;
import com.elvevik.nodal.core.lib.VpnPeer;
import com.elvevik.plugins.features.SeatService;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkDeviceServiceImpl extends AbstractUUIDObjectServceImpl<NetworkDevice> implements NetworkDeviceService, DynamicColumnService {

	static Logger LOG = LoggerFactory.getLogger(NetworkDeviceServiceImpl.class);

	public final static int SINGLE_DEVICE_ONLY = 1;
	/**
	 * Returned by getMaximumDevicesPerUser for editions not otherwise listed when not in
	 * evaluation.
	 */
	private final static int PROFESSIONAL_DEVICES = 3;
	private final static int PROFESSIONAL_PLUS_DEVICES = 5;
	/**
	 * Sentinel from getMaximumDevicesPerUser that makes assertDeviceCount skip every count check.
	 */
	public final static int UNLIMITED_DEVICES = -1;

	@Autowired
	private NetworkService networkService; 

	@Autowired
	private PermissionService permissionService; 

	@Autowired
	private Driver driver; 
	
	@Autowired
	private EventService eventService; 
	
	@Autowired
	private TenantService tenantService; 
	
	@Autowired
	private NetworkStateService networkStateService; 
	
	@Autowired
	private VPNNodeAgentService vpnNodeAgentService; 
	
	/**
	 * Tenant-aware store used for saves, lists and counts; the inherited objectDatabase serves
	 * lookups by key and the limit checks.
	 */
	@Autowired
	private TenantAwareObjectDatabase<NetworkDevice> deviceDatabase; 
	
	@AutowiredExtension
	private FeatureEnablementService featureService;
	
	@AutowiredExtension
	private SeatService seatService;
	

	/**
	 * Finds the stored device whose UUID equals identifier.instance(); if it belongs to user it is
	 * returned, after rotating its key on the adapter when the key changed. A missing device leads
	 * to registerNewDevice instead.
	 */
	@Override
	public NetworkDevice aquireDevice(ClientIdentifier identifier, User user, Optional<String> privateKey)  throws TimeoutException {
		
		// Administrators, clients not assigned to the caller and disabled clients are all rejected
		// before any lookup.
		assertAssignmentAndEnabled(identifier.client());
		
		try {
			NetworkDevice existingDevice = getDeviceByInstance(identifier.instance());
			// A device owned by another user is refused rather than reassigned; Objects.equals
			// lets a null owner compare without error.
			if(!Objects.equals(existingDevice.getUser(), user)) {
				throw new AccessDeniedException();
			}
			
			// Resolved before the key comparison, so even an unchanged key fails with
			// IllegalStateException when no platform service is found for the device.
			var supplementalPlatformService = 
					vpnNodeAgentService.supplementalFor(existingDevice).orElseThrow(() -> new IllegalStateException("Cannot find platform service for this device, is the node down?"));

			var oldPubkey = existingDevice.getPublicKey();
			if(!identifier.pubkey().equals(oldPubkey)) {
				
				/*
				 * The device instance has been found, but the public keys do not match.
				 * 
				 * We still have the right device, but we're going to re-assign it to the
				 * new public key and update it. 
				 */
				LOG.info("Public key for instance {} has changed from '{}' to '{}', de-authorized by client.", 
						identifier.instance(), 
						oldPubkey, 
						identifier.pubkey());
				
				// Set the new public key
				existingDevice.setPublicKey(identifier.pubkey());
				
				// Ensure the device has a lease, then save the updated device to the database
				var state = getDeviceNetworkState(existingDevice);
				var pool = state.pool();

				// The device is stored with its new key and lease before the task runs. The non-empty
				// branch rebuilds the peer list from the other stored devices and adds this one.
				identifier.client().maybeNewLease(existingDevice, pool);
				
				deviceDatabase.saveOrUpdate(existingDevice);
				
				// The tenant is captured here because the queued task runs on another thread, and
				// restored there before the stored devices are read.
				var tenant = getCurrentTenant();

				// Update the network interface configuration with the new peer
				var task = supplementalPlatformService.getQueue().submit(() -> {
					// Try-with-resources enters the captured tenant on the queue thread and leaves
					// it when the task ends.
					try(var tenantCtx = tenantService.tenant(tenant)) {
						var bldr = new VpnConfiguration.Builder(); 
						if(oldPubkey.equals("")) {
							/* The old public key was empty, so there is no peer 
							 * to remove, just add the new device
							 */
							LOG.info("Appending new peer for  {}", existingDevice.getPublicKey());
							var config = 
									bldr.
										addPeers(driver.deviceToLocalPeer(existingDevice)).
										build();
									
							
							state.vpn().adapter().append(config);
						}
						else {
							/* Otherwise, rebuild the whole peer list for the network without the 
							 * old peer, add the new one and sync the complete configuration
							 */
							var cfg = state.vpn().configuration();
							
							bldr.fromConfiguration(cfg);
							
							LOG.info("Current configuration has {} peers. Removing {} and adding {}", cfg.peers().size(), oldPubkey, existingDevice.getPublicKey());

							// Keeps authorized devices on the same network and drops both the old
							// and the new key. This device was already stored with its new key, so
							// it would otherwise appear twice once added below. Example:
							// authorized A, unauthorized B, this device K1 to K2 gives peers A and
							// K2.
							bldr.withPeers(
									StreamSupport.stream(allObjects().spliterator(), false).
										filter(dev -> dev.isAuthorized() && dev.getClient().getNetwork().equals(existingDevice.getClient().getNetwork()) && !dev.getPublicKey().equals(oldPubkey) && !dev.getPublicKey().equals(existingDevice.getPublicKey())).
										map(driver::deviceToLocalPeer).toList());
							
							// The whole configuration is synced, not appended, so the old key's
							// peer disappears from the adapter.
							state.vpn().adapter().sync(bldr.addPeers(driver.deviceToLocalPeer(existingDevice)).build());
						}
						
					}
					catch(IOException translate) {
						LOG.error("Failed to update VPN driver configuration.", translate);
						// Rethrown unchecked so the future fails and the wait below reports it as
						// a failure.
						throw new UncheckedIOException(translate);
					}
				});
				
				try {
					// On timeout the task is cancelled without interrupting a running update; the
					// device already holds the new key in the store.
					task.get(1, TimeUnit.MINUTES);
				} catch (TimeoutException tout) {
					task.cancel(false);
					throw new IllegalStateException("Timed-out waiting to update drivers with new peer.",  tout);
				}
				catch(Exception e) {
					// Interruption and a wrapped IOException both end here; the stored device
					// keeps its new key and lease.
					throw new IllegalStateException("Failed to update drivers with new peer.", e);
				}

				deviceDatabase.saveOrUpdate(existingDevice);
			}
			
			// requestingAnother is false because this device is already counted. Example: limit 1
			// and one stored device gives required 1, which is not over 1, so it passes.
			assertDeviceCount(user, false, identifier);
			
			LOG.info("Re-using existing device with pubkey {} instance {}", identifier.pubkey(), identifier.instance());
			
			return existingDevice;
		} catch (ObjectNotFoundException onfe) {
			LOG.info("Registering new device with pubkey {} instance {}", identifier.pubkey(), identifier.instance());
			return registerNewDevice(identifier, user, privateKey);
		}
	}
	
	/**
	 * Requires an authorized device and an active network, otherwise it throws. The peer removal
	 * is queued but not awaited, IOException is only logged, and the lease is kept.
	 */
	private void deauthorizeDevice(NetworkDevice device) {
		if(!device.isAuthorized())
			throw new IllegalStateException("Device object not current authorized");
		
		var state = getDeviceNetworkState(device);
		device.getClient().getLease(device, state.pool()).
			ifPresentOrElse(
				lease -> vpnNodeAgentService.supplementalFor(device).
						orElseThrow(() -> new IllegalStateException("Cannot find platform service for this device, is the node down?")).
						getQueue().
						submit(() -> {
							try {
								state.vpn().adapter().remove(device.getPublicKey());
							}
							catch(IOException e) {
								LOG.error("Failed to update VPN driver configuration.", e);
							}
						}), 
			() -> LOG.info("No existing lease for deleted device {}", device.getPublicKey()));

	}
	
	/**
	 * Maps the edition to a per-user device limit for the client. UNLIMITED_DEVICES means no
	 * limit, and 0 forbids any device.
	 */
	private int getMaximumDevicesPerUser(NetworkClient conf) {

		switch(featureService.edition()) {
		case UNLIMITED:
		case ENTERPRISE:
			return UNLIMITED_DEVICES;
		case PROFESSIONAL_PLUS:
			return PROFESSIONAL_PLUS_DEVICES;
		case FREE:
		case FOUNDATION:
			/* Free and foundation editions allow a single device, but no site-to-site devices
			 */
			if(conf.getType() == NetworkDeviceType.Site2Site)
				return 0;
			return 1;
		case UNLICENSED:
			/* No devices are allowed without a license
			 */
			return 0;
		default:
			// Evaluation allows 1 device; otherwise PROFESSIONAL_DEVICES (3).
			return featureService.isEvaluation() ? 1 : PROFESSIONAL_DEVICES;
		}
	}
	
	/**
	 * Takes a seat for the user first, then compares that user's devices on this client against
	 * the edition limit. Site2Site and WireGuard clients are further limited to a single device
	 * per resource key.
	 */
	private void assertDeviceCount(User user, boolean requestingAnother, ClientIdentifier inst) {
		
		seatService.aquireSeat(user);
		
		var max = getMaximumDevicesPerUser(inst.client());
		if(max != UNLIMITED_DEVICES) {
			long current = objectDatabase.count(
					getResourceClass(), 
					SearchField.eq("user.uuid", user.getUuid()), 
					SearchField.eq("client.uuid", inst.client().getUuid()));
			// Example: PROFESSIONAL_PLUS limit 5, five stored devices, requesting another gives
			// required 6 > 5, so deviceLimitedReached is thrown with 5.
			var required = requestingAnother ? current + 1 : current;

			if(LOG.isInfoEnabled()) {
				LOG.info("Asserting user {} network devices for client {} requestingAnother={}",user.getUsername(), inst.client().getType(), requestingAnother);
			}
			
			if(required > max) {
				if(LOG.isInfoEnabled()) {
					LOG.info("User {} already has {} device(s)", user.getUsername(), current);
				}
				throw new ObjectException("networkDevices", "error.deviceLimitedReached", max);
			}
				
			// NodalClient and any other type return here; only Site2Site and WireGuard go on to
			// the single-device check.
			switch(inst.client().getType()) {
			case Site2Site:
				// A zero limit refuses a Site2Site client with onlyOneAllowed.
				if(max == 0)
					throw new ObjectException("networkDevices", "error.onlyOneAllowed", inst.client().getType());
				break;
			case WireGuard:
				break;
			default:
				return;
			}
			
			/* Site2Site and WireGuard devices are limited to one per user and client resource key
			 */
			long existingSingle = objectDatabase.count(
					NetworkDevice.class, 
					SearchField.eq("user.uuid", user.getUuid()), 
					SearchField.eq("client.uuid", inst.client().getUuid()),
					SearchField.not("uuid", inst.instance()),
					SearchField.eq("client.resourceKey", inst.client().getResourceKey()));
			
			// Excluding the acquiring instance with SearchField.not keeps a re-acquired device
			// from counting against itself; any other match refuses.
			if(existingSingle > 0) {
				if(LOG.isInfoEnabled()) {
					LOG.info("User {} already has a {} device(s)", user.getUsername(), inst.client().getType());
				}
				throw new ObjectException("networkDevices", "error.onlyOneAllowed", inst.client().getType());
			}
		}
	}

	/**
	 * Needs a lease from the active network state, otherwise IllegalArgumentException. Builds a
	 * configuration with the lease address, DNS, up/down hooks and one remote peer from the
	 * driver.
	 */
	@Override
	public String generateConfiguration(NetworkDevice device, boolean extensions) {
		
		var lease = 
				device.getClient().getLease(device, getDeviceNetworkState(device).pool()).
					orElseThrow(() -> new IllegalArgumentException("No lease for device " + device.getPublicKey()));
		
		var bldr = 
				new VpnConfiguration.Builder().
				withAddresses(lease.ipAddress().toString()).
				withDns(driver.calculateDns(device)).
				withPreUp(device.getPreUp()).
				withPreDown(device.getPreDown()).
				withPostUp(device.getPostUp()).
				withPostDown(device.getPostDown()).
				withPeers(
						driver.
							deviceToRemotePeerBuilder(device, lease).
							build());
		
		// With no stored private key, the output carries the device public key and no private key.
		if(StringUtils.isNotBlank(device.getPrivateKey()))
			bldr.withPrivateKey(device.getPrivateKey());
		else {
			bldr.withoutPrivateKey();
			bldr.withPublicKey(device.getPublicKey());
		}
		
		var res = bldr.build().write();
		
		// Extensions append an extra section after the standard text. Example: Serial=<uuid>,
		// RouteAll=true, and an MTU line only when the client MTU is above 0.
		if(extensions) {
			var lbWtr = new StringWriter();
			// Autoflush on println makes each line reach the StringWriter before toString is read.
			var ptr = new PrintWriter(lbWtr, true);
			ptr.println(res);
			ptr.println("[LogonBox]");
			ptr.println(String.format("Serial=%s", device.getSerial()));
			ptr.println(String.format("RouteAll=%s", device.getClient().isRouteAll()));
			if(device.getClient().getMtu() > 0)
				 ptr.println(String.format("MTU=%d", device.getClient().getMtu()));
			res = lbWtr.toString();
		}
		
		LOG.info("Configuration generated for device {}", device.getPublicKey());
		return res;
		
	}
	

	@Override
	public NetworkDevice getDeviceByPublicKey(String publicKey) {
		return objectDatabase.get(
				NetworkDevice.class, 
				SearchField.eq("publicKey", publicKey));
	}

	@Override
	public NetworkDevice getDeviceByInstance(String instance) {
		// The instance string is used directly as the device UUID key.
		return objectDatabase.get(instance, NetworkDevice.class);
	}
	@Override
	public Iterable<NetworkDevice> listDevicesForUser(User user) {
		return deviceDatabase.list(
				NetworkDevice.class, 
				SearchField.eq("user.uuid", user.getUuid()));
	}

	@Override
	public Iterable<NetworkDevice> listDevicesForUserAndClient(User user, NetworkClient client) {
		return deviceDatabase.list(
				NetworkDevice.class, 
				SearchField.eq("user.uuid", user.getUuid()), 
				SearchField.eq("client.uuid", client.getUuid()));
	}

	@Override
	public Iterable<NetworkDevice> listDevicesForClient(NetworkClient client) {
		return deviceDatabase.list(
				NetworkDevice.class, 
				SearchField.eq("client.uuid", client.getUuid()));
	}

	@Override
	public long countDevicesForUserAndClient(User user, NetworkClient client) {
		return deviceDatabase.count(
				NetworkDevice.class, 
				SearchField.eq("user.uuid", user.getUuid()), 
				SearchField.eq("client.uuid", client.getUuid()));
	}

	/**
	 * Each case reloads the device by the row's UUID; any unlisted column name throws
	 * UnsupportedOperationException.
	 */
	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		switch(column) {
		case "user.username":{
			var device = getObjectByUUID(obj.getUuid());
			return Html.span(device.getUser().getName());
		}
		case "client": {
			var device = getObjectByUUID(obj.getUuid());
			return Html.a("/app/ui/view/" + device.getClient().getResourceKey() + "/" + device.getClient().getUuid()).html(device.getClient().getName());
		}
		case "client.network": {
			var device = getObjectByUUID(obj.getUuid());
			return Html.a("/app/ui/view/" + Network.RESOURCE_KEY + "/" + device.getClient().getNetwork().getUuid()).html(device.getClient().getNetwork().getName());
		}
		case "remoteIp": {
			// An inactive network is turned into an IOException and shown as a red failure span. A
			// key missing from the adapter shows "Unknown Peer", and a peer with no remote address
			// shows "Unknown".
			var device = deviceDatabase.get(obj.getUuid(), NetworkDevice.class);
			try {
				var state = networkStateService.get(device.getClient().getNetwork());
				if(state == null)
					throw new IOException("Network not active.");

				return Html.span(
						state.vpn().information().peer(device.getPublicKey())
							.map(p -> p.remoteAddress().map(addr -> addr.getHostString()).orElse("Unknown"))
							.orElse("Unknown Peer")
				);

			} catch (IOException e) {
				return Html.span("Failed. " + e.getMessage()).addClass("text-danger");
			}
		}
		case "connected": {
			var device = deviceDatabase.get(obj.getUuid(), NetworkDevice.class);
			// Same icon either way; only the colour class marks the connected state.
			if(networkService.isConnected(device)) {
				return Html.i("fa-solid", "fa-network-wired", "text-success");
			}
			else
				return Html.i("fa-solid", "fa-network-wired", "text-warning");
		}
		default:
			throw new UnsupportedOperationException(column + " is not a known dynamic column!");
		}
	}

	@Override
	protected Class<NetworkDevice> getResourceClass() {
		return NetworkDevice.class;
	}

	private NetworkStateService.InterfaceState getDeviceNetworkState(NetworkDevice device) {
		return getDeviceNetworkStateOr(device).orElseThrow(() -> new IllegalArgumentException("No active VPN for network " + device.getClient().getNetwork().getName()));
	}
	
	/**
	 * A null state from networkStateService becomes an empty Optional, which getDeviceNetworkState
	 * turns into IllegalArgumentException.
	 */
	private Optional<NetworkStateService.InterfaceState> getDeviceNetworkStateOr(NetworkDevice device) {
		var nwk = device.getClient().getNetwork();
		return Optional.ofNullable(networkStateService.get(nwk));
	}
	
	/**
	 * Registers the update and delete handlers with the event service once the bean is built.
	 */
	@PostConstruct
	private void postConstruct() {
		eventService.eventRegistrations(() -> {
			
	        // The event carries the incoming object; comparing it with the stored copy limits
	        // removal to an authorized-to-unauthorized change.
	        eventService.updating(NetworkDevice.class, (((ObjectUpdateEvent<NetworkDevice> evt) -> {
	        	if(!evt.getObject().isAuthorized()) {
	        		/* The device is being de-authorised, so remove its peer from the 
	        		 * interface if the stored device is still authorised
	        		 */
	        		var existing = getDeviceByInstance(evt.getObject().getUuid());
	        		if(existing.isAuthorized()) {
						try {
							// An inactive network raises IllegalArgumentException, which is
							// ignored here so the update still goes ahead.
							deauthorizeDevice(existing);
						} catch (IllegalArgumentException iae) {
						}
	        		}
	        	}
	        })));
	        
	        // Does nothing beyond logging when the network is inactive or the device has no lease.
	        // The removal is queued with execute and not awaited.
	        eventService.deleted(NetworkDevice.class, (((ObjectEvent<NetworkDevice> evt) -> {
				
	        	/* Device deleted, so remove it from the network interface 
				 * (if the interface is up), then release the IP allocated from the 
				 * pool.
				 */
	        	getDeviceNetworkStateOr(evt.getObject()).ifPresentOrElse(
					        state -> evt.getObject().getClient().getLease(evt.getObject(), state.pool()).ifPresentOrElse(
							lease -> {
								LOG.info("Deleting device {}", evt.getObject().getPublicKey());

								vpnNodeAgentService.supplementalFor(evt.getObject()).
										orElseThrow(() -> new IllegalStateException("Cannot find platform service for this device, is the node down?")).
										getQueue().
										execute(() -> {
						        			try {
												state.vpn().adapter().remove(evt.getObject().getPublicKey());
											} catch (IOException e) {
												LOG.error("Failed to update VPN driver configuration.", e);
											}
											finally {
												LOG.info("Release deleted device {} address of {} back to pool", lease.identifier(), lease.ipAddress());
												// Runs in finally, so the address returns to the
												// pool even when adapter removal fails.
												state.pool().release(lease);
											}
					        	});
											
											
						}, 
						() -> LOG.info("No existing lease for deleted device {}", evt.getObject().getPublicKey())),
					        () -> LOG.info("No existing network state for {}",  evt.getObject().getClient().getNetwork()));
	        })));
		});
	}
	
	

	/**
	 * Checks the limit for one more device, creates the device with a random serial, leases an
	 * address and then queues an append of its peer. It waits up to one minute for the result.
	 */
	private NetworkDevice registerNewDevice(ClientIdentifier identifier, User user, Optional<String> privateKey) throws TimeoutException {
		
		assertDeviceCount(user, true, identifier);
		
		var device = new NetworkDevice(identifier);
		device.setSerial(UUID.randomUUID().toString());
		device.setUser(user);
		privateKey.ifPresent(device::setPrivateKey);
		
		var state = getDeviceNetworkState(device);
		
		var client = identifier.client();
		assertAssignmentAndEnabled(client);
		
		var tenant = getCurrentTenant();

		var pool = state.pool();
		// The lease is taken before the task runs; the catch blocks below release it when queueing
		// or the task fails.
		var lease = client.newLease(device, pool);
		
		// The reserve address is only logged here.
		if(client instanceof Site2SiteNetworkClient s2s && StringUtils.isNotBlank(s2s.getReserveAddress())) {
			LOG.info("Use reserve address {} for S2S client ", s2s.getReserveAddress());
		}

		LOG.info("Leased {} to {}", lease.ipAddress(), lease.identifier());
		
		try {

			return vpnNodeAgentService.supplementalFor(device).
				orElseThrow(() -> new IllegalStateException("Cannot find platform service for this device, is the node down?")).
				getQueue().
				submit(() -> {
					try(var tenantCtx = tenantService.tenant(tenant)) {
						LOG.info("Updating wireguard configuration now (append) on {} [{}] for device {} [{}]. Share routes {}", 
								client.getNetwork().getName(), 
								client.getNetwork().getIface(),
								device.getPublicKey(), 
								device.getIpAddress(),
								String.join(", ", client.getSharedRoutes()));
						
						VpnPeer peer = driver.deviceToLocalPeer(device);
						
						VpnAdapterConfiguration newConfig = driver.networkToVpnAdapterBuilder(
								device.getClient().getNetwork()).
								withPeers(peer).
								build();
						
						// Logs a copy of the new configuration with the private key removed.
						LOG.info(new VpnAdapterConfiguration.Builder().fromConfiguration(newConfig).withoutPrivateKey().build().write());
						
						state.vpn().adapter().append(newConfig);
						
						// Saved only after the append succeeds, so a failed append leaves no
						// stored device.
						saveOrUpdate(device);
						
						return device;
					}
				}).
				get(1, TimeUnit.MINUTES);
			
			
		}
		catch(RuntimeException re) {
			// Covers a missing platform service and other unchecked failures before or during
			// submission.
			pool.release(lease);
			throw re;
		}
		catch(InterruptedException | ExecutionException e) {
			pool.release(lease);
			throw new IllegalStateException("Failed to configure VPN with new peer.", e);
		}
		
	}


	/**
	 * Checks run in order: administrators are refused, then assignment is asserted, then the
	 * client must be enabled.
	 */
	@Override
	public void assertAssignmentAndEnabled(NetworkClient client) {
		
		if(permissionService.isAdministrator()) {
			throw new IllegalArgumentException("Administrators may not create VPN connections. Instead, a dedicated user should be created with appropriate permissions.");
		}
		
		try {
			permissionService.assertAssignment(client);
		}
		catch(AccessDeniedException ade) {
			// Access denial becomes IllegalArgumentException naming the client; the doubled quotes
			// print as single quotes under MessageFormat.
			throw new IllegalArgumentException(MessageFormat.format("You do not have permission to access the VPN configuration ''{0}''. Either the connection details you have provided are incorrect, or the configuration of permissions on the server may require altering.", client.getName()));
		}
		if(!client.isEnabled()) {
			throw new IllegalStateException(MessageFormat.format("The client type ''{0}'' is not enabled at this time.", client.getName()));
		}
	}
	

}
