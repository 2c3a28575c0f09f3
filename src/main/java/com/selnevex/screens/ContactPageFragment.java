/*
 * Shows the device contacts in a letter-sectioned list with a search box, a side letter index and
 * a network-type label, and reacts to two broadcasts. Rows come from the shared static list
 * NGNContacts.AllNGNContact, which a Contacttask fills. AdapterRefresh and the search watcher each
 * build a new MySeparatedListAdapter, which groups contacts by the first letter of their name into
 * CustomContactadaper sections. Tapping a row opens the detail screen and a long press places a
 * call. The receiver registered in onCreate must be unregistered in onDestroy.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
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
import com.selnevex.screenfavorite.FavoriteFragActivity;
import com.selnevex.ui.ClearableTextWatcher;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.SeparatedListAdapter;
import com.selnevex.utils.Settings;
import com.selnevex.utils.SideSelector;
import com.selnevex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactPageFragment extends SherlockFragment implements SipHome.ViewPagerVisibilityListener {

	/**
	 * Log tag used when networkicon swallows an exception.
	 */
	private static final String THIS_FILE = "ContactPageFragment";

	private ListView mListView;
	private ImageView addcontactbtn;
	private TextView networkText;
	private EditText AutoEdit;
     
	boolean checkContact = false;
	/**
	 * Static copy of the last value passed to onVisibilityChanged, shared by every instance of
	 * this fragment.
	 */
	public static boolean ISCONTACTPAGE_VISIBLE = false;
	ProgressBar Progress;
	int UPDATE_CONTACT = 3456;
	/**
	 * Adapter currently on the list; AdapterRefresh and MyTextWatcher replace it, and the presence
	 * broadcast only notifies it.
	 */
	MySeparatedListAdapter mAdapter = null;
	
	SideSelector sideSelector;
	private ImageButton clearSearchBtn;
	View scroolview, mainlayout;
	private MyTextWatcher watcher;

	MySeparatedListAdapter cAdapter, favAdapter;
	/**
	 * Scratch fields filled from the chosen contact before an intent or call; addContactAt resets
	 * name and number in its finally block.
	 */
	private String name = null;
	private String number = null;
	/**
	 * 1 when the chosen contact is an app user, otherwise 0; passed to the detail screen as the
	 * "check" extra.
	 */
	int check = 0;
	private NgnContact selectedContact = null;

	boolean isVisible = false;

	ProgressDialog progressDialog = null;
	/**
	 * The two actions are tested independently. An update first dismisses both the shared Settings
	 * dialog and this fragment's own dialog and hides the spinner, then rebuilds the whole
	 * adapter. A presence refresh only redraws the rows, because getView reads the online flag
	 * from the contact objects on every draw.
	 */
	BroadcastReceiver updateContactReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bzzAPP.update_contacts")) {
				if (Settings.progressDialog != null && Settings.progressDialog.isShowing()) {
					Settings.progressDialog.dismiss();
					// Nulling the dialog makes the isShowing check skip it on later broadcasts.
					Settings.progressDialog = null;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				if(Progress != null && Progress.getVisibility() == View.VISIBLE){
					Progress.setVisibility(View.GONE);
				}
				
				AdapterRefresh();
			}

			if (intent.getAction().equals("com.bzzAPP.REFRESH_PRESENCE")) {
				if (mAdapter != null && mListView != null) {
					mAdapter.notifyDataSetChanged();
					mListView.refreshDrawableState();
				}
			}
		}
	};
	public static boolean isBroadcast = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called to add the refresh and app-contacts items.
		setHasOptionsMenu(true);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bzzAPP.update_contacts");
		filter.addAction("com.bzzAPP.REFRESH_PRESENCE");
		// Registered on the activity, not the view, so it survives view recreation; onDestroy must
		// undo it.
		getActivity().registerReceiver(updateContactReciever, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_tab_contacts, container, false);
		new Utils(getActivity());
		init(view);
		// Clearing the search here makes a recreated view start with the full, unfiltered list.
		if (this.AutoEdit != null) {
			this.AutoEdit.getText().clear();
		}

		// AdapterRefresh runs at once with whatever is already cached. If the task has not filled
		// NGNContacts.AllNGNContact yet, the list stays empty until AdapterRefresh runs again, for
		// example from the update broadcast.
		if (Utils.isGetApiContact(getActivity())) {
			ContactPageFragment.getContact(getActivity());
			AdapterRefresh();
		}
		addcontactbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system insert-contact screen with the current search text prefilled as
				// the name.
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType("vnd.android.cursor.dir/contact");

				intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, AutoEdit.getText().toString());
				ContactPageFragment.this.startActivity(intent);
			}
		});

		networkicon();

		// Runs after init, which applied the other font overload, so this named font is the one
		// left on the views.
		CreditItem.setAllFontFace(getActivity().getAssets(), view, "fonts/proximanova-light-webfont.ttf");
		return view;
	}

	/**
	 * Binds the views and wires the clear button. The search watcher is only created here;
	 * AdapterRefresh attaches it to the search field.
	 */
	void init(View v) {

		mListView = (ListView) v.findViewById(R.id.screen_tab_contacts_listView);

		networkText = (TextView) v.findViewById(R.id.networkTextview);

		AutoEdit = (EditText) v.findViewById(R.id.edit_Auto);
		addcontactbtn = (ImageView) v.findViewById(R.id.Add_contact);
		Progress = (ProgressBar) v.findViewById(R.id.Progress);

		scroolview = v.findViewById(R.id.progressContainer);
		mainlayout = v.findViewById(R.id.Contactlayout);

		sideSelector = (SideSelector) v.findViewById(R.id.side_selector);
		sideSelector.setVisibility(View.VISIBLE);

		clearSearchBtn = (ImageButton) v.findViewById(R.id.calc_clear_txt_Prise);
		clearSearchBtn.setClickable(false);
		clearSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AutoEdit.setText("");
			}
		});

		watcher = new MyTextWatcher(clearSearchBtn);
		CreditItem.setAllFontFace(getActivity().getAssets(), v);

	}

	@Override
	public void onStart() {
		super.onStart();
		Utils.e("", "on start contact page fragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		networkicon();
	}

	/**
	 * Starts a load only when the cache is missing, empty or ContactClient.ClientContact is null;
	 * otherwise the cached list is reused.
	 */
	public static void getContact(Activity activity) {
		if (NGNContacts.AllNGNContact == null || NGNContacts.AllNGNContact.size() == 0 || ContactClient.ClientContact == null) {
			Contacttask task = new Contacttask(activity);
			task.Starttask(false);
		}
	}

	/**
	 * Shows Settings.NETWORK_TYPE with the network icon drawn above the text. Any exception is
	 * logged and ignored.
	 */
	void networkicon() {
		try {
			if (networkText != null && Settings.NETWORK_TYPE != null) {
				networkText.setText(Settings.NETWORK_TYPE);
				Drawable img = Utils.getNetworkicon(getActivity());

				int imgsize = 0;
				if (img != null) {
					// Icon size scales with the text: a 20px text size gives a 48px square icon.
					imgsize = (int) (networkText.getTextSize() * 2.4);
					img.setBounds(0, 0, imgsize, imgsize);
				}

				// When img is null, imgsize stays 0 and a null top drawable removes any earlier
				// icon.
				networkText.setCompoundDrawables(null, img, null, null);
				// Negative padding pulls the text toward the icon: 20px text gives -12px.
				networkText.setCompoundDrawablePadding((int) ((networkText.getTextSize()) * -0.6));
				Utils.setNetworktxtFont(networkText);
			}
		} catch (Exception ex) {
			Log.e(THIS_FILE, "Error " + ex.getMessage());
		}
	}

	/**
	 * Rebuilds the list from the full cached contact set with an empty search text. Once the
	 * watcher is attached, clearing the search field also triggers MyTextWatcher, which builds its
	 * own adapter from the full list.
	 */
	void AdapterRefresh() {
		networkicon();
		if (this.AutoEdit != null) {
			this.AutoEdit.getText().clear();
		}

		if (NGNContacts.AllNGNContact != null) {
			mAdapter = new MySeparatedListAdapter(getActivity(), "");
			mAdapter.setDataList(NGNContacts.AllNGNContact);

			// The new adapter goes on the list only when both the list and the side index exist;
			// the side index is then pointed at the list so its letters can scroll it.
			if (mListView != null && sideSelector != null) {
				mListView.setAdapter(mAdapter);
				sideSelector.invalidate();
				sideSelector.setListView(mListView);
				mAdapter.notifyDataSetChanged();
			}
		}

		if (AutoEdit != null) {
			AutoEdit.addTextChangedListener(watcher);
		}

		if (mListView != null) {
			mListView.setOnItemClickListener(mOnItemListViewClickListener);
			mListView.setOnItemLongClickListener(OnItemLongClickListener);
		}

	}

	/**
	 * A tap opens the detail screen for the contact at the tapped position.
	 */
	private AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			selectedContact = (NgnContact) parent.getItemAtPosition(pos);
			addContactAt(selectedContact);
			// addContactAt works only on its argument, so the field is cleared as soon as it
			// returns.
			selectedContact = null;
		}

	};
	/**
	 * A long press calls directly. An online app user is called through SipHome with the
	 * separators stripped from the first number. Any other contact goes through Utils.CallSet with
	 * "*" in front of the first number. Returning true consumes the press, so no tap follows it,
	 * and any exception is ignored.
	 */
	private AdapterView.OnItemLongClickListener OnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			selectedContact = (NgnContact) parent.getItemAtPosition(pos);
			try {
				number = selectedContact.getmFirstnumber();
				check = selectedContact.isAppUser() ? 1 : 0;
				if (selectedContact.isAppUser()) {
					if (selectedContact.getStatusCurrent()) {
						String call = Utils.CheckCallSettings(getActivity());
						// CheckCallSettings returns "call" in any letter case when calling is
						// allowed; any other value is shown to the user as a message.
						if (call.equalsIgnoreCase("call")) {
							((SipHome) Settings.sipParent).callContact(PhoneNumberUtils.stripSeparators(number), getActivity());
						} else {
							Utils.showOkDialog(call, getActivity());
						}
						number = selectedContact.getMsipNumber();
						number = Utils.getNormalizedNumber(number);
					} else {
						Utils.CallSet(null, "*" + number.trim(), getActivity(), 0);
					}
				} else {

					Utils.CallSet(null, "*" + number.trim(), getActivity(), 0);
				}
			} catch (Exception ex) {
			}
			return true;
		}

	};

	/**
	 * Looks up all numbers and emails by contact id, then starts ContactDetailFragActivity. App
	 * users pass their normalized SIP number instead of the first phone number. Any exception
	 * cancels the launch silently.
	 */
	private synchronized void addContactAt(NgnContact cache) {
		try {

			ArrayList<String> arr = ContactQuery.getUserAllnumber(String.valueOf(cache.getmId()), getActivity());
			ArrayList<String> email = ContactQuery.getUserAllemail(String.valueOf(cache.getmId()), getActivity());
			name = cache.getmDisplayName();
			number = cache.getmFirstnumber();
			check = cache.isAppUser() ? 1 : 0;
			Utils.e("", "line 482 screentabcontact : " + name + "\n number" + number + " \n check value" + check);

			if (cache.isAppUser()) {
				number = cache.getMsipNumber();
				number = Utils.getNormalizedNumber(number);
			}

			// The "position" extra carries the contact id as a string, not the list position.
			String Pos = String.valueOf(cache.getmId());
			Utils.e("", "line 485 screentabcontact : " + name + "\n number" + number + " \n check value" + check);

			Intent intent = new Intent(getActivity(), ContactDetailFragActivity.class);
			intent.putExtra("Name", name);
			intent.putExtra("Number", number);
			intent.putExtra("position", Pos);
			intent.putExtra("check", check);
			intent.putStringArrayListExtra("othernumber", arr);
			intent.putStringArrayListExtra("otheremail", email);
			ContactPageFragment.this.startActivity(intent);
		} catch (Exception ex) {

		} finally {
			name = null;
			number = null;
		}
	}

	/**
	 * Sectioned adapter with one CustomContactadaper per first letter and a header row before each
	 * section; implements SectionIndexer for the side letter index. The search text is handed to
	 * every section so rows can highlight it.
	 */
	public static class MySeparatedListAdapter extends SeparatedListAdapter implements SectionIndexer {

		private final LayoutInflater mInflater;
		final Context context;
		final String searchText;

		public MySeparatedListAdapter(final Context context, final String searchText) {
			super(context);
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
			this.searchText = searchText;
		}

		CustomContactadaper contactadaper;
		List<String> Listfilter = null;

		/**
		 * Keeps a reference to the given list rather than a copy. A null or empty list leaves the
		 * sections unbuilt, so a fresh adapter shows nothing.
		 */
		public void setDataList(final List<NgnContact> list) {

			this.Allcontacts = list;

			if (this.Allcontacts != null && this.Allcontacts.size() > 0) {
				if (Listfilter == null) {
					Listfilter = new ArrayList<String>();
				} else {
					Listfilter.clear();
				}

				if (contactadaper == null) {
					contactadaper = new CustomContactadaper(this.context, this.searchText);
				}

				headerSection();
			}

		}

		private List<NgnContact> Allcontacts;

		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		HashMap<String, CustomContactadaper> sectionHmap = null;

		/**
		 * Walks the contacts in list order and starts a section whenever the first letter differs
		 * from the previous contact's. So the input must be sorted by name to get one section per
		 * letter. For Anna, Bob, Alice, "A" is added again after "B", reusing the adapter found in
		 * sectionHmap.
		 */
		void headerSection() {
			this.clearSections();

			CustomContactadaper contactadaper = null;
			// The "$" start value makes the first contact open a section. A first name starting
			// with "$" matches it while contactadaper is still null, so that contact is skipped.
			String lastGroup = "$";

			if (sectionHmap == null) {
				sectionHmap = new HashMap<String, ContactPageFragment.CustomContactadaper>();
			} else {
				sectionHmap.clear();
			}

			for (NgnContact contact : this.Allcontacts) {
				synchronized (contact) {

					String displayName = contact.getmDisplayName();

					if (displayName == null) {
						continue;
					}

					// Upper-casing makes "anna" and "Anna" share section "A".
					String group = displayName.substring(0, 1).toUpperCase();

					if (!group.equalsIgnoreCase(lastGroup)) {
						lastGroup = group;

						if (sectionHmap.containsKey(lastGroup)) {
							contactadaper = sectionHmap.get(lastGroup);
						} else {
							contactadaper = new CustomContactadaper(this.context, lastGroup, this.searchText);
						}
						sectionHmap.put(lastGroup, contactadaper);

						// call to add section to adapter
						addSection(lastGroup, contactadaper);

					}

					if (contactadaper != null) {
						synchronized (contactadaper) {
							// Listfilter keeps one row per display name across the whole list. A
							// later duplicate is only considered when it is an app user. It then
							// replaces the last row of the current section if that row is offline
							// and the duplicate is online. For example, offline "Sam" followed by
							// online "Sam" leaves the online one.
							if (Listfilter != null && !Listfilter.contains(contact.getmDisplayName())) {
								Listfilter.add(contact.getmDisplayName());
								contactadaper.addContact(contact);
							} else if (Listfilter != null && Listfilter.contains(contact.getmDisplayName()) && contact.isAppUser()) {

								Utils.e("Replacer" + contact.getStatusCurrent(), "name " + contact.getmDisplayName() + "\t" + contact.getmFirstnumber());

								NgnContact contact2 = contactadaper.Allcontacts.get(contactadaper.getCount() - 1);
								Utils.e("Replacer" + contact2.getStatusCurrent(), "name " + contact2.getmDisplayName() + "\t" + contact2.getmFirstnumber());

								if (!contact2.getStatusCurrent() && contact.getStatusCurrent()) {
									contactadaper.Allcontacts.set(contactadaper.getCount() - 1, contact);
								}
							}
						}
					}

				}

			}

			// The map is needed only while building, so it is dropped and recreated on the next
			// call.
			sectionHmap = null;
		}

		@Override
		protected View getHeaderView(final int position, final View convertView, final ViewGroup parent, final Adapter adapter) {
			View layout = convertView;

			if (layout == null) {
				layout = this.mInflater.inflate(R.layout.view_list_header, parent, false);
			}

			final TextView tvDisplayName = (TextView) layout.findViewById(R.id.view_list_header_title);
			tvDisplayName.setText(((CustomContactadaper) adapter).getSectionText());

			return layout;
		}

		@Override
		public int getPositionForSection(int section) {
			// The first header at or after the letter, or the last row when none follows.
			int position = 0;
			while (position < getCount() && (isEnabled(position)
					|| getItem(position).toString().compareTo(getSections()[section].toString()) < 0))
				position++;
			// The clamp keeps the result valid: an empty adapter gives min(0, -1) = -1, which max
			// raises to 0.
			return Math.max(0, Math.min(position, getCount() - 1));
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}

		@Override
		public Object[] getSections() {
			final String[] chars = new String[SideSelector.ALPHABET.length];
			for (int i = 0; i < SideSelector.ALPHABET.length; i++) {
				chars[i] = String.valueOf(SideSelector.ALPHABET[i]);
			}
			return chars;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Refresh the contact list
		MenuItem writeMenu = menu.add(R.string.Refresh);
		// SHOW_AS_ACTION_NEVER puts both items in the overflow menu rather than on the action bar.
		writeMenu.setIcon(R.drawable.contact_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		writeMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// Reloading is allowed only when Utils.isGetApiContact is true. The spinner shown
				// here is hidden by the update broadcast or when the page is hidden.
				if (Utils.isGetApiContact(getActivity())) {
					if (Progress != null) {
						Progress.setVisibility(View.VISIBLE);
					}

					try {
						new Contacttask(getActivity()).Starttask(true);
					} catch (Exception e) {
					} finally {
						try {
							this.finalize();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}

				return true;
			}
		});

		// Show contacts using the Bzz
		MenuItem writeMenu1 = menu.add(R.string.app_contacts);
		writeMenu1.setIcon(R.drawable.ic_stat_sipok).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		writeMenu1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// When contact access is not allowed, SipChatUser.questionContact is shown instead
				// of the favorites screen.
				if (Utils.isGetApiContact(getActivity())) {
					Utils.e("", "on favorite click");
					Intent intent = new Intent(getActivity(), FavoriteFragActivity.class);
					ContactPageFragment.this.startActivity(intent);
				} else {
					SipChatUser.questionContact(getActivity());
				}
				return true;
			}
		});
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate. Leaving it out would keep the receiver attached
		// to the activity after the fragment is gone.
		super.onDestroy();
		if (updateContactReciever != null) {
			getActivity().unregisterReceiver(updateContactReciever);

		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		isVisible = visible;
		ISCONTACTPAGE_VISIBLE = visible;
		if (visible == true) {
			if (!Utils.isGetApiContact(getActivity())) {
				SipChatUser.questionContact(getActivity());
			} else if (mListView != null && mListView.getChildCount() == 0) {
				// list is still empty, load the contacts
				new Contacttask(getActivity()).Starttask(true);
			}
		}

		if (!visible) {
			if (this.AutoEdit != null) {
				this.AutoEdit.getText().clear();
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(AutoEdit.getWindowToken(), 0);
			}

			if (Progress != null && Progress.getVisibility() == View.VISIBLE) {
				Progress.setVisibility(View.GONE);
			}

		}

		networkicon();
	}

	/**
	 * Rebuilds the adapter on every edit of the search field. toogle is true only while
	 * afterTextChanged runs, so a text change made during the rebuild does not start a nested
	 * rebuild.
	 */
	class MyTextWatcher extends ClearableTextWatcher {

		private boolean toogle = false;

		public MyTextWatcher(ImageButton btn) {
			super(btn);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			super.onTextChanged(s, start, before, count);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!toogle) {

				toogle = !toogle;

				// The lower-cased copy is used for matching and the original case for
				// highlighting.
				String name = AutoEdit.getText().toString().trim().toLowerCase();
				String boldname = AutoEdit.getText().toString().trim();
				int length = AutoEdit.getText().toString().trim().length();
				if (NGNContacts.AllNGNContact != null) {

					if (name.toString().trim().length() > 0) {
						mAdapter = new MySeparatedListAdapter(getActivity(), boldname);

						List<NgnContact> tempList = new ArrayList<NgnContact>();

						for (NgnContact contact : NGNContacts.AllNGNContact) {
							String contactName = contact.getmDisplayName() == null ? "" : contact.getmDisplayName().toLowerCase();
							String contactNumber = contact.getmFirstnumber() == null ? "" : contact.getmFirstnumber().toLowerCase();
							// A contact matches when its lower-cased name or first number contains
							// the query. For example "55" matches the number "0455 1234". A blank
							// query rebuilds the full list instead.
							if (contactName.contains(name) || contactNumber.contains(name)) {
								tempList.add(contact);
							}

						}

						mAdapter.setDataList(tempList);
					} else {
						if (mAdapter != null) {
							mAdapter = null;
						}

						mAdapter = new MySeparatedListAdapter(getActivity(), boldname.trim());
						mAdapter.setDataList(NGNContacts.AllNGNContact);
					}
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
				// toogle is true at this point, so this sets it back to false for the next edit.
				toogle = !toogle ? true : false;
			}

		}
	}

	public static final String Contactmessage1 = " Bzz would like to access your contacts to see which of you contacts use  Bzz so you can make free calls and send free messages to them using the  Bzz app.";
	public static final String Contactmessage2 = "Please wait while we check which of your contacts use Bzz.";

	/**
	 * Holds one section's rows. Only the three-argument constructor sets inflater, which getView
	 * needs, and only the two-argument one loads tfLight. headerSection uses the three-argument
	 * one.
	 */
	static class CustomContactadaper extends BaseAdapter {
		private String mSectionText;
		LayoutInflater inflater;
		public final ArrayList<NgnContact> Allcontacts;
		final Context context;
		Typeface tfLight;
		final String searchText;

		public CustomContactadaper(final Context context, final String searchText) {
			this.context = context;
			this.tfLight = Typeface.createFromAsset(this.context.getAssets(), "fonts/proximanova-light-webfont.ttf");
			this.searchText = searchText;
			this.Allcontacts = new ArrayList<NgnContact>();
		}

		public CustomContactadaper(final Context context, final String sectionText, final String searchText) {
			this.context = context;
			this.Allcontacts = new ArrayList<NgnContact>();
			this.inflater = LayoutInflater.from(context);
			this.mSectionText = sectionText;
			this.searchText = searchText;

		}

		public String getSectionText() {
			notifyDataSetChanged();
			return this.mSectionText;
		}

		public void addContact(NgnContact contact) {
			this.Allcontacts.add(contact);
		}

		@Override
		public int getCount() {
			return (this.Allcontacts == null) ? 0 : this.Allcontacts.size();
		}

		@Override
		public Object getItem(int position) {
			// A position past the end returns null instead of throwing.
			return (this.Allcontacts != null && this.Allcontacts.size() > position) ? this.Allcontacts.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through ContactViewHolder. App users get a presence icon and their
		 * status text; other contacts have both hidden. The avatar uses the image URL first, then
		 * the photo URI, else the first letter of the name.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			NgnContact contact = this.Allcontacts.get(position);
			ContactViewHolder holder;

			if (view == null) {
				view = this.inflater.inflate(R.layout.screen_tab_contacts_contact_item, null);
				holder = new ContactViewHolder(view);

				holder.tvDisplayName.setTypeface(this.tfLight);

				view.setTag(holder);
			} else {
				holder = (ContactViewHolder) view.getTag();

			}

			if (contact != null) {
				if (contact.isAppUser()) {
					holder.arrow.setVisibility(View.VISIBLE);
					holder.tvStatusName.setVisibility(View.VISIBLE);
					holder.tvStatusName.setText(contact.getStatusMessage());
					// The offline icon is set only when an offline time is known.
					if (contact.getStatusCurrent()) {
						holder.arrow.setImageResource(R.drawable.user_online);
					} else {
						if (contact.getOfftime() != null) {
							holder.arrow.setImageResource(R.drawable.user_offline);
						}
					}
				} else {
					holder.arrow.setVisibility(View.INVISIBLE);
					holder.tvStatusName.setVisibility(View.GONE);

				}

				// formatContactSearch receives the section's search text so the typed query can be
				// marked in the name and number.
				holder.tvDisplayName.setText(Utils.formatContactSearch(contact.getmDisplayName(), this.searchText));

				holder.tvDisplayName.setTextSize(18);

				holder.tvNumber.setText(Utils.formatContactSearch(contact.getmFirstnumber(), this.searchText));

				if (contact.getImageUrl() != null && !contact.getImageUrl().equalsIgnoreCase("")) {

					if (holder.titleview.getVisibility() == View.VISIBLE) {
						holder.titleview.setVisibility(View.INVISIBLE);
					}

					SipHome.imageLoader.displayImage(contact.getImageUrl(), holder.ivAvatar, SipHome.options, SipHome.animateFirstListener);

				} else {
					if (contact.getmPhotoUri() != null) {

						if (holder.titleview.getVisibility() == View.VISIBLE) {
							holder.titleview.setVisibility(View.INVISIBLE);
						}

						SipHome.imageLoader.displayImage(contact.getmPhotoUri().toString(), holder.ivAvatar, SipHome.options, SipHome.animateFirstListener);

					} else {

						if (holder.titleview.getVisibility() == View.INVISIBLE) {
							holder.titleview.setVisibility(View.VISIBLE);
						}

						// Letter avatar used when the contact has neither an image URL nor a photo
						// URI.
						String titletxt = contact.getmDisplayName().substring(0, 1);
						holder.titleview.setText(titletxt);

					}

				}
			}

			CreditItem.setAllFontFace(this.context.getAssets(), view, "fonts/proximanova-light-webfont.ttf");

			return view;
		}

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		class ContactViewHolder {
			ImageView ivAvatar = null;
			ImageView arrow = null;
			TextView tvDisplayName = null;
			TextView tvNumber = null;
			TextView tvStatusName = null;
			TextView titleview = null;

			ContactViewHolder(View base) {
				this.ivAvatar = (ImageView) base.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);
				this.arrow = (ImageView) base.findViewById(R.id.image_arrow);
				this.tvDisplayName = (TextView) base.findViewById(R.id.screen_tab_contacts_item_textView_displayname);
				this.tvNumber = (TextView) base.findViewById(R.id.screen_tab_contacts_item_number);

				this.tvStatusName = (TextView) base.findViewById(R.id.screen_tab_contacts_item_status);
				this.titleview = (TextView) base.findViewById(R.id.header);

			}
		}
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}
}
