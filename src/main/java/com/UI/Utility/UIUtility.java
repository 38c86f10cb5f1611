package com.UI.Utility;

public class UIUtility {
	private static final String mTag = "UIUtility";

	/**
	 * Logs msg with its percent through MyLog when show is true.
	 */
	public static void showLogMsg(boolean show, String msg, int percent) {
		if (show) {
			MyLog.d(mTag, String.format("%s %d%%", msg, percent));
		}
	}
}
