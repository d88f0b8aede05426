/*
 * Produces short random identifiers, which the configuration uses as default agent names.
 */
package com.elvevik.nodal.agent.lib;

public class Ids {

	public final static String generateShortId() {
		var buf = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			// Each of the six characters is a digit about 20% of the time, lowercase about 40% and
			// uppercase about 40%.
			var rnd = Math.random();
			if (rnd > 0.8)
				buf.append((char) ('0' + (int) (Math.random() * 10)));
			else if (rnd > 0.4)
				buf.append((char) ('a' + (int) (Math.random() * 26)));
			else
				buf.append((char) ('A' + (int) (Math.random() * 26)));
		}
		return buf.toString();
	}
}
