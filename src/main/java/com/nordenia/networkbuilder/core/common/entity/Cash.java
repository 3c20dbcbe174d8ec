/*
 * Cash part of a Payment: the amount paid in cash.
 */
package com.nordenia.networkbuilder.core.common.entity;

public class Cash {
	public double Amount;
}
