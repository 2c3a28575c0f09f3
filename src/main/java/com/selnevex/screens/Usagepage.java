/*
 * Shows the account balance, the network type with its icon, and the total data used. Each onStart
 * first refreshes the traffic data through Utils. It then reads the shared Settings values and the
 * total usage into the text views bound in init, and the cancel button closes the screen.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.selnevex.utils.traffic.TrafficRecord;
import com.selnevex.utils.traffic.TrafficSnapshot;

public class Usagepage extends Activity implements View.OnClickListener {
	Context context=this;
	
	
	private TextView voiceView;
	private TextView localView;
	private TextView internationalView;
	
	private TextView dataView;
	private TextView balanceView;
	private TextView networktext;
	private TextView bzzbalance;
	String usageStr =null;
	final String usedtxt  =" used";
	String trafficdata =null;
	TrafficRecord trafficRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usage_layout);
		init();
		listener();
	}

	void init() {
		balanceView = (TextView) findViewById(R.id.balance);
		networktext = (TextView) findViewById(R.id.networkTextview);

		voiceView = (TextView) findViewById(R.id.carrier_voicetxt);
		dataView = (TextView) findViewById(R.id.carrier_datatxt);
		bzzbalance = (TextView) findViewById(R.id.bzz_balancetxt);

		localView = (TextView) findViewById(R.id.voice_local);
		internationalView = (TextView) findViewById(R.id.voice_internatinal);
	}

	void listener() {
		findViewById(R.id.cancel_bt).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.cancel_bt:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		onStartmethod();
	}

	void onStartmethod() {
		// Runs before the Settings values and total usage are read, so the views show the
		// refreshed values.
		Utils.updateTrafficeData(context);
		if (balanceView != null) {
			// Blank or whitespace-only credit shows nothing; otherwise the untrimmed value gets a
			// "$" prefix, so "12.50" shows "$12.50".
			balanceView
					.setText(Settings.USER_CREDIT.trim().length() > 0 ? "$"
							+ Settings.USER_CREDIT : "");
		}
		// With no network type, the label keeps its layout text and no icon or font is applied.
		if (Settings.NETWORK_TYPE != null) {
			networktext.setText(Settings.NETWORK_TYPE);
			networktext.setCompoundDrawablesWithIntrinsicBounds(
					Utils.getNetworkicon(context), null, null, null);

			Utils.setNetworktxtFont(networktext);

		}
		// A null result leaves the data view unchanged. Otherwise the text becomes the amount plus
		// " used", and both that text and the amount are passed to formatContactSearch.
		trafficdata = TrafficSnapshot.getData_inGb(Utils.getTotalUsage(context));
		Utils.e("", " taffice data"+trafficdata);
		if (trafficdata != null) {
			String formattxt = trafficdata + usedtxt;
			dataView.setText(Utils.formatContactSearch(formattxt, trafficdata));
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		trafficRecord=null;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
