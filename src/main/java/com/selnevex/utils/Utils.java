/*
 * Static helpers used by the screens. Many of them read or write one private preferences file
 * through prefs(), some copy stored values into Settings, and others post forms to the server,
 * build dialogs or start activities and SipService. Calls end in CallSet, through a bound
 * ISipService or by starting the service; call_Contact and showFreeCallOptionFor reach it through
 * callThroughBzz. Call log rows are TreeMaps built by getNativeCallLogs, joined with server rows
 * by MergeCallLog and then labelled by prepareCallLogData, in that order. The static context is
 * set by constructing Utils, which Global does at start.
 */
package com.selnevex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.selnevex.R;
import com.selnevex.service.SipService;
import com.selnevex.api.ISipService;
import com.selnevex.db.query.DB_Countrylist;
import com.selnevex.screens.CreditItem;
import com.selnevex.ui.messages.MessageActivity;
import com.selnevex.ui.SipHome;

import com.selnevex.utils.traffic.TrafficRecord;
import com.selnevex.utils.traffic.TrafficSnapshot;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Helpers shared by the screens: stored registration and profile, server calls, dialogs.
 */
public class Utils {

	/**
	 * Application context for code that has none of its own. It stays null until a Utils object
	 * has been constructed.
	 */
	public static Context context;

	private static final String PREFS = "com.Bzz.UTILS";

