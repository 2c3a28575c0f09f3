/*
 * Lets the user type a phone number and message, or fill the number from the contact picker, and
 * sends them as a form post to the server's sms.php on a background thread. The draft lives in the
 * static Settings.TO_INPUT and Settings.BODY_INPUT fields. sendSMS validates and stores them, and
 * the onStart and onActivityResult paths write them back into the fields. sendingMessage shows a
 * progress dialog and starts SMSsent. SMSsent reads the same Settings values, then switches to the
 * UI thread to dismiss the dialog and show the server's reply.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SMSActivity extends Activity {

	private static final String THIS_FILE = "ComposeMessage";

	private EditText toInput;
	private EditText bodyInput;
	private Button sendButton;
	private Button launchButton;

	Intent intent;
	private static final int CONTACT_PICKER_RESULT = 1001;
	String posEmail;

	/**
	 * Passed to the Utils network check, error message and credential calls as the Context.
	 */
	private Activity contextToBindTo = SMSActivity.this;

	public String finalString = "";

	/**
	 * Shared by the 10-second timeout handler and each UI callback of SMSsent. Every path
	 * dismisses it only if it is still showing, then nulls it, so whichever path runs second does
	 * nothing.
	 */
	private ProgressDialog smsProgDlg = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_msg_tab);
		Log.d(THIS_FILE, "Creating compose message");

		toInput = (EditText) findViewById(R.id.to_text_editor);
		bodyInput = (EditText) findViewById(R.id.embedded_text_editor);
		sendButton = (Button) findViewById(R.id.send_button);
		launchButton = (Button) findViewById(R.id.doLaunchContactPicker);

		TextView btnCancel = (TextView) findViewById(R.id.done_button);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no connection, an error message is shown and nothing is stored or sent.
				if (Utils.isNetworkAvailable(contextToBindTo)) {
					sendSMS();
				} else {
					Utils.showInternetErrorMessage(contextToBindTo);
				}
			}
		});

		launchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Utils.e("", "robinnnnnn contact");
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// Asking for the phone content type makes the picker return a phone-data row,
				// whose last path segment onActivityResult looks up as Phone._ID.
				contactPickerIntent.setType(Phone.CONTENT_TYPE);
				startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			}

		});
	}

	protected void onStart() {
		super.onStart();
		new Utils(SMSActivity.this);
		// Fields are filled from Settings only when empty, so text already in a field is kept.
		if (toInput.getText().length() == 0) {
			toInput.setText(Settings.TO_INPUT);
		}
		if (bodyInput.getText().length() == 0) {
			bodyInput.setText(Settings.BODY_INPUT);
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Utils.e("SMSActivity", "num~~~" + extras.getString("con"));
		}

		Utils.getLoginCredentials(SMSActivity.this);
	}

	/**
	 * Uses the same request code as the button listener, so its result goes through the same
	 * branch of onActivityResult, but it does not set the phone content type.
	 */
	public void doLaunchContactPicker(View view) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}

	public void sendSMS() {

		// These locals shadow the fields and refer to the same views.
		EditText toInput = (EditText) findViewById(R.id.to_text_editor);
		EditText bodyInput = (EditText) findViewById(R.id.embedded_text_editor);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				((EditText) findViewById(R.id.to_text_editor))
						.getWindowToken(), 0);
		// Both fields must be non-empty before anything is stored or the progress dialog is shown.
		if ((toInput.getText().toString().length() == 0)
				|| (bodyInput.getText().toString().length() == 0)) {
			Utils.showOkDialog("Please enter in both fields.", SMSActivity.this);
		} else {
			// Every '+' is removed after trimming, so " +123 456 " becomes "123 456"; inner spaces
			// stay. SMSsent sends these stored values, not the field text.
			Settings.TO_INPUT = toInput.getText().toString().trim()
					.replace("+", "");
			Settings.BODY_INPUT = bodyInput.getText().toString().trim();
			sendingMessage();
		}
	}

	public void sendingMessage() {
		smsProgDlg = ProgressDialog.show(SMSActivity.this,
				"Sending Text Message", "Please Wait...", true, true);
		// The handler is created on the UI thread, so this fallback closes the dialog there after
		// 10000 ms even if the post has not returned. The dialog can also be cancelled by the
		// user.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (smsProgDlg != null && smsProgDlg.isShowing()) {
					smsProgDlg.dismiss();
					smsProgDlg = null;
				}
			}
		};
		handler.sendMessageDelayed(new Message(), 10000);
		Utils.getLoginCredentials(contextToBindTo);

		new Thread(null, SMSsent).start();
	}

	/**
	 * Posts the key, user name, password, recipient and body, then classifies the trimmed reply
	 * case-insensitively. An exact success text shows the reply in a dialog that closes the
	 * screen, "unable to send" shows a retry message, and anything else is treated as a server
	 * message.
	 */
	public Runnable SMSsent = new Runnable() {

		public void run() {
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				nameValuePairs.add(new BasicNameValuePair("key",
						"YOUR_API_KEY"));
				nameValuePairs.add(new BasicNameValuePair("username",
						Settings.USER_NAME));
				nameValuePairs.add(new BasicNameValuePair("passwd",
						Settings.SIP_USER_PASSWORD));
				nameValuePairs.add(new BasicNameValuePair("to",
						Settings.TO_INPUT));
				nameValuePairs.add(new BasicNameValuePair("msg",
						Settings.BODY_INPUT));
				final String status = Utils.postData(
						Settings.API_URL + "sms.php", nameValuePairs);
				Utils.e("**JORDAN**", "status iss:" + status);
				// For example " your sms has been sent. " matches after trim and equalsIgnoreCase.
				if (status.trim().equalsIgnoreCase("Your SMS has been sent.")) {
					Utils.e("***Casey", "In IFFF");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (smsProgDlg != null && smsProgDlg.isShowing()) {
								smsProgDlg.dismiss();
								smsProgDlg = null;
							}
							showValue(status.trim());
						}
					});
				} else if (status.trim().equalsIgnoreCase("unable to send")) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (smsProgDlg != null && smsProgDlg.isShowing()) {
								smsProgDlg.dismiss();
								smsProgDlg = null;
							}
							// Skipping the dialog when the activity is finishing avoids showing it
							// on a window that is closing.
							if (!isFinishing())
								Utils.showOkDialog(
									"Unable to send, please try after some time.",
									SMSActivity.this);
						}
					});
				} else {
					// The text after the first "@@" is shown and closes the screen on confirm. For
					// example "E@@Bad number@@x" shows "Bad number". A reply without "@@" is shown
					// whole in an OK dialog.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (smsProgDlg != null && smsProgDlg.isShowing()) {
								smsProgDlg.dismiss();
								smsProgDlg = null;
							}
							String[] parts = status.trim().split("@@");
							if (parts.length > 1)
								showValue(parts[1]);
							else if (!isFinishing())
								Utils.showOkDialog(status.trim(), SMSActivity.this);
						}
					});
				}
			} catch (final Exception e) {
				// Catches anything thrown while posting or reading the reply. A null status also
				// lands here, because status.trim() throws.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (smsProgDlg != null && smsProgDlg.isShowing()) {
							smsProgDlg.dismiss();
							smsProgDlg = null;
						}
						if (!isFinishing())
							Utils.showOkDialog("Exception in Sending Message.\nEXCEPTION : " + e.getMessage(), 
								SMSActivity.this);
					}
				});
			}

		}

	};

	/**
	 * Can be called from any thread because it posts to the UI thread. The positive button calls
	 * onBackPressed in the finally block, so the screen closes even if cancel throws.
	 */
	public void showValue(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				new AlertDialog.Builder(SMSActivity.this)
						.setMessage(message)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										try {
											dialog.cancel();
										} catch (Exception e) {
										} finally {
											onBackPressed();
										}
									}
								}).show();

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared draft so the next compose screen's onStart finds nothing to restore.
		Settings.BODY_INPUT = "";
		Settings.TO_INPUT="";
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back runs this activity's onBackPressed, which sets the result, and the key event
			// still goes on to super.
			onBackPressed();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {

		// The launching intent is returned unchanged with RESULT_OK, whatever the send outcome
		// was.
		Intent intent = getIntent();

		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	@Override
	protected void onResume() {
		Log.d(THIS_FILE, "Resume compose message act");
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Utils.e("", "robinnnnnn contact......");
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT:

				Cursor cursor = null;
				if (resultCode == RESULT_OK) {
					switch (requestCode) {
					case CONTACT_PICKER_RESULT:
						try {
							// The picked URI's last segment is used as a Phone row id. The NUMBER
							// of the first matching row replaces Settings.TO_INPUT; if no row
							// matches, the old value stays.
							Uri result = data.getData();
							String id = result.getLastPathSegment();
							Utils.e("", "robinnnnnn ******" + id);

							cursor = getContentResolver().query(
									Phone.CONTENT_URI, null,
									Phone._ID + "=?",
									new String[] { id.trim() }, null);

							Utils.e("", "robinnnnnn ******"
									+ cursor.getCount());
							int phoneIdx = cursor
									.getColumnIndex(Phone.NUMBER);

							if (cursor.moveToFirst()) {
								String num = cursor.getString(phoneIdx);
								Utils.e("**WG**", "val at dialer" + num);
								Settings.TO_INPUT = num;
							}

						} catch (Exception e) {
						} finally {
							// This runs even when the lookup threw. The field then shows the
							// current Settings.TO_INPUT, with the cursor placed at the end of the
							// text.
							if (cursor != null) {
								cursor.close();
							}
							if (toInput != null) {
								toInput.setText(Settings.TO_INPUT);
								Editable etext = toInput.getText();
								Selection.setSelection(etext, etext.length());
							}
						}

						break;
					}
				}
				break;
			}
		}
	}
}
