package com.nordenia.networkbuilder.core.common.entity;

/** A server reply's status: an empty or absent ErrorCode and Message mean success. */
public class ResponseStatus {
	public String ErrorCode;
	public String Message;
}
