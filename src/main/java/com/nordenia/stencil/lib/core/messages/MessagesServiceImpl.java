/*
 * Holds the feed observers of a single injected service and sends the subscriber's suggestions as
 * JSON messages through the messaging service. A suggestion carries the current profile's email
 * and the text. A LeapException raised while sending turns into a false result instead of
 * propagating.
 */
package com.nordenia.stencil.lib.core.messages;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

@Singleton
public class MessagesServiceImpl implements MessagesService {

	public static final String TYPE_SEND_SUGGESTION = "SendSuggestion";

	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private MessagingModuleManager messagingModuleManager;

	/**
	 * Holds the registered feed observers; java.util.Observable keeps an observer added twice only
	 * once.
	 */
	private final Observable feedsObservable = new Observable();

	@Override
	public void registerFeedsObserver(Observer observer) {
		feedsObservable.addObserver(observer);
	}

	@Override
	public void unregisterFeedsObserver(Observer observer) {
		feedsObservable.deleteObserver(observer);
	}

	@Override
	public boolean sendSugesstions(String text) {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			JsonObject suggestion = new JsonObject();
			// A missing profile sends an empty From rather than failing.
			suggestion.addProperty("From", profile == null ? "" : profile.email);
			suggestion.addProperty("Text", text);
			SubscriberMessageVO message = new SubscriberMessageVO();
			message.setId(new GUID(System.currentTimeMillis() % 4294967296L).toString());
			message.setMessageType(TYPE_SEND_SUGGESTION);
			message.setTtl(0);
			message.setMessageEncoding("json");
			message.setContent(suggestion.toString());
			message.setPostedAt(new Date());
			((MessagingServiceImpl) messagingModuleManager.getMessagingService()).sendMessage(message);
			// True only means the send call returned without a LeapException.
			return true;
		} catch (LeapException e) {
			return false;
		}
	}
}
