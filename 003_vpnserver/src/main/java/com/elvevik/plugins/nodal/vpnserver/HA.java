/*
 * Declares the empty public class HA, with no fields or methods.
 */
package com.elvevik.plugins.nodal.vpnserver;

public class HA {}
