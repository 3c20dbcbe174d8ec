/*
 * Stand-in for the Mobile Library's central server (not available): computes the reply to one
 * type of message from its content and the central folder's data.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;

public interface MessageHandler {

	/**
	 * @param central the central folder, whose data the reply is computed from and which keeps
	 *            what the server stores
	 */
	String reply(String content, File central) throws LeapException;
}
