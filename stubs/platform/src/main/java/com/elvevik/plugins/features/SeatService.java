/* Stand-in (platform's licensing plug-in): the licensed user seats. */
package com.elvevik.plugins.features;

import com.elvevik.api.user.User;

public interface SeatService {

	/** Takes a seat for the user (once); throws when none is left. */
	void aquireSeat(User user);
}
