/*
 * Declares the action and type names used as plain strings in activity logging, together with the
 * single sendLog method that implementations provide.
 */
package com.nordenia.stencil.lib.core.director;

public interface TTAHelper {

	//
	//Actions
	//
	public static final String ACTION_VIEWCONTENT = "ViewContent";
	public static final String ACTION_CLOSECONTENT = "CloseContent";
	public static final String ACTION_CREATE = "Create";
	public static final String ACTION_CHANGEVERSION = "ChangeVersion";
	public static final String ACTION_ERROR = "Error";
	public static final String ACTION_NAVIGATE = "Navigate";
	public static final String ACTION_USEFEATURE = "UseFeature";
	public static final String ACTION_SEND = "Send";
	public static final String ACTION_DELETE = "Delete";
	
	
	//
	//Types
	//
	public static final String ENROLLMENT = "Enrollment";
	public static final String TYPE_INITIAL_ORDER = "InitialOrder";
	public static final String TYPE_SELF_ORDER = "SelfOrder";
	public static final String TYPE_PARTY_ORDER = "PartyOrder";
	public static final String TYPE_SINGLE_ORDER = "SingleOrder";
	/**
	 * AUTOSHIP and TYPE_AUTOSHIP_ORDER hold the same string, so either name produces an identical
	 * logged value.
	 */
	public static final String AUTOSHIP = "Autoship";
	public static final String TYPE_AUTOSHIP_ORDER = "Autoship";
	public static final String ORDER_PLACEMENT = "OrderPlacement";
	
	/**
	 * All six arguments are plain strings. The interface does not check them against the constants
	 * above.
	 */
	void sendLog(String action, String code, String description, String causeCode, String causeType, String targetId);
	
}
