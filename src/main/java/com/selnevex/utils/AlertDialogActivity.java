/*
 * Shows a warning screen, built from the alert_dialog layout, before a call that will use credits,
 * and waits for the user to confirm or cancel. Confirming reads the "code" extra from the
 * launching intent, prefixes it with "*" and passes it to Utils.CallSet with this activity as
 * context, then closes. Cancelling writes false to the remember-me setting and closes. The
 * checkbox writes its state to that same setting on each toggle. Back does nothing, so the screen
 * only closes through the two buttons.
 */
package com.selnevex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.ui.dialpad.DialerFragment;

public class AlertDialogActivity extends Activity {

	final Context context = this;
	EditText et_code;
	CheckBox Check_rember;
	TextView tv_title, tv_msg;
	final String alertext = "You are not calling a  Bzz user. This call will use your  Bzz credits.";
	Button btn_dialog;
	/**
	 * Field rather than local, so a number read on an earlier confirm click stays set for this
	 * activity instance.
	 */
	String final_number ;
	DialerFragment df;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		new Utils(this);
		Check_rember = (CheckBox) findViewById(R.id.skip);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_msg.setText(alertext);
		btn_dialog = (Button) findViewById(R.id.btn_dialog);
		
		addListenerOnButton();
	}

	private void addListenerOnButton() {

		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		// Cancel always ends with remember-me false, so ticking the checkbox and then cancelling
		// leaves nothing remembered.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.setRememberMe(context, false);
				finish();
			}

		});
		btn_dialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// final_number keeps its previous value when the "code" extra is empty or
				// missing; with no number at all no call is placed and the screen just closes.
				if(!TextUtils.isEmpty(getIntent().getStringExtra("code"))){
				final_number =  getIntent().getStringExtra("code");
				}
				
				if (final_number != null) {
				// Prefix the number with "*" before placing the call
				String edit_number = "*"+final_number.trim();
				Utils.CallSet(null, edit_number, context, 0);
				}
				finish();
			}
		});
		Check_rember
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Utils.setRememberMe(context, isChecked);

					}
				});
	}

	@Override
	public void onBackPressed() {
		// Back is intentionally ignored while this dialog is shown
		Log.e("on back press", "do nothing");
	}
}
