/*
 * Keeps string settings in private SharedPreferences shared through a static field.
 */
package com.daltenix.Vertex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in SharedPreferences. A key that was never set reads "".
 */
public class DalteNixSetting {
	private static final String C_PrefName = "DalteNixSetting";
	private static SharedPreferences mPref = null;

	public static void init(Context context) {
		// init must run before any get or set, since mPref starts null. The application context
		// keeps the static reference from holding an activity.
		mPref = context.getApplicationContext().getSharedPreferences(C_PrefName, Context.MODE_PRIVATE);
	}

	public static String getStrData(String key) {
		return mPref.getString(key, "");
	}

	public static void setStrData(String key, String value) {
		// commit writes synchronously before returning.
		mPref.edit().putString(key, value).commit();
	}
}
