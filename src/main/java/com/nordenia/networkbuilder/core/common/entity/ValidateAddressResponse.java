/*
 * The server's address check: one ResultAddr per address, plus status.
 */
package com.nordenia.networkbuilder.core.common.entity;

import java.util.List;

public class ValidateAddressResponse {
	public List<ResultAddr> ResultAddr;
	public ResponseStatus ResponseStatus;
}
