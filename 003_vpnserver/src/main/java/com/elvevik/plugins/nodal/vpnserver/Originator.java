package com.elvevik.plugins.nodal.vpnserver;

/**
 * Which end of a flow this device takes, seen from the side of who opens the TCP connection.
 */
public enum Originator {
	/** 
	 * The device originates no network flow.
	 */
	NONE,
	
	/** 
	 * This device is the server in terms of the flow.
	 * This means the TCP client initiating the connection is on the other end.
	 */
	SERVER,
	
	/** 
	 * This device is the client in terms of the flow.
	 * This means the TCP server accepting the connection is on the other end.
	 */
	CLIENT,
	
	/** 
	 * This device is both client and server (or peer).
	 */
	BOTH
}
