/* Stand-in (platform's update plug-in): the release phase the server follows. */
package com.elvevik.plugins.jaul;

import com.sshtools.jaul.Phase;

public interface JaulService {

	Phase getPhase();
}
