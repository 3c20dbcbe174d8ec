package com.nordenia.stencil.app;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.DirectorServiceImpl;

/**
 * Binds each injected interface to the class the app creates for it; services that share state
 * are singletons. Named in the roboguice_modules resource.
 */
public class StencilModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(MobileLibraryManager.class).in(Singleton.class);
		bind(DirectorService.class).to(DirectorServiceImpl.class).in(Singleton.class);
	}
}
