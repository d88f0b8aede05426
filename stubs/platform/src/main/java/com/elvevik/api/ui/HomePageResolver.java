/* Stand-in (web platform): picks the page a user lands on; the highest weight that resolves wins. */
package com.elvevik.api.ui;

import java.util.Collection;
import java.util.Optional;

public interface HomePageResolver {

	int getWeight();

	/** The permissions a user needs for this resolver to be asked. */
	Collection<String> getPermissions();

	Optional<Class<? extends Page>> resolve();
}
