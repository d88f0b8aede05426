/*
 * Checks whether a node agent can receive UDP datagrams sent from this server to its external
 * addresses. run asks the agent to listen on the internal port, sends a random UUID to each
 * candidate address at the external port, and accepts the first reply that echoes the same UUID.
 * The outcome is left in state, error and detectedAddress for callers to read, and the failure is
 * also rethrown. close may be called from another thread to interrupt a running test. setPorts
 * must be called before run, because both ports default to 0.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.UUID;

public class VPNPortTestTask implements Runnable, Closeable {

	@JsonIgnore
	private AttachedVPNNodeAgent agent;
	private int externalPort;
	private String detectedAddress;
	private State state;
	private String error;
	/**
	 * This field is volatile because close reads it from a different thread than the one executing
	 * run.
	 */
	private volatile Thread runningThread;
	private String[] addresses;
	private int internalPort;
	
	public enum State {
		IDLE,
		RUNNING,
		SUCCESS,
		FAILED
	}
	
	VPNPortTestTask(AttachedVPNNodeAgent agent) {
		this.agent = agent;
		this.state = State.IDLE;
		// The candidate addresses default to the agent's reported external addresses; setAddress
		// can replace them before run.
		this.addresses = agent.getExternalAddresses();
	}
	
	void setPorts(int internalPort, int externalPort) {
		this.externalPort = externalPort;
		this.internalPort = internalPort;
	}
	
	void setAddress(String[] addresses) {
		this.addresses = addresses;
	}
	
	@Override
	public void run() {
		state = State.RUNNING;
		runningThread = Thread.currentThread();
		try {
			try {
				agent.startPortTest(internalPort);
				// Each address is tried until a reply matches; when none does, the last failure is
				// reported. A null array fails here and is reported as FAILED.
				Exception failure = null;
				for(String address : addresses) {
					try(var ch = DatagramChannel.open()) {
						// The agent ends its test when no datagram comes in time.
						if(!agent.isPortTestRunning())
							agent.startPortTest(internalPort);
						var payload = UUID.randomUUID().toString();
						var data = ByteBuffer.wrap(payload.getBytes("UTF-8"));
						var addr = new InetSocketAddress(address, externalPort);
						ch.send(data, addr);
						/* The agent replies with "<detected address>=<payload received>" */
						var reply = agent.awaitTestReply();
						// If the reply has no '=', substring throws, and the next address is tried.
						var idx = reply.indexOf('=');
						detectedAddress = reply.substring(0, idx);
						var replyListened = reply.substring(idx + 1);
						
						if(!replyListened.equals(payload)) {
							throw new IOException("Unexpected reply.");
						}
						
						error = null;
						state = State.SUCCESS;
						return;
					}
					catch(Exception e) {
						failure = e;
					}
				}
				// When the address array is empty the loop ends with failure still null, so
				// neither return nor throw happens here and control falls through to the "No
				// addresses." failure below.
				if(failure != null)
					throw failure;
			} catch(Throwable e) {
				error = e.getMessage();
				
				// Remote D-Bus errors are reduced to their message: for example, "Error Executing
				// Method a.b: busy" becomes "busy".
				if(error != null && error.startsWith("Error Executing Method ")) {
					var idx = error.indexOf(':');
					if(idx != -1) {
						error = error.substring(idx + 1).trim();
					}
				}
				
				state = State.FAILED;
				
				// The failure is rethrown, as well as being recorded in state and error, so that
				// whoever runs the task also sees it.
				if(e instanceof IOException) {
					throw new UncheckedIOException((IOException)e);
				} else
					throw new IllegalStateException(e);
			}
		} finally {
			this.runningThread = null;

			try {
				// Errors from stopPortTest are swallowed so that they do not replace the outcome
				// already recorded.
				agent.stopPortTest();
			}
			catch(Exception e) {
			}
		}
		
		// This is reached only after an empty address list, because success returns and every
		// other failure throws.
		state = State.FAILED;
		error = "No addresses.";
		throw new IllegalStateException(error);
	}

	public AttachedVPNNodeAgent getAgent() {
		return agent;
	}

	public int getPort() {
		return externalPort;
	}

	public String[] getAddresses() {
		return addresses;
	}

	public String getDetectedAddress() {
		return detectedAddress;
	}

	public State getState() {
		return state;
	}
	
	public String getError() {
		return error;
	}

	@Override
	public void close() {
		var thread = runningThread;
		if(thread!=null) {
			thread.interrupt();
		}
	}
	
}
