/*
 * Runs the sign-up form where the user enters a name, picks a country and types a phone number,
 * then registers that number with the server. init reads the views, fonts and default preferences;
 * listener wires the continue button; onStart fills the country spinner. The country spinner
 * writes the chosen country and prefix into the static Settings fields. The continue button cleans
 * the number with stripPrefixAndZeros, builds the user id and shows a confirmation dialog. Its OK
 * button runs dologin, whose reply fills the password, PIN and credentials and then opens
 * ScreenHomeDemo.
 */
package com.selnevex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.utils.PreferencesProviderWrapper;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Screen_first extends Activity  {
	private ProgressDialog loginProgDlg = null;
	/**
	 * Static, so one value is shared by every instance; the spinner listener sets it to the prefix
	 * cut from the chosen list entry.
	 */
	private static String selectedPrefix="";// country prefix holder
	Spinner spin;
	EditText phonenumber_edit;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	public int country_flag;
	EditText prefix_edit, Usernametxt;
	Button Btn_continue;
    /**
     * Field initialisers run inside the constructor, so this holds the activity itself, which the
     * dialog helpers need as a window context.
     */
    Context mcontext =this;
    Utils.CountrySpinner csAdapter ; // Adapter For spinner
	public static boolean SplashSet=false;
	protected static final String THIS_FILE = "SCREEN_FIRST";
	

	/**
	 * Create the screen_first activity
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title of the
														// project

		setContentView(R.layout.screen_home_demo);
		// init must run before listener, because listener attaches to Btn_continue, and that field
		// is only assigned in init.
		init();
		listener();

	}

	/**
	 * 
	 * * Initialize the layout
	 */
	private void init() {
		
	
		// Only a non-null result is copied into the phone field, so the user types the number when
		// the device does not report one.
		String phoneNumber = getPhoneNumber();
		spin = (Spinner) findViewById(R.id.temp); // country spinner
		phonenumber_edit = (EditText) findViewById(R.id.phoneNumber_edit); // phone
																			// number

		if (phoneNumber != null) {
			phonenumber_edit.setText(phoneNumber);
		}

		Btn_continue = (Button) findViewById(R.id.done_app); // continue Button
		prefix_edit = (EditText) findViewById(R.id.prefix_edit); //Prefix edit
		Usernametxt = (EditText) findViewById(R.id.Username);
		TextView registrationText = (TextView) findViewById(R.id.registration_text);
		TextView callText = (TextView) findViewById(R.id.call_text);
		TextView anyText = (TextView) findViewById(R.id.anyoneanywhere_text);
		TextView label1 = (TextView) findViewById(R.id.label1);
		TextView label2 = (TextView) findViewById(R.id.label2);
		Typeface tfSemiBold = Typeface.createFromAsset(getAssets(),
		"fonts/proximanova-semibold-webfont.ttf");
		Typeface tfLight = Typeface.createFromAsset(getAssets(),
		"fonts/proximanova-light-webfont.ttf");
		Typeface tfRegular = Typeface.createFromAsset(getAssets(),
		"fonts/proximanova-regular-webfont.ttf");
		registrationText.setTypeface(tfRegular);
		callText.setTypeface(tfLight);
		anyText.setTypeface(tfSemiBold);
		label1.setTypeface(tfLight);
		label2.setTypeface(tfLight);
	
		// The editor is kept in a field because the spinner listener reuses it to commit the
		// chosen position under "country_flag".
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = pref.edit();
	

	}

	/**
	 * * setOnclicklistener
	 */

	private synchronized void listener() {

		Btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed before the empty check, but the phone check counts raw
				// characters, so "  1234" (two spaces and four digits) has length 6 and passes.
				if (Usernametxt.getText().toString().trim().length() == 0) {
					Utils.showOkDialog("Enter your name.", mcontext);
				} else if (phonenumber_edit.getText().length() >= 6) {

					// PREFIX and PREFIX_PHONE must be set before stripPrefixAndZeros, and the ids
					// must be built after it. For example, prefix "91" and typed "0919876543210"
					// give PREFIX_PHONE "9876543210" and SIP_USER_ID "919876543210".
					Settings.PREFIX = prefix_edit.getText().toString().trim();
					Settings.PREFIX_PHONE = phonenumber_edit.getText().toString();
					stripPrefixAndZeros();
					Settings.USER_NAME = "" + Settings.PREFIX + Settings.PREFIX_PHONE;
					Settings.SIP_USER_ID = "" + Settings.PREFIX.trim() + Settings.PREFIX_PHONE.trim();
					Settings.FIRST_NAME = Usernametxt.getText().toString().trim();
					Utils.setProfilePref(mcontext);
					
					// The network is checked before the form is hidden, so an offline tap leaves
					// the form visible and only shows the error.
					if (Utils.isNetworkAvailable(mcontext)) {
						
						LinearLayout layout = (LinearLayout) findViewById(R.id.screen_home_layout);
						// The form stays hidden while the confirmation dialog is up; the dialog's
						// cancel listener makes it visible again.
						layout.setVisibility(View.INVISIBLE);
						confirmNumberDialog(layout);

					}else{
						Utils.showInternetErrorMessage(mcontext);
					}
					
				} else {
					Utils.showOkDialog("Enter vaild number", mcontext);
				}
			}

	
		});

	}
	
	//dialog asking the user to confirm the entered number
	public void confirmNumberDialog(final LinearLayout layout) {
		final Dialog dialog = new Dialog(Screen_first.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.screen_first_alertbox);
		// Touching outside cannot close the dialog, but the back key still cancels it, and that
		// runs the listener that restores the form.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				layout.setVisibility(View.VISIBLE); // the form comes back when the dialog closes
			}
		});
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		TextView numberView = (TextView) dialog.findViewById(R.id.number );
		TextView pleaseConfirmView = (TextView) dialog.findViewById(R.id.please_confirm );

		Typeface tfLight = Typeface.createFromAsset(getAssets(),
		"fonts/proximanova-light-webfont.ttf");
		Typeface tfRegular = Typeface.createFromAsset(getAssets(),
		"fonts/proximanova-regular-webfont.ttf");

		numberView.setTypeface(tfLight);
		pleaseConfirmView.setTypeface(tfRegular);

		Button buttonok = (Button) dialog.findViewById(R.id.buttonOk);
		Button buttoncancel = (Button) dialog.findViewById(R.id.buttonCancel);
		// The number shown for confirmation is the combined prefix and number that was built in
		// the click handler.
		numberView.setText("+"+Settings.SIP_USER_ID);

		buttonok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dologin only prepares the request, so the finally block cancels the dialog at
				// once. The cancel listener then shows the form again behind the progress dialog.
				try {
	                dologin();
				} catch (Exception e) {
				
				}finally{
					
					dialog.cancel();
				}
				
			}
		});

		buttoncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				dialog.cancel();
				layout.setVisibility(View.VISIBLE);
			}
		});

		dialog.show();

	}
	
	//strip the country prefix and leading zeros from the phone number
    private void stripPrefixAndZeros(){
    	
		// Pattern.quote makes the prefix match as literal text, so characters such as "+" are not
		// read as regex syntax. An empty prefix matches at the start but removes nothing.
		if(Settings.PREFIX_PHONE.trim().startsWith(Settings.PREFIX)){
			Settings.PREFIX_PHONE = Settings.PREFIX_PHONE.trim().replaceFirst(Pattern.quote(Settings.PREFIX), "");	
		}
		
		// Removes leading zeros but keeps the last character when it is a zero, so "00123" becomes
		// "123" and "000" becomes "0".
		Settings.PREFIX_PHONE=Settings.PREFIX_PHONE.trim().replaceFirst("^0+(?!$)", "");
		
		// A second prefix check catches numbers typed with a trunk zero before the country code,
		// such as "091…" with prefix "91".
		if(Settings.PREFIX_PHONE.trim().startsWith(Settings.PREFIX)){
			Settings.PREFIX_PHONE = Settings.PREFIX_PHONE.trim().replaceFirst(Pattern.quote(Settings.PREFIX), "");	
		}
		
	}
    
    // method to for login using asyntask
  	synchronized void dologin() {
		// The task is not run here; it is left in the shared Settings.mAsynTask for
		// Utils.runonAsynTask, and onPostExecute clears that field again.
		Settings.mAsynTask = new AsyncTask<String, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The progress dialog is indeterminate and cancelable by the user; it is closed in
				// onPostExecute.
				loginProgDlg = ProgressDialog.show(mcontext,null,"Please Wait...",true, true);
				// The device id is read on the UI thread before the background step, because
				// doInBackground sends it in the request.
				Settings.DEVICE_ID = Utils.getDeviceID(Screen_first.this);
			}
			
			@Override
			protected String doInBackground(String... params) {
				String reply = null;
				try {
					// Every form value is read from the static Settings fields that the click
					// handler and spinner filled before the dialog was confirmed.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs
							.add(new BasicNameValuePair("key", "YOUR_API_KEY"));  
			        nameValuePairs.add(new BasicNameValuePair(
							"phone", Settings.PREFIX_PHONE));
			        nameValuePairs.add(new BasicNameValuePair("prefix",
							Settings.PREFIX));
			        nameValuePairs.add(new BasicNameValuePair("country",
			        		Settings.COUNTRY_FULL_NAME));
			        nameValuePairs.add(new BasicNameValuePair("deviceID",
							Settings.DEVICE_ID));   
					nameValuePairs.add(new BasicNameValuePair("firstname",
							Settings.FIRST_NAME));
					// Any exception during the request leaves reply null, and onPostExecute treats
					// null as a failed request.
					reply = Utils
							.RunAPI(Settings.API_URL + "register2.php", nameValuePairs);
				} catch (Exception e) {
				}
				return reply;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try {
					if (result != null) {
							Utils.closeProgress(loginProgDlg);
						// The reply is split on "=": fields[1] is stored as the PIN, fields[2] as
						// the password, and fields[3] flags a new user. For example,
						// "SUCCESS=1234=secret=REG" yields PIN "1234" and password "secret". A
						// reply with fewer than three fields throws at fields[2]; the catch
						// swallows it, so nothing is saved and no screen opens.
						if (result.contains("SUCCESS")) {
								String[] fields = result.split("=");
								if (fields.length >= 4) {
									if (fields[3].equalsIgnoreCase("REG")) {// REG marks a new user
										PreferencesProviderWrapper prefsWrapper = new PreferencesProviderWrapper(mcontext);
										// These two values are written only when the server
										// reports a new registration.
										prefsWrapper.setPreferenceStringValue("com.Bzz.FREE_CREDIT_POPUP_TIME", "-1");
										prefsWrapper.setPreferenceStringValue("com.Bzz.FIRST_CALL_POPUP_TIME", "-1");
									}
								}
								 // The ids are rebuilt from the cleaned prefix and number, so what
								 // is saved matches what was sent.
								 Settings.SIP_USER_ID = "" + Settings.PREFIX + Settings.PREFIX_PHONE;
								 Settings.USER_NAME = "" + Settings.PREFIX + Settings.PREFIX_PHONE;
				                 Settings.PASSWORD = fields[2].trim();
								 Settings.SIP_USER_PASSWORD = fields[2].trim();
								 new Utils(Screen_first.this);							
								 Utils.setScreenfirstDetail(Screen_first.this);
								 Settings.VERIFY_CODE = fields[1].trim();
								 Utils.setUserPin(Screen_first.this,Settings.VERIFY_CODE);
								 Utils.setLoginCredentials(Settings.SIP_USER_ID,Settings.SIP_USER_PASSWORD,Screen_first.this);
								 startActivity(new Intent(Screen_first.this, ScreenHomeDemo.class));
								
						} else {
							// A reply that does not contain "SUCCESS" is shown to the user word
							// for word.
							Utils.showOkDialog(result, Screen_first.this);
						}
					} else {
						Utils.showOkDialog(result, Screen_first.this); // no reply: the request failed
					}
				} catch (Exception e) {

				} finally {
					// The progress dialog is closed here as well, so it also closes when parsing
					// throws; clearing mAsynTask marks the request as finished.
					Utils.closeProgress(loginProgDlg);
					Settings.mAsynTask = null;

				}
			}

		};
		Utils.runonAsynTask();
	}

	
	/**
	 * method to Enable analytics
	 */
  	@Override
  	protected void onStart()
  	{
  		super.onStart();
  		// The adapter is rebuilt on every start, so it picks up the current Settings.COUNTRY_LIST.
  		Spinnercall(); //Parent function for country list shown using spinner
  		EasyTracker.getInstance(this).activityStart(this);
   
  	}

  	@Override
  	protected void onStop()
  	{
  		super.onStop();
  		EasyTracker.getInstance(this).activityStop(this);
  	}

  /**
	 * 
	 * * Spinner adapter to show the Country name and country code.
	 */
  private void Spinnercall (){
  	
	 csAdapter = new Utils.CountrySpinner(
     getApplicationContext() , R.layout.country_spinner_adapter, Settings.COUNTRY_LIST);
     csAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 spin.setPromptId(R.string.country);
	 spin.setAdapter(csAdapter); // Sets the Adapter
	 // The stored position is kept in country_flag, so the listener can tell the stored country
	 // apart from a newly picked one.
	 country_flag = Utils.getCountryCodePos(mcontext);
	 spin.setSelection(country_flag); // select the stored country position
	 /**
		 * 
		 * * Clicking a country from spinner
		 */  
	 
	 spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
			          int position, long id) 
		{
			try {
				// Select the Country while clicking that time shown prefix according spinner.
			            String country = Settings.COUNTRY_LIST[position];
			            if (country != null ){
			            	String[] cut = country.split("\\(");
							Settings.COUNTRY_RATE=cut[0].replaceAll("\\(", ""); // Take the Country name
							Settings.COUNTRY_FULL_NAME=cut[0].replaceAll("\\(", "").trim(); // Take the Country name
							selectedPrefix=cut[1].replaceAll("\\)", ""); // Country Prefix holder
							selectedPrefix=cut[1].replace(")", ""); // Country Prefix holder
					        // commit writes synchronously, so the position is stored before the
					        // prefix field is changed.
					        editor.putInt("country_flag", position);// Store the selected country position
			                editor.commit(); // Update the Country Setting.
			                prefix_edit.setText(selectedPrefix.trim()); // show the selected Country Prefix
			               
			               //Condition to retain earlier settings
			                if(Settings.PREFIX==null ||Settings.PREFIX.equals("")){  
				            	Settings.PREFIX=selectedPrefix.trim();
								 }
				            if ( phonenumber_edit.getText().length() == 0){
				            	Settings.PREFIX=selectedPrefix.trim();
				            }
				            Settings.COUNTRY_NAME_CODE_POS=position;
			            // When the reported position is the stored one, such as the selection made
			            // during setup, the field shows Settings.PREFIX, which may be a prefix the
			            // user typed. Any other position shows the prefix from the list.
			            if( country_flag==position ) {
			            	prefix_edit.setText(Settings.PREFIX); //Restore the previous prefix for the stored country
			            	
			            }else{
			            	
			            	prefix_edit.setText(selectedPrefix);
			            }
			            }
			            	}
			     catch(Exception ex) {
			            	
			            	Log.e(THIS_FILE, "Error " + ex.getMessage());
			     }
			  }
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	private String getPhoneNumber(){
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may return null, which init checks before filling the phone field.
		return tMgr.getLine1Number();

}

}
