package com.selnevex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's stored preferences.
 */
public class PreferencesProviderWrapper {

	private final Context mContext;
	private final SharedPreferences mPrefs;

	public PreferencesProviderWrapper(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPreferenceBooleanValue(String key) {
		return mPrefs.getBoolean(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		// commit writes synchronously, so the value is on disk when the call returns.
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public void setPreferenceStringValue(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	/** Wi-Fi is always allowed; mobile data only when its switch is on, and when roaming only with that switch on too. */
	public boolean isValidConnectionForIncoming() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return false;
		}
		// Any active network other than mobile counts as allowed, for example Ethernet.
		if (ni.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		// Mobile data defaults to on and roaming to off (see Utils).
		return Utils.getMobileDataState(mContext) && (!ni.isRoaming() || Utils.getMobileRomingState(mContext));
	}
}
