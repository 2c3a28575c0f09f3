/*
 * Shows the details of one call-log entry and lets the user call back, send a message, or create
 * or open the matching contact. onCreateView binds the views through init_hit and reads the row
 * chosen by the "Position" argument from CallLogModifyFragment.Ahmap. It then fills in the name,
 * number, time, data usage, and either a photo or a random avatar. The create button's label
 * records whether a named contact was found, and onClick reads that label back to choose between
 * inserting a new contact and viewing an existing one. The back button uses an OnQuitListener when
 * one is set, and otherwise falls back to the activity.
 */
package com.selnevex.screens;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selnevex.Contacts.ContactQuery;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.models.CallerInfo;
import com.selnevex.utils.Utils;
import com.selnevex.utils.contacts.ContactsWrapper;
import com.selnevex.utils.traffic.TrafficSnapshot;

import java.util.Random;
import java.util.TreeMap;

public class VoiceCallDetailPage extends SherlockFragment implements
		View.OnClickListener {
	/**
	 * Row of the call log being shown, read by the keys "Number", "Date" and "Data usage"; it is
	 * assigned once in onCreateView.
	 */
	TreeMap<String, Object> hash_detail = null;
	private TextView m_name;
	private TextView m_number;
	private TextView m_time;
	private ImageButton Phonebtn;
	private ImageButton PhoneMessage;
	ImageView Contact_Image;

	/**
	 * Optional callback for the back button; when it is null, back goes to the hosting activity's
	 * onBackPressed.
	 */
	private OnQuitListener quitListener;
	private TextView dataUsageView;
	Button createBtn;

	public void setOnQuitListener(OnQuitListener l) {
		quitListener = l;
	}

	/**
	 * These labels also serve as state: onClick compares createBtn's text with txt_AddContact to
	 * decide whether to insert a new contact or open an existing one.
	 */
	final String txt_ViewContact = "View contact";
	final String txt_AddContact = "Create contact";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.voicecall_detail_page, container,
				false);
		init_hit(view);

		Utils utils = new Utils(getActivity());
		// Defaults to -1 when the argument is missing; CallLogModifyFragment.Ahmap must hold a row
		// for this position, because the lines below dereference it without a null check.
		int position = getArguments().getInt("Position", -1);
		hash_detail = CallLogModifyFragment.Ahmap.get(position);
		final String _number;
		final String _time;
		_number = hash_detail.get("Number").toString();
		_time = hash_detail.get("Date").toString();
		Utils.e("", " Time in call log page--------- " + _time);
		// Also kept in fields, although onClick reads the number back from m_number rather than
		// from mobile.
		call_time = _time;
		mobile = _number;
		Object used = hash_detail.get("Data usage");
		// A missing usage value counts as "0"; the trimmed text must parse as a long, otherwise
		// parseLong throws and no view is returned.
		String _dataUsage = used == null ? "0" : used.toString();
		_dataUsage = TrafficSnapshot
				.getData_inGb(Long.parseLong(_dataUsage.trim()));

		_dataUsage = "Data Used " + _dataUsage;
		dataUsageView.setText(_dataUsage);
		// The message button stays visible only for numbers that Utils treats as SIP after
		// normalising.
		if (!Utils.isSipNumber(Utils.getNormalizedNumber(_number))) {
			PhoneMessage.setVisibility(View.GONE);
		}
		NgnContact caller = NGNContacts
				.getContactbyNumber(_number);

		// There are three outcomes: a contact with a non-empty name shows that name and offers
		// View contact; a contact with a null or empty name shows Unknown and offers Create
		// contact; no contact shows the number via getNumberwithPlus and offers Create contact.
		if (caller != null) {
			String _nme = caller.getmDisplayName();
			if (_nme != null) {
				m_name.setText(_nme);
			}
			m_number.setText(_number);
			m_time.setText(_time);
			createBtn.setText(txt_ViewContact);
			// Overrides the labels set just above, so a matched contact without a usable name is
			// handled like an unknown caller.
			if (_nme == null || _nme.length() == 0) {
				m_name.setText("Unknown");

				m_number.setText(_number);
				m_time.setText(_time);
				createBtn.setText(txt_AddContact);

			}
		} else {
			m_name.setText(Utils.getNumberwithPlus(_number));

			m_number.setText(_number);
			m_time.setText(_time);
			createBtn.setText(txt_AddContact);

		}

		final String id;
		Bitmap photo = null;
		// The photo is looked up by the contact's id as a string; without a matched contact, photo
		// stays null and the avatar branch runs.
		if (caller != null) {
			id = String.valueOf(caller.getmId());

			photo = ContactQuery.getUserPhoto(id, getActivity());

		}
		if (photo != null) {

			Contact_Image.setImageBitmap(utils.getRoundedCornerBitmap(photo, 10));

		} else {
			// Picks a random drawable from Utils.avatar, so the placeholder can differ each time
			// the page is built; nextInt throws if Utils.avatar is empty.
			Random random = new Random();
			Bitmap avatar = BitmapFactory

			.decodeResource(getActivity().getResources(),

			Utils.avatar[random.nextInt(Utils.avatar.length)]);

			Contact_Image.setImageBitmap(avatar);

		}

		return view;
	}

	/**
	 * Binds every view field and registers this fragment as the click listener for the back,
	 * message, call and contact buttons; it must run before onCreateView writes to any of these
	 * fields.
	 */
	private void init_hit(View v) {
		m_name = (TextView) v.findViewById(R.id.c_name);
		m_number = (TextView) v.findViewById(R.id.number);
		m_time = (TextView) v.findViewById(R.id.time);
		Phonebtn = (ImageButton) v.findViewById(R.id.freecall_btn);
		PhoneMessage = (ImageButton) v.findViewById(R.id.message_btn);
		Contact_Image = (ImageView) v.findViewById(R.id.imageView);
		dataUsageView = (TextView) v.findViewById(R.id.dataUsage);
		createBtn = (Button) v.findViewById(R.id.Add_contact);
		v.findViewById(R.id.bk_button).setOnClickListener(this);
		PhoneMessage.setOnClickListener(this);
		Phonebtn.setOnClickListener(this);
		createBtn.setOnClickListener(this);
	}

	/**
	 * mobile and call_time are set in onCreateView from the displayed row.
	 */
	String mobile = null;
	String voice_url = null;
	String pos = null;
	String call_time = null;
	String data_usageStr = null;

	@Override
	public void onClick(View v) {

		int viewId = v.getId();
		switch (viewId) {
		case R.id.bk_button:
			if (quitListener != null)
				quitListener.onQuit();
			else
				getActivity().onBackPressed();
			break;
		case R.id.freecall_btn:
			try {
				Utils.CustomAlertListItem[] option = null;
				boolean freeCall = false;
				// The options list always has three entries; only a SIP number whose contact is
				// currently online gets the free-call entry enabled with the online icon and
				// freeCall set to true, and every other case shows that entry disabled with the
				// off icon.
				if (Utils.isSipNumber(Utils.getNormalizedNumber((m_number
						.getText().toString())))) {

					NgnContact tempContact = NGNContacts
							.getNgnContact(Utils.getNormalizedNumber((m_number
									.getText().toString())));
					if (tempContact != null) {
						if (tempContact.getStatusCurrent()) {
							freeCall = true;
							option = new Utils.CustomAlertListItem[] {
									new Utils.CustomAlertListItem(getResources()
											.getString(R.string.free_hd_call),
											R.drawable.ic_bzz_online_call, true),
									new Utils.CustomAlertListItem(getResources()
											.getString(R.string.call_through_bzz),
											0, true),
									new Utils.CustomAlertListItem(getResources()
											.getString(R.string.call_through_gsm),
											R.drawable.ic_bzz_gsm, true) };
						} else {
							option = new Utils.CustomAlertListItem[] {
									new Utils.CustomAlertListItem(getResources()
											.getString(R.string.free_hd_call),
											R.drawable.ic_bzz_off_call, false),
									new Utils.CustomAlertListItem(getResources()
											.getString(R.string.call_through_bzz),
											0, true),
									new Utils.CustomAlertListItem(getResources()
											.getString(R.string.call_through_gsm),
											R.drawable.ic_bzz_gsm, true) };

						}
					} else {
						option = new Utils.CustomAlertListItem[] {
								new Utils.CustomAlertListItem(getResources()
										.getString(R.string.free_hd_call),
										R.drawable.ic_bzz_off_call, false),
								new Utils.CustomAlertListItem(getResources()
										.getString(R.string.call_through_bzz),
										0, true),
								new Utils.CustomAlertListItem(getResources()
										.getString(R.string.call_through_gsm),
										R.drawable.ic_bzz_gsm, true) };

					}

				} else {
					option = new Utils.CustomAlertListItem[] {
							new Utils.CustomAlertListItem(getResources()
									.getString(R.string.free_hd_call),
									R.drawable.ic_bzz_off_call, false),
							new Utils.CustomAlertListItem(getResources()
									.getString(R.string.call_through_bzz),
									0, true),
							new Utils.CustomAlertListItem(getResources()
									.getString(R.string.call_through_gsm),
									R.drawable.ic_bzz_gsm, true) };

				}

				// Every '+' is removed from the normalised number before it is passed to
				// call_Contact.
				String number = (Utils.getNormalizedNumber(m_number.getText()
						.toString())).replace("+", "");

				Utils.call_Contact(option, null, getActivity(), number,
						freeCall);
			} catch (Exception e) {
			} finally {
				// Runs whether or not building the options or placing the call threw; exceptions
				// from this case are caught and ignored above.
				Utils.e("", " Call Through Bzz----- ");
			}
			break;
		case R.id.message_btn:
			try {
				// Passes the number exactly as displayed, whereas the call branch normalises it
				// first.
				Utils.openChatPage(m_number.getText().toString(), getActivity());
			} catch (Exception e) {
			} finally {
				Utils.e("", " Msg----- ");
			}

			break;
		// Add contact function
		case R.id.Add_contact:
			// Decided by the label set in onCreateView: Create contact opens the system insert
			// screen prefilled with the displayed number.
			if (createBtn.getText().equals(txt_AddContact)) {
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, m_number
						.getText().toString());
				startActivity(intent);
			} else {
				// The view branch looks the number up again through ContactsWrapper; if nothing is
				// found, the click does nothing.
				CallerInfo callerInfo = ContactsWrapper.getInstance().findCallerInfo(
						getActivity(), m_number.getText().toString());
				if (callerInfo != null) {
					Uri contactUri = callerInfo.contactContentUri;
					Utils.e("", "contact uri is -- " + contactUri.toString());

					// The opened URI is built from personId; contactContentUri is only logged.
					Uri personUri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, callerInfo.personId);

					Utils.e("", "contact uri is new  -- "
							+ personUri.toString());
					Intent showContact = new Intent(Intent.ACTION_VIEW,
							personUri);
					startActivity(showContact);
				}
			}
			break;
		}

	}

	/*
	 * Shows the call options dialog for the given number.
	 */
	public void showDialog(final String _number) {
		// Builds a three-item list dialog; each tap is matched by comparing the item text with the
		// resource strings using contains, not by its index.
		AlertDialog alert = null;
		try {
			final String[] listOption = {
					getResources().getString(R.string.call_through_bzz),
					getResources().getString(R.string.call_via_bzz_credits),
					getResources().getString(R.string.cancel_text) };

			alert = new AlertDialog.Builder(getActivity())
					.setItems(listOption, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (listOption[which]
									.contains(getResources()
											.getString(R.string.call_through_bzz))) {

								// This option dials only numbers with a leading plus, stripping
								// it, with mode 0: for example "+4412" dials "4412", while a
								// number without a plus does nothing.
								if (_number.startsWith("+")) {
									Utils.CallSet(
											null,
											_number.substring(1),
											getActivity(), 0);
								}
							} else if (listOption[which]
									.contains(getResources()
											.getString(
													R.string.call_via_bzz_credits))) {
								// Credit calls pass the number unchanged, with mode 1.
								Utils.CallSet(null, _number, getActivity(), 1);
							}

							if (listOption[which]
									.contains(getResources()
											.getString(R.string.cancel_text))) {
								// Cancel only dismisses the dialog; a list dialog built with
								// setItems is also dismissed after any item tap.
								dialog.cancel();

							}
						}
					}).create();
			alert.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Implemented by the host to handle the back button in place of the activity's default back
	 * action.
	 */
	public interface OnQuitListener {
		void onQuit();
	}
}