	/**
	 * Keeps the application context when there is one, so the static field does not hold on to an
	 * activity. A null argument leaves the field as it was.
	 */
	public Utils(Context ctx) {
		if (ctx != null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
	}

	/**
	 * The private file that holds registration, credentials, PIN, country, profile, switches and
	 * traffic totals. A few values live in the default preferences instead: country_flag and the
	 * offline-contact reply.
	 */
	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// ---------------------------------------------------------------- logging

	public static void e(String tag, String msg) {
		// Prefixing "" turns a null message into the text "null", because android.util.Log rejects
		// a null message.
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
		// True only when there is an active network and it is connected; a missing
		// ConnectivityManager counts as offline.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Posts params as a form-encoded body and returns the whole response body as text. Network and
	 * protocol errors propagate to the caller. The client is shut down in finally, so each call
	 * opens and releases its own connections.
	 */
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
		// Runs the task stored in Settings.mAsynTask on the shared thread pool, so several tasks
		// can run at once. An AsyncTask can be executed only once, so a new task must be stored
		// before each call. With no task stored, nothing happens.
		if (Settings.mAsynTask != null) {
			Settings.mAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public static String getDeviceID(Context ctx) {
		// A missing value becomes "", so callers never receive null.
		String id = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	// ---------------------------------------------------------------- dialogs

	public static void showOkDialog(String msg, Context ctx) {
		// A null message falls back to a generic retry text. The dialog has a single OK button
		// that just closes it.
		new AlertDialog.Builder(ctx).setMessage(msg == null ? "Please try later." : msg)
				.setPositiveButton("OK", null).show();
	}

	public static void showInternetErrorMessage(Context ctx) {
		Toast.makeText(ctx, "No Internet Connection.", Toast.LENGTH_SHORT).show();
	}

	public static void closeProgress(ProgressDialog dialog) {
		// Does nothing for null or for a dialog that is no longer showing.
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
		// Copies the country table into Settings.COUNTRY_LIST as "name (code)" strings built from
		// columns 1 and 0, in cursor order. setCountryCode counts rows in that same order, so its
		// position indexes this array.
		DB_Countrylist db = new DB_Countrylist(ctx);
		db.CreateDataBase();
		db.open();
		Cursor c = db.getCountrylist();
		List<String> list = new ArrayList<String>();
		// Each pass reads the current row before moving on, so the loop covers every row from
		// where getCountrylist leaves the cursor.
		while (c != null && !c.isAfterLast()) {
			list.add(c.getString(1) + " (" + c.getString(0) + ")");
			c.moveToNext();
		}
		if (c != null) {
			c.close();
		}
		db.close();
		Settings.COUNTRY_LIST = list.toArray(new String[list.size()]);
	}

	/** Remembers the spinner row of the network's country as the default country. */
	public static void setCountryCode(String iso, Context ctx) {
		// Needs the country list loaded first by getCountrylist. Without it, or without an ISO
		// code, nothing is stored.
		if (iso == null || iso.length() == 0 || Settings.COUNTRY_LIST == null) {
			return;
		}
		DB_Countrylist db = new DB_Countrylist(ctx);
		db.CreateDataBase();
		db.open();
		Cursor c = db.getCountrylist();
		int pos = 0;
		while (c != null && !c.isAfterLast()) {
			// Column 3 holds the ISO code, compared without regard to case ("sg" matches "SG").
			// pos is the 0-based row, the same index as in COUNTRY_LIST. With no match, the stored
			// position stays as it was.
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
		// A country_flag in the default preferences wins; otherwise the position stored by
		// setCountryCode is used; otherwise row 0.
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
		// Copies the stored user and password into Settings and uses the password for SIP as well.
		// Returns true only when both are non-empty.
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
		// A PIN counts as set as soon as the key exists, even when its value is empty.
		return prefs(ctx).getString("pin", null) != null;
	}

	public static void setUserPin(Context ctx, String pin) {
		prefs(ctx).edit().putString("pin", pin).commit();
	}

	public static void removeRegisterInfo(Context ctx) {
		// Removes the PIN, the registration flag and the credentials together, so isHasPin,
		// isSIPREGISTER and getLoginCredentials all report false afterwards. Profile, country and
		// switches stay.
		prefs(ctx).edit().remove("pin").remove("sip_register").remove("user").remove("password").commit();
	}

	public static void setProfilePref(Context ctx) {
		// Writes to a separate preferences file, com.Bzz.APP, not to the one prefs() opens.
		ctx.getSharedPreferences("com.Bzz.APP", Context.MODE_PRIVATE).edit()
				.putString("com.Bzz.PHONE_NUMBER", Settings.PREFIX_PHONE)
				.putString("com.Bzz.PHONE_PREFIX", Settings.PREFIX)
				.putString("FIRST_NAME", Settings.FIRST_NAME).commit();
	}

	public static void setScreenfirstDetail(Context ctx) {
		// Saves the first-screen fields from Settings under the keys that getScreenfirstDetail
		// reads back.
		prefs(ctx).edit().putString("PREFIX", Settings.PREFIX).putString("PREFIX_PHONE", Settings.PREFIX_PHONE)
				.putString("COUNTRY_FULL_NAME", Settings.COUNTRY_FULL_NAME)
				.putString("FIRST_NAME", Settings.FIRST_NAME).putString("DEVICE_ID", Settings.DEVICE_ID).commit();
	}

	public static void getScreenfirstDetail(Context ctx) {
		SharedPreferences p = prefs(ctx);
		// The current Settings values serve as defaults, so a key that was never stored leaves its
		// field unchanged.
		Settings.PREFIX = p.getString("PREFIX", Settings.PREFIX);
		Settings.PREFIX_PHONE = p.getString("PREFIX_PHONE", Settings.PREFIX_PHONE);
		Settings.COUNTRY_FULL_NAME = p.getString("COUNTRY_FULL_NAME", Settings.COUNTRY_FULL_NAME);
		Settings.FIRST_NAME = p.getString("FIRST_NAME", Settings.FIRST_NAME);
		Settings.DEVICE_ID = p.getString("DEVICE_ID", Settings.DEVICE_ID);
	}

	public static void GotoSipHome(Context ctx) {
		// Opens the home screen on its dialer action. SINGLE_TOP reuses an instance that is
		// already on top instead of stacking another one.
		Intent intent = new Intent(ctx, SipHome.class);
		intent.setAction("com.selnevex.phone.action.DIALER");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Starting an activity from a non-activity context, such as a service, receiver or the
		// application, requires NEW_TASK.
		if (!(ctx instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	// ---------------------------------------------------------------- home, contacts

	/** Keeps digits, a leading "+" and the commas of a list; drops spaces, dashes and brackets. */
	public static String getNormalizedNumber(String n) {
		if (n == null) {
			return "";
		}
		// An address with "@" that is not a sip: URI is kept as typed, only trimmed, so its dots
		// and dashes survive.
		if (n.contains("@") && !n.startsWith("sip:")) {
			return n.trim();
		}
		// Example: "+1 (555) 123-4567" becomes "+15551234567", and "12 34, 56" becomes "1234,56".
		return n.replaceAll("[\\s\\-()./]", "");
	}

	public static String getNumberwithPlus(String n) {
		String number = getNormalizedNumber(n);
		// Example: "65 9123" becomes "659123" and then "+659123". A number that already starts
		// with "+" is only normalized.
		return number.startsWith("+") ? number : "+" + number;
	}

	/** True when the number (or every number of a comma list) belongs to an app user. */
	public static boolean isSipNumber(String n) {
		// The numbers of app users known to ContactClient. While that list is null, every number
		// counts as not an app user.
		List<String> clients = com.selnevex.Contacts.ContactClient.ClientNumber;
		if (n == null || clients == null) {
			return false;
		}
		boolean any = false;
		for (String part : n.split(",")) {
			String num = getNormalizedNumber(part).replace("+", "");
			// Empty parts, as between two commas, are skipped as well.
			if (num.length() == 0 || num.equals(Settings.USER_NAME.trim())) {
				continue; // a group's member list holds the own number too
			}
			// Example: for "111, 222" with own number 333, both 111 and 222 (with or without "+")
			// must be in the list. The first miss returns false at once.
			if (!clients.contains(num) && !clients.contains("+" + num)) {
				return false;
			}
			any = true;
		}
		// any is still false when only the own number or empty parts were given, e.g. "" or ",",
		// so such input does not count as an app user.
		return any;
	}

	public static String getCountryCode(Context ctx) {
		// Uses the stored PREFIX first, then the one in Settings, then "".
		return prefs(ctx).getString("PREFIX", Settings.PREFIX == null ? "" : Settings.PREFIX);
	}

	public static CharSequence formatContactSearch(String text, String search) {
		if (text == null) {
			return "";
		}
		if (search == null || search.length() == 0) {
			return text;
		}
		// Matching ignores case, and only the first occurrence is marked. Example: text "Anna
		// Bell" with search "bel" marks characters 5 to 8, "Bel".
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
		// Kept in the default preferences, not in prefs(). getOffnetworkContact returns null until
		// something has been stored.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("com.Bzz.CONTACT._OFFLINE_STATE", reply).commit();
	}

	public static String getOffnetworkContact(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("com.Bzz.CONTACT._OFFLINE_STATE", null);
	}

	// ---------------------------------------------------------------- chat

	public static boolean getSMSState(Context ctx) {
		return prefs(ctx).getBoolean("sms_state", false);
	}

	public static void setSMSState(Context ctx, boolean on) {
		prefs(ctx).edit().putBoolean("sms_state", on).commit();
	}

	/** Opens the chat with the number. */
	public static void openChatPage(String number, Context ctx) {
		Intent i = new Intent(ctx, MessageActivity.class);
		// MessageActivity passes "sender" on to MessageFragment. The number goes without "+", the
		// same form that SMSService.saveReceivedSMS stores as the sender.
		i.putExtra("sender", getNormalizedNumber(number).replace("+", ""));
		// As in GotoSipHome, a non-activity context needs NEW_TASK.
		if (!(ctx instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(i);
	}

	// ---------------------------------------------------------------- calls, call log

	public static int[] avatar = { R.drawable.avatar_1 };

	/**
	 * An instance method, so callers need a Utils object. It paints an opaque rounded rectangle
	 * the size of src, then draws src with SRC_IN so that only src's pixels inside that shape
	 * remain. The corners of the new ARGB_8888 bitmap stay transparent, and src itself is left
	 * unchanged.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap src, int radius) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(out);
		android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new android.graphics.RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
		paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}

	/**
	 * Places a call through SipService: a plain number is a free app-to-app call, a leading "*"
	 * a paid call through Bzz credits (the SIP server routes "*"+number); mode 1 asks for video.
	 */
	public static void CallSet(ISipService service, String number, Context ctx, int mode) {
		// number must not be null. Example: "*+44 20 7946" is paid; "+44 20 7946" normalizes to
		// "+44207946" and loses its "+", so the callee is "*44207946". "65-9123" gives "659123".
		String n = number.trim();
		boolean paid = n.startsWith("*");
		String callee = (paid ? "*" : "") + getNormalizedNumber(paid ? n.substring(1) : n).replace("+", "");
		// With a bound service, the call goes through its interface; a RemoteException is only
		// logged, and no call is made. Without a service, SipService is started with ACTION_CALL
		// and the number and mode as extras.
		if (service != null) {
			try {
				service.makeCall(callee, mode);
			} catch (android.os.RemoteException e) {
				e("CallSet", e.getMessage());
			}
			return;
		}
		ctx.startService(new Intent(ctx, SipService.class)
				.setAction(SipService.ACTION_CALL).putExtra("number", callee).putExtra("mode", mode));
	}

	/** "call" when a call through Bzz credits may go ahead, else the text to show. */
	public static String CheckCallSettings(Context ctx) {
		// This check comes first, so an offline caller gets this text without the stored balance
		// being read.
		if (!isNetworkAvailable(ctx)) {
			return "No Internet Connection.";
		}
		// Reloads Settings.USER_CREDIT from storage so the check uses the last saved balance.
		getProfilePrf(ctx);
		try {
			// Example: "$0.00" or "-1" blocks the call and "$3.50" lets it through. An empty or
			// unparsable balance throws NumberFormatException and also lets the call go ahead.
			if (Double.parseDouble(Settings.USER_CREDIT.replace("$", "").trim()) <= 0) {
				return "You have no Bzz credits left. Please top up your balance to call through Bzz.";
			}
		} catch (NumberFormatException e) {
			// balance not known here: the server decides
		}
		return "call";
	}

	private static final String INVITE_SMS = "Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://link.example/invite). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!";

	private static void inviteBySms(Context ctx, String number) {
		// Opens the SMS app on the number with the invite text filled in; the user still has to
		// send it.
		Intent sms = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("sms:" + number));
		sms.putExtra("sms_body", INVITE_SMS);
		ctx.startActivity(sms);
	}

	/** Call through Bzz credits: a number that is no app user is confirmed first unless "don't ask again" is set. */
	private static void callThroughBzz(ISipService service, Context ctx, String number) {
		// A reason from CheckCallSettings is shown in a dialog, and nothing else happens. For the
		// confirmation, AlertDialogActivity receives the number as "code". Otherwise the call goes
		// to CallSet with a leading "*" that marks it as paid, always as a voice call (mode 0).
		String call = CheckCallSettings(ctx);
		if (!call.equalsIgnoreCase("call")) {
			showOkDialog(call, ctx);
		} else if (!isSipNumber(number) && !getRememberMeState(ctx)) {
			Intent confirm = new Intent(ctx, AlertDialogActivity.class);
			confirm.putExtra("code", number);
			ctx.startActivity(confirm);
		} else {
			CallSet(service, "*" + number, ctx, 0);
		}
	}

	/** Shows the call options of a number and performs the chosen one. */
	public static void call_Contact(final CustomAlertListItem[] items, final ISipService service, final Context ctx, String number,
			final boolean freeCall) {
		// The number is normalized once, keeping any "+", and every option below uses this form.
		final String num = getNormalizedNumber(number);
		final android.app.Dialog dialog = new android.app.Dialog(ctx);
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_customdialog);
		android.widget.ListView list = (android.widget.ListView) dialog.findViewById(R.id.list);
		list.setAdapter(new CustomAlertListAdapter(ctx, items, num));
		list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes before the chosen action runs, including actions that start
				// another activity.
				dialog.dismiss();
				// Options are told apart by comparing their text with string resources, ignoring
				// case, so each item's text must equal one of those strings. An item that matches
				// none only closes the dialog.
				String text = items[position].text;
				if (text.equalsIgnoreCase(ctx.getString(R.string.free_hd_call))) {
					if (freeCall) {
						CallSet(service, num, ctx, 0);
					} else {
						// isSipNumber fills contactOffline here: an app user who can't take a free
						// call is reported as offline, and anyone else as not an app user.
						showFreeCallOptionFor(service, ctx, num, freeCall, isSipNumber(num));
					}
				} else if (text.equalsIgnoreCase(ctx.getString(R.string.call_through_bzz))) {
					callThroughBzz(service, ctx, num);
				} else if (text.equalsIgnoreCase(ctx.getString(R.string.call_through_gsm))) {
					// ACTION_CALL dials at once over the phone network, which needs the CALL_PHONE
					// permission.
					ctx.startActivity(new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:" + num)));
				} else if (text.equalsIgnoreCase(ctx.getString(R.string.message_text))) {
					openChatPage(num, ctx);
				} else if (text.equalsIgnoreCase(ctx.getString(R.string.add_contact))) {
					Intent insert = new Intent(Intent.ACTION_INSERT);
					insert.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
					insert.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, num);
					ctx.startActivity(insert);
				}
			}
		});
		View invite = dialog.findViewById(R.id.btn_invite);
		// App users need no invite, so the button is hidden for them.
		if (isSipNumber(num)) {
			invite.setVisibility(View.GONE);
		}
		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				inviteBySms(ctx, num);
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** Tells why a free HD call can't be made (offline app user, or no app user) and offers a credit call or an invite. */
	public static void showFreeCallOptionFor(final ISipService service, final Context ctx, final String number, boolean freeCall,
			boolean contactOffline) {
		// Every variant offers the credit call (through callThroughBzz, with all its checks) and
		// Cancel. Only the variant for someone who is not an app user adds Invite.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(R.string.free_hd_call)
				.setPositiveButton(R.string.call_through_bzz, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface d, int which) {
						callThroughBzz(service, ctx, number);
					}
				}).setNegativeButton(R.string.cancel_text, null);
		if (contactOffline) {
			builder.setMessage(number + " is offline now. Free HD calls need the Bzz user to be online.");
		} else {
			builder.setMessage(number + " is not a Bzz user. Free HD calls are between Bzz users: invite " + number + " to Bzz.")
					.setNeutralButton(R.string.invite_text, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface d, int which) {
							inviteBySms(ctx, number);
						}
					});
		}
		builder.show();
	}

	/** True while SipService has the account registered with the SIP server. */
	public static boolean isSipRegisterWithServer(Context ctx) {
		return SipService.isRegistered();
	}

	public static boolean getRememberMeState(Context ctx) {
		// When true, callThroughBzz skips the confirmation for numbers that are not app users.
		// Defaults to false.
		return prefs(ctx).getBoolean("remember_me", false);
	}

	public static void setRememberMe(Context ctx, boolean remember) {
		prefs(ctx).edit().putBoolean("remember_me", remember).commit();
	}

	/** The phone's own call log, newest first; these rows have no "Data usage". */
	public static ArrayList<TreeMap<String, Object>> getNativeCallLogs(Context ctx) {
		ArrayList<TreeMap<String, Object>> rows = new ArrayList<TreeMap<String, Object>>();
		Cursor c = null;
		try {
			// Reading the call log needs READ_CALL_LOG. Without it the query throws
			// SecurityException, which is caught below, and the list comes back empty.
			c = ctx.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
					new String[] { android.provider.CallLog.Calls._ID, android.provider.CallLog.Calls.NUMBER,
							android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DURATION,
							android.provider.CallLog.Calls.DATE },
					null, null, android.provider.CallLog.Calls.DATE + " DESC");
			while (c != null && c.moveToNext()) {
				if (c.getString(1) == null || c.getString(1).length() == 0) {
					continue; // hidden caller: nothing to show or call
				}
				TreeMap<String, Object> row = new TreeMap<String, Object>();
				row.put("id", c.getString(0));
				row.put("Number", c.getString(1));
				int type = c.getInt(2);
				// Any type other than incoming or outgoing, such as missed, rejected or blocked,
				// is shown as MISSED.
				row.put("CallTYPE", type == android.provider.CallLog.Calls.INCOMING_TYPE ? "IN"
						: type == android.provider.CallLog.Calls.OUTGOING_TYPE ? "OUT" : "MISSED");
				row.put("Duration", c.getString(3));
				// The status comes only from the duration: any positive number of seconds means
				// answered, so 0 gives NO ANSWER even for an outgoing call.
				row.put("Status", c.getLong(3) > 0 ? "ANSWERED" : "NO ANSWER");
				// Stored as a Date so that MergeCallLog can sort on it; prepareCallLogData later
				// turns it into text.
				row.put("Date", new Date(c.getLong(4)));
				rows.add(row);
			}
		} catch (SecurityException e) {
			le("Utils", "call log not readable: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return rows;
	}

	/** The phone's rows and the server's in one list, newest first. */
	public static ArrayList<TreeMap<String, Object>> MergeCallLog(ArrayList<TreeMap<String, Object>> nativeRows,
			ArrayList<TreeMap<String, Object>> serverRows) {
		// The input lists are not changed; the new list holds the same row maps.
		ArrayList<TreeMap<String, Object>> merged = new ArrayList<TreeMap<String, Object>>(nativeRows);
		merged.addAll(serverRows);
		// Every row needs a Date under "Date", so this must run before prepareCallLogData replaces
		// it with text. Rows come out newest first. The sort is stable, so at equal times phone
		// rows stay ahead of server rows.
		Collections.sort(merged, new Comparator<TreeMap<String, Object>>() {
			@Override
			public int compare(TreeMap<String, Object> a, TreeMap<String, Object> b) {
				return Long.compare(((Date) b.get("Date")).getTime(), ((Date) a.get("Date")).getTime());
			}
		});
		return merged;
	}

	/** Gives each row its day ("EEE MMM dd  yyyy"), its time ("HH:mm:ss") and whether it opens a day. */
	public static void prepareCallLogData(Context ctx, ArrayList<TreeMap<String, Object>> rows) {
		SimpleDateFormat day = new SimpleDateFormat("EEE MMM dd  yyyy", Locale.ENGLISH);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
		String previous = null;
		for (TreeMap<String, Object> row : rows) {
			// A row whose Date is already text keeps it, so a second pass only recomputes
			// IsHeader.
			Object date = row.get("Date");
			if (date instanceof Date) {
				row.put("Date", day.format((Date) date));
				row.put("Time", time.format((Date) date));
			}
			String d = row.get("Date").toString();
			// IsHeader is true for the first row and whenever the day text differs from the row
			// above; e.g. the days Mon, Mon, Tue give true, false, true. The rows must already be
			// sorted to get one header per day.
			row.put("IsHeader", !d.equals(previous));
			previous = d;
		}
	}

	public static class CustomAlertListItem {
		/**
		 * text must equal one of the option strings that call_Contact compares against. An icon of
		 * 0 means no icon.
		 */
		public final String text;
		public final int icon;
		public final boolean enabled;

		public CustomAlertListItem(String text, int icon, boolean enabled) {
			this.text = text;
			this.icon = icon;
			this.enabled = enabled;
		}
	}

	/** Option rows with their icons; a disabled row is greyed but keeps its click. */
	public static class CustomAlertListAdapter extends ArrayAdapter<CustomAlertListItem> {
		public CustomAlertListAdapter(Context ctx, CustomAlertListItem[] items, String number) {
			// simple_list_item_1 makes each row a single TextView, which getView relies on when it
			// casts.
			super(ctx, android.R.layout.simple_list_item_1, items);
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			TextView row = (TextView) super.getView(position, convertView, parent);
			CustomAlertListItem item = getItem(position);
			row.setText(item.text);
			row.setTextColor(item.enabled ? 0xFF333333 : 0xFFAAAAAA);
			row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
			row.setCompoundDrawablePadding(16);
			if (item.icon != 0) {
				// An icon id of 0 leaves no drawable to fade. mutate gives this row its own
				// drawable state, so fading it does not change the same icon elsewhere; 90 of 255
				// is about a third of full opacity.
				row.getCompoundDrawables()[0].mutate().setAlpha(item.enabled ? 255 : 90);
			}
			return row;
		}
	}

	// ---------------------------------------------------------------- more, profile, settings

	/**
	 * Loads the stored profile into Settings: name, balance (without "$", "" when none), picture
	 * path, and the label of the current network (null when there is none).
	 */
	public static void getProfilePrf(Context ctx) {
		SharedPreferences p = prefs(ctx);
		// FIRST_NAME falls back to the value already in Settings, or to "" when that is null.
		Settings.FIRST_NAME = p.getString("FIRST_NAME", Settings.FIRST_NAME == null ? "" : Settings.FIRST_NAME);
		Settings.USER_CREDIT = p.getString("credit", "");
		getProfilePic(ctx);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			Settings.NETWORK_TYPE = null;
		} else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
			Settings.NETWORK_TYPE = "WiFi";
		} else {
			// On mobile the subtype name is used, e.g. "LTE" or "HSPA", and "Mobile" when that
			// name is blank.
			String sub = ni.getSubtypeName();
			Settings.NETWORK_TYPE = sub == null || sub.trim().length() == 0 ? "Mobile" : sub;
		}
	}

	/** Stores the profile that getProfilePrf and getProfilePic read: name, balance and picture. */
	public static void saveProfilePrf(Context ctx) {
		// Profile_PIC may be the text "null", which is then stored as it is.
		prefs(ctx).edit().putString("FIRST_NAME", Settings.FIRST_NAME).putString("credit", Settings.USER_CREDIT)
				.putString("profile_pic", Settings.Profile_PIC).commit();
	}

	/** The stored picture file (also put in Settings.Profile_PIC), or "null" when there is none. */
	public static String getProfilePic(Context ctx) {
		String path = prefs(ctx).getString("profile_pic", "null");
		// The text "null", not a null reference, marks a missing picture, and an empty stored
		// value is turned into it too.
		Settings.Profile_PIC = path == null || path.length() == 0 ? "null" : path;
		return Settings.Profile_PIC;
	}

	/** Decodes the picture file, sampled down to about 200 pixels a side; null when unreadable. */
	public static Bitmap ImageRescale(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		try {
			o.inJustDecodeBounds = true;
			// The bounds pass fills outWidth and outHeight without decoding any pixels.
			decode(path, o);
			o.inJustDecodeBounds = false;
			o.inSampleSize = 1;
			// Doubles the sample size while the longer side would still be at least 200 pixels.
			// Example for 1000x800: 1000/2 = 500 and 1000/4 = 250 keep doubling, 1000/8 = 125
			// stops, so inSampleSize is 4 and the result is about 250x200.
			while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= 200) {
				o.inSampleSize *= 2;
			}
			return decode(path, o);
		} catch (IOException e) {
			return null;
		}
	}

