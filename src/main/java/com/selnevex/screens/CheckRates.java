/*
 * Looks up a per-minute call rate for a typed destination number and shows it under the input. The
 * send button checks connectivity and hides the keyboard. If the box is not empty, it stores the
 * number in the static Settings.NUMBER and starts Ratesync, which posts the account credentials
 * and the number to the rates.php endpoint off the main thread. The reply string is matched
 * against known messages or split on "@" to fill the rate panel. Editing the number hides that
 * panel again, so a shown rate belongs to the last number sent.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckRates extends Activity {

	private EditText number;
	private Button sendButton;
	TextView RatesCall, RatesCost;
	ProgressBar progressBar;
	/**
	 * Used as the dialog and connectivity context everywhere, including inside Ratesync, where
	 * `this` would be the task rather than the Activity.
	 */
	private Activity contextToBindTo = this;

	public static final int MENU_VIEW = Menu.FIRST + 0;
	LinearLayout linearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rates_screen);
		// init must run before the listeners below, because sendButton is assigned there and would
		// still be null otherwise.
		init();

		Button btnCancel = (Button) findViewById(R.id.buttonCancel);
		findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (Utils.isNetworkAvailable(contextToBindTo)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					rateInfo();
				} else {
					Utils.showInternetErrorMessage(contextToBindTo);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		new Utils(this);

	}

	private void init() {
		number = (EditText) findViewById(R.id.rate_editbox);
		number.addTextChangedListener(textWatcher);
		RatesCall = (TextView) findViewById(R.id.rates_call);
		RatesCost = (TextView) findViewById(R.id.rates_cost);
		sendButton = (Button) findViewById(R.id.btn_submit);
		progressBar = (ProgressBar) findViewById(R.id.Progress);
		linearLayout = (LinearLayout) findViewById(R.id.rates_linearLayout);

		TextView balanceView = (TextView) findViewById(R.id.balance);
		TextView networktext = (TextView) findViewById(R.id.networkTextview);
		Utils.getProfilePrf(this);
		if (balanceView != null) {
			// A blank credit leaves the label empty rather than showing a lone "$".
			balanceView.setText((Settings.USER_CREDIT.trim().length() > 0) ? "$" + Settings.USER_CREDIT : "");
		}
		if (Settings.NETWORK_TYPE != null) {
			networktext.setText(Settings.NETWORK_TYPE);
			networktext.setCompoundDrawablesWithIntrinsicBounds(Utils.getNetworkicon(this), null, null, null);
			Utils.setNetworktxtFont(networktext);
		}
	}

	private void rateInfo() {
		if (number.getText().length() == 0) {
			Utils.showOkDialog("Please enter the destination number", contextToBindTo);
		} else {
			// Copied to Settings.NUMBER first because Ratesync.onPreExecute clears the box; the
			// background request and the "CALL TO" label both read the number from there.
			Settings.NUMBER = number.getText().toString();
			new Ratesync(contextToBindTo).execute();
		}
	}

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any edit, including the clear done in onPreExecute, hides the last shown rate.
			if (count >= 0) {
				linearLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	class Ratesync extends AsyncTask<String, Void, String> {
		Context mcontext;

		public Ratesync(Context context) {
			mcontext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing fires textWatcher, which hides the previous result while the new request
			// runs.
			number.getText().clear();
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
				nameValuePairs.add(new BasicNameValuePair("username", Settings.USER_NAME.trim()));
				nameValuePairs.add(new BasicNameValuePair("passwd", Settings.SIP_USER_PASSWORD.trim()));
				nameValuePairs.add(new BasicNameValuePair("dest", Settings.NUMBER));
				Utils.e("***App", "from send status");
				// Any exception while building or posting leaves result null, and onPostExecute
				// then shows "Please try later."
				result = Utils.postData(Settings.API_URL + "rates.php", nameValuePairs);

			} catch (Exception e) {
				result = null;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utils.closeProgress(progressBar);
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			if (result != null) {
				try {
					Utils.closeProgress(progressBar);
					synchronized (result) {
						// An empty reply and the credential-error message get the same retry
						// dialog. These checks do not stop the "@" check below from also running.
						if (result.equalsIgnoreCase("Invalid Username/Password entered.") || result.trim().length() == 0) {
							Utils.showOkDialog("Please try later.", contextToBindTo);
						}

						if (result.equalsIgnoreCase("NO RATES")) {
							Utils.showOkDialog("Rates not available!", contextToBindTo);
						}

						// Response format: "<cost>@..."
						if (result.contains("@")) {
							// For example, "0.02@x" gives parts[0] "0.02", so the panel shows
							// "$0.02 / MIN" under "CALL TO" followed by the stored number.
							String[] parts = result.split("@");
							RatesCall.setText("CALL TO " + Settings.NUMBER);
							RatesCost.setText("$" + parts[0].trim() + " / MIN");
							linearLayout.setVisibility(View.VISIBLE);

						}
					}
				} catch (Exception e) {
					// A failure while parsing or updating views ends quietly after hiding the
					// progress bar, with no dialog.
					Utils.closeProgress(progressBar);
					return;
				}
			} else {
				Utils.showOkDialog("Please try later.", contextToBindTo);
			}
			Utils.closeProgress(progressBar);

		}
	}

}
