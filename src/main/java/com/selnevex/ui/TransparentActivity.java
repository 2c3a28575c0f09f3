/*
 * Shows a call-options dialog for a phone number that arrives in an intent carrying a fixed
 * show-call-options action and a "number" extra. onCreate normalizes the number, looks it up
 * through NGNContacts and builds one of three option lists: SIP numbers get four entries ending in
 * messaging, saved non-SIP contacts get three, and unknown numbers get an add-contact entry first.
 * A single item-click listener matches the tapped entry's text and hands off to Utils call, chat
 * or dialog helpers or to system intents. The cancel button closes the activity and the invite
 * button opens an SMS composer.
 */
package com.selnevex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.models.CallerInfo;
import com.selnevex.screens.CallLogModifyFragment;
import com.selnevex.utils.Utils;
import com.selnevex.utils.Utils.CustomAlertListAdapter;
import com.selnevex.utils.Utils.CustomAlertListItem;

public class TransparentActivity extends Activity {
	/**
	 * Kept so the anonymous listeners below can use the activity as a Context without writing
	 * TransparentActivity.this.
	 */
	private Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_customdialog);

		// Layout and listeners are only set up when the intent, the matching action and a non-null
		// "number" extra are all present; otherwise the bare layout is shown with no handlers
		// attached.
		final Intent intent = getIntent();
		if (intent != null) {
			String call_action = intent.getAction();
			if ("com.selnevex.action.ACTION_BZZ_CALL_OPTION_SHOW".equalsIgnoreCase(call_action)){
				String pnNumber = intent.getStringExtra("number");
				if(pnNumber != null) {
				
					boolean freecall = false;
					boolean contact_exist = false;
					// A non-null result only marks the number as saved, which decides whether
					// non-SIP numbers are offered the add-contact entry.
					NgnContact savedContact = NGNContacts.getContactbyNumber(Utils.getNormalizedNumber(pnNumber));
					if(savedContact != null){
						contact_exist = true;
					}
					
					final CustomAlertListItem[] items;
					// For SIP numbers the first entry follows the contact's current status: a
					// contact whose getStatusCurrent() is true gives freecall true and the online
					// icon, while a missing contact or a false status gives false and the offline
					// icon.
					if(Utils.isSipNumber(Utils.getNormalizedNumber(pnNumber))){
						NgnContact contactob  = NGNContacts.getNgnContact(Utils.getNormalizedNumber(pnNumber));
						int callIconId = 0;
						if(contactob != null){
							if(contactob.getStatusCurrent()){
								freecall = true;
							}

						}
						if(freecall){
							callIconId = R.drawable.ic_bzz_online_call;
						}else{
							callIconId = R.drawable.ic_bzz_off_call;
						}
						// Every entry passes true as its flag except the first, which passes the
						// freecall value computed above.
						items = new CustomAlertListItem[] { 
								new CustomAlertListItem(getResources().getString(R.string.free_hd_call), callIconId,freecall),
								new CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0,true),
								new CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm,true),
								new CustomAlertListItem(getResources().getString(R.string.message_text), R.drawable.ic_bzz_sms,true)
						};
					}else{
						// Non-SIP numbers always show the free-call entry with the offline icon
						// and false, and unknown numbers get an extra leading add-contact entry,
						// making four items.
						if(contact_exist) {
								items = new CustomAlertListItem[] { 
										new CustomAlertListItem(getResources().getString(R.string.free_hd_call), R.drawable.ic_bzz_off_call,false),
										new CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0,true),
										new CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm,true)
								};
							}else{
								items = new CustomAlertListItem[] { 
										new CustomAlertListItem(getResources().getString(R.string.add_contact), R.drawable.add,false),
										new CustomAlertListItem(getResources().getString(R.string.free_hd_call), R.drawable.ic_bzz_off_call,false),
										new CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0,true),
										new CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm,true)
								};
							}
					}
					final String finalNumber = Utils.getNormalizedNumber(pnNumber);
					final Button cancelbtn = (Button) findViewById(R.id.btn_cancel);
					final Button invitebtn = (Button) findViewById(R.id.btn_invite);
					final ListView listview = (ListView) findViewById(R.id.list);
					// SIP numbers keep only the cancel button; other numbers also show the invite
					// button.
					if(Utils.isSipNumber(finalNumber)){
						invitebtn.setVisibility(View.GONE);
					}
					// Copied into a final local so the anonymous click listener can read the
					// status computed above.
					final boolean finalFreecall = freecall;
					// The adapter receives the raw extra, while every click handler works with the
					// normalized finalNumber.
					listview.setAdapter(new CustomAlertListAdapter(TransparentActivity.this,items,pnNumber));
					listview.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							try{
								// Entries are identified by their displayed text compared
								// case-insensitively, so each branch must use the same string
								// resource that built the item for a tap to reach it.
								if(items[position].text.equalsIgnoreCase(mContext.getString(R.string.call_through_bzz))){ 
									// CheckCallSettings returns "call" when the call may go ahead,
									// and any other string is shown to the user as the dialog
									// message; the number is dialed with a "*" prefix.
									String call = Utils.CheckCallSettings(mContext);
									if(call.equalsIgnoreCase("call")) { 
										Utils.CallSet(null, "*" + finalNumber, mContext,0); 
									}else { 
										Utils.showOkDialog(call, mContext); 
									}
								}else if(items[position].text.equalsIgnoreCase(mContext.getString(R.string.add_contact))){
									
									// Opens the system insert-contact screen with the phone field
									// prefilled and the name left empty.
									Intent intent = new Intent(Intent.ACTION_INSERT);
									intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
									intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, "");
									intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE,finalNumber);
									mContext.startActivity(intent);
								
								}
								else if(items[position].text.equalsIgnoreCase("Copy to dialing screen")){

									CallLogModifyFragment.CallingNumberDialer=Utils.getNormalizedNumber(finalNumber);
									Utils.GotoSipHome(mContext);

								}
								else if(items[position].text.equalsIgnoreCase("CALL VIA BZZ CREDITS")){
									try{
										String call = Utils.CheckCallSettings(mContext);
										if(call.equalsIgnoreCase("call"))
										{
											Utils.CallSet(null, "*" + finalNumber, mContext,0);
										}
										else
										{
											Utils.showOkDialog(call, mContext);
										}
									}
									catch(Exception ems)
									{
									}
								}
								else if(items[position].text.equalsIgnoreCase("Remove Participant")){

									
								}
								else if(items[position].text.equalsIgnoreCase(mContext.getString(R.string.call_through_gsm))){

									String tel = Utils.getNormalizedNumber(finalNumber);
									// For example a normalized number "6591234567" becomes
									// "tel:6591234567"; ACTION_CALL dials at once rather than
									// opening the dialer, which needs the CALL_PHONE permission.
									tel = "tel:" + tel.trim();

									Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
									mContext.startActivity(callIntent);

								}

								else if(items[position].text.equalsIgnoreCase(mContext.getString(R.string.message_text))) {
									try{
										String num = finalNumber;
										// When the lookup returns caller info, the chat opens on
										// its stored phoneNumber; otherwise the number is
										// normalized again and used. Any exception here ends the
										// handler with no message shown.
										CallerInfo info = NGNContacts.getContactName(num, mContext);
										
										
										if(info!=null)
										{
											num = info.phoneNumber ;
										}
										else
										{
											num = Utils.getNormalizedNumber(num);
										}
										Utils.openChatPage(num, mContext);
									
									}catch (Exception e) {
									}

								}
								else if(items[position].text.equalsIgnoreCase("Cancel")){



								}
								else if(items[position].text.equalsIgnoreCase("Invite")){



									String num = Utils.getNormalizedNumber(finalNumber);
									// An "sms:" URI plus the sms_body extra opens a messaging app
									// with the invite text prefilled, the same as the invite
									// button does.
									Intent intentsms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + num));
									intentsms.putExtra("sms_body", "Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://goo.gl/LyPOH7). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!");
									mContext.startActivity(intentsms);


								}
								else if(items[position].text.equalsIgnoreCase(mContext.getString(R.string.free_hd_call))){
									// Only a SIP number whose contact is online is dialed
									// directly, without the "*" prefix; every other case goes to
									// showFreeCallOptionFor, whose last flag is true only for a
									// known SIP contact that is offline.
									NgnContact contactob = NGNContacts.getNgnContact(finalNumber);

									if(Utils.isSipNumber(finalNumber)){


										if (contactob == null) {
											Utils.showFreeCallOptionFor(null, mContext,finalNumber,finalFreecall,false); 
										}
										else{
											if(!contactob.getStatusCurrent()){
												Utils.showFreeCallOptionFor(null, mContext,finalNumber,finalFreecall,true);
											}
											else{
												Utils.CallSet(null, Utils.getNormalizedNumber(finalNumber), mContext,0);
											}

										}
									}else{

										Utils.showFreeCallOptionFor(null, mContext,finalNumber,finalFreecall,false);

									}
								} 

							}catch(Exception e){
							}
						}

					});

					// No list action calls finish, so the dialog stays open after a selection
					// until cancel is pressed.
					cancelbtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							TransparentActivity.this.finish();
						}
					});

					invitebtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String num = Utils.getNormalizedNumber(finalNumber);
							Intent intentsms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + num));
							intentsms.putExtra("sms_body", "Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://goo.gl/LyPOH7). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!");
							mContext.startActivity(intentsms);
						}
					});				
				}
			}	
		}	

	}
}