	private static Bitmap decode(String path, BitmapFactory.Options o) throws IOException {
		// Opens a fresh stream for each pass, because the bounds pass has already consumed the
		// previous one.
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			return BitmapFactory.decodeStream(in, null, o);
		} finally {
			in.close();
		}
	}

	public static Bitmap NGNgetResizedBitmap(Bitmap bitmap, int width, int height) {
		// Scales to exactly width by height, so the aspect ratio changes when the two don't match.
		// null is returned as null.
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Wi-Fi or mobile icon for the current network; null when there is none. */
	public static Drawable getNetworkicon(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return null;
		}
		// Uses the same connected test as isNetworkAvailable. Any network that is not Wi-Fi gets
		// the mobile icon.
		return ctx.getResources().getDrawable(
				ni.getType() == ConnectivityManager.TYPE_WIFI ? R.drawable.network_wifi : R.drawable.network_mobile);
	}

	public static void setNetworktxtFont(TextView view) {
		// Applies the semibold typeface that CreditItem loads from the app's assets.
		CreditItem.setFontFace(view.getContext().getAssets(), CreditItem.PROXIMANOVA_SEMIBOLD, view);
	}

	/**
	 * Shares the text through the installed app whose package names the network ("facebook",
	 * "twitter"); the chooser when none is found. extra, when given, is the subject.
	 */
	public static void share(String network, String extra, String text, Context ctx, Activity activity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		if (extra != null && extra.length() > 0) {
			send.putExtra(Intent.EXTRA_SUBJECT, extra);
		}
		// Looks for the network text anywhere in the package name, ignoring case, and the first
		// matching app receives the intent directly. network must not be null.
		for (ResolveInfo ri : ctx.getPackageManager().queryIntentActivities(send, 0)) {
			if (ri.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(network.toLowerCase(Locale.ENGLISH))) {
				send.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				activity.startActivity(send);
				return;
			}
		}
		// With no match, the system chooser lists every app that accepts plain text.
		activity.startActivity(Intent.createChooser(send, "Share via"));
	}

	/**
	 * Adds the bytes the app has sent and received since the last update to the stored total (the
	 * device's counters restart at boot).
	 */
	public static void updateTrafficeData(Context ctx) {
		TrafficSnapshot now = new TrafficSnapshot(ctx);
		// Uses the counters of the app's own uid. A uid missing from the snapshot counts as 0
		// bytes, and negative counters count as 0.
		TrafficRecord r = now.apps.get(now.getUid());
		long cur = r == null ? 0 : Math.max(0, r.rx) + Math.max(0, r.tx);
		SharedPreferences p = prefs(ctx);
		long last = p.getLong("traffic_seen", 0);
		// Example: with 5000 seen before and 8000 now, 3000 is added. After a reboot the counter
		// starts again, so 1200 now against 5000 seen adds the whole 1200. cur becomes the
		// baseline for the next update.
		long total = p.getLong("traffic_total", 0) + (cur >= last ? cur - last : cur);
		p.edit().putLong("traffic_seen", cur).putLong("traffic_total", total).commit();
	}

	/** Bytes used by the app's calls, as counted by updateTrafficeData. */
	public static long getTotalUsage(Context ctx) {
		return prefs(ctx).getLong("traffic_total", 0);
	}

	public static boolean getMobileDataState(Context ctx) {
		// Defaults to true, so mobile data is allowed until it is switched off.
		// PreferencesProviderWrapper.isValidConnectionForIncoming reads this value.
		return prefs(ctx).getBoolean("mobile_data", true);
	}

	public static void setMobileDataState(Context ctx, boolean on) {
		prefs(ctx).edit().putBoolean("mobile_data", on).commit();
	}

	public static boolean getMobileRomingState(Context ctx) {
		// Defaults to false, so roaming must be switched on explicitly. It is checked only while
		// the mobile network is roaming.
		return prefs(ctx).getBoolean("mobile_roaming", false);
	}

	public static void setMobileRomingState(Context ctx, boolean on) {
		prefs(ctx).edit().putBoolean("mobile_roaming", on).commit();
	}
}
