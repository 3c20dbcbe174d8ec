package com.nordenia.networkbuilder.core.enroll.entity;

import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;

/** The server's reply to "ValidateMember". */
public class ValidateMemberResponse {
	public MemberData Member;
	public ResponseStatus ResponseStatus;

	public static class MemberData {
		/** "Active", or "Invalid" for a member that cannot sponsor. */
		public String Status;
		public String UserName;
	}
}
