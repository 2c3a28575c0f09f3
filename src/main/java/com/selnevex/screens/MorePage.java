/*
 * Shows the balance, network type and profile picture in a page of the SipHome pager. It mirrors
 * three saved toggles (mobile data, roaming, SMS) into checkboxes and opens other screens when
 * items are tapped. Setup reads profile and toggle values into static Settings fields, then pushes
 * them into the views. It runs from onCreateView and again on every onResume, so changes made in
 * launched screens appear when the user returns. Checkbox clicks go the other way: they copy the
 * new checked state into Settings and save it through Utils.
 */
package com.selnevex.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selnevex.R;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.messages.ConversationsListFragment;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

public class MorePage extends SherlockFragment implements SipHome.ViewPagerVisibilityListener, View.OnClickListener
{
	private TextView balanceView, networktext, edittext, transfertext,
	ratetext, invitetext, usagetext, abouttext;
	CheckBox mobiledataCheck, SMSCheck, mobileonromingCheck;
	ImageView imageView;
	Intent intent;

	/**
	 * Becomes true the first time the pager reports this page visible, and is never reset in this
	 * class.
	 */
	boolean alreadyLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.more_list_screen, container, false);
		// The new instance is discarded; only the constructor's effects are used.
		new Utils(getActivity());
		balanceView = (TextView) v.findViewById(R.id.balance);
		networktext = (TextView) v.findViewById(R.id.networkTextview);

		edittext = (TextView) v.findViewById(R.id.more_EditProfile);
		transfertext = (TextView) v.findViewById(R.id.more_tranfercredit);
		ratetext = (TextView) v.findViewById(R.id.More_ratechecker);

		invitetext = (TextView) v.findViewById(R.id.more_invite_ppl);
		usagetext = (TextView) v.findViewById(R.id.more_usage);
		abouttext = (TextView) v.findViewById(R.id.More_AboutUs);

		mobiledataCheck = (CheckBox) v.findViewById(R.id.more_check_Mobiledata);
		SMSCheck = (CheckBox) v.findViewById(R.id.more_check_SMS);
		mobileonromingCheck = (CheckBox) v
				.findViewById(R.id.more_check_Mobiledataroming);

		imageView = (ImageView) v.findViewById(R.id.imageView);
                
                {
                    v.findViewById(R.id.More_ratechecker).setOnClickListener(this);
                    v.findViewById(R.id.more_EditProfile).setOnClickListener(this);
                    v.findViewById(R.id.more_usage).setOnClickListener(this);
                    v.findViewById(R.id.more_invite_ppl).setOnClickListener(this);
                    v.findViewById(R.id.More_AboutUs).setOnClickListener(this);
                    mobiledataCheck.setOnClickListener(this);
                    SMSCheck.setOnClickListener(this);
                    mobileonromingCheck.setOnClickListener(this);
                    transfertext.setOnClickListener(this);
                    // usagetext is the same view as more_usage and transfertext is
                    // more_tranfercredit, so these calls just set the same listener again.
                    usagetext.setOnClickListener(this);
                }
                
		// Called after all views are found and before fonts and values are applied.
		Utils.getLoginCredentials(getActivity());

		// Applies the font to every text view in the inflated tree v before Setup fills in the
		// values.
		CreditItem.setAllFontFace(getActivity().getAssets() , v ,  "fonts/proximanova-light-webfont.ttf" );

		// Must come after the view fields are assigned, since Setup writes into them; onResume
		// then calls it again on first display.
		Setup();
		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Stores the profile picture path in Settings.Profile_PIC. Any path containing "null"
	 * anywhere, such as the string "null", falls back to the bundled avatar. Otherwise the file is
	 * rescaled and then resized to 100 by 100 pixels.
	 */
	void onStartup() {
		Settings.Profile_PIC = Utils.getProfilePic(getActivity());
		if (!(Settings.Profile_PIC.contains("null"))) {
			Bitmap bitmap = Utils.ImageRescale(Settings.Profile_PIC);

			imageView.setImageBitmap(Utils.NGNgetResizedBitmap(bitmap, 100, 100));
		} 

		else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.avatar_1);

			imageView.setImageBitmap(bitmap);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Synchronized on the fragment. The null checks on views let a layout that lacks those ids
	 * still load without setting them.
	 */
	private synchronized void Setup() {
		Utils.getProfilePrf(getActivity());

		// Same balance rule as the invite screen: "5" shows "$5", and a blank value shows nothing.
		if (balanceView != null)
			balanceView.setText(Settings.USER_CREDIT.trim().length() > 0 ? "$"
					+ Settings.USER_CREDIT : "");

		if (Settings.NETWORK_TYPE != null && networktext != null) {
			networktext.setText(Settings.NETWORK_TYPE);
			networktext.setCompoundDrawablesWithIntrinsicBounds(Utils
					.getNetworkicon(getActivity()), null, null, null);
			Utils.setNetworktxtFont(networktext);
		}

		// Saved states are copied into Settings first, so the checkboxes and later click handling
		// start from the stored values.
		Settings.isMobileDataactive = Utils.getMobileDataState(getActivity());
		Settings.isMobileRomaing = Utils.getMobileRomingState(getActivity());
		Settings.isSMSOn = Utils.getSMSState(getActivity());

		if (mobiledataCheck != null && mobileonromingCheck != null) {
			mobiledataCheck.setChecked(Settings.isMobileDataactive);
			mobileonromingCheck.setChecked(Settings.isMobileRomaing);
		}

		if (SMSCheck != null)
			SMSCheck.setChecked(Settings.isSMSOn);
		// Runs last, so the picture is also refreshed on every resume.
		onStartup();

		
	}

	@Override
	public void onResume() {

		super.onResume();
		// Refreshes the values after returning from a screen launched below, such as
		// UpdateProfileActivity.
		Setup();

	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (visible) 
		{
			if (!alreadyLoaded) alreadyLoaded = true;
		}

	}

	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		switch (viewID) {
		case R.id.more_EditProfile:
			intent = new Intent(getActivity(), UpdateProfileActivity.class);
			// REORDER_TO_FRONT brings an existing instance of the target activity to the front of
			// the task instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			intent = null;
			break;
		case R.id.more_tranfercredit:
			intent = new Intent(getActivity(), InAppBill.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			intent = null;
			break;

		case R.id.More_ratechecker:
			intent = new Intent(getActivity(), CheckRates.class);
			// Uses NEW_TASK instead of the reorder flag used for the profile, credit and usage
			// screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;

		case R.id.more_invite_ppl:
			intent = new Intent(getActivity(), InvitePage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;

		case R.id.more_usage:
			intent = new Intent(getActivity(), Usagepage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			intent = null;
			break;
		case R.id.more_check_Mobiledata:
			// CompoundButton toggles before it calls the click listener, so isChecked already
			// returns the new state. That state is stored in Settings and then saved.
			Settings.isMobileDataactive = mobiledataCheck.isChecked();
			Utils.setMobileDataState(getActivity(),
					Settings.isMobileDataactive);
			break;

		case R.id.more_check_SMS:
			Settings.isSMSOn = SMSCheck.isChecked();
			Utils.setSMSState(getActivity(), Settings.isSMSOn);
                        // Set on every SMS toggle, whether it is switched on or off.
                        ConversationsListFragment.needReload = true;
			break;

		case R.id.more_check_Mobiledataroming:
			// Same read-then-save order as the mobile data case.
			Settings.isMobileRomaing = mobileonromingCheck.isChecked();
			Utils.setMobileRomingState(getActivity(),
					Settings.isMobileRomaing);
			break;

		case R.id.More_AboutUs:
			intent = new Intent(getActivity(), Version_Page.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);

			break;
		}
	}


}
