package com.nordenia.stencil.lib.core.catalogs.entity;

/**
 * A mail with carts: the addressee, the note, and the sending subscriber.
 */
public class EMail {
	public String destination;
	public String name;
	public String notes;
	public String profFirstName;
	public String profLastName;
	public String profEmail;
}
