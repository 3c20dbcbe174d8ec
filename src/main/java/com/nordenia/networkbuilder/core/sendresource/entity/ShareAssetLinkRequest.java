package com.nordenia.networkbuilder.core.sendresource.entity;

import java.util.List;

/**
 * Asks for a link to files that a member shares, sent as the JSON content of a
 * "QABASELINEShareAssetLinkRequest" message.
 */
public class ShareAssetLinkRequest {
	private String from;
	private List<Resource> files;
	private boolean sendPushNotification;
	private String toMail;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public List<Resource> getFiles() {
		return files;
	}

	public void setFiles(List<Resource> files) {
		this.files = files;
	}

	public boolean isSendPushNotification() {
		return sendPushNotification;
	}

	public void setSendPushNotification(boolean sendPushNotification) {
		this.sendPushNotification = sendPushNotification;
	}

	public String getToMail() {
		return toMail;
	}

	public void setToMail(String toMail) {
		this.toMail = toMail;
	}
}
