package com.nordenia.stencil.lib.core.messages;

import java.util.Observer;

/**
 * Messages between the subscriber and the central server.
 */
public interface MessagesService {

	void registerFeedsObserver(Observer observer);

	void unregisterFeedsObserver(Observer observer);

	/**
	 * Sends the subscriber's suggestion to the central server.
	 * @return true when the server took it
	 */
	boolean sendSugesstions(String text);
}
