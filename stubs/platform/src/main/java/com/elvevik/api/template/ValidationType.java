/* Stand-in (web platform): the checks a field validator makes. */
package com.elvevik.api.template;

public enum ValidationType {
	REQUIRED, EMPTY, RANGE, PORT, IPV4, IPV6, HOSTNAME, CIDR_V4, CIDR_V6, TIME_24
}
