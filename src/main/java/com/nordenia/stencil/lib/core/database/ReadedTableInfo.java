package com.nordenia.stencil.lib.core.database;

/**
 * The tables that record which entities each subscriber has read, one per kind of content.
 */
public enum ReadedTableInfo {
	CATALOG, MESSAGE, POLL, DOCUMENT, VIDEO, DOCUMENT_AND_VIDEO;

	public String getTableName() {
		return name().toLowerCase() + "_readed";
	}

	public String getEntityIdAttribute() {
		return "entityId";
	}

	public String getSubscriberIdAttribute() {
		return "subscriberId";
	}
}
