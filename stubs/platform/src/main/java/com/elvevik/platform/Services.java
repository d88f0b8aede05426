/* Stand-in (web platform): the login policies, this server's place in the cluster, the release phase, usage
 * figures, CSRF tokens and the stored SSH interfaces. */
package com.elvevik.platform;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.LoginAuthenticationPolicy;
import com.elvevik.api.cluster.ClusterManager;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.stats.UsageService;
import com.elvevik.plugins.jaul.JaulService;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.jaul.Phase;

import jakarta.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
public class Services implements AuthenticationPolicyService, ClusterManager, JaulService, UsageService, SessionUtils {

	/** Samples kept per usage key path. */
	private static final int SAMPLES = 1440;

	@Autowired
	private ObjectStore<LoginAuthenticationPolicy> store;

	private final String serverId = System.getProperty("platform.serverId", UUID.randomUUID().toString());
	private final Map<String, Deque<long[]>> usage = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	@Override
	public boolean hasPolicy(String resourceKey) {
		return store.all(LoginAuthenticationPolicy.class).stream().anyMatch(p -> ((LoginAuthenticationPolicy) p).getResourceKey().equals(resourceKey));
	}

	@Override
	public void saveOrUpdate(LoginAuthenticationPolicy policy) {
		store.save(policy);
	}

	@Override
	public <P extends LoginAuthenticationPolicy> P getDefaultPolicy(Class<P> type) {
		return store.all(type).stream().findFirst().map(type::cast).orElseThrow(() -> new IllegalStateException("No " + type.getSimpleName() + "."));
	}

	@Override
	public String getServerId() {
		return serverId;
	}

	@Override
	public Optional<String> getExternalHostname() {
		return Optional.ofNullable(System.getProperty("platform.hostname"));
	}

	@Override
	public boolean isLeader() {
		return true;
	}

	@Override
	public Phase getPhase() {
		return Phase.valueOf(System.getProperty("platform.phase", Phase.STABLE.name()));
	}

	@Override
	public void log(long value, String... keys) {
		var samples = usage.computeIfAbsent(String.join(",", keys), k -> new ArrayDeque<>());
		synchronized (samples) {
			samples.addLast(new long[] { System.currentTimeMillis(), value });
			if (samples.size() > SAMPLES)
				samples.removeFirst();
		}
	}

	/** The samples ({time in ms, value}) of a key path ("vpn,MINUTE,wg0,tx") logged since the given time, oldest first. */
	public List<long[]> usage(String keys, long since) {
		var samples = usage.getOrDefault(keys, new ArrayDeque<>());
		synchronized (samples) {
			return samples.stream().filter(sample -> sample[0] >= since).toList();
		}
	}

	@Override
	public String setupCSRFToken(HttpServletRequest request, String resourceKey) {
		var bytes = new byte[16];
		random.nextBytes(bytes);
		var token = HexFormat.of().formatHex(bytes);
		request.getSession().setAttribute("csrf." + resourceKey, token);
		return token;
	}

	/** The SSH servers the platform runs, stored as objects of the system tenant's store. */
	@Service
	public static class SSHInterfaces extends AbstractUUIDObjectServceImpl<SSHInterface> implements SSHInterfaceService {

		@Override
		protected Class<SSHInterface> getResourceClass() {
			return SSHInterface.class;
		}
	}
}
