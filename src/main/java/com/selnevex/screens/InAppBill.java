package com.selnevex.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import java.util.Locale;

import billing.StoreBilling;

/**
 * Buys credit through the app store: opened from the buy buttons, it asks the store for a credit
 * pack at once and shows the answer; a paid purchase adds the pack to the stored balance.
 */
public class InAppBill extends Activity implements StoreBilling.PurchaseListener {

	/**
	 * One pack only: the SKU and the amount added locally must stay in step.
	 */
	static final String SKU_CREDIT = "credit_10";
	static final double CREDIT_AMOUNT = 10;

	TextView balance, status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app_bill);
		balance = (TextView) findViewById(R.id.balance);
		status = (TextView) findViewById(R.id.bill_status);
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Loads USER_CREDIT before it is shown or added to.
		Utils.getProfilePrf(this);
		showBalance();
		status.setText("Buying $" + (int) CREDIT_AMOUNT + " credit…");
		// The purchase starts as soon as the screen opens, with this activity as the listener.
		StoreBilling.purchase(this, SKU_CREDIT, this);
	}

	private void showBalance() {
		balance.setText("CURRENT BALANCE: $" + (Settings.USER_CREDIT.trim().length() > 0 ? Settings.USER_CREDIT : "0.00"));
	}

	@Override
	public void onPurchaseFinished(String sku, boolean paid) {
		if (!paid) {
			status.setText("Purchase not made. No credit was added.");
			return;
		}
		// A blank or unparsable balance counts as 0, so "" plus 10 stores "10.00".
		double credit = 0;
		try {
			credit = Double.parseDouble(Settings.USER_CREDIT.trim());
		} catch (NumberFormatException e) {
		}
		// Locale.ENGLISH keeps '.' as the decimal separator, so parseDouble reads the value back.
		// A balance of 5.5 becomes "15.50".
		Settings.USER_CREDIT = String.format(Locale.ENGLISH, "%.2f", credit + CREDIT_AMOUNT);
		Utils.saveProfilePrf(this);
		showBalance();
		status.setText("$" + (int) CREDIT_AMOUNT + " credit added.");
	}
}
