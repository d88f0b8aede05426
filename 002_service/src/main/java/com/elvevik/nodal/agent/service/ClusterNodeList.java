/*
 * Keeps a live list of the cluster nodes that offer the VPN SSH service, as reported by the cloud
 * server's cluster-info endpoint. The constructor builds a certificate manager and an HTTP helper
 * from the cloud config section. Every later value update in that section submits reload to the
 * executor. reload fetches and parses the JSON, keeps only nodes with a matching service, and
 * merges them into the existing list by server id by adding, removing or replacing entries.
 * Listeners are told once if anything changed, and the list is emptied when the section has no url
 * value.
 */
package com.elvevik.nodal.agent.service;

import com.elvevik.nodal.agent.lib.AuthorizationHelper;
import com.elvevik.nodal.agent.lib.ClusterConnectionInfo;
import com.elvevik.nodal.agent.lib.Configuration;
import com.elvevik.oauth.client.Http;
import com.elvevik.oauth.client.JsonUtil;
import com.elvevik.oauth.client.PromptingCertManager;
import com.sshtools.jini.INI;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClusterNodeList {

	/**
	 * Listeners are called on the thread running reload. After a fetch they run inside the
	 * synchronized block on the list; when the list is cleared for a missing url they run without
	 * that lock.
	 */
	public interface Listener {
		void nodesChanged();
	}
	
	static final Logger LOG = LoggerFactory.getLogger(ClusterNodeList.class);
	
    /**
     * The JDK HTTP client reads this process-wide property to skip hostname checks. reload sets it
     * around a fetch when insecure-ssl is on.
     */
    private static final String JDK_INTERNAL_HTTPCLIENT_DISABLE_HOSTNAME_VERIFICATION = 
    		"jdk.internal.httpclient.disableHostnameVerification";

    private Http http;

    private INI.Section cloudConfig;
    /**
     * Copy-on-write, so iterators see a snapshot and reload can remove or replace entries while
     * looping over the list.
     */
    private final List<ClusterConnectionInfo> nodes = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private PromptingCertManager certManager;

    /**
     * True only after the last reload fetched, parsed and merged the list; any exception or a
     * missing url sets it back to false.
     */
    private boolean initialized;
    
    public ClusterNodeList(Configuration config, ScheduledExecutorService executor) {
    	this.cloudConfig = config.cloud();
    	reconfigureHttp();
    	// The constructor does not call reload itself, so the list stays empty until reload is
    	// invoked or a config value changes.
    	cloudConfig.onValueUpdate(vu -> executor.submit(this::reload));
    }
    
    public boolean isInitialized() {
		return initialized;
	}
    
    public void addListener(Listener l) {
    	listeners.add(l);
    }
    
    public void removeListener(Listener l) {
    	listeners.remove(l);
    }

    /**
     * Returns the live list, not a copy, so callers see later merges as they happen.
     */
    public List<ClusterConnectionInfo> nodes() {
    	return nodes;
    }
        
    public void reload() {
		cloudConfig.getOr("url").ifPresentOrElse((rootUrl) -> {
	    	
	    	var actualUrl = AuthorizationHelper.formatTenantUrl(cloudConfig, rootUrl);
	    	
	    	// The previous value is kept so the finally block can put the property back exactly as
	    	// it was.
	    	var trustWas = System.getProperty(JDK_INTERNAL_HTTPCLIENT_DISABLE_HOSTNAME_VERIFICATION);
	        try {
	        	
	        	if(cloudConfig.getBoolean("insecure-ssl"))
					System.setProperty(JDK_INTERNAL_HTTPCLIENT_DISABLE_HOSTNAME_VERIFICATION, "true");
	        	
				var url = actualUrl + "/app/api/cluster-info";
				LOG.info("Obtaining node list from {}", url);
				var jsonObj = JsonUtil.parseJSON(http.get(url));
				var newNodes = new ArrayList<ClusterConnectionInfo>();
				// For each node, the first service whose "service" field equals VPN_SSHD_SERVICE
				// supplies the key and port, while uuid and hostname come from the node. A node
				// listing two services where only the second matches yields one entry from that
				// second service. Nodes with no match map to null and are filtered out, and a
				// missing JSON field throws into the generic catch.
				newNodes.addAll(jsonObj.get("resource").asJsonObject().get("nodes").asJsonArray().stream().map(jo -> {
					var nodeObj = jo.asJsonObject();
					return nodeObj.get("services").asJsonArray().stream()
							.map(service -> service.asJsonObject()).
							filter(service -> NodalService.VPN_SSHD_SERVICE.equals(service.getString("service")))
							.findFirst().map(service -> 
								new ClusterConnectionInfo(nodeObj.getString("uuid"), 
										service.getString("publicKey"), 
										nodeObj.getString("hostname"), 
										service.getInt("port"), 
										true, 
										0l)
							).orElse(null);
				}).filter(n -> n != null).toList());
				
	        	boolean changed = false;
				synchronized(nodes) {
					for(var node : newNodes) {
			        	// New nodes are matched only by server id, so a known id with changed
			        	// details is handled by the update pass below, not added twice.
			        	if(!contains(nodes, node)) {
			        		LOG.info("Adding node {} to list.", node);
							nodes.add(node);
		        			changed = true;
			        	}
			        }
					
			        // The snapshot for this loop is taken after the additions. Nodes just added
			        // are therefore found in newNodes, compare equal to themselves, and cause no
			        // extra change.
			        for(var node : nodes) {
			        	if(!contains(newNodes, node)) {
			        		LOG.info("Removing node {} from list.", node);
							nodes.remove(node);
		        			changed = true;
			        	}
			        	else {
			        		// The lookup cannot be empty here, because contains just found the
			        		// same id in newNodes.
			        		var newNode = findNode(newNodes, node.getServerId()).get();
			        		if(differs(node, newNode)) {
				        		LOG.info("Updating node {} in list.", node);
			        			// Replacing in place keeps the list order stable for listeners.
			        			nodes.set(nodes.indexOf(node), newNode);
			        			changed = true;
			        		}
			        	}
			        }
					
					// However many nodes were added, removed or updated, listeners are notified at
					// most once per reload.
					if(changed) {
						LOG.info("Node list changed, notifying listeners.");
						listeners.forEach(Listener::nodesChanged);
					}
					
				}
				
				initialized = true;
	            
	        } catch(SSLHandshakeException sslhe) {
	        	// A hostname mismatch is recognised by its message text so that a configuration
	        	// hint can be logged instead of a stack trace.
	        	if(sslhe.getMessage().contains("No subject alternative")) {
		        	LOG.error("Failed to load node list due to SSL configuration. You can add `insecure-ssl = true` to agent.ini, or setup a correct certificate on the server.");
	        	}
	        	else
	        		LOG.error("Failed to load node list, assuming cluster is offline.", sslhe);
	        	initialized = false;
	        } catch (Exception e) {
	            LOG.error("Failed to load node list, assuming cluster is offline.", e);
	            initialized = false;
			} finally {
	        	// Restores the property to its saved value, or removes it if it was unset before
	        	// the fetch.
	        	if(cloudConfig.getBoolean("insecure-ssl")) {
		        	if(trustWas == null)
		    			System.getProperties().remove(JDK_INTERNAL_HTTPCLIENT_DISABLE_HOSTNAME_VERIFICATION);
		    		else
		    			System.setProperty(JDK_INTERNAL_HTTPCLIENT_DISABLE_HOSTNAME_VERIFICATION, trustWas);
	        	}
			}
		},
		() -> {
			LOG.info("Not yet authorized, no node list can be loaded.");
			initialized = false;
			// Listeners are only notified when there was something to clear, so repeated reloads
			// without a url stay silent.
			if(!nodes.isEmpty()) {
				nodes.clear();
				listeners.forEach(Listener::nodesChanged);
			}
		});
    }

	/**
	 * Only hostname, port, server id and public key are compared; any other fields of
	 * ClusterConnectionInfo never count as a change.
	 */
	private boolean differs(ClusterConnectionInfo node, ClusterConnectionInfo newNode) {
		if(!node.getHostname().equals(newNode.getHostname()))
			return true;
		if(node.getPort() != newNode.getPort())
			return true;
		if(!node.getServerId().equals(newNode.getServerId()))
			return true;
		if(!node.getPublicKey().equals(newNode.getPublicKey()))
			return true;
		return false;
	}

	private boolean contains(List<ClusterConnectionInfo> nodes, ClusterConnectionInfo node) {
		return findNode(nodes, node.getServerId()).isPresent();
	}

	public Optional<ClusterConnectionInfo> findNode(List<ClusterConnectionInfo> nodes, String id) {
		return nodes.stream().filter(n -> n.getServerId().equals(id)).findFirst();
	}
	
    private void reconfigureHttp() {
		var rootUrl = cloudConfig.get("root-url");
		// Strips every trailing slash, so a root-url ending in two slashes loses both before it
		// becomes the base URI.
		while(rootUrl.endsWith("/")) {
			rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
		}
        // The certificate manager never prompts. It accepts a key if it was accepted earlier in
        // this instance or is listed under host-signatures. reject and save throw, and toolkit
        // work runs inline on the calling thread.
        certManager = new PromptingCertManager(null, !cloudConfig.getBoolean("insecure-ssl")) {
        	private Set<String> accepted = new HashSet<>();
			@Override
			public void accept(String encodedKey) {
				accepted.add(encodedKey);
			}

			@Override
			public boolean isAccepted(String encodedKey) {
				// host-signatures is re-read on every check, so edits to it apply without
				// rebuilding the manager.
				return accepted.contains(encodedKey) || Arrays.asList(cloudConfig.getAllElse("host-signatures", new String[] { })).contains(encodedKey);
			}

			@Override
			public boolean promptForCertificate(PromptType alertType, String title, String content, String path,
					String host, String message) {
				return false;
			}

			@Override
			public void reject(String encodedKey) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void save(String encodedKey) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected boolean isToolkitThread() {
				return true;
			}

			@Override
			protected void runOnToolkitThread(Runnable r) {
				r.run();
			}
        };

        // The client is passed as a supplier, so the HTTP helper decides when getHttpClient builds
        // one.
        http = new Http.Builder().
        		withClient(this::getHttpClient).
        		withUri(rootUrl).
        		build();
    }
    
	/**
	 * Builds an HTTP/1.1 client with the cert manager's SSL context and parameters and a 15-second
	 * connect timeout. It follows redirects except from HTTPS to HTTP.
	 */
	private HttpClient getHttpClient() {
		var bldr = HttpClient.newBuilder();
		bldr.version(HttpClient.Version.HTTP_1_1);
		bldr.sslContext(certManager.getSSLContext()).sslParameters(certManager.getSSLParameters());
		return bldr
				.connectTimeout(Duration.ofSeconds(15))
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
	}
    
}
