package com.nordenia.networkbuilder.core.enroll.entity;

/** A lead sent with "RegisterLead": the pre-enroll form and its sponsor. */
public class PreEnrollRequest {
	public String SponsorId;
	public String SponsorUserName;
	public String FirstName;
	public String LastName;
	public String Email;
	public String Phone;
	public String Zip;
}
