/* Stand-in (web platform): one run of a wizard: the objects its steps bound and its parameters. */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.repository.UUIDEntity;

import java.util.Optional;
import java.util.function.Consumer;

public interface WizardState {

	<T> T getObject(Class<T> type);

	<T> Optional<T> getObjectOr(Class<T> type);

	/** The object bound to a step. */
	Object getObject(WizardSection section);

	void setObject(WizardSection section, UUIDEntity object);

	/** Removes the object stored under a class name. */
	void removeObject(String className);

	Object getParameter(String name);

	void setParameter(String name, Object value);

	void removeParameter(String name);

	/** Runs when the state is dropped, finished or not. */
	void onDestroyed(Consumer<WizardState> listener);
}
