/*
 * Runs the phone-number verification screen: the user gets a code either by typing it or from a
 * broadcast carrying SMS text, and both paths store it in the shared Settings.USER_VERIFY_CODE and
 * call init. init checks the network and a stored pin, then verifyCode posts the code with the
 * Settings profile fields to activate.php on a background task. On a reply containing "SUCCESS" it
 * saves the registration flag and pin, starts push registration through Google Play Services and
 * GCM, and opens SipHome. State passes between steps through static Settings fields and shared
 * preferences, not through parameters.
 */
package com.selnevex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevex.Manifest;
import com.selnevex.R;
import com.selnevex.ShareExternalServer;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ScreenHomeDemo extends Activity {

	
	
	protected static final String THIS_FILE = "SCREEN_HOME_DEMO";
	EditText prefix_edit, phonenumber_edit,code;
	SharedPreferences.Editor editor;
	private ProgressDialog loginProgDlg=null; 
	SharedPreferences pref;
	WebView engine;
	private BroadcastReceiver mSmsCodeReceiver;
	boolean isSent=false;
	final Context context = this;
	int secondsLeft = 0;
	boolean timerFinished = false;


	// Google Cloud Messaging
	private static final String PROPERTY_REG_ID = "gcm_reg_id";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0;

	private GoogleCloudMessaging mGCM;
	private String mRegId;
	private AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_newhomescreen_demo);

		new Utils(ScreenHomeDemo.this);
		code=(EditText)findViewById(R.id.verfycode_edit);

		// requestFocus returns true only when the field actually took focus, and only then is the
		// soft keyboard forced open.
		if (code.requestFocus()) {
		    getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}   
		
	
		
		
		initCreate();
		listener();
		// Receives the verification code relayed from an incoming SMS
		mSmsCodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// The action is checked again even though the filter below admits only this
				// action, so any other intent is ignored.
				if (intent.getAction().equals("com.selnevex.APP.BroadcastSMS")) {
					String  sms = intent.getStringExtra("sms");
					if (sms.contains(":")) {

						Log.e("", "broadcast mesage " + sms);
						// Only the text between the first and second colon is used; an SMS without
						// a colon is skipped by the check above.
						String[] parts = sms.split(":");

						// Trims and keeps at most four characters, e.g. "Your code: 12345" gives
						// parts[1] " 12345", then "12345", then "1234"; a shorter code such as
						// "12" is kept whole.
						Settings.USER_VERIFY_CODE = parts[1].trim().substring(0, Math.min(4, parts[1].trim().length())); // Verification
						// code

						code.setText(Settings.USER_VERIFY_CODE.trim());
						Toast.makeText(ctx, "Pin Verified", Toast.LENGTH_LONG)
						.show();
						// Verification starts as soon as the broadcast arrives, without the user
						// pressing Continue.
						init();

					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevex.APP.BroadcastSMS");
		// The receiver is registered here and unregistered in onDestroy, so it lives exactly as
		// long as this activity instance.
		registerReceiver(mSmsCodeReceiver, intentFilter, Manifest.permission.APP_BROADCAST, null); // only the app's own relay
	}// onCreate end
	
	
	/**
	 * 
	 * Initialized Values
	 */
	void initCreate() {
		// Loads saved credentials before the views are filled.
		Utils.getLoginCredentials(context);
		TextView verifyText = (TextView) findViewById(R.id.verify_text);
		TextView entercode=(TextView) findViewById(R.id.entercode_label);
		TextView verificationcode=(TextView) findViewById(R.id.verificationcode_text);
		TextView sendto_number=(TextView) findViewById(R.id.sendto_number);
		
		
         Typeface tfRegular=Typeface.createFromAsset(getAssets(), "fonts/proximanova-regular-webfont.ttf") ;
        
        Typeface tfSemiBold=Typeface.createFromAsset(getAssets(), "fonts/proximanova-semibold-webfont.ttf");

		verifyText.setTypeface(tfRegular);
		verificationcode.setTypeface(tfRegular);
		
		
		entercode.setTypeface(tfSemiBold);

		// The number shown is rebuilt from two saved preferences, e.g. prefix "44" and number
		// "7700900" display as "+447700900"; with neither saved the label shows just "+".
		SharedPreferences pref = context.getSharedPreferences("com.Bzz.APP", Context.MODE_PRIVATE);
		String number = pref.getString("com.Bzz.PHONE_NUMBER", "");
		String prefix = pref.getString("com.Bzz.PHONE_PREFIX", "");
		sendto_number.setText("+"+prefix+number);
		

	}
	
	/**
	 * 
	 * Button Onclick Listeners
	 */
	Button Btn_continue;
	Button resendBtn;
	void listener() {
		Btn_continue = (Button)findViewById(R.id.Continur_firstbtn_two);
		Btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Any non-empty text is accepted here; its length and content are left to the
				// server to judge.
				if (code.getText().length()>0) {
					
					Settings.USER_VERIFY_CODE = code.getText().toString();
					init();
					} else{
						Utils.showOkDialog("Please enter verification code.", ScreenHomeDemo.this);

					}
			}
		});
		
		resendBtn=(Button)findViewById(R.id.resend_btn);
		resendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Clears the saved registration through Utils and restarts from SplashScreen; this
				// activity is not finished, so it stays on the back stack.
				Utils.removeRegisterInfo(context);
				context.startActivity(new Intent(context,SplashScreen.class));
			}
		});
	}
	
	
	public void sorry_dialog(){
		new AlertDialog.Builder(this)
		.setMessage("If you have still not received the sms  with verification code, please try later.")
		.setPositiveButton("Sorry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// onBackPressed is overridden below with an empty body, so this call has no effect of
			// its own.
			onBackPressed();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// back navigation is disabled on this screen
	public void onBackPressed() {
	}
	
	 public void init(){
	        // Both checks must pass; if either the network or the stored pin check fails, the same
	        // "No Internet Connection." toast is shown.
	        if (Utils.isNetworkAvailable(this) && Utils.isHasPin(context)) {
	            
	            verifyCode(Settings.USER_VERIFY_CODE);
	            
	        }
	        else {
	        	Toast.makeText(getApplicationContext(),"No Internet Connection.", Toast.LENGTH_SHORT).show();
	        }
	    }

	// go to sip home
	void GotoSipHOme() {
		// Clearing the field lets onStart build and start a fresh timer the next time it runs.
		timer = null;
		
		Intent intent = new Intent(ScreenHomeDemo.this, SipHome.class);
		intent.setAction("com.selnevex.phone.action.DIALER");
		// SINGLE_TOP reuses SipHome if it is already at the top of the stack instead of stacking a
		// second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	
	CountDownTimer timer=null;
	 @Override protected void onStart () {
		 super.onStart();
		 new Utils(ScreenHomeDemo .this);
		 
		 Utils.getScreenfirstDetail(context);
		 
		 // The null check keeps repeated onStart calls from starting overlapping timers.
		 if (timer == null) {
			 
			 // Counts down 60 seconds, ticking once per second.
			 timer = new CountDownTimer(60000, 1000) {
				 public void onTick(long milliseconds) {
					 // Rounds the remaining milliseconds to whole seconds, e.g. 59600 ms becomes
					 // 60 and 59400 ms becomes 59, and updates only when that number changes.
					 if ( Math.round((float)milliseconds / 1000.0f)  !=  secondsLeft) {
						 secondsLeft = Math.round((float)milliseconds / 1000.0f);
						 Btn_continue.setText("Continue"); 
					 }
				 }
				 public void onFinish() {
					 // Marks the countdown as done once the full 60 seconds have elapsed.
					 timerFinished = true;
					 Btn_continue.setText("Continue");
				 }
			 }.start();
		 }

		 EasyTracker.getInstance(this).activityStart(this);  // Google Analytics
	}
	 
	 @Override protected void onStop () {
		 super.onStop();
		 EasyTracker.getInstance(this).activityStop(this);  // Google Analytics
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mSmsCodeReceiver);
	}

	public static String temp_prefix = "";

	// Background AsyncTask that verifies the entered code with the server
	public synchronized void verifyCode(final String phoneCode) {

		
		// The task is not passed to Utils.runonAsynTask; it is published through the shared
		// Settings.mAsynTask field, which the finally block in onPostExecute sets back to null.
		Settings.mAsynTask = new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is indeterminate and cancelable, and is kept in loginProgDlg so
				// onPostExecute can close it.
				loginProgDlg=ProgressDialog.show(context, null, "Please Wait...", true, true);
				Settings.DEVICE_ID =  Utils.getDeviceID(context);
			}

			@Override
			protected String doInBackground(String... params) {

				String result = null;
				// Any exception while building or sending the request is swallowed, leaving result
				// null.
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
					nameValuePairs.add(new BasicNameValuePair("phone", Settings.PREFIX_PHONE));
					nameValuePairs.add(new BasicNameValuePair("prefix", Settings.PREFIX));
					nameValuePairs.add(new BasicNameValuePair("country", Settings.COUNTRY_FULL_NAME));
					nameValuePairs.add(new BasicNameValuePair("deviceID", Settings.DEVICE_ID));
					nameValuePairs.add(new BasicNameValuePair("firstname", Settings.FIRST_NAME));
					nameValuePairs.add(new BasicNameValuePair("phone_code", phoneCode));

					// All profile values come from static Settings fields, which other screens are
					// expected to have filled; only the code itself is passed in.
					result = Utils.RunAPI(Settings.API_URL + "activate.php",nameValuePairs);
				} catch (Exception e) {
				}

				return result;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				try {

					// Success is a substring match, so any reply containing "SUCCESS" anywhere
					// counts.
					if (result != null && result.contains("SUCCESS")) {
						Utils.setSIPREGISTER(ScreenHomeDemo.this.context,true);
						// The verified code is saved as the user's pin.
						Utils.setUserPin(ScreenHomeDemo.this.context, phoneCode);
						
						// Push registration starts before the screen switch.
						GCMRegistrarDevice(); // for push notification third party.
						GotoSipHOme();// Switch to Home screen

					} else if(result == null){
						Utils.showOkDialog(result, context);
						// The entry field is cleared on both failure branches so the user can type
						// the code again.
						code.setText("");
					}else{
							Utils.showOkDialog("Verification code doesn't match.", context);
							code.setText("");
						} 
					

				}catch (Exception e) {
				} 	finally {
					// Runs on every outcome, including a swallowed exception, so the dialog is
					// always closed and a new verification can be started.
					Utils.closeProgress(loginProgDlg);
					Settings.mAsynTask = null;
				}
			}
		};

		Utils.runonAsynTask();
	}

	//GOOGLE GCM Third party registration of the device for push notification
	
	private void GCMRegistrarDevice() {
		// When Play Services are missing, checkPlayServices has already shown a dialog or finished
		// the activity, so nothing more happens here.
		if (checkPlayServices()) {// Check device for Play Services APK before registering
			mGCM = GoogleCloudMessaging.getInstance(ScreenHomeDemo.this.context);
			mRegId = getRegistrationId(ScreenHomeDemo.this.context);

			// if GCM Registration Id is not registered in the device, device should be registered in the background 
			if (TextUtils.isEmpty(mRegId)) {
				// Registration runs only when no id is stored; otherwise only a debug line is
				// logged.
				registerInBackground();
			} else {
				Log.d(THIS_FILE, "No valid Google Play Services APK found.");
			}
		}
	}

	//check for  Google Play Services APK. If APK is not found Ask user  to Install if it is Resolvable 
	
	private boolean checkPlayServices() {

		boolean checkFlag = false;
		// Returns true only for ConnectionResult.SUCCESS; a recoverable error shows Google's
		// resolution dialog and returns false, and any other error finishes this activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.d(THIS_FILE, "This device is not supported - Google Play Services.");
				finish();
			}

		} else checkFlag = true;
		return checkFlag;
	}

	//retrieve registration id from shared preferences. Returns "" if no Registration Id is stored
	
	private String getRegistrationId(Context context) {

		// The context parameter is not used; the id is read from the application's default
		// preferences, and "" is returned when none is stored.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	//register the application for GCM Asynchronously and share the Registration Id with the app server
	
	private void registerInBackground() {

		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				
				try {
					// getInstance is called again here in case the field has not been set.
					if (mGCM == null) {
						mGCM = GoogleCloudMessaging.getInstance(ScreenHomeDemo.this.context);
					}

					//Server Google Project Id
					
					mRegId = mGCM.register("YOUR_GCM_SENDER_ID");

				} catch (IOException ex) {
					// On IOException the error is only logged and mRegId keeps the value read
					// earlier, which the next task still sends to the server.
					Log.e("SCREEN_HOME_DEMO", "Error :" + ex.getMessage());
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				//way to post GCM Registration Id to third party.
				
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						//Posting the Registration ID to external server.
						try {
							// Failures while sharing the id are swallowed; nothing retries.
							ShareExternalServer.shareRegIdWithAppServer(ScreenHomeDemo.this.context,	mRegId);	
						}catch (Exception e) {
						}

						return null;
					}
					// Clearing the field after completion leaves mRegisterTask non-null only while
					// an upload is running.
					protected void onPostExecute(Void result) { mRegisterTask = null;}
				};
				mRegisterTask.execute(null, null, null);
			}
		}.execute(null, null, null);
	}

}
