package com.nordenia.stencil.lib.core.resources;

/**
 * The kinds of resources: the documents feed, the videos feed, or both together.
 */
public enum Type {
	DOCUMENT, VIDEO, DOCUMENT_AND_VIDEO
}
