/*
 * Shows the stored credit balance. Button taps either open the in-app purchase screen or close
 * this screen.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.utils.Settings;

public class CreditScreen extends Activity implements View.OnClickListener {

	TextView balance;
	Context context = this;
	Intent intent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_screen);
		init();
	}

	private void init() {
		balance = (TextView) findViewById(R.id.show_balance);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.in_app_purchse).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Rebuilt in onStart so the balance is refreshed each time the screen becomes visible. A
		// credit of "5.00" displays as CURRENT BALANCE: $5.00, with the amount in bold.
		String htmStr = "CURRENT BALANCE:<b>  $" + Settings.USER_CREDIT + "</b>";
		balance.setText(Html.fromHtml(htmStr));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.clear_button:
				onBackPressed();
				break;
			case R.id.buttonCancel:
				finish();
				break;
			case R.id.in_app_purchse:
				intent = new Intent(context, InAppBill.class);
				// Brings an already running InAppBill instance to the front instead of starting
				// another.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				intent = null;
				break;
		}
	}
}
