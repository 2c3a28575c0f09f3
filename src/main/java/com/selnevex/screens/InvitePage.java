/*
 * Shows an invite screen with the user's credit balance and network type, and sends each of five
 * buttons to an action. Two buttons start referral activities and one goes back. The other two
 * check connectivity and that a named app is installed, then pass a fixed invite message to
 * Utils.share. The shown values come from static Settings fields, which are read only after
 * Utils.getProfilePrf has run. Analytics tracking starts in onStart and stops in onStop, so each
 * visible period is paired.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevex.R;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

public class InvitePage extends Activity implements View.OnClickListener 
{

	/**
	 * Same object as this, kept as a field so the click handlers can pass a Context.
	 */
	Context context = this;
	/**
	 * Reused for each launch and cleared after startActivity, so it holds nothing between clicks.
	 */
	Intent intent = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitepage);

		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.more_sendSms).setOnClickListener(this);
		findViewById(R.id.more_contactUs).setOnClickListener(this);
		findViewById(R.id.more_smsHistory).setOnClickListener(this);
		findViewById(R.id.more_invitePeople).setOnClickListener(this);

		TextView balanceView =  (TextView) findViewById(R.id.balance);
		TextView networktext = (TextView) findViewById(R.id.networkTextview);

		// Runs before Settings.USER_CREDIT and Settings.NETWORK_TYPE are read below, so the views
		// reflect whatever it stores there.
		Utils.getProfilePrf(this);

		// Shows "$" plus the untrimmed credit only when trimming leaves some text: "12.50" gives
		// "$12.50", while "   " gives an empty label.
		if (balanceView != null)
			balanceView
			.setText(Settings.USER_CREDIT.trim().length() > 0 ? "$" + Settings.USER_CREDIT
					: "");

		// Without a network type, the label keeps its layout text and icon.
		if (Settings.NETWORK_TYPE != null) 
		{
			networktext.setText(Settings.NETWORK_TYPE);
			networktext.setCompoundDrawablesWithIntrinsicBounds(Utils.getNetworkicon(this), null, null, null);
			Utils.setNetworktxtFont(networktext);
		}
		
		// Applies the font asset to the five invite labels in a single call.
		CreditItem.setFontFace(getAssets() , "fonts/proximanova-light-webfont.ttf" , 
				(TextView)findViewById(R.id.textview_invite_email),
				(TextView)findViewById(R.id.textview_invite_facebook),
				(TextView)findViewById(R.id.textview_invite_sms),
				(TextView)findViewById(R.id.textview_invite_title),
				(TextView)findViewById(R.id.textview_invite_twitter));
		
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees when this screen starts and
		// stops being visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		
	}
	@Override
	public void onClick(View v) 
	{
		int viewId = v.getId();
		switch (viewId) 
		{
		case R.id.more_sendSms:
			intent = new Intent(this, ReferrelInvite.class);
			startActivity(intent);
			intent = null;
			break;
		case R.id.buttonCancel:
			onBackPressed();
			break;
		case R.id.more_contactUs:

			intent = new Intent(this, ReferralEmailInvite.class);
			startActivity(intent);
			intent = null;
			break;
		case R.id.more_smsHistory:

			// Connectivity is checked first; when offline, the error message is shown and the
			// installed-app check is skipped.
			if (Utils.isNetworkAvailable(context)) {
				try {
					// getApplicationInfo throws NameNotFoundException when the package is not
					// installed. So share runs only for an installed app, and the catch shows the
					// install toast instead.
					getPackageManager().getApplicationInfo(
							"com.facebook.katana", 0);
					Utils.share("facebook", "",
							"Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://link.example/invite). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!",
							context, this);
				}

				catch (PackageManager.NameNotFoundException e) {
					Toast.makeText(context,
							"Please install the app from google playstore",
							Toast.LENGTH_LONG).show();
				}

			} else {
				Utils.showInternetErrorMessage(context);
			}
			break;
		case R.id.more_invitePeople:

			// Same flow as the case above, for a different package and share target.
			if (Utils.isNetworkAvailable(context)) {
				try {
					getPackageManager().getApplicationInfo(
							"com.twitter.android", 0);
					Utils.share("twitter", "",
							"Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://link.example/invite). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!",
							context, this);
				}

				catch (PackageManager.NameNotFoundException e) {
					Toast.makeText(context,
							"Please install the app from google playstore.",
							Toast.LENGTH_LONG).show();
				}

			} else {
				Utils.showInternetErrorMessage(context);
			}
			break;
		}
	}
}
