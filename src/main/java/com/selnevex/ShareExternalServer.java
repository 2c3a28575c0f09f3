/*
 * Posts this device's push registration id and the logged-in user name to the register script
 * under Settings.API_URL, keeps the id in the default preferences, and returns the server's reply
 * text.
 */
package com.selnevex;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the push registration id of this device to the app server.
 */
public class ShareExternalServer {

	public static String shareRegIdWithAppServer(Context context, String regId) throws Exception {
		// Loads the stored login first, so the user name sent below is current.
		Utils.getLoginCredentials(context);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
		params.add(new BasicNameValuePair("regId", regId));
		params.add(new BasicNameValuePair("username", Settings.USER_NAME));
		String result = Utils.RunAPI(Settings.API_URL + "gcm/register.php", params);
		// Reached only when RunAPI returned without throwing, so a failed post leaves the previous
		// id stored.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gcm_reg_id", regId).commit();
		return result;
	}
}
