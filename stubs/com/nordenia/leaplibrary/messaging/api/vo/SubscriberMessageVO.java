/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): a message a subscriber sends
 * to the central server.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

import java.util.Date;

public class SubscriberMessageVO {

	private String id;
	private String messageType;
	private long ttl;
	private String messageEncoding;
	private String content;
	private Date postedAt;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}
}
