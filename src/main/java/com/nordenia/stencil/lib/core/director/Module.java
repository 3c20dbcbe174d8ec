package com.nordenia.stencil.lib.core.director;

/**
 * A service that syncs data with the Mobile Library. Modules are added to the DirectorService
 * before it starts, prepared in ascending priority and told of logins and poison pills.
 */
public interface Module {

	int getPriority();

	void prepare();

	/**
	 * Wipes the local data of the given subscriber.
	 */
	void executePoissonPill(String subscriberId);

	void notifyLogin(String subscriberId);
}
