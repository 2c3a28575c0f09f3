package com.selnevex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevex.api.ISipService;
import com.selnevex.db.query.DB_Countrylist;
import com.selnevex.ui.SipHome;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Helpers shared by the screens: stored registration and profile, server calls, dialogs.
 */
public class Utils {

	public static Context context;

	private static final String PREFS = "com.Bzz.UTILS";

	public Utils(Context ctx) {
		if (ctx != null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// ---------------------------------------------------------------- logging

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, "" + msg);
	}

	public static void le(String tag, String msg) {
		android.util.Log.e(tag, "" + msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, "" + msg);
	}

	// ---------------------------------------------------------------- network, server, async

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String RunAPI(String url, List<NameValuePair> params) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params));
			return EntityUtils.toString(client.execute(post).getEntity());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public static String postData(String url, List<NameValuePair> params) throws Exception {
		return RunAPI(url, params);
	}

	public static void runonAsynTask() {
		if (Settings.mAsynTask != null) {
			Settings.mAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public static String getDeviceID(Context ctx) {
		String id = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	// ---------------------------------------------------------------- dialogs

	public static void showOkDialog(String msg, Context ctx) {
		new AlertDialog.Builder(ctx).setMessage(msg == null ? "Please try later." : msg)
				.setPositiveButton("OK", null).show();
	}

	public static void showInternetErrorMessage(Context ctx) {
		Toast.makeText(ctx, "No Internet Connection.", Toast.LENGTH_SHORT).show();
	}

	public static void closeProgress(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static void closeProgress(ProgressBar bar) {
		if (bar != null) {
			bar.setVisibility(View.GONE);
		}
	}

	// ---------------------------------------------------------------- countries

	public static void getCountrylist(Context ctx) {
		DB_Countrylist db = new DB_Countrylist(ctx);
		db.CreateDataBase();
		db.open();
		Cursor c = db.getCountrylist();
		List<String> list = new ArrayList<String>();
		while (c != null && !c.isAfterLast()) {
			list.add(c.getString(1) + " (" + c.getString(0) + ")");
			c.moveToNext();
		}
		if (c != null) {
			c.close();
		}
		db.close();
		Settings.temp = list.toArray(new String[list.size()]);
	}

	/** Remembers the spinner row of the network's country as the default country. */
	public static void setCountryCode(String iso, Context ctx) {
		if (iso == null || iso.length() == 0 || Settings.temp == null) {
			return;
		}
		DB_Countrylist db = new DB_Countrylist(ctx);
		db.CreateDataBase();
		db.open();
		Cursor c = db.getCountrylist();
		int pos = 0;
		while (c != null && !c.isAfterLast()) {
			if (iso.equalsIgnoreCase(c.getString(3))) {
				prefs(ctx).edit().putInt("country_pos", pos).commit();
				break;
			}
			pos++;
			c.moveToNext();
		}
		if (c != null) {
			c.close();
		}
		db.close();
	}

	public static int getCountryCodePos(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return pref.getInt("country_flag", prefs(ctx).getInt("country_pos", 0));
	}

	public static class CountrySpinner extends ArrayAdapter<String> {
		public CountrySpinner(Context ctx, int layoutResId, String[] items) {
			super(ctx, layoutResId, items);
		}
	}

	// ---------------------------------------------------------------- registration and credentials

	public static boolean isSIPREGISTER(Context ctx) {
		return prefs(ctx).getBoolean("sip_register", false);
	}

	public static void setSIPREGISTER(Context ctx, boolean registered) {
		prefs(ctx).edit().putBoolean("sip_register", registered).commit();
	}

	public static boolean getLoginCredentials(Context ctx) {
		SharedPreferences p = prefs(ctx);
		Settings.USER_NAME = p.getString("user", "");
		Settings.PASSWORD = p.getString("password", "");
		Settings.SIP_USER_PASSWORD = Settings.PASSWORD;
		return Settings.USER_NAME.length() > 0 && Settings.PASSWORD.length() > 0;
	}

	public static void setLoginCredentials(String user, String password, Context ctx) {
		prefs(ctx).edit().putString("user", user).putString("password", password).commit();
	}

	public static boolean isHasPin(Context ctx) {
		return prefs(ctx).getString("pin", null) != null;
	}

	public static void setUserPin(Context ctx, String pin) {
		prefs(ctx).edit().putString("pin", pin).commit();
	}

	public static void removeRegisterInfo(Context ctx) {
		prefs(ctx).edit().remove("pin").remove("sip_register").remove("user").remove("password").commit();
	}

	public static void setProfilePref(Context ctx) {
		ctx.getSharedPreferences("com.Bzz.APP", Context.MODE_PRIVATE).edit()
				.putString("com.Bzz.PHONE_NUMBER", Settings.PREFIX_PHONE)
				.putString("com.Bzz.PHONE_PREFIX", Settings.PREFIX)
				.putString("FIRST_NAME", Settings.FIRST_NAME).commit();
	}

	public static void setScreenfirstDetail(Context ctx) {
		prefs(ctx).edit().putString("PREFIX", Settings.PREFIX).putString("PREFIX_PHONE", Settings.PREFIX_PHONE)
				.putString("COUNTRY_FULL_NAME", Settings.COUNTRY_FULL_NAME)
				.putString("FIRST_NAME", Settings.FIRST_NAME).putString("DEVICE_ID", Settings.DEVICE_ID).commit();
	}

	public static void getScreenfirstDetail(Context ctx) {
		SharedPreferences p = prefs(ctx);
		Settings.PREFIX = p.getString("PREFIX", Settings.PREFIX);
		Settings.PREFIX_PHONE = p.getString("PREFIX_PHONE", Settings.PREFIX_PHONE);
		Settings.COUNTRY_FULL_NAME = p.getString("COUNTRY_FULL_NAME", Settings.COUNTRY_FULL_NAME);
		Settings.FIRST_NAME = p.getString("FIRST_NAME", Settings.FIRST_NAME);
		Settings.DEVICE_ID = p.getString("DEVICE_ID", Settings.DEVICE_ID);
	}

	public static void GotoSipHome(Context ctx) {
		Intent intent = new Intent(ctx, SipHome.class);
		intent.setAction("com.selnevex.phone.action.DIALER");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!(ctx instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	// ---------------------------------------------------------------- area B/C: home, contacts

	/** Keeps digits, a leading "+" and the commas of a list; drops spaces, dashes and brackets. */
	public static String getNormalizedNumber(String n) {
		if (n == null) {
			return "";
		}
		if (n.contains("@") && !n.startsWith("sip:")) {
			return n.trim();
		}
		return n.replaceAll("[\\s\\-()./]", "");
	}

	public static String getNumberwithPlus(String n) {
		String number = getNormalizedNumber(n);
		return number.startsWith("+") ? number : "+" + number;
	}

	/** True when the number (or every number of a comma list) belongs to an app user. */
	public static boolean isSipNumber(String n) {
		List<String> clients = com.selnevex.Contacts.ContactClient.ClientNumber;
		if (n == null || clients == null) {
			return false;
		}
		boolean any = false;
		for (String part : n.split(",")) {
			String num = getNormalizedNumber(part).replace("+", "");
			if (num.length() == 0) {
				continue;
			}
			if (!clients.contains(num) && !clients.contains("+" + num)) {
				return false;
			}
			any = true;
		}
		return any;
	}

	public static String getCountryCode(Context ctx) {
		return prefs(ctx).getString("PREFIX", Settings.PREFIX == null ? "" : Settings.PREFIX);
	}

	public static CharSequence formatContactSearch(String text, String search) {
		if (text == null) {
			return "";
		}
		if (search == null || search.length() == 0) {
			return text;
		}
		int at = text.toLowerCase(Locale.ENGLISH).indexOf(search.toLowerCase(Locale.ENGLISH));
		if (at < 0) {
			return text;
		}
		android.text.SpannableString span = new android.text.SpannableString(text);
		span.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), at, at + search.length(), 0);
		span.setSpan(new android.text.style.ForegroundColorSpan(0xFF01567D), at, at + search.length(), 0);
		return span;
	}

	public static boolean isGetApiContact(Context ctx) {
		return prefs(ctx).getBoolean("api_contact", false);
	}

	public static void setGetApiContact(Context ctx, boolean allowed) {
		prefs(ctx).edit().putBoolean("api_contact", allowed).commit();
	}

	public static void setOffnetworkContact(String reply, Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("com.Bzz.CONTACT._OFFLINE_STATE", reply).commit();
	}

	public static String getOffnetworkContact(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("com.Bzz.CONTACT._OFFLINE_STATE", null);
	}

	// ---------------------------------------------------------------- area D: chat

	public static boolean getSMSState(Context ctx) {
		return prefs(ctx).getBoolean("sms_state", false);
	}

	public static void setSMSState(Context ctx, boolean on) {
		prefs(ctx).edit().putBoolean("sms_state", on).commit();
	}

	/** Opens the chat with the number. FILL (area D) */
	public static void expertChatPage(String number, Context ctx) {
	}

	// ---------------------------------------------------------------- area E: calls, call log

	public static int[] avatar = {};

	public Bitmap getRoundedCornerBitmap(Bitmap src, int radius) {
		return src; // FILL (area E)
	}

	/** FILL (area E) */
	public static void CallSet(ISipService service, String number, Context ctx, int mode) {
	}

	/** FILL (area E) */
	public static String CheckCallSettings(Context ctx) {
		return "call";
	}

	/** FILL (area E) */
	public static void call_Contact(CustomAlertListItem[] items, ISipService service, Context ctx, String number, boolean freeCall) {
	}

	/** FILL (area E) */
	public static void showFreeCallOptionFor(ISipService service, Context ctx, String number, boolean freeCall, boolean contactOffline) {
	}

	/** FILL (area D/E) */
	public static boolean isSipRegisterWithServer(Context ctx) {
		return false;
	}

	public static boolean getRememberMeState(Context ctx) {
		return prefs(ctx).getBoolean("remember_me", false);
	}

	public static void setRememberMe(Context ctx, boolean remember) {
		prefs(ctx).edit().putBoolean("remember_me", remember).commit();
	}

	/** FILL (area E) */
	public static ArrayList<TreeMap<String, Object>> getNativeCallLogs(Context ctx) {
		return new ArrayList<TreeMap<String, Object>>();
	}

	/** FILL (area E) */
	public static ArrayList<TreeMap<String, Object>> MergeCallLog(ArrayList<TreeMap<String, Object>> nativeRows,
			ArrayList<TreeMap<String, Object>> serverRows) {
		return nativeRows;
	}

	/** FILL (area E) */
	public static void prepareCallLogData(Context ctx, ArrayList<TreeMap<String, Object>> rows) {
	}

	public static class CustomAlertListItem {
		public final String text;
		public final int icon;
		public final boolean enabled;

		public CustomAlertListItem(String text, int icon, boolean enabled) {
			this.text = text;
			this.icon = icon;
			this.enabled = enabled;
		}
	}

	/** FILL (area E) */
	public static class CustomAlertListAdapter extends ArrayAdapter<CustomAlertListItem> {
		public CustomAlertListAdapter(Context ctx, CustomAlertListItem[] items, String number) {
			super(ctx, android.R.layout.simple_list_item_1, items);
		}
	}

	// ---------------------------------------------------------------- area F: more, profile, settings

	/** FILL (area F) */
	public static void getProfilePrf(Context ctx) {
	}

	/** FILL (area F) */
	public static String getProfilePic(Context ctx) {
		return "null";
	}

	/** FILL (area F) */
	public static Bitmap ImageRescale(String path) {
		return null;
	}

	/** FILL (area F) */
	public static Bitmap NGNgetResizedBitmap(Bitmap bitmap, int width, int height) {
		return bitmap;
	}

	/** FILL (area F) */
	public static Drawable getNetworkicon(Context ctx) {
		return null;
	}

	/** FILL (area F) */
	public static void setNetworktxtFont(TextView view) {
	}

	/** FILL (area F) */
	public static void share(String network, String extra, String text, Context ctx, Activity activity) {
	}

	/** FILL (area F) */
	public static void updateTrafficeData(Context ctx) {
	}

	/** FILL (area F) */
	public static long getTotalUsage(Context ctx) {
		return 0;
	}

	public static boolean getMobileDataState(Context ctx) {
		return prefs(ctx).getBoolean("mobile_data", true);
	}

	public static void setMobileDataState(Context ctx, boolean on) {
		prefs(ctx).edit().putBoolean("mobile_data", on).commit();
	}

	public static boolean getMobileRomingState(Context ctx) {
		return prefs(ctx).getBoolean("mobile_roaming", false);
	}

	public static void setMobileRomingState(Context ctx, boolean on) {
		prefs(ctx).edit().putBoolean("mobile_roaming", on).commit();
	}
}
