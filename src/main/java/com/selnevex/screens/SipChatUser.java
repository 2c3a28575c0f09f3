/*
 * A contact picker that returns one or more SIP user names to the activity that started it, for a
 * new chat or for changing the members of a group chat. onStart reads the current members from the
 * launch intent, then either builds the list from ContactClient.ClientContact or asks permission
 * to load contacts. Picks go into the shared AddNumber list through checkbox clicks, and
 * edittextUpdate shows them as names in next_page. The add button joins the picks into a comma
 * list and sets it as the activity result. A broadcast receiver rebuilds the list when contacts
 * finish loading and redraws it when presence changes.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.Contacttask;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.db.query.DB_Countrylist;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.messages.MessageFragment;
import com.selnevex.utils.SeparatedListAdapter;
import com.selnevex.utils.Settings;
import com.selnevex.utils.SideSelector;
import com.selnevex.utils.SipChatManage;
import com.selnevex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SipChatUser extends ListActivity implements OnClickListener {

	/**
	 * Replaced, not updated, whenever the data changes: SetAdapter and each search keystroke build
	 * a new instance and install it with setListAdapter.
	 */
	MySeparatedListAdapter separatedListAdapter;
	/**
	 * Static, so it outlives the activity; it holds the last search matches and is set to null
	 * when the search box is emptied.
	 */
	public static List<NgnContact> contactsTemp = null;
	CustomContactadaper mAdpter;
	private EditText SipEdit;
	private ImageButton addContact;
	/**
	 * Picked user names without "+", shared by every section adapter; checkbox clicks add and
	 * remove entries, and group members are merged in by addContact().
	 */
	ArrayList<String> AddNumber = null;  
	private EditText next_page;  
	DB_Countrylist dbc;
	ProgressBar progressBar;
	private TextView headertext;
	ImageView backbtn;
	final String herdertext = "select Contact(s)";
	Activity conActivity = this;
	ProgressDialog progressDialog = null;
	/**
	 * Current chat members parsed from the "remoteNumber" extra; their rows are shown checked and
	 * locked so they cannot be removed here.
	 */
	List<String> groupUserlist=null;
	String groupName = null;    
	boolean isAddparticipant = false;
	/**
	 * Sent back as "OldNumber"; set from the incoming numbers when the "type" extra is true, or to
	 * the own user name when the chat had one party.
	 */
	String old_number=null;
	/**
	 * Member count at launch, compared with the final pick count to decide whether a group change
	 * must be announced.
	 */
	int _countParticipant=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sip_tab_contacts);
		init();
		
	}

	/**
	 * Binds the views, then registers the receiver that onDestroy unregisters; the two calls must
	 * stay paired or the receiver leaks or unregister throws.
	 */
	@SuppressWarnings("deprecation")
	private void init()  
	{
		addContact = (ImageButton) findViewById(R.id.Add_contact);
		headertext = (TextView) findViewById(R.id.info);
		next_page = (EditText) findViewById(R.id.next_page);
		SipEdit = (EditText) findViewById(R.id.sip_search);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		backbtn = (ImageView) findViewById(R.id.back_btn);
		headertext.setText(herdertext);
		addContact.setVisibility(View.VISIBLE);
		
		// next_page cannot take focus, so the user cannot type in it; only edittextUpdate writes
		// its text.
		next_page.setHint("Select Contacts");
		next_page.setFocusable(false);
		next_page.setFocusableInTouchMode(false);

		addContact.setOnClickListener(this);
		backbtn.setOnClickListener(this);

		IntentFilter intentFilter= new IntentFilter();
		intentFilter.addAction("com.bzzAPP.update_contacts");
		intentFilter.addAction("com.bzzAPP.REFRESH_PRESENCE");
		registerReceiver(updateContact,intentFilter);

		// filter the list as the search text changes
		SipEdit.addTextChangedListener(watcher);
		CreditItem.setFontFace(getAssets(),headertext);
		CreditItem.setFontFace(getAssets(),new EditText[]{next_page,SipEdit});
	}

	/**
	 * The back image just leaves; the add button checks the pick count, builds the result string
	 * and returns it. Any exception in that path is swallowed and the screen stays open.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.back_btn:
			onBackPressed();
			break; 

		case R.id.Add_contact:
			try{
				StringBuilder sbNew = new StringBuilder();
				// The limit is checked before the own user name is added below, so 10 picks pass
				// and become 11 entries.
				if(AddNumber!=null && AddNumber.size() > 10){
					Utils.showOkDialog("You can not pick more than Ten contacts.", this);
				}else if(AddNumber==null||AddNumber.size() == 0)
				{
					Utils.showOkDialog("Pick atleast one contact.", this);
				}
				else
				{
					
					// Two or more picks make a group: the own user name is added and every entry
					// gets a trailing comma, e.g. ["111","222"] with USER_NAME "999" gives
					// "111,222,999,".
					if (AddNumber!=null && AddNumber.size() > 1) {
						
						if (!AddNumber.contains(Settings.USER_NAME))
							AddNumber.add(Settings.USER_NAME);
						
						for (String tempstring : AddNumber)
						{	
							
							sbNew.append(tempstring); 
							sbNew.append(","); 	
						}

						Utils.e("","Addnumber more in size 2");

					}
					else if(AddNumber!=null  &&  AddNumber.size()==1)
					{
						for (String tempstring : AddNumber) {
								
							sbNew.append(tempstring.trim()); 
						}
					}

					// Removes every whitespace character, so "111, 222," becomes "111,222,".
					String sipID=sbNew.toString().replaceAll("\\s", "");  
					Utils.e("",sipID+"Addnumber more in ----------------------"+AddNumber.size());  
					boolean isChange = false; 
					
						
						// check whether the participant count changed
						if(AddNumber!=null && AddNumber.size()>1 && sipID!=null)
						{
							int _size =AddNumber.size();
							
							if(_countParticipant!= _size && MessageFragment.oldNumberUser!=null )
							{
								Utils.e(""+MessageFragment.oldNumberUser.equalsIgnoreCase(old_number), MessageFragment.oldNumberUser+"--------compareing----------------"+old_number);
								
								
								MessageFragment.remoteFrom = sipID;
								// groupName comes from the "groupname" extra; if it is null,
								// trim() throws and the outer catch ends the click with no result.
								MessageFragment.getArguments(sipID,sipID,groupName.trim());
								isChange=true;
								SipChatManage.updateParticitpant(sipID,MessageFragment.oldNumberUser,groupName.trim(),conActivity);
							}
						}
					
					Utils.e("","---------------- befor next  page- chck--------------");
					Utils.e("","Addnumber more in ----------next page length------------"+next_page.getText().toString().length());
					// Nothing is returned unless next_page shows at least one name.
					if(next_page.getText().toString().length()!=0){
						
						// With one party at launch, the own user name becomes the old number
						// passed back.
						if(_countParticipant==1 )
							old_number = Settings.USER_NAME.trim();
						Utils.e("","------------------ sending intent----------");
						// The launch intent is reused as the result, so the caller also gets back
						// the extras it sent.
						Intent intent = getIntent();
						intent.putExtra(
								android.content.Intent.EXTRA_PHONE_NUMBER,
								sipID.replaceAll("\\s", ""));

						intent.putExtra("sipID", sipID.replaceAll("\\s", ""));
						intent.putExtra("Name", next_page.getText().toString());
						intent.putExtra("groupname", groupName);
						intent.putExtra("OldNumber",old_number );
						intent.putExtra("isChange",isChange);
						setResult(Activity.RESULT_OK, intent);
						finish(); 
					}
					
				}

			}catch(Exception e)  
			{
				
			}
			break;
		}
	}


	/**
	 * Static copy of the loaded contacts that SetAdapter refills in place on each rebuild.
	 */
	static ArrayList<NgnContact> locList= null;
	/**
	 * When contacts are not loaded yet, it shows the spinner and starts NGNContacts.Task; the
	 * update_contacts broadcast later calls this again, and the second pass builds the adapter.
	 * Nothing happens until permission is given.
	 */
	private synchronized void retrive(Context context )
	{
		if(Utils.isGetApiContact(context))
		{
			if(progressBar.getVisibility()==View.VISIBLE)
				progressBar.setVisibility(View.GONE);
			if(ContactClient.ClientContact==null || NGNContacts.AllNGNContact==null|| NGNContacts.AllNGNContact.size()==0)
			{
				
				progressBar.setVisibility(View.VISIBLE);
				NGNContacts.Task(context);
			}
			else
			{
				if(ContactClient.ClientContact!=null)
					SetAdapter();
			}
		}
	}
	/**
	 * Copies ClientContact into locList; an empty ClientContact leaves an existing locList with
	 * its old rows.
	 */
	private synchronized void SetAdapter()
	{

		if(ContactClient.ClientContact!=null)
		{

			if(locList!=null&&ContactClient.ClientContact.size()>0)
			{
				locList.clear();
				locList.addAll(ContactClient.ClientContact);
			}
			if(locList==null)
			{
				locList = new ArrayList<NgnContact>();
				locList.addAll(ContactClient.ClientContact);
			}
			// All check marks and picks are reset before the adapter is rebuilt. Preselection
			// then comes only from groupUserlist in headerSection() and getView().
			for (NgnContact temp : locList)
			{
				temp.setCheck(false);
			}
			if (AddNumber != null)
				AddNumber.clear();
			// An empty boldname means no search term is marked in the rows.
			separatedListAdapter = new MySeparatedListAdapter(SipChatUser.this,locList,"");
			setListAdapter(separatedListAdapter);    

		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try
		{
			CheckBox cb = (CheckBox) v.findViewById(R.id.check_box);
			// A row tap is forwarded to its checkbox, so row and checkbox share one selection
			// path. If the row has no checkbox, or a locked one (a member already), the tap is ignored.
			if (cb.isClickable())
				cb.performClick();
		}catch(Exception e)
		{}


	}

	/**
	 * Members are read before the list is built, because headerSection, addContact and getView all
	 * read groupUserlist.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		onPreviewUser();
		if(Utils.isGetApiContact(this))
			retrive(this);  
		else
			questionContact(this);

	}

	/*
	 * get previous  data  
	 */
	void onPreviewUser(){

		// Reads the launch extras; a failure while loading the login details is ignored so the
		// extras are still read.
		String remoteUser=null;  
		try
		{
			Utils.getLoginCredentials(this);

			
		}catch(Exception e)
		{
		}
		// Spaces are removed first, so "111, 222" splits into "111" and "222".
		remoteUser = getIntent().getStringExtra("remoteNumber").replaceAll("\\s","");
		groupName = getIntent().getStringExtra("groupname");
		isAddparticipant = getIntent().getBooleanExtra("type",false);
		if(isAddparticipant)
		{
			old_number = remoteUser.replaceAll("\\s","");
		}
		
		if (groupUserlist == null)
			groupUserlist=new ArrayList<String>();
		else
			groupUserlist.clear();
		// A value beginning with "none" means there are no current members, so groupUserlist stays
		// empty and AddNumber is left as it was.
		if(remoteUser!=null && !remoteUser.startsWith("none"))
		{
			
			// A comma list builds a new groupUserlist, e.g. "111,222" gives two members and
			// _countParticipant 2.
			if(remoteUser.contains(","))
			{   	remoteUser = remoteUser.replaceAll("\\s","")	;	
			String[] temp = remoteUser.split(",");
			groupUserlist=new ArrayList<String>(Arrays.asList(temp));
			}
			else
				groupUserlist.add(remoteUser);
			
			
		

			if (AddNumber == null)
				AddNumber = new ArrayList<String>();
			else
				AddNumber.clear();
			_countParticipant = (short)groupUserlist.size();
		}
	}
	
	/**
	 * Asks before reading the phone contacts. OK stores the permission flag, shows a wait dialog
	 * kept in Settings.progressDialog and starts Contacttask; the receiver closes that dialog when
	 * update_contacts arrives.
	 */
	public static void questionContact(final Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.contact_allowlayout);
		Typeface tfLight = Typeface.createFromAsset(context.getAssets(),
				"fonts/proximanova-light-webfont.ttf");
		Typeface tfSemiBold = Typeface.createFromAsset(context.getAssets(),
				"fonts/proximanova-semibold-webfont.ttf");

		TextView msgTitle = (TextView) dialog.findViewById(R.id.call_anyone);
		TextView anywhere = (TextView) dialog.findViewById(R.id.anywhere);
		msgTitle.setTypeface(tfLight);
		anywhere.setTypeface(tfSemiBold);

		Button buttonok = (Button) dialog.findViewById(R.id.buttonOk);
		Button buttoncancel = (Button) dialog.findViewById(R.id.buttonCancel);

		// The copied attributes are applied after show() so the dialog fills the whole screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		buttonok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					Settings.progressDialog = new ProgressDialog(context);
					Settings.progressDialog
							.setMessage("Please wait while we check which of your contacts use Bzz.");
					Settings.progressDialog.show();
					Utils.setGetApiContact(context, true);
					
					new Contacttask(context).Starttask(true);
				} catch (Exception e) {
				} finally {
					dialog.cancel();
				}
			}
		});

		buttoncancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.cancel();

			}
		});
		dialog.show();

		// Setting attributes after show() is what makes the MATCH_PARENT size take effect on the
		// shown window.
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * update_contacts closes both wait dialogs and the spinner, clears the pick display and
	 * rebuilds through retrive; REFRESH_PRESENCE only redraws rows so the online and offline icons
	 * update.
	 */
	BroadcastReceiver updateContact = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase("com.bzzAPP.update_contacts")) {
				if (Settings.progressDialog != null
						&& Settings.progressDialog.isShowing()) {
					Settings.progressDialog.dismiss();
					Settings.progressDialog = null;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (progressBar != null
						&& progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);

				}
				// The pick text is cleared here, but AddNumber keeps its entries until SetAdapter
				// clears it.
				if (next_page != null) {
					next_page.getText().clear();

				}

				retrive(context);
			} else if (intent.getAction().equals("com.bzzAPP.REFRESH_PRESENCE")) {
				if (separatedListAdapter != null && getListView() != null) {
					separatedListAdapter.notifyDataSetChanged();
					getListView().refreshDrawableState();
				}

			}

		}
	};
	
	 /**
	 * Define Adapter to hold the data
	 */
	class CustomContactadaper extends BaseAdapter {

		/**
		 * Caches a row's child views in the row tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {

			ImageView ivAvatar;
			TextView txtName;
			TextView txtNumber;
			ImageView ivAppIcon;
			CheckBox checkBox;
			TextView txtTitle;
			LinearLayout linearLayout;
		}

		/**
		 * Built lazily by addContact; getCount reports 0 until the first contact arrives.
		 */
		public ArrayList<NgnContact> Allcontacts;
		LayoutInflater inflater;

		ViewHolder holder = null;
		final Context context;
		final String boldname;

		Typeface tfLight;

		/**
		 * Used only as a spare adapter in MySeparatedListAdapter; it sets no section text and does
		 * not create AddNumber.
		 */
		public CustomContactadaper(Context context, String name) {
			this.context = context;
			this.boldname = name;
			tfLight = Typeface.createFromAsset(context.getAssets(),
					"fonts/proximanova-light-webfont.ttf");

		}

		private String mSectionText;

		public CustomContactadaper(Context context, String section, String name) {
			this.context = context;

			this.boldname = name;
			mSectionText = section;
			
			// Each section adapter built by headerSection() runs this constructor. The shared
			// AddNumber list keeps the picks made so far (a search rebuilds the sections), and
			// each section's first addContact() adds the groupUserlist numbers it lacks.
			if (AddNumber == null)
				AddNumber = new ArrayList<String>();
			
			
		}

		/**
		 * The header text is the section's first letter, e.g. "A".
		 */
		public String getSectionText() {
			notifyDataSetChanged();
			return mSectionText;
		}

		/**
		 * The first call also merges the group members into AddNumber, skipping entries already
		 * there and the own user name, and refreshes the pick display.
		 */
		public void addContact(NgnContact Ncontact) {

			if (Allcontacts == null) {
				Allcontacts = new ArrayList<NgnContact>();

				// for select the group user from group for updating .
				if (groupUserlist != null) {
					for (String num : groupUserlist) {
						if (!AddNumber.contains(num)&& Settings.USER_NAME!=null
								&&!Settings.USER_NAME.equalsIgnoreCase(num)) {
							AddNumber.add(num);
						}

					}
					edittextUpdate(context);
				}

				

			}

			Allcontacts.add(Ncontact);

		}

		@Override
		public int getCount() {
			return (Allcontacts == null ? 0 : Allcontacts.size());
		}

		@Override
		public Object getItem(int position) {

			return (Allcontacts != null && Allcontacts
					.size() > position) ? Allcontacts.get(position)
							: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills a row; the checkbox tag is reset to the current contact on each call, so a
		 * recycled row's listener acts on the contact now shown.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;

			if (view == null)
			{

				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				 view = inflater.inflate(R.layout.screen_tab_contacts_contact_item,
						null);

				holder = new ViewHolder();

				holder.ivAvatar = (ImageView) view
						.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);
				holder.ivAppIcon = (ImageView) view
						.findViewById(R.id.image_arrow);
				holder.txtName = (TextView) view
						.findViewById(R.id.screen_tab_contacts_item_textView_displayname);
				holder.txtName.setTypeface(tfLight);
				holder.txtNumber = (TextView) view
						.findViewById(R.id.screen_tab_contacts_item_number);
				holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
				holder.txtTitle = (TextView) view.findViewById(R.id.header);
				holder.linearLayout = (LinearLayout) view
						.findViewById(R.id.Linearout11);
				holder.txtName.setTextSize(18);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setFocusable(false);

				view.setTag(holder);
				// chek box click  Action 
				holder.checkBox.setOnClickListener(new OnClickListener() {

					// Toggles by membership in AddNumber, not by the checkbox state, so a number
					// already there is removed even if the box was just ticked.
					@Override
					public void onClick(View v) {

						
						CheckBox cb = (CheckBox)v;
						NgnContact contact = (NgnContact) cb.getTag();
						contact.setCheck(cb.isChecked());
						
						Utils.le("",
								contact.getmDisplayName() + "contact -onclick-- "
										+ contact.isCheck());
						// chats name their parties without "+", as SIP user names are
						if (AddNumber.contains(contact.getMsipNumber().replace("+", ""))) {
							AddNumber.remove(contact.getMsipNumber().replace("+", ""));
						} else
							AddNumber.add(contact.getMsipNumber().replace("+", "")
									.trim());

						edittextUpdate(context);
					}
				});
				
			} else {

				holder = (ViewHolder) view.getTag();

			}
			

			
			/*
			 * Filling Data in viewholder
			 */
			
			NgnContact contact = Allcontacts.get(position);
			
			// Rows with a photo load it through SipHome's shared image loader; the others show the
			// first letter of the display name in place of a photo.
			if (contact != null) {

				holder.txtName.setText(Utils.formatContactSearch(
						contact.getmDisplayName(), boldname));

				holder.txtNumber.setText(Utils.formatContactSearch(contact
						.getMsipNumber(), boldname));

				Utils.e(
						"",
						contact.getmDisplayName() + "contact --- "
								+ contact.isCheck());
				holder.checkBox.setVisibility(View.VISIBLE);
				
				if (contact.isAppUser()) {

					holder.ivAppIcon.setVisibility(View.VISIBLE);
					if (contact.getStatusCurrent())
						holder.ivAppIcon.setImageResource(R.drawable.user_online);
					else
						holder.ivAppIcon
								.setImageResource(R.drawable.user_offline);

				}

				if (contact != null && contact.getImageUrl() != null
						&& contact.getImageUrl().trim().length() != 0) {
					if (holder.txtTitle.getVisibility() == View.VISIBLE)
						holder.txtTitle.setVisibility(View.INVISIBLE);

					SipHome.imageLoader.displayImage(contact.getImageUrl(), holder.ivAvatar, SipHome.options, SipHome.animateFirstListener);   
					
				} else {

					if (holder.txtTitle.getVisibility() == View.INVISIBLE)
						holder.txtTitle.setVisibility(View.VISIBLE);
					String titletxt = contact.getmDisplayName().substring(0, 1);
					holder.txtTitle.setText(titletxt);
				}
			}
			// Member rows are forced checked and made unclickable; onListItemClick sees this and
			// ignores taps on them.
			if(groupUserlist!=null && groupUserlist.size() > 0)
			{
				
				Utils.e("","group userllist ---> "+contact.getMsipNumber());
				
				if(groupUserlist.contains(contact.getMsipNumber().replace("+", ""))){
					contact.setCheck(true);
					holder.checkBox.setChecked(true);
					holder.checkBox.setFocusable(false);
					holder.checkBox.setClickable(false);
					Utils.e("",
							contact.getmDisplayName() + "contact -onclick-- "
									+ contact.isCheck());
					edittextUpdate(SipChatUser.this);
				} else {
					// A recycled member row must not pass its check mark and lock on to this row.
					holder.checkBox.setChecked(contact.isCheck());
					holder.checkBox.setClickable(true);
				}
			}
			else
				holder.checkBox.setChecked(contact.isCheck());
			
			// Runs on every row bind, so scrolling keeps posting refreshes of the pick text.
			edittextUpdate(context);
			holder.checkBox.setTag(contact);

			CreditItem.setAllFontFace(getAssets(), view);
			return view;
		}

	}
	

	 /**
	 * Define MySeparatedListAdapter to implement filter
	 */
	class MySeparatedListAdapter extends SeparatedListAdapter  implements SectionIndexer {
		/**
		 * Last-8-digit numbers already placed, so a contact whose number repeats with another
		 * prefix is shown once.
		 */
		List<String> Listfilter = null;

		final Context context;
		final List<NgnContact> Allcontacts;
		CustomContactadaper contactadaper;
		private final LayoutInflater mInflater;
		final String boldname;

		/**
		 * An empty or null list gets no sections and shows nothing.
		 */
		public MySeparatedListAdapter(Context context,
				List<NgnContact> Allcontacts,
				String boldname) {

			super(context);
			this.context = context;
			this.Allcontacts = Allcontacts;
			this.mInflater = LayoutInflater.from(context);
			this.boldname = boldname;

			if (this.Allcontacts != null && this.Allcontacts.size() > 0) {
				if (Listfilter == null)
					Listfilter = new ArrayList<String>();
				else
					Listfilter.clear();
				if (contactadaper == null)
					contactadaper = new CustomContactadaper(context, boldname);

				headerSection();

			}

			// Lets the list pick up the sections built by headerSection().
			notifyDataSetChanged();

		}

		/**
		 * Groups contacts by the upper-cased first letter of the display name. A new section
		 * starts only when the letter differs from the one before, so the list order sets the
		 * sections: a letter that comes back after another letter gets a second section. Contacts
		 * with no display name are left out.
		 */
		void headerSection() {

			clearSections();
			// The starting value only has to differ from any first letter, so the first named
			// contact always opens a section.
			String lastGroup = "$";
			CustomContactadaper sectionAdapter = null;
			
			for (NgnContact cus : Allcontacts) {
				
				String name = cus.getmDisplayName();
				if (name != null) {
					// Two entries whose first numbers share their last 8 digits count as one; the
					// later one is dropped.
					String num = NGNContacts.getlast8digitNumber(cus
							.getmFirstnumber());
					if (Listfilter != null
							&& !Listfilter.contains(num)) {

						String group = name.substring(0, 1).toUpperCase();
						if (!group.equalsIgnoreCase(lastGroup)) {

							lastGroup = group;
							sectionAdapter = new CustomContactadaper(context,
									lastGroup, boldname);
							addSection(lastGroup, sectionAdapter);

						}

						if (sectionAdapter != null) {
							
							// for group add participant user selection update
							if (groupUserlist != null
									&& groupUserlist.size() > 0
									&& groupUserlist.contains(cus
											.getMsipNumber().replace("+", ""))) {
								cus.setCheck(true);
								
							}
							Listfilter.add(num);
							sectionAdapter.addContact(cus);

						}

					}

				}

			}

		}

		/**
		 * Headers are inflated once per recycled view and show the section adapter's letter.
		 */
		@Override
		protected View getHeaderView(int position, View convertView,
				ViewGroup parent, Adapter adapter) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.view_list_header,
						parent, false);
			}

			TextView tvDisplayName = (TextView) convertView
					.findViewById(R.id.view_list_header_title);
			tvDisplayName
					.setText(((CustomContactadaper) adapter).getSectionText());

			return convertView;
		}

		/**
		 * Maps a side letter to a row by proportion: with 20 sections and 200 rows, section 5 goes
		 * to row (int)(200 * 5/20.0) = 50.
		 */
		public int getPositionForSection(int sectionIndex) {
			int itemCount = getCount();
			float percentage = sectionIndex / (float) getSections().length;
			int itemIndex = (int) (itemCount * percentage);
			return itemIndex;
		}

		/**
		 * Every position reports section 0.
		 */
		public int getSectionForPosition(int position) {

			return 0;
		}

		/**
		 * The side index always offers the whole SideSelector alphabet, even letters with no
		 * contacts.
		 */
		public Object[] getSections() {

			String[] sections = new String[SideSelector.ALPHABET.length];
			for (int i = 0; i < SideSelector.ALPHABET.length; i++)
				sections[i] = String.valueOf(SideSelector.ALPHABET[i]);
			return sections;
		}

	}

	/**
	 * Paired with the registerReceiver call in init().
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(updateContact!=null)
			unregisterReceiver(updateContact);
	}
	/**
	 * Reset on each edittextUpdate call and filled only later when the posted runnable runs.
	 */
	StringBuilder Sendnumber;
	/**
	 * Posts the refresh to this thread's Handler so it runs after the current click or row bind.
	 * Each entry of AddNumber is shown by its contact's display name, or by the raw number when no
	 * contact matches, e.g. Ann and 555 give "Ann; 555;". Every caller in this class ignores the
	 * returned string.
	 */
	String edittextUpdate(Context context) {
		
		Sendnumber = new StringBuilder();
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				
				if (AddNumber!=null && AddNumber.size() >= 0) { 
					StringBuilder sb = new StringBuilder();

					for (String tempstring : AddNumber) { 

						String name = tempstring;
						NgnContact ncontact = NGNContacts
								.getfromALLNgnContact(tempstring);

						if (ncontact != null)
							name = ncontact.getmDisplayName();

						
							sb.append(name);
							sb.append(";");
							sb.append(" ");
						
						Sendnumber.append(tempstring);
						Sendnumber.append(",");
					}
					// trim() drops the space after the last ";"; the cursor then moves to the end
					// of the text.
					next_page.setText(sb.toString().trim());
					Editable etext = next_page.getText();
					Selection.setSelection(etext, etext.length());
				}
			}
		});

		return Sendnumber.toString().trim();
	}

	/*
	 * filter the contact list by the search text
	 */  
	private TextWatcher watcher = new TextWatcher() { 

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
 
		}  

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			


		}


		// Each change builds a new adapter. Unlike SetAdapter this path keeps the check flags and
		// AddNumber, so picks survive searching.
		@Override
		public void afterTextChanged(Editable s) {
			
			// Lower-cased for case-free matching; the trimmed original is passed as boldname for
			// marking matches in the rows.
			String name = SipEdit.getText().toString().toLowerCase();
			String boldname = SipEdit.getText().toString().trim();

			if (contactsTemp == null)
				contactsTemp = new ArrayList<NgnContact>();
			else
				contactsTemp.clear();

			if (ContactClient.ClientContact != null) {



				// Blank input shows the full list, but a term with spaces is matched untrimmed, so
				// "ann " matches only names or numbers that contain "ann ".
				if (name.toString().trim().length() > 0) {
					for (NgnContact item : ContactClient.ClientContact) {
						String contactName = item.getmDisplayName() == null ? "" : item.getmDisplayName().toLowerCase();

						String contactNumber = item.getmFirstnumber() == null ? "" : item.getmFirstnumber().toLowerCase();

						if (contactName.contains(name) || contactNumber.contains(name)) {
							contactsTemp.add(item);
						}
					}

					separatedListAdapter = new MySeparatedListAdapter(
							SipChatUser.this, contactsTemp, boldname);

				} else {
					// Clearing the static list releases the last matches; the full ClientContact
					// list is shown directly.
					contactsTemp = null;
					separatedListAdapter = new MySeparatedListAdapter(
							SipChatUser.this, ContactClient.ClientContact,boldname);

				}

				setListAdapter(separatedListAdapter);
				separatedListAdapter.notifyDataSetChanged();
			}
		}
	};
	static NgnContact bigCache=null;
}
