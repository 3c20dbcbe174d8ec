package com.nordenia.networkbuilder.core.cashcarry.entity;

/**
 * The card gateway's answer to one transaction. Every field is set, to "" when the gateway gives
 * no value.
 */
public class ResponseGateway {
	/** "0" when approved. */
	public String result = "";
	public String pnref = "";
	public String respMesg = "";
	public String message = "";
	public String avsResult = "";
	public String avsResultTXT = "";
	public String cvResult = "";
}
