// Stand-in for the BLE link library (outside code that can't be had here): the link to a
// StandInDevice kept in this process, with the members the app calls.
package com.IXRENO.BLEUtility;

public class BLEUtility {
	private static BLEUtility mInstance = null;
	private static int mCmdDelay = 0;
	private final StandInDevice mDevice = new StandInDevice();
	private boolean mConnected = false;
	private long mLastWrite = 0;

	public static synchronized BLEUtility getInstance() {
		if (mInstance == null) {
			mInstance = new BLEUtility();
		}
		return mInstance;
	}

	/**
	 * Sets the least time in ms between two frames sent.
	 */
	public static void setCmdDelay(int delay) {
		mCmdDelay = delay;
	}

	public boolean connect() {
		mConnected = true;
		return mConnected;
	}

	public boolean isConnect() {
		return mConnected;
	}

	/**
	 * Sends a frame and returns the device's reply frame, or null while not connected.
	 */
	public synchronized byte[] writeCmd(byte[] frame) {
		if (!mConnected) return null;
		long wait = mLastWrite + mCmdDelay - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		mLastWrite = System.currentTimeMillis();
		return mDevice.answer(frame);
	}
}
