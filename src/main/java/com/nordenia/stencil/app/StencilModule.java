/*
 * Tells the injector which class backs each interface the app asks for, and how long each instance
 * lives. Plain bindings create a new object per injection unless the class carries its own scope,
 * as CommonsServiceImpl and CatalogsServiceImpl do. The provider methods build the director with
 * its sync modules and wrap the one MobileLibraryManager in each module manager.
 */
package com.nordenia.stencil.app;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoPrivateImpl;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoPrivateInterface;
import com.nordenia.networkbuilder.ui.shopfactor.PreEnrollPersonalInformation;
import com.nordenia.networkbuilder.ui.shopfactor.PreEnrollPersonalInformationInterface;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorServiceImpl;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsServiceImpl;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.CommonsServiceImpl;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogServiceImpl;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.DirectorServiceImpl;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.director.TTAHelperImpl;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.MessagesServiceImpl;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.ResourcesServiceImpl;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

/**
 * Binds each injected interface to the class the app creates for it; services that share state
 * are singletons. Named in the roboguice_modules resource.
 */
public class StencilModule extends AbstractModule {

	@Override
	protected void configure() {
		// Binds the manager to itself as a singleton, so every service and every module manager
		// built below share one instance.
		bind(MobileLibraryManager.class).in(Singleton.class);
		// This class and CatalogsServiceImpl are both annotated as singletons, so the interface
		// binding and the director's module parameters reach the same object.
		bind(CommonsService.class).to(CommonsServiceImpl.class);
		bind(CatalogsService.class).to(CatalogsServiceImpl.class);
		bind(TTAHelper.class).to(TTAHelperImpl.class);
		bind(AuthenticatorService.class).to(AuthenticatorServiceImpl.class);
		bind(MessagesService.class).to(MessagesServiceImpl.class);
		bind(DynamicCatalogService.class).to(DynamicCatalogServiceImpl.class);
		bind(ResourcesService.class).to(ResourcesServiceImpl.class);
		bind(OrderInfoPrivateInterface.class).to(OrderInfoPrivateImpl.class);
		bind(PreEnrollPersonalInformationInterface.class).to(PreEnrollPersonalInformation.class);
		bind(FactoryMenu.class).to(FactoryMenuImpl.class);
		// A singleton, so every injection gets the same listener; FactoryMenuImpl and this
		// implementation come from this module's own package.
		bind(DrawerItemClickListener.class).to(DrawerItemClickListenerImpl.class).in(Singleton.class);
	}

	/**
	 * The director, with the modules that sync data added before it starts.
	 */
	@Provides
	@Singleton
	DirectorService provideDirector(DirectorServiceImpl director, CommonsServiceImpl commons, CatalogsServiceImpl catalogs,
			ResourcesServiceImpl resources) {
		// The director gets the same commons and catalogs objects that the app's other injections
		// receive, since both classes are singletons. The director is a singleton too, so these
		// modules are added only once.
		director.addModule(commons);
		director.addModule(catalogs);
		director.addModule(resources);
		return director;
	}

	/**
	 * No scope: each injection, including each FeedModule's, gets a new FeedingModuleManager over
	 * the shared MobileLibraryManager.
	 */
	@Provides
	FeedingModuleManager provideFeedingModuleManager(MobileLibraryManager manager) {
		return new FeedingModuleManager(manager);
	}

	/**
	 * Unlike the feeding and lite content managers, one messaging manager is kept for the whole
	 * app.
	 */
	@Provides
	@Singleton
	MessagingModuleManager provideMessagingModuleManager(MobileLibraryManager manager) {
		return new MessagingModuleManager(manager);
	}

	@Provides
	LiteContentMModuleManager provideLiteContentMModuleManager(MobileLibraryManager manager) {
		return new LiteContentMModuleManager(manager);
	}
}
