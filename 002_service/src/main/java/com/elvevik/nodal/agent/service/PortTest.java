/*
 * Binds a UDP socket on a given port, either to test that it can be bound or to wait for one test
 * datagram. The constructor opens the socket with a one-minute receive timeout. awaitTestReply
 * blocks for one packet, and close shuts the socket and then runs the optional callback.
 */
package com.elvevik.nodal.agent.service;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PortTest implements Closeable {

	private final static Logger LOG = LoggerFactory.getLogger(PortTest.class);
	
	private final Runnable  onClose;
	private final DatagramSocket socket;
	/**
	 * Datagrams longer than 256 bytes are cut to this size when received.
	 */
	private final byte[] buf = new byte[256];

	public PortTest(int port) {
		this(port, null);
	}
	
	public PortTest(int port, Runnable onClose) {
		this.onClose = onClose;
		try {
			socket = new DatagramSocket(port);
			socket.setSoTimeout((int) Duration.ofMinutes(1).toMillis());
			LOG.info("Port test started on {}", port);
		} catch (SocketException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
		LOG.info("Closing port test");
		try {
			socket.close();
		}
		finally {
			// The callback runs even if closing the socket throws.
			if(onClose != null)
				onClose.run();
		}
	}
	
	public String awaitTestReply() {		
		try {
			LOG.info("Awaiting test reply");
			var packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			LOG.info("Got test reply");
			InetAddress address = packet.getAddress();
			int port = packet.getPort();
	        // The result looks like "address:port=payload", with only the received bytes decoded
	        // as UTF-8.
	        return String.format("%s:%s=%s", address.getHostAddress(), port, new String(
	                packet.getData(), 0, packet.getLength(), "UTF-8"));
		} catch (IOException e) {
			// A timeout or other I/O error closes the test, running onClose, before rethrowing;
			// errors from close are ignored so the original error is the one that surfaces.
			try {
				close();
			}
			catch(Exception e2){
			}
			throw new UncheckedIOException(e);
		}
	}
}
