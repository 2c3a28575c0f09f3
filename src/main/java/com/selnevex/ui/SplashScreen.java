/*
 * Shows the launch screen and sends the user on to the right first screen. On each start it loads
 * the country list if it is missing or short, and sets the country code from the network's
 * country. It then routes to one of three places. If the user is registered and has login
 * credentials, it goes to the call-option screen or the SIP home. If a PIN exists but registration
 * is not done, it goes to ScreenHomeDemo; otherwise it goes to the Screen_first sign-up form. On
 * the first launch this routing waits 2200 ms; later launches route at once.
 */
package com.selnevex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.selnevex.R;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

public class SplashScreen extends Activity {

	/**
	 * A private preferences file that holds only the "dialogShown" flag, separate from the default
	 * preferences that Screen_first uses.
	 */
	public static final String PREFS_NAME = "bzzSettings";
	final Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set splash screen

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_screen);

	}

	@Override
	protected void onStart() {
		super.onStart();

		new Utils(this);
		//get Country list if not loaded previously

		if (Settings.COUNTRY_LIST == null || Settings.COUNTRY_LIST.length <= 10) {
			Utils.getCountrylist(this);
		}

		//set country code 
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		Utils.setCountryCode(tm.getNetworkCountryIso(),this);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean dialogShown = settings.getBoolean("dialogShown", false);

		// The flag is committed before the delay is scheduled, so only the first launch waits on
		// the splash timer.
		if (!dialogShown) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("dialogShown", true);
			editor.commit();



			// A Handler built with no arguments binds to the main thread's looper, so the routing
			// below runs on the UI thread once the delay ends.
			Handler dismissSplashScreen = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					
					if (Utils.isSIPREGISTER(SplashScreen.this)&& Utils.getLoginCredentials(SplashScreen.this)) { // has login info and had registered
					
						Intent intent = getIntent();
						// A call-option launch passes its "number" extra to TransparentActivity
						// under the same action. SINGLE_TOP reuses that activity when it is
						// already on top.
						if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.selnevex.action.ACTION_BZZ_CALL_OPTION_SHOW")) {
							String number = "";
							Intent i = new Intent(context, TransparentActivity.class);
							i.setAction("com.selnevex.action.ACTION_BZZ_CALL_OPTION_SHOW");
							number = intent.getStringExtra("number");
							i.putExtra("number", number);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							context.startActivity(i);
							finish();
						}
					    else {

						   Utils.GotoSipHome(SplashScreen.this);
					    }
					} else if (Utils.isHasPin(SplashScreen.this)&& !Utils.isSIPREGISTER(SplashScreen.this)) {
						startActivityForResult(new Intent(SplashScreen.this,ScreenHomeDemo.class), 100);
					} else { 
						// no pin registered
						startActivityForResult(new Intent(SplashScreen.this,Screen_first.class), 100);
					
					}
					finish(); // the splash is shown once: back from the next screen must not start it again
				}
			};
			dismissSplashScreen.sendMessageDelayed(new Message(), 2200); // Set the Splash Screen timer

		}

		else {
			// Same routing as the delayed branch, but run at once, because the splash was already
			// shown on an earlier launch.
			if (Utils.isSIPREGISTER(SplashScreen.this)&& Utils.getLoginCredentials(SplashScreen.this)) { // has login info and had registered
				
				Intent intent = getIntent();
				if (intent != null && intent.getAction()!=null  && intent.getAction().equalsIgnoreCase("com.selnevex.action.ACTION_BZZ_CALL_OPTION_SHOW")) {
					String number = "";

					Intent i = new Intent(context, TransparentActivity.class);
					i.setAction("com.selnevex.action.ACTION_BZZ_CALL_OPTION_SHOW");
					number = intent.getStringExtra("number");

					i.putExtra("number", number);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(i);
					finish();
				} else {
					Utils.GotoSipHome(SplashScreen.this);
				}

			} else if (Utils.isHasPin(SplashScreen.this)&& !Utils.isSIPREGISTER(SplashScreen.this)) {
				startActivityForResult(new Intent(SplashScreen.this,
						ScreenHomeDemo.class), 100);
			}
			else { // no pin registered
				startActivityForResult(new Intent(SplashScreen.this,
						Screen_first.class), 100);
			}
			finish(); // the splash is shown once: back from the next screen must not start it again
		}

		// Paired with activityStop in onStop, so analytics sees this screen's visible span.
		EasyTracker.getInstance(this).activityStart(this); // This is used the set the Analytics
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press of the back key is consumed, so the splash cannot be left by going back;
		// repeat events go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the default handling runs, so results from the screens started with request code
		// 100 are ignored.
		super.onActivityResult(requestCode, resultCode, data);

	}
}
