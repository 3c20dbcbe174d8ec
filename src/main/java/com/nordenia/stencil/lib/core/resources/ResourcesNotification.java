package com.nordenia.stencil.lib.core.resources;

import java.io.Serializable;

/**
 * A resource feed's download state: its type's name and the part downloaded (0..1).
 */
public class ResourcesNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String type;
	private final float downloadingPercentage;

	public ResourcesNotification(String type, float downloadingPercentage) {
		this.type = type;
		this.downloadingPercentage = downloadingPercentage;
	}

	public String getType() {
		return type;
	}

	public float getDownloadingPercentage() {
		return downloadingPercentage;
	}
}
