package com.nordenia.stencil.lib.core.director;

import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;

import java.util.Hashtable;

/**
 * Modules must be added before start, because the implementation rejects additions once startup
 * has succeeded. Stop, version checks and login notifications are passed on to the Mobile Library
 * or to the modules.
 */
public interface DirectorService {
	
	/**
	 * Adds a module in the next execution of the director
	 * @param m
	 */
	void addModule(Module m);
	
	/**
	 * Executes all the prepare process of the modules and starts the director (Mobile Library and the Stencil)
	 * @param properties
	 * @param callback
	 */
	void start(Hashtable<String, String> properties, StartCallback callback);
	
	/**
	 * Stop the Mobile Library and the StencilApp
	 * @param callback
	 */
	void stop(StopCallback callback);
	
	/**
	 * Call to check version of the app
	 * @param callback
	 */
	void checkVersion(CheckVersionCallback callback);
	
	/**
	 * Notify all the modules that a subscriber has logged in the app
	 * @param subscriberId
	 */
	void notifyLogin(String subscriberId);
	
	/**
	 * Return subscriberInfoVO when the Mobile Library has been started
	 * @return
	 */
	SubscriberInfoVO getLastSubscriberLoggedIn();

}
