// Stand-in for the BLE link library's exception (outside code that can't be had here).
package com.IXRENO.BLEUtility;

public class BLEUtilityException extends Exception {
	public BLEUtilityException(int code) {
		super("BLE error " + code);
	}
}
