/*
 * Stand-in (VPN driver library): the native tools a real operating-system layer would unpack
 * and run. The in-memory platform of this stand-in needs none.
 */
package com.elvevik.nodal.core.lib;

public class NativeComponents {
}
