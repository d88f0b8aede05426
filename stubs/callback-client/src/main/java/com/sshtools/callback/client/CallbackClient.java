/*
 * Stand-in for the maverick callback client: for each start(...) one outbound SSH connection with
 * the served maverick client, logging in as the configuration's agent name with its private key
 * and accepting only the configured server host key. The server may open
 * "forwarded-streamlocal@openssh.com" channels, which are joined to the local Unix domain socket
 * named in the channel data. A connection is made once; reconnecting is left to the caller, which
 * makes a new client. Written from its callers in this repository.
 */
package com.sshtools.callback.client;

import com.sshtools.client.DefaultClientChannelFactory;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.forwarding.ForwardingPolicy;
import com.sshtools.common.logger.Log;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.UnsupportedChannelException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.synergy.jdk16.UnixDomainSocketLocalForwardingChannel;
import com.sshtools.synergy.ssh.ChannelNG;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallbackClient implements ICallbackClient {

	public static final String FORWARDED_STREAMLOCAL = "forwarded-streamlocal@openssh.com";

	private final ExecutorService executor;
	private final List<CallbackClientListener> listeners = new CopyOnWriteArrayList<>();
	/* Kept for the callback's server role, which this stand-in does not offer */
	private final List<SshKeyPair> hostKeys = new CopyOnWriteArrayList<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private boolean closed;
	private boolean anyConnected;
	private IOException lastFailure;

	/**
	 * @param threads how many connections may be made at the same time
	 */
	public CallbackClient(int threads) {
		executor = Executors.newFixedThreadPool(threads, r -> {
			var t = new Thread(r, "callback-client");
			t.setDaemon(true);
			return t;
		});
	}

	@Override
	public void addListener(CallbackClientListener listener) {
		listeners.add(listener);
	}

	@Override
	public void addHostKey(SshKeyPair key) {
		hostKeys.add(key);
	}

	@Override
	public synchronized void start(ICallbackConfiguration configuration) {
		if (closed)
			throw new IllegalStateException("Callback client is closed.");
		var session = new Session(configuration);
		sessions.add(session);
		executor.execute(session::run);
	}

	@Override
	public boolean isConnected() {
		return sessions.stream().anyMatch(Session::isConnected);
	}

	/**
	 * Returns when every started connection has ended or the client is closed. When no connection
	 * could be made at all, the last failure is thrown.
	 */
	@Override
	public void waitForShutdown() throws IOException, InterruptedException {
		synchronized (this) {
			while (!closed && !sessions.isEmpty())
				wait();
		}
		if (!anyConnected && lastFailure != null)
			throw lastFailure;
	}

	@Override
	public void close() {
		synchronized (this) {
			closed = true;
			notifyAll();
		}
		sessions.forEach(Session::close);
		executor.shutdown();
	}

	private synchronized void ended(Session session, IOException failure) {
		if (failure != null)
			lastFailure = failure;
		sessions.remove(session);
		notifyAll();
	}

	private final class Session implements ICallbackSession {
		private final ICallbackConfiguration configuration;
		private volatile SshClient ssh;
		private volatile boolean stopped;

		private Session(ICallbackConfiguration configuration) {
			this.configuration = configuration;
		}

		@Override
		public boolean isConnected() {
			var c = ssh;
			return c != null && c.isConnected();
		}

		void close() {
			stopped = true;
			var c = ssh;
			if (c != null)
				c.disconnect();
		}

		void run() {
			var host = configuration.getServerHost();
			var port = configuration.getServerPort();
			IOException failure = null;
			try {
				Log.info("Connecting {} ({}) as {} to {}:{}", configuration.getMemo(),
						configuration.getCallbackIdentifier(), configuration.getAgentName(), host, port);
				var client = SshClient.SshClientBuilder.create().withTarget(host, port)
						.withUsername(configuration.getAgentName()).withIdentities(configuration.getPrivateKey())
						.withConnectTimeout(Duration.ofMillis(configuration.getConnectTimeout()))
						.onConfigure(this::configure).build();
				ssh = client;
				if (stopped) {
					client.disconnect();
					return;
				}
				synchronized (CallbackClient.this) {
					anyConnected = true;
				}
				var connection = client.getConnection();
				listeners.forEach(l -> l.onClientStart(this, connection));
				connection.getDisconnectFuture().waitForever();
				Log.info("Disconnected from {}:{}", host, port);
				listeners.forEach(l -> l.onClientStop(this, connection));
			} catch (IOException | SshException | RuntimeException e) {
				Log.warn("Could not connect to {}:{}. {}", host, port, e.getMessage());
				failure = e instanceof IOException ? (IOException) e
						: new IOException(String.format("Could not connect to %s:%d. %s", host, port, e.getMessage()), e);
			} finally {
				ended(this, failure);
			}
		}

		private void configure(SshClientContext ctx) {
			var expected = configuration.getPublicKey();
			ctx.setHostKeyVerification((hostname, key) -> {
				var ok = Arrays.equals(key.getEncoded(), expected.getEncoded());
				if (!ok)
					Log.error("Host key of {} is not the one configured for it.", hostname);
				return ok;
			});
			ctx.getForwardingPolicy().allowForwarding();
			ctx.getForwardingPolicy().add(ForwardingPolicy.UNIX_DOMAIN_SOCKET_FORWARDING);
			ctx.setChannelFactory(new DefaultClientChannelFactory() {
				@Override
				protected ChannelNG<SshClientContext> onCreateChannel(String channeltype, SshConnection con)
						throws UnsupportedChannelException, PermissionDeniedException {
					if (FORWARDED_STREAMLOCAL.equals(channeltype))
						return new UnixDomainSocketLocalForwardingChannel<SshClientContext>(channeltype, con);
					return super.onCreateChannel(channeltype, con);
				}
			});
		}
	}
}
