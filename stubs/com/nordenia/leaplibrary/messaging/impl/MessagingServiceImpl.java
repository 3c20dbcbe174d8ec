/*
 * Stand-in for the Mobile Library's messaging (the maker's SDK, not available). Each message sent
 * is kept, one JSON line, in the central folder's messages/received.json; the reply is computed
 * by the handler of the message's type, the class messaging.handlers.<type>Handler, from the
 * message and the central folder's data. A type without a handler fails as the server would
 * refuse it.
 */
package com.nordenia.leaplibrary.messaging.impl;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.handlers.MessageHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class MessagingServiceImpl {

	public static final int ERROR_UNKNOWN_MESSAGE_TYPE = 300;
	public static final int ERROR_NOT_KEPT = 301;

	private final MobileLibraryManager manager;

	public MessagingServiceImpl(MobileLibraryManager manager) {
		this.manager = manager;
	}

	public StagedMessageVO sendMessage(SubscriberMessageVO message) throws LeapException {
		File central = manager.getCentral();
		MessageHandler handler;
		try {
			handler = (MessageHandler) Class.forName(MessageHandler.class.getPackage().getName() + "." + message.getMessageType() + "Handler").newInstance();
		} catch (ReflectiveOperationException e) {
			throw new LeapException(ERROR_UNKNOWN_MESSAGE_TYPE, MobileLibraryManager.DOMAIN, "Unknown message type " + message.getMessageType());
		}
		File received = new File(central, "messages" + File.separator + "received.json");
		received.getParentFile().mkdirs();
		synchronized (MessagingServiceImpl.class) {
			try (Writer out = new FileWriter(received, true)) {
				out.write(new Gson().toJson(message) + "\n");
			} catch (IOException e) {
				throw new LeapException(ERROR_NOT_KEPT, MobileLibraryManager.DOMAIN, e.getMessage());
			}
			return new StagedMessageVO(handler.reply(message.getContent(), central));
		}
	}
}
