/*
 * Shows the contacts flagged as app users in a searchable list, with a side index, a refresh
 * action and an add-contact button. When the contact API is available, onCreateView starts a
 * background Contacttask if the shared contact cache is empty. AdapterRefresh copies the app users
 * from NGNContacts.AllNGNContact into the static contactsTemp and attaches a new adapter. An
 * update broadcast reruns that rebuild, and a presence broadcast only redraws the rows. The text
 * watcher narrows contactsTemp into localTemp by name or SIP number. A tap opens the detail
 * screen, and a long press places or offers a call.
 */
package com.selnevex.screenfavorite;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.ContactQuery;
import com.selnevex.Contacts.Contacttask;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.screens.ContactDetailFragActivity;
import com.selnevex.screens.ContactPageFragment;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.Settings;
import com.selnevex.utils.SideSelector;
import com.selnevex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FavortieContact extends SherlockFragment {

	ProgressBar Progress;
	int UPDATE_CONTACT = 3456;
	View scroolview,mainlayout;
	TextView headerview,backbtn;
	RelativeLayout toplayout;

	/**
	 * mAdapter is the adapter currently attached to mListView; AdapterRefresh and the text watcher
	 * replace it with a new instance rather than updating it in place.
	 */
	ContactPageFragment.MySeparatedListAdapter favAdapter,cAdapter,mAdapter = null;
	
	/**
	 * Static, so it is shared by every instance; it holds the app-user contacts that the search
	 * filters, and onDestroyView drops it so the next view rebuilds it.
	 */
	private static List <NgnContact>contactsTemp = null;
	/**
	 * Subset of contactsTemp that matches the current search text; set back to null when the
	 * search box is emptied.
	 */
	private  List <NgnContact>localTemp = null;
	ImageView addcontactbtn;
	private ListView mListView = null;
	private EditText AutoEdit;

	/**
	 * Set to true when an update broadcast arrives and never reset within this class.
	 */
	public static boolean isBroadcast = false;
	/**
	 * Scratch values filled by the click handlers; addContactAt clears name and number in its
	 * finally block.
	 */
	private String name = null, number = null;
	/**
	 * 1 when the chosen contact is an app user, otherwise 0; passed to the detail screen as the
	 * "check" extra.
	 */
	int check = 0;

	 private TextView networkText;
	 SideSelector sideSelector;  
	 private NgnContact selectedContact = null;
	 boolean isVisible = false;
	 ProgressDialog progressDialog = null;
		
	BroadcastReceiver updateContactReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A finished contact load first hides whichever progress indicator is showing, then
			// rebuilds the list from the refreshed cache.
			if (intent.getAction().equals("com.bzzAPP.update_contacts")) {

				 isBroadcast = true;
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				if (Progress != null) {
					if (Progress.getVisibility() == View.VISIBLE)
					Progress.setVisibility(View.GONE);
				}
				
				AdapterRefresh();
			} 
			// Presence changes need no rebuild; notifying the adapter redraws the rows with the
			// new status.
			if(intent.getAction().equals("com.bzzAPP.REFRESH_PRESENCE")){
				
			if(mAdapter != null && mListView != null)	{
				mAdapter.notifyDataSetChanged();
				mListView.refreshDrawableState();
			}	
			}
			}
	};

	// OnQuit Listener
	public static interface OnQuitListener {
		public void onQuit();
	}
	private OnQuitListener quitListener;
	/**
	 * If no listener is set, the back button falls back to the activity's own back handling.
	 */
	public void setOnQuitListener(OnQuitListener l) {
		quitListener = l;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.bzzAPP.update_contacts");
		intentfilter.addAction("com.bzzAPP.REFRESH_PRESENCE");
		// Registration lasts from onCreate to onDestroy, so broadcasts can arrive before a view
		// exists; both handlers null-check the views and adapter they touch.
		getActivity().registerReceiver(updateContactReciever, intentfilter);
	    ContactPageFragment.ISCONTACTPAGE_VISIBLE = true;
	}
	@Override      
	public View onCreateView(LayoutInflater inflater, ViewGroup container,        Bundle savedInstanceState) {            

		View view = inflater.inflate(R.layout.screen_tab_contacts, container, false);
		new Utils(getActivity());
		init(view);
		if(AutoEdit != null ){
			AutoEdit.getText().clear();
		}
		 // Without API access nothing is loaded here, and the list stays empty until an update
		 // broadcast triggers AdapterRefresh.
		 if(Utils.isGetApiContact(getActivity())){
	        	getContact();
	        	// Shows whatever is cached right now; if getContact started a task, a later update
	        	// broadcast rebuilds the list again.
	        	AdapterRefresh();
	        	}
		return view;
	}
	void init(View v) {
		mListView = (ListView) v.findViewById(R.id.screen_tab_contacts_listView);
		AutoEdit = (EditText) v.findViewById(R.id.edit_Auto);
		networkText = (TextView) v.findViewById(R.id.networkTextview);
		Progress = (ProgressBar) v.findViewById(R.id.Progress);
		scroolview = v.findViewById(R.id.progressContainer);
		mainlayout = v.findViewById(R.id.Contactlayout);
		addcontactbtn = (ImageView) v.findViewById(R.id.Add_contact);
		backbtn = (TextView) v.findViewById(R.id.refresh_app);
		headerview = (TextView) v.findViewById(R.id.info);
		headerview.setText("Bzz Contacts");
		toplayout = (RelativeLayout) v.findViewById(R.id.lmagecontainer);
		toplayout.setVisibility(View.VISIBLE);
		sideSelector = (SideSelector) v.findViewById(R.id.side_selector);
		
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (quitListener != null) {
					quitListener.onQuit();
				} else {
					getActivity().onBackPressed();
				}
			}
		});	
			
		addcontactbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The contacts app's insert screen opens prefilled with the search text as the
				// name, so a name that found no match can be saved directly.
				Intent intent = new Intent(Intent.ACTION_INSERT);
	            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
	            intent.putExtra(ContactsContract.Intents.Insert.NAME, AutoEdit.getText().toString());
	            startActivity(intent);	      
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if(AutoEdit != null ){
			AutoEdit.getText().clear();
		// Hides the soft keyboard along with clearing the search, so it does not stay open after
		// the fragment pauses.
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(AutoEdit.getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ContactPageFragment.ISCONTACTPAGE_VISIBLE = false;
		// Dropping the static list makes the next AdapterRefresh allocate a fresh one.
		contactsTemp = null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	
	void getContact() {
		// A load starts only when the contact cache is missing or empty or the client contact data
		// is absent; otherwise the cached data is reused.
		if (NGNContacts.AllNGNContact == null
				|| NGNContacts.AllNGNContact.size() == 0
				|| ContactClient.ClientContact == null) {
			new Contacttask(getActivity()).Starttask(false); }
	}
	synchronized void AdapterRefresh() {

		// Clearing the search first means the rebuilt list is shown unfiltered.
		if (AutoEdit != null) {
			AutoEdit.getText().clear();
		}
		if (networkText != null) {
			if (Settings.NETWORK_TYPE != null) {
				networkText.setText(Settings.NETWORK_TYPE);
				networkText
						.setCompoundDrawablesWithIntrinsicBounds(null, Utils
								.getNetworkicon(getActivity()), null, null);

			}
		}
		
		// On later refreshes the same list object is cleared and refilled instead of being
		// replaced.
		if(contactsTemp == null){
			contactsTemp = new ArrayList<NgnContact>();
		}else{
			contactsTemp.clear();
		}
		
		if (ContactClient.ClientContact != null) {
		
			// Only app users are kept; for example, 5 cached contacts of which 2 are app users
			// give a list of 2 rows.
			for(NgnContact n : NGNContacts.AllNGNContact) {
				if(n.isAppUser()) {
					contactsTemp.add(n);
				}
			}
	
			// Built with an empty string where the text watcher passes the search text.
			mAdapter = new ContactPageFragment.MySeparatedListAdapter(getActivity(),"");
			mAdapter.setDataList(contactsTemp);
			
			if (mListView != null && sideSelector != null) {
				mListView.setAdapter(mAdapter);
			sideSelector.invalidate();
			// The side selector is bound to the list after the new adapter is attached.
			sideSelector.setListView(mListView);
			mAdapter.notifyDataSetChanged();
			}
		}
		if (mListView != null && AutoEdit != null) {
			// Listeners are attached even when the client contact data is missing, so search and
			// clicks still work against whatever contactsTemp holds.
			AutoEdit.addTextChangedListener(watcher);
			mListView.setOnItemClickListener(mOnItemListViewClickListener);
		mListView.setOnItemLongClickListener(OnItemLongClickListener);
		}
		
	}
	/**
	 * An online app user is called directly. An offline app user gets a four-option dialog that
	 * includes a text message, and any other contact gets three call options. Exceptions are
	 * swallowed, and returning true keeps the long press from also firing a normal click.
	 */
	private AdapterView.OnItemLongClickListener OnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
				long id) { 
			selectedContact = (NgnContact) parent.getItemAtPosition(pos);
			try {
				number = selectedContact.getmFirstnumber();
				check = selectedContact.isAppUser()?1:0;
									
		if(selectedContact.isAppUser()){
		if(selectedContact.getStatusCurrent()){
		((SipHome)Settings.sipParent).callContact(PhoneNumberUtils.stripSeparators(number),getActivity());
		number =Utils.getNormalizedNumber(selectedContact.getMsipNumber());
		}
		else {
			Utils.CustomAlertListItem[] option_list = {		
					new Utils.CustomAlertListItem(getResources().getString(R.string.free_hd_call), R.drawable.ic_bzz_off_call,false),
				    new Utils.CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0,true),
				    new Utils.CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm,true),
				    new Utils.CustomAlertListItem(getResources().getString(R.string.message_text), R.drawable.ic_bzz_sms,true)};
		    // The leading plus is dropped after normalizing, so a normalized "+15551234" becomes
		    // "15551234".
		    String num = Utils.getNormalizedNumber(number).replace("+", "");
		    Utils.call_Contact(option_list,null,getActivity(),num,false);
		    number = "*"+Utils.getNormalizedNumber(selectedContact.getMsipNumber());
		    
		}
		}else { 
		    Utils.CustomAlertListItem[] option_list = {		
        			new Utils.CustomAlertListItem(getResources().getString(R.string.free_hd_call), R.drawable.ic_bzz_off_call,false),
		    	    new Utils.CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0,true),
        		    new Utils.CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm,true)};
		    String num = Utils.getNormalizedNumber(number).replace("+", "");
		    Utils.call_Contact(option_list,null,getActivity(),num,false);
		    number = "*"+Utils.getNormalizedNumber(selectedContact.getMsipNumber());	
			}
			} catch (Exception e) {
			}
			return true;
		}
	};
	private AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			selectedContact = (NgnContact) parent.getItemAtPosition(pos);
			addContactAt(selectedContact);
			// selectedContact is cleared once the detail screen is launched so the selected contact is
			// not kept after the click.
			selectedContact = null;
		}
	};
	/**
	 * Looks up every phone number and email stored under the contact's id and passes them,
	 * together with the name and a primary number, to ContactDetailFragActivity.
	 */
	private synchronized void addContactAt(NgnContact cache) {
		try {
			ArrayList<String> arr = ContactQuery.getUserAllnumber(String.valueOf(cache.getmId()), getActivity());
			ArrayList<String> email = ContactQuery.getUserAllemail(String.valueOf(cache.getmId()), getActivity());
			
			name = cache.getmDisplayName();
			number = cache.getmFirstnumber();
			check = cache.isAppUser()?1:0;
		if(cache.isAppUser()){
			  // For app users the detail screen gets the normalized SIP number instead of the
			  // first phone number.
			  number = Utils.getNormalizedNumber(cache.getMsipNumber());}
		
			// The contact id, not the list index, goes into the "position" extra.
			String Pos = String.valueOf(cache.getmId());
			Intent intent = new Intent(getActivity(),ContactDetailFragActivity.class);
			intent.putExtra("Name", name );
			intent.putExtra("Number", number );
			intent.putExtra("position", Pos);
			intent.putExtra("check", check);
			intent.putStringArrayListExtra("othernumber", arr);
			intent.putStringArrayListExtra("otheremail", email);
			startActivity(intent);
		} catch (Exception e) {
		}	finally{
			name = null;
			number = null;
		}
	}
	 /***********************
		 * TextWatcher
		 ***********************/

		private TextWatcher watcher =new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {  				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {  				
			}
			@Override
			public void afterTextChanged(Editable s) {				  
		    // The lowercase copy is used for matching, while the original-case text is handed to
		    // the adapter; for example, " Ann " matches a display name of "Joanne".
		    String name = AutoEdit.getText().toString().trim().toLowerCase();
		    String text = AutoEdit.getText().toString().trim();

		
		    if(localTemp == null){
		    	localTemp = new ArrayList<NgnContact>();
		    }else{
			    	localTemp.clear();
			}
		    
		 if(contactsTemp != null) {
		         if (name.toString().trim().length() > 0) {
		         // A missing name or SIP number matches as empty text.
		         for (NgnContact c : contactsTemp) {	
		         // A missing name or SIP number is treated as empty text, so it never matches a
		         // non-empty query.
		         String s1 = c.getmDisplayName() == null ? "" : c.getmDisplayName().toLowerCase();
		         String s2 = c.getMsipNumber() == null ? "" : c.getMsipNumber().toLowerCase();
		         if (s1.contains(name) || s2.contains(name)) {    			
			         localTemp.add(c);
			        }
			      }	
		         
		         if(mAdapter != null)
					{mAdapter = null;}
			  mAdapter = new ContactPageFragment.MySeparatedListAdapter(getActivity(),text);
			  mAdapter.setDataList(localTemp);
			  
			 } else {
				 
				    // An empty query shows the full contactsTemp again.
				    localTemp = null;
				    
			        if(mAdapter != null)
					{mAdapter = null;}
			  mAdapter = new ContactPageFragment.MySeparatedListAdapter(getActivity(),text);
			  mAdapter.setDataList(contactsTemp);
			}
			
		 // Runs only when contactsTemp exists, so typing before the first refresh leaves the list
		 // unchanged.
		 mListView.setAdapter(mAdapter);
		 mAdapter.notifyDataSetChanged();
		 }
		 }
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds a refresh action to the action bar, shown when there is room.
		MenuItem writeMenu = menu.add(R.string.Refresh);
		writeMenu.setIcon(R.drawable.contact_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		writeMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(Utils.isGetApiContact(getActivity())){
				 // The progress bar stays visible until an update broadcast hides it.
				 Progress.setVisibility(View.VISIBLE);
				 Contacttask contacttask = new Contacttask(getActivity());
				 // Unlike getContact, this starts a load whenever the API is available, even if
				 // the cache is already filled, and passes true instead of false.
				 contacttask.Starttask(true) ; }
				
				return true;
			}
		});
	}

	@Override
	public void onDestroy() {
		 super.onDestroy();
		 if(updateContactReciever != null){
		 // Matches the registration in onCreate.
		 getActivity().unregisterReceiver(updateContactReciever);
		 }
		 }
	

}
