package com.nordenia.networkbuilder.core.common.entity;

/** The check of one address: ValidationStatus "Invalid", or the address as the server keeps it. */
public class ResultAddr {
	public String Id;
	public String ValidationStatus;
	public Address Address;
}
