/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): network reachability. The
 * stand-in's central server is a local folder, so it is always reachable.
 */
package com.nordenia.leaplibrary.commons.device;

public class DeviceConnection {

	public static boolean networkReachable() {
		return true;
	}
}
