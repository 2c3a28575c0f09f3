/*
 * Shows the call history as a paged list that combines the device's native call log with call
 * records fetched from a server over HTTP. Each row offers dialogs for calling, messaging, viewing
 * details and deleting. When the tab becomes visible, getCallHistory reloads the data in an
 * AsyncTask, or setAdapter rebinds the cached list. The static Ahmap list is the shared state. The
 * adapter, the click listeners, the detail popup and every delete path read it. Deletions swap in
 * a copy without the removed row, then call updateListData to re-slice the rows the adapter shows.
 * HistoryAdapter writes the resolved name, number text and photo back into each row map, so later
 * binds can reuse them.
 */
package com.selnevex.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.models.CallerInfo;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.PreferencesProviderWrapper;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.selnevex.utils.Utils.CustomAlertListAdapter;
import com.selnevex.utils.Utils.CustomAlertListItem;
import com.selnevex.utils.traffic.TrafficSnapshot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallLogModifyFragment extends SherlockFragment implements SipHome.ViewPagerVisibilityListener, View.OnClickListener{
	ListView listView;
	Button btn_call,btn_text;
	LinearLayout pb;
	/**
	 * Call id sent to the server. getCallHistory sets it to the ID of the last row carrying
	 * DATA_USAGE, or "0" if there is none. The delete paths overwrite it with the ID of the row
	 * being removed.
	 */
	public static String lcid= null;
	ImageButton Mediabtn;
	SeekBar seekBar;
	MediaPlayer player;
	/**
	 * Schedules run, which moves the seek bar once a second while a player exists.
	 */
	Handler seekHandler = new Handler();
        private PreferencesProviderWrapper prefProviderWrapper;
	
	private static final String THIS_FILE = "CallLogModifyFragment";
	ViewGroup voiceBar;
	Typeface tfLight;


	public static final String DATE = "Date";
	public static final String NUMBER = "Number";
	public static final String NAME = "Name";
	public static final String DURATION = "Duration";
	public static final String STATUS = "Status";
	public static final String CALLCOST = "cal_cost";
	public static final String DATA_USAGE = "Data usage";
	public static final String ID = "id";
	public static final String IS_HEADER = "IsHeader";
	public static final String IS_UPDATED = "IsUpdated";
	public static final String NUMBER_TEXT = "NumberText";
	public static final String PHOTO_URL = "PhotoURL";
	public static final String URL = "Url";
	public static final String TYPE = "CallTYPE";
	public static final String TIME = "Time";
	public static final String ISURL ="isurl";

	public static final int MENU_DELETE = 2;
	public static final int MENU_VIEW = 3;
	/**
	 * Scratch list used only while deleting a row. It is filled with the surviving rows, becomes
	 * Ahmap, and is set back to null, so it is null between deletions.
	 */
	private ArrayList<TreeMap<String, Object>> local_Ahmap = null;
	/**
	 * Full merged history shared by every view in this fragment. It is static, so it outlives
	 * fragment instances. Null means nothing is loaded yet, which makes onVisibilityChanged start
	 * a reload.
	 */
	public static  ArrayList<TreeMap<String, Object>> Ahmap = null;
	/**
	 * Normalized number stored by the copy-to-dialing-screen option just before navigating to
	 * SipHome.
	 */
	public static String CallingNumberDialer= null;
	/**
	 * How many leading rows of Ahmap the adapter exposes. It starts at 0, is set to min(size, 20)
	 * on the first bind and grows by 20 as the user scrolls. Example: 45 rows give 20, then 40,
	 * then 45.
	 */
	private int numberItemLoaded = 0;
	String voicemail_URl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		prefProviderWrapper=new PreferencesProviderWrapper(getSherlockActivity());

		// Loaded once here and applied to each row's name view in HistoryAdapter, so rows don't
		// reload the font asset.
		tfLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanova-light-webfont.ttf");

	}

	String[] listOption= null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calllogmodify_layout, container, false);
		new Utils(getActivity());
		pb = (LinearLayout) view.findViewById(R.id.progressContainer);
		// Kept hidden until a load starts. getCallHistory then swaps visibility between this
		// container and the list.
		pb.setVisibility(View.GONE);
		listView = (ListView)view.findViewById(R.id.listview);

		return view;
	}

	/**
	 * Reloads the call history when requested or not yet loaded, otherwise shows the cached list.
	 */

	@Override
	public void onVisibilityChanged(boolean visible) {
	
		if (visible){
			try {
				
                            // Any exception thrown by a reload or rebind is logged and swallowed,
                            // so the tab keeps whatever it showed before.
                            if(prefProviderWrapper.getPreferenceBooleanValue("need_load_bzz_call_log") ||Ahmap == null ) {

                                getCallHistory();

                               
                            } else {
                                setAdapter();
                            }
	
			} catch (Exception ex) {
				Log.e(THIS_FILE, "Error " + ex.getMessage());
				return;
			}
		
		}
	}

	@Override
	public void onResume(){
		
		super.onResume();
	}

	public void getCallHistory(){

		// The task is stored in Settings.mAsynTask and started through Utils.runonAsynTask rather
		// than by calling execute here.
		Settings.mAsynTask = new AsyncTask<String, Void, String>() {
			protected void onPreExecute() {
				super.onPreExecute();

				pb.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
                               
                                // The reload flag is cleared before the load runs. A later
                                // visibility change therefore uses the cache even if this load
                                // fails.
                                prefProviderWrapper.setPreferenceBooleanValue("need_load_bzz_call_log",false);

			};
			@Override
			protected String doInBackground(String... params) {
				String response = null;
				// Each row with DATA_USAGE overwrites lcid, so the last such row in list order
				// wins. Example: rows [native, server id 57, server id 42] give "42". A null or
				// empty list keeps "0".
				lcid = "0";
				if(Ahmap!=null) {
					for (int i =0; i<Ahmap.size();i++) {
						if(Ahmap.get(i).get(DATA_USAGE)!=null) {
							lcid = Ahmap.get(i).get(ID).toString();
						}
					}
				}
				// Ahmap is replaced with the native log before any network work. Without a server
				// reply, only native rows are shown.
				Ahmap = Utils.getNativeCallLogs(getActivity());
				// The server is queried only when a network is available. Otherwise the response
				// stays null and onPostExecute skips the merge.
				if (Utils.isNetworkAvailable(getActivity())) {

					try {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("key","YOUR_API_KEY"));
						nameValuePairs.add(new BasicNameValuePair("username", Settings.USER_NAME));
						nameValuePairs.add(new BasicNameValuePair("passwd", Settings.PASSWORD));
						nameValuePairs.add(new BasicNameValuePair("lcid",lcid));
						Utils.e("", "name value lcid="+lcid);

						// Any exception from the request is swallowed, which leaves the response
						// null, the same as an offline load.
						response = Utils.RunAPI(Settings.API_URL + "call_logs.php", nameValuePairs);

					} catch (Exception e) {
					}
				}
				return response;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try {
					ArrayList<TreeMap<String, Object>> bLogs ;

					// Server rows are parsed and merged only when there was a reply.
					// prepareCallLogData runs on the resulting list either way, before the list is
					// bound.
					if(result != null){
						bLogs = resultSpiliter(result);
						Ahmap = Utils.MergeCallLog(Ahmap, bLogs);
					}
					Utils.prepareCallLogData(getActivity(),Ahmap);
					setAdapter();
					listView.setVisibility(View.VISIBLE);
					pb.setVisibility(View.GONE);
					
				} catch (Exception e) {
				}
			}

		};

		Utils.runonAsynTask();
	}
	public void deleteItem(final String l_id){
		// Sends the ID to the delete endpoint in the background. Callers have already removed the
		// row from Ahmap, so this only refreshes the visible slice once the server answers.
		Settings.mAsynTask = new AsyncTask<String, Void, String>() {
			protected void onPreExecute() {
				super.onPreExecute();

			}
			@Override
			protected String doInBackground(String... params) {
				String response = null;
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("key","YOUR_API_KEY"));
					nameValuePairs.add(new BasicNameValuePair("username", Settings.USER_NAME));
					nameValuePairs.add(new BasicNameValuePair("passwd", Settings.PASSWORD));
					nameValuePairs.add(new BasicNameValuePair("lcid",l_id));

					response =  Utils.RunAPI(Settings.API_URL + "delete-calls.php", nameValuePairs);

				} catch (Exception e) {

				}
				return response;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try {
					// A null reply, from an exception or no response, skips the refresh. The row
					// stays removed locally anyway.
					if(result != null){
						updateListData();
					}
				} catch (Exception e) {
				} finally{
					// The shared task slot is released whether or not the refresh succeeded.
					Settings.mAsynTask = null;
				}
			}

		};

		Utils.runonAsynTask();
	}
	@SuppressLint("SimpleDateFormat")
	private ArrayList<TreeMap<String, Object>> resultSpiliter(String result) {
		ArrayList<TreeMap<String, Object>> data = new ArrayList<TreeMap<String, Object>>();
		try {
			JSONArray jArr = new JSONArray(result);
			// Parses "calldate" as month abbreviation, day, year, 12-hour time and an AM/PM
			// marker, using English month names whatever the device locale is.
			SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyyy hh:mm aa", Locale.ENGLISH);
			TreeMap<String, Object> hmap;
			Date date;
			for (int i=jArr.length()-1; i>=0; i--) {
				JSONObject jObj = jArr.getJSONObject(i);
				hmap = new TreeMap<String, Object>();
				String dateStr = jObj.getString("calldate");
				date = format.parse(dateStr);
				Calendar calendar = Calendar.getInstance();
				TimeZone fromTimeZone = TimeZone.getTimeZone("UTC");
				TimeZone toTimeZone = calendar.getTimeZone();

				// The parse used the device's default zone. Adding the zone's raw offset, plus DST
				// savings when the result falls in daylight time, shifts a time written in UTC to
				// local wall time. Example: in a +5:30 zone, 10:00 becomes 15:30.
				calendar.setTimeZone(fromTimeZone);
				calendar.setTime(date);   // assuming your date is UTC
				calendar.add(Calendar.MILLISECOND, toTimeZone.getRawOffset());
				if (toTimeZone.inDaylightTime(calendar.getTime())) {
					calendar.add(Calendar.MILLISECOND, toTimeZone.getDSTSavings());
				}
				hmap.put(DATE,calendar.getTime());
				String type = jObj.getString("type");
				// Outgoing calls show the destination number. Every other type shows the source
				// number.
				if(type.equalsIgnoreCase("OUT")){
					hmap.put(NUMBER,  jObj.getString("destnumber"));
				} else{
					hmap.put(NUMBER,   jObj.getString("srcnumber"));
				}

				hmap.put(DURATION, jObj.getString("duration"));
				hmap.put(STATUS, jObj.getString("status"));
				hmap.put(CALLCOST, jObj.getString("charge"));
				// Every parsed server row gets DATA_USAGE. The detail popup and the delete paths
				// treat a non-null DATA_USAGE as a server row and a null one as a native call-log
				// row.
				hmap.put(DATA_USAGE, jObj.getString("data_used"));
				hmap.put(ID,jObj.getString("callID"));
				hmap.put(TYPE, type);
				data.add(0, hmap);
			}
		} catch (Exception e) {
		}
		return data;
	}
	void setAdapter(){
		// A null Ahmap leaves the list untouched. Only the first bind creates the adapter and
		// attaches the listeners. Later calls just re-slice the data.
		if(Ahmap!=null) {
			if (listView.getAdapter() == null) {
				// The window is set only when it is still 0, so a reload keeps the size the user
				// already scrolled to.
				if(numberItemLoaded == 0) {
					numberItemLoaded = Ahmap.size() < 20 ? Ahmap.size() : 20;
				}
				// The adapter gets a prefix sublist of Ahmap starting at 0. List positions
				// therefore equal Ahmap indexes, which the click, detail and delete code rely on
				// when calling Ahmap.get(position).
				HistoryAdapter historyAdapter = new HistoryAdapter(getActivity(), R.layout.calllog_item_newmodify,Ahmap.subList(0, numberItemLoaded),  new String[] {NUMBER}, new int[] {R.id.number});
				listView.setAdapter(historyAdapter);
				// The scroll listener grows the window, a short tap opens the options dialog, and
				// the context menu is built by this fragment.
				listView.setOnScrollListener(new EndlessScrollListener());
				listView.setClickable(true);
				listView.setOnItemClickListener(clickListener);
				listView.setOnCreateContextMenuListener(this);
			}
			else {
				updateListData();
			}
		}
	}
	void updateListData() {
		// Requires an existing HistoryAdapter and a non-null Ahmap. The window becomes at least 20
		// but never more than the list size. Example: size 39 with 40 loaded gives 39, and size 45
		// with 0 loaded gives 20. The adapter data is replaced with a new subList because Ahmap
		// may now be a different list object. Reading a view over the old list would show removed
		// rows.
		numberItemLoaded = Math.min(Ahmap.size(), Math.max(numberItemLoaded, 20));
		((HistoryAdapter)listView.getAdapter()).data = Ahmap.subList(0, numberItemLoaded);
		((HistoryAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	/**
	 * Dials the row directly. For incoming or missed calls with a saved contact, it first switches
	 * to that contact's normalized number.
	 */
	final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			TreeMap<String, Object> hmap;
			hmap = Ahmap.get(position);
			String _number = hmap.get(NUMBER).toString().trim();
			String _status = hmap.get(STATUS).toString().trim();
			String _type = hmap.get(TYPE).toString().trim();


			try {
				
				if(_type.equals("IN")||_type.equals("MISSED"))
				{
					CallerInfo caller = NGNContacts.getContactName(_number,getActivity());
					if(caller!=null)
					{
						if(caller.contactExists)
							_number = Utils.getNormalizedNumber(caller.phoneNumber);
					}

				}
				// A SIP number whose contact is found but offline is prefixed with "*". A non-SIP
				// number is always prefixed. Online contacts, and SIP numbers without a contact,
				// are dialed as they are.
				if(Utils.isSipNumber(_number))
				{
					NgnContact contact = NGNContacts.getNgnContact(Utils.getNormalizedNumber(_number));
					if(contact !=null)
					{
						if(! contact.getStatusCurrent())
							_number = "*"+_number;
					}
				}	  
				else
				{
					_number = "*"+_number;
				}

				Utils.e("",_status+"on clickk ---"+_number);
				Utils.CallSet(null, _number.trim(), getActivity(),0);
			} catch (Exception e) {
			}
			return true;
		}
	};
	/**
	 * Builds the option list for the tapped row and opens call_ContactHistory with it.
	 */
	final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener ()  {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			TreeMap<String, Object> hmap;
			hmap = Ahmap.get(position);
			String _number = hmap.get(NUMBER).toString().trim();
			String _type = hmap.get(TYPE).toString().trim();

			try {
				CustomAlertListItem[] option;
				boolean freeCall=false;
				// Only missed and incoming rows replace the logged number with the saved contact's
				// phone number. Outgoing and other types keep the logged value.
				if(!_type.equalsIgnoreCase("MISSED") && !_type.equalsIgnoreCase("IN")){}
				else
				{
					CallerInfo caller = NGNContacts.getContactName(_number,getActivity());
					if(caller!=null)
					{
						if(caller.contactExists)
							_number = caller.phoneNumber;
					}
				}

				boolean isContact = false;
				if(NGNContacts.getContactbyNumber(_number) != null){
					isContact  = true;
				}

				// There are three option sets. SIP numbers get five items, where the free-call
				// item carries freeCall and an online or offline icon. Non-SIP saved contacts get
				// four. Unknown numbers get five, including add-contact.
				if(Utils.isSipNumber(Utils.getNormalizedNumber(_number)))
				{
					NgnContact contact = NGNContacts.getNgnContact(Utils.getNormalizedNumber(_number));
					if(contact !=null)
					{
						freeCall = contact.getStatusCurrent();

					}
					int freeCallDrawableId;
					if(freeCall) {
						freeCallDrawableId = R.drawable.ic_bzz_online_call;
					} else {
						freeCallDrawableId = R.drawable.ic_bzz_off_call;
					}

					option = new CustomAlertListItem[] {
							new CustomAlertListItem(getResources().getString(R.string.call_info), R.drawable.ic_bzz_info, true),
							new CustomAlertListItem(getResources().getString(R.string.free_hd_call), freeCallDrawableId, freeCall),
							new CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0, true),
							new CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm, true),
							new CustomAlertListItem(getResources().getString(R.string.message_text), R.drawable.ic_bzz_sms, true)
					};
				} else {
					if(isContact) {
						option = new CustomAlertListItem[] {
								new CustomAlertListItem(getResources().getString(R.string.call_info), R.drawable.ic_bzz_info, true),
								new CustomAlertListItem(getResources().getString(R.string.free_hd_call), R.drawable.ic_bzz_off_call, false),
								new CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0, true),
								new CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm, true)
						};
					} else
					{
						option = new CustomAlertListItem[] {
								new CustomAlertListItem(getResources().getString(R.string.call_info), R.drawable.ic_bzz_info, true),
								new CustomAlertListItem(getResources().getString(R.string.add_contact), R.drawable.add, false),
								new CustomAlertListItem(getResources().getString(R.string.free_hd_call), R.drawable.ic_bzz_off_call, false),
								new CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0, true),
								new CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm, true)
						};

					}
				}

				// The normalized number drives every action in the dialog. The position is passed
				// along so the info option opens the same Ahmap row.
				String number = Utils.getNormalizedNumber(_number);

				call_ContactHistory(option,getActivity(),number,position,freeCall);
			} catch (Exception e1) {
				
			}
		}
	};
    	@Override
	public void onClick(View v) {

	}

	/**
	 * Stops playback and releases the player. Setting it to null also stops seekUpdation from
	 * rescheduling itself. The voice bar is then hidden.
	 */
	void closeVoiceMail(){
		if(player!=null){
			player.reset();
			player.release();
			player =null;
			seekHandler.removeCallbacks(run);


		}

		if(voiceBar.getVisibility() == View.VISIBLE){
			voiceBar.setVisibility(View.GONE);
		}
	}


	final void call_ContactHistory ( final CustomAlertListItem[] option, final Context context, final String number, final int position, final boolean freeCall) 
	{
		// The dialog cannot be cancelled with back. It closes only through the cancel button, the
		// invite button or an item handler.
		final Dialog dialog = new Dialog(context);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_customdialog);

		Button cancelbtn = (Button)dialog.findViewById(R.id.btn_cancel);
		Button invitebtn = (Button)dialog.findViewById(R.id.btn_invite);
		ListView listview = (ListView)dialog.findViewById(R.id.list); 
		// Invite is hidden for SIP numbers, so it is offered only for other numbers.
		if(Utils.isSipNumber(number))
			invitebtn.setVisibility(View.GONE);

		// Item clicks are dispatched by comparing the item's text, ignoring case, with string
		// resources or literal labels. A branch keyed to a literal fires only when the displayed
		// text equals that literal. Text that matches no branch does nothing and leaves the dialog
		// open.
		listview.setAdapter(new CustomAlertListAdapter(context,option,number));

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int itemPosition, long id) {
				Intent intent ;
				int which; 
				try{
					which=itemPosition;
					if(option[which].text.equalsIgnoreCase(getString(R.string.call_through_bzz))){
						try {

							String calltxt = Utils.CheckCallSettings(getActivity());
							// CheckCallSettings returns "call" when the call may proceed. Any
							// other returned string is shown to the user in an OK dialog.
							if(calltxt.equalsIgnoreCase("call")){
								String callNumber = "*"+Utils.getNormalizedNumber(number);
								Utils.CallSet(null,callNumber,context,0);
							}else {
								Utils.showOkDialog(calltxt, getActivity());
							}

						} catch (Exception e) {

						}
						finally{
							dialog.cancel();
						}
					} else if(option[which].text.equalsIgnoreCase(getString(R.string.copy_to_dialing_screen))){
						try {

							CallingNumberDialer  = Utils.getNormalizedNumber(number);
							Utils.GotoSipHome(context);
						} catch (Exception e) {

						}
						finally{
							dialog.cancel();
						}
					}
					else if (option[which].text.equalsIgnoreCase(getString(R.string.call_via_bzz_credits)))
					{
						try {
							String calltxt = Utils.CheckCallSettings(getActivity());
							if(calltxt.equalsIgnoreCase("call")){

								String temp = "*"+number;
								Utils.CallSet(null,temp,context,0);
							}else if(calltxt.equalsIgnoreCase("credit")){
								Utils.showInternetErrorMessage(getActivity());
							} else{
								Utils.showOkDialog(calltxt, getActivity());
							}
                                    
							} catch (Exception e) {

							}
							finally{
								dialog.cancel();
							}
					}
					else if (option[which].text.equalsIgnoreCase(getString(R.string.call_through_gsm)))
					{

						try {
							String temp = Utils.getNormalizedNumber(number);

							// Dials through the phone app with ACTION_CALL on a tel: URI, which
							// needs the call permission. Any failure is swallowed and the dialog
							// still closes.
							String number1 = "tel:"+ temp.trim() ;
							 Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number1));
							 context.startActivity(callIntent);
						} catch (Exception e) {

						}
						finally{
							dialog.cancel();
						}
					}
					else if(option[which].text.equalsIgnoreCase("Message")){
						try {
                                                         // Chats use the contact's stored phone number when a
                                                         // caller is found, otherwise the normalized number.
                                                         CallerInfo caller = NGNContacts.getContactName(number,context);
                                                        String num;
                                                        if(caller != null) {
                                                              num = caller.phoneNumber;
                                                        } else {
                                                            num = Utils.getNormalizedNumber(number);
                                                        }

                                                        Utils.openChatPage(num,context);
						} catch (Exception e) {

						}
						finally{
							dialog.cancel();
						}
					}
					else if(option[which].text.equalsIgnoreCase("SMS")){
						try {

							// The number is passed in static Settings.TO_INPUT just before
							// SMSActivity is started.
							Settings.TO_INPUT = Utils.getNormalizedNumber(number);
							Intent intent1 = new Intent(context, SMSActivity.class);
							context.startActivity(intent1);

						} catch (Exception e) {

						}
						finally{
							dialog.cancel();
						}
					}
					else if(option[which].text.equalsIgnoreCase("Call Info")){
						try {
							callLogDetailView(position);

						} catch (Exception e) {

						}
						finally{
							dialog.cancel();
						}
					}
					else if(option[which].text.equalsIgnoreCase(context.getString(R.string.add_contact)))
					{
						try {

							// Opens the system insert-contact screen prefilled with this number
							// and an empty name.
							intent = new Intent(ContactsContract.Intents.Insert.ACTION);
	                    	intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
	                    	intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
	                    	intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
	                    	context.startActivity(intent);

						}
						catch (Exception e) {
							
						}
						finally{
							dialog.cancel();
						}
					}

					else if(option[which].text.equalsIgnoreCase("Invite")){
						try {
							String num = Utils.getNormalizedNumber(number);

							
							Intent intentsms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + num));
							intentsms.putExtra("sms_body","Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://link.example/invite). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!"); 
							
							
							context.startActivity(intentsms);

						} catch (Exception e) {

						}
						finally{
							dialog.cancel();
						}
					}
					else if(option[which].text.equalsIgnoreCase("Cancel")){
						dialog.cancel();
					}
					else if(option[which].text.equalsIgnoreCase(getString(R.string.free_hd_call)))
					{
						try
						{
							// Non-SIP numbers, and SIP numbers without a contact, go to
							// showFreeCallOptionFor with the last argument false. An offline SIP
							// contact passes true. An online one is called directly with the
							// normalized number. Exceptions reach the outer catch, and finally
							// still closes the dialog.
							NgnContact contact = NGNContacts.getNgnContact(number);
							if(Utils.isSipNumber(number))
							{

								if(contact ==null)
								{
									Utils.showFreeCallOptionFor(null, context, number,freeCall,false);
								}
								else
								{
									if(! contact.getStatusCurrent())
									{
										Utils.showFreeCallOptionFor(null, context, number, freeCall,true);
									}
									else
									{
										Utils.CallSet(null, Utils.getNormalizedNumber(number), context,0);
									}

								}

							} 
							else 
							{
								Utils.showFreeCallOptionFor(null, context, number,freeCall,false);
							}
						}
						finally{
							
							dialog.cancel();
						}
					}
				}
				catch(Exception e){}
			}

		});

		cancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// Closes the dialog first, then opens the SMS composer on the normalized number with the
		// invite text prefilled.
		invitebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				String num = Utils.getNormalizedNumber(number);
				
				Intent intentsms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + num));
				intentsms.putExtra("sms_body","Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://link.example/invite). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!"); 
				
				
				context.startActivity(intentsms);
			}
		});
		dialog.show();
	}

	/**
	 * Creates the typeface from assets again for each view. A failure is logged and skips only
	 * that view.
	 */
	private void setFontFace(TextView... tvs) {
		for (int i = 0; i < tvs.length; i++) {
			try {
				tvs[i].setTypeface(Typeface.createFromAsset(
                                        getActivity().getAssets(), "fonts/proximanova-regular-webfont.ttf"));
			}
			catch(Exception ex)
			{
			        Log.e(THIS_FILE, "Error " + ex.getMessage());
			}
		}
	}
	@SuppressLint("SimpleDateFormat")
	void callLogDetailView(final int postion){
		Log.e(THIS_FILE, "CALLLOGDETAILVIEW");
		final TreeMap<String, Object> hmap;
		hmap = Ahmap.get(postion);
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.call_log_detailpopup);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		Button buttoncancel=(Button)dialog.findViewById(R.id.buttonOk);
		Button buttondelete=(Button)dialog.findViewById(R.id.buttonCancel);

		TextView nameView= (TextView)dialog.findViewById(R.id.name);

		TextView calenderView= (TextView)dialog.findViewById(R.id.calender);
		TextView durationView= (TextView)dialog.findViewById(R.id.duration);

		TextView timeView= (TextView)dialog.findViewById(R.id.time);
		TextView numberView= (TextView)dialog.findViewById(R.id.number);
		TextView UsageView= (TextView)dialog.findViewById(R.id.dataUsage);
		
		ImageView statusImage= (ImageView)dialog.findViewById(R.id.statusImage);
		ImageView contactImage=(ImageView)dialog.findViewById(R.id.imageView);

		TextView contactHeaderview = (TextView)dialog.findViewById(R.id.header);

		setFontFace(nameView,calenderView,durationView,timeView,numberView,UsageView, contactHeaderview);

		String _dataUsage = "";
		// A missing DATA_USAGE, as on native rows, leaves the string empty, and it is shown as
		// "0.0 KB".
		if(hmap.get(DATA_USAGE)!=null)
		{
                    
			float kb = TrafficSnapshot.getData_inKB(hmap.get(DATA_USAGE).toString());
                        
			// Values from 1024 KB upward are shown in MB with two decimals. Example: 1536 KB shows
			// "1.50 MB" and 512 KB shows "512.00 KB". The decimal separator follows the default
			// locale.
			if(kb >= 1024)
				_dataUsage = String.format("%.2f", kb/1024) +" MB";
			else
				_dataUsage = String.format("%.2f", kb) +" KB";
		}
		if(_dataUsage.equals(""))
			_dataUsage = "0.0 KB";
		UsageView.setText(_dataUsage);
		try{

			// An integer number of seconds is shown as mm:ss. The padding spaces from "%2d" are
			// replaced by zeros, so 125 gives " 2: 5" and then "02:05". From 6000 seconds the
			// minutes take more than two digits, for example "100:00".
			Integer _duratonInt= Integer.parseInt(hmap.get(DURATION).toString());
			String _duraton = String.format("%2d:%2d",(_duratonInt/60),(_duratonInt%60)).replaceAll(" ", "0");

			durationView.setText(_duraton);
		}catch(Exception e){
			// A non-numeric duration is taken as clock text. A leading "00:" is dropped, so
			// "00:03:15" gives "03:15". Otherwise the first five characters are kept, so
			// "01:02:03" gives "01:02". Text too short or missing shows "00:00".
			try{
				String _duraton = hmap.get(DURATION).toString();
				if(_duraton.substring(0, 3).equals("00:"))
				{
					_duraton =  _duraton.substring(3);
				}
				else
					_duraton = _duraton.substring(0,5);

				durationView.setText(_duraton);
			}catch(Exception ex)
			{
				durationView.setText("00:00");
			}
		}

		// TIME must be present here, since toString is called on it. If the combined time and date
		// text doesn't match the read pattern, the raw strings are shown unchanged.
		String Ddate =hmap.get(DATE).toString();
		String time = hmap.get(TIME).toString();

		try {

			DateFormat readFormat = new SimpleDateFormat( "hh:mm:ss EEE MMM dd yyyy");
			Date receiveDate = readFormat.parse(time+" " +Ddate);

			Ddate	= new SimpleDateFormat("dd MMM yyyy").format(receiveDate); 


			time = new SimpleDateFormat("hh:mm aa").format(receiveDate);
		}
		catch (Exception ex)
		{
                    Log.e(THIS_FILE, "Error " + ex.getMessage());
		}

		calenderView.setText(Ddate);
		timeView.setText(time);
		String _number = hmap.get(NUMBER).toString();
		String _type = hmap.get(TYPE).toString().trim();
		// Saved contacts show their display name with the number below. Otherwise the normalized
		// number is shown with "unsaved".
		NgnContact contact = NGNContacts.getContactbyNumber(_number);
		if(contact !=null)
		{
			nameView.setText(contact.getmDisplayName());
			numberView.setText(Utils.getNormalizedNumber(_number));
		}
		else
		{
			nameView.setText(Utils.getNormalizedNumber(_number));
			numberView.setText("unsaved");
		}
		// Incoming and missed rows are checked again through CallerInfo, which overrides the
		// contact lookup above when it finds a name.
		if(_type.contains("MISSED")||_type.equalsIgnoreCase("IN"))
		{

			CallerInfo caller = NGNContacts.getContactName(_number,getActivity());
			if(caller !=null)
			{
				Utils.e("", _number +"inside conditon"+caller.name);
				String _name = caller.name;
				if(_name != null)
				{
					Utils.e("", "inside conditon"+caller.phoneNumber);
					nameView.setText(_name);
					String num = Utils.getNormalizedNumber(caller.phoneNumber);
					numberView.setText(num);
				}
				else
				{
					String _name1 = _number.replaceAll("-", "");

					_name1 =Utils.getNormalizedNumber(_name1.replace("+", ""));
					nameView.setText(_name1);
					numberView.setText("unsaved");
				}


			}
			else{
				nameView.setText(Utils.getNormalizedNumber(Utils.getNumberwithPlus(_number)));
				numberView.setText("unsaved");
			}
		}
		if(_type.equals("MISSED"))
			statusImage.setImageResource(R.drawable.ic_call_missed_holo_dark);
		else if(_type.equals("OUT"))
			statusImage.setImageResource(R.drawable.ic_call_outgoing_holo_dark);
		else if (_type.equals("IN"))
			statusImage.setImageResource(R.drawable.ic_call_incoming_holo_dark);


		// A remote image URL is preferred, then the contact's photo URI. With neither, a text
		// header shows the contact's name or the number without "+".
		if(contact !=null && contact.getImageUrl()!=null &&contact.getImageUrl().length()!=0)
		{
			SipHome.imageLoader.displayImage(contact.getImageUrl(), contactImage, SipHome.options, SipHome.animateFirstListener);
		}
		else if(contact !=null && contact.getmPhotoUri()!=null)
		{
			SipHome.imageLoader.displayImage(contact.getmPhotoUri().toString(), contactImage, SipHome.options, SipHome.animateFirstListener);
		}
		else {

			contactHeaderview.setVisibility(View.VISIBLE);

			if(contact !=null)
			{
				contactHeaderview.setText(contact.getmDisplayName());

			}
			else {
				contactHeaderview.setText(Utils.getNormalizedNumber(_number.replace("+", "")));
			}
		}
		buttoncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}


		});

		// Native rows, those without DATA_USAGE, are removed from the list and from the system
		// call log by _ID. Server rows are removed only when online, and deleteItem then tells the
		// server. Offline server rows stay and an error is shown. The popup closes in every case.
		buttondelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					lcid = hmap.get(ID).toString();
					if (hmap.get(DATA_USAGE) == null) {
						if (local_Ahmap == null)
							local_Ahmap = new ArrayList<TreeMap<String, Object>>();
						else
							local_Ahmap.clear();
						// The survivors are copied into a new list instead of removing from Ahmap
						// in place. The adapter still holds a subList view of the old list, and a
						// structural change to the backing list would make that view throw
						// ConcurrentModificationException before updateListData re-slices.
						for (int i = 0; i < Ahmap.size(); i++) {
							if (i != postion) {
								local_Ahmap.add(Ahmap.get(i));
							}
						}
						Ahmap = local_Ahmap;
						local_Ahmap = null;
						// Deletes from the device call log through the content provider, which
						// needs call-log write permission.
						getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[] {lcid});
						updateListData();
					} else {
						// The server path edits the list only when a network is present, so an
						// offline tap leaves the row in place.
						if(Utils.isNetworkAvailable(getActivity())){
							if (local_Ahmap == null)
								local_Ahmap = new ArrayList<TreeMap<String, Object>>();
							else
								local_Ahmap.clear();
							for (int i = 0; i < Ahmap.size(); i++) {
								if (i != postion) {
									local_Ahmap.add(Ahmap.get(i));
								}
							}
							Ahmap = local_Ahmap;
							local_Ahmap = null;
							deleteItem(lcid);
							updateListData();
						} else {
							Utils.showInternetErrorMessage(getActivity());
						}
					}


				} catch (Exception e) {
				} finally {
					dialog.cancel();
				}
			}
		});
		dialog.show();

	}
	/**
	 * Re-posted by seekUpdation to form a once-a-second update loop.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {
			seekUpdation();
		}
	};
	/**
	 * Runs only once Mediabtn is set. While a player exists, it copies the playback position into
	 * the seek bar and reposts itself after 1000 ms. With no player it removes pending posts,
	 * which ends the loop.
	 */
	public void seekUpdation() {
		if(Mediabtn!=null){
			if(player != null){
				seekBar.setProgress(player.getCurrentPosition());
				seekHandler.postDelayed(run, 1000);
			}
			else {
				seekHandler.removeCallbacks(run);

			}
		}
	}
	/**
	 * When playback finishes, the player is released and the voice bar hidden. isComplete is true
	 * only while that cleanup runs.
	 */
	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if(mp!= null){
				Utils.e("", "on complition");
				isComplete = true;
				closeVoiceMail();
				

				isComplete=false;
			}

		}
	};
	boolean isComplete= false;
	SeekBar.OnSeekBarChangeListener seekBarOnSeekChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only drags by the user seek the player. Progress set by seekUpdation arrives with
			// fromUser false and is ignored.
			if(fromUser && player != null){
				player.seekTo(progress);
				CallLogModifyFragment.this.seekBar.setProgress(progress);
			}
		}
	};
	/**
	 * Asks for confirmation, then stops voicemail playback and sends the delete to the server when
	 * online. Unlike the other delete paths, the row is not removed from Ahmap here. Only
	 * deleteItem's refresh follows.
	 */
	private void DialogAlert(final int position) {

		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.app_name)
		.setMessage("Do you want to delete this call?")
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				try {
					// The tapped position is stored in static Settings.LOG_ITEM before the delete
					// runs.
					Settings.LOG_ITEM = position;

					TreeMap<String, Object> _lhmap = Ahmap.get(position);
					closeVoiceMail();

					if(voiceBar.getVisibility() == View.VISIBLE){
						voiceBar.setVisibility(View.GONE);
					}

					if(Utils.isNetworkAvailable(getActivity())){
						String list_id = _lhmap.get(ID).toString();
						deleteItem(list_id);
					}


				} catch (Exception e) {
				}finally{
					dialog.cancel();
				}               
			}
		}
				).setNegativeButton("Cancel", null).create().show();
	}



	/**
	 * Overrides getCount, getItem and getView over its own data field, so updateListData can swap
	 * in a new slice and call notifyDataSetChanged.
	 */
	class HistoryAdapter extends SimpleAdapter {

		Context mcontext;
		/**
		 * A prefix sublist of Ahmap, replaced by updateListData and by nothing else.
		 */
		List<TreeMap<String, Object>> data;
		LayoutInflater inflater;
		private String today;
		private String yesterday;

		public HistoryAdapter(Context context, int resource, List<TreeMap<String, Object>> list, String[] from, int[] to) {
			super(context, list, resource, from, to);
			mcontext = context;
			data = list;
			inflater = LayoutInflater.from(context);
			// The today and yesterday labels are computed once, when the adapter is built, as
			// English "EEE MMM dd  yyyy" text with two spaces. Each row's DATE text is compared
			// with them ignoring case.
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd  yyyy", Locale.ENGLISH);
			today = dateFormat.format(date);
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -1);
			Date yestdate = calendar.getTime();
			yesterday = dateFormat.format(yestdate);
		}

		public int getCount () {
			return data.size();
		}

		public Object getItem (int position) {
			return data.get(position);
		}

		/**
		 * Every row reports id 0. Handlers use the position, not the id.
		 */
		public long getItemId (int position) {
			return 0;
		}

		public View getView(final int position, View v, ViewGroup par) {
			View view = v;
			ContactHistoryViewHolder holder;
			// Rows are inflated only when no recycled view exists. The holder stored in the tag
			// saves the findViewById calls on reuse.
			if (view == null) {
				view = inflater.inflate(R.layout.calllog_item_newmodify, null);

				holder = new ContactHistoryViewHolder(view);

				holder.nameView.setTypeface(tfLight);

				view.setTag(holder);

			} else {
				holder = (ContactHistoryViewHolder) view.getTag();
			}
			TreeMap<String, Object> _lhmap = data.get(position);
			String Ddate = _lhmap.get(DATE).toString();
			String _number  = _lhmap.get(NUMBER).toString();
			String _time = _lhmap.get(TIME).toString();
			String _type =_lhmap.get(TYPE).toString().trim();
			// IS_HEADER is cast and unboxed, so every bound row must carry it as a Boolean.
			boolean isHeader = (Boolean) _lhmap.get(IS_HEADER);


			// Dates equal to today or yesterday become TODAY or YESTERDAY. Other dates get a comma
			// after the three-letter day name, so "Wed ..." becomes "Wed, ...".
			if(today.equalsIgnoreCase(Ddate) ) {
				Ddate = "TODAY";
			} else if (yesterday.equalsIgnoreCase(Ddate)){
				Ddate = "YESTERDAY";
			} else{
				Ddate = Ddate.substring(0, 3) +","+Ddate.substring(3);
			}
			if(isHeader)
			{
				holder.headerview.setVisibility(View.VISIBLE);
				holder.headerview.setText(Ddate);
			}
			else
				holder.headerview.setVisibility(View.GONE);

			try {

				// TIME is read as 24-hour text and shown in 12-hour form. Example: "14:05:00"
				// shows "02:05 PM". If parsing fails, the raw text is shown.
				DateFormat readFormat = new SimpleDateFormat( "HH:mm:ss");
				Date receiveDate = readFormat.parse(_time);

				_time  = new SimpleDateFormat("hh:mm aa").format(receiveDate);


			} catch ( Exception e ) {

			}
			holder.timeView.setText(_time);

			// The first bind of a row resolves the contact and caches NAME, NUMBER_TEXT, PHOTO_URL
			// and IS_UPDATED in the row map. Later binds skip the lookups and read the cache.
			if(_lhmap.get(IS_UPDATED)==null)
			{

				NgnContact contact = NGNContacts.getContactbyNumber(_number);

				if(contact !=null)
				{
					_lhmap.put(NAME, contact.getmDisplayName());
					_lhmap.put(NUMBER_TEXT, _number);

					holder.nameView.setText(contact.getmDisplayName());

					holder.numberView.setText(_number);
				}
				else
				{
					holder.nameView.setText(_number);
					holder.numberView.setText("unsaved");

					_lhmap.put(NAME, _number);
					_lhmap.put(NUMBER_TEXT, "unsaved");
				}
				// For incoming or missed rows with a caller name, NUMBER itself is overwritten
				// with the normalized number. The click handlers then read that value.
				if(_type.equalsIgnoreCase("MISSED") || _type.equalsIgnoreCase("IN"))
				{

					CallerInfo caller = NGNContacts.getContactName(_number,mcontext);
					if(caller !=null)
					{
						String _name = caller.name;
						if(_name != null)
						{
							holder.nameView.setText(_name);
							String num = Utils.getNormalizedNumber(caller.phoneNumber);

							holder.numberView.setText(num);

							_lhmap.put(NAME, _name);
							_lhmap.put(NUMBER_TEXT,num);
							_lhmap.put(NUMBER,num );

						}
						else
						{
							String _name1 = _number.replaceAll("-", "");

							holder.nameView.setText(_name1);
							holder.numberView.setText("unsaved");
							_lhmap.put(NAME, _name1);
							_lhmap.put(NUMBER_TEXT, "unsaved");
						}
					}
					else {
						Utils.getNumberwithPlus(_number);
						holder.nameView.setText(Utils.getNormalizedNumber(_number));
						holder.numberView.setText("unsaved");
						_lhmap.put(NAME, Utils.getNormalizedNumber(_number));
						_lhmap.put(NUMBER_TEXT, "unsaved");
					}
				}

				holder.imageView.setVisibility(View.VISIBLE);

				// The avatar letter is hidden when an image loads. When there is no image, the
				// first character of the displayed name is shown.
				if(contact !=null && contact.getImageUrl()!=null && !contact.getImageUrl().equalsIgnoreCase(""))
				{
					if (holder.titleview.getVisibility() == View.VISIBLE)
						holder.titleview.setVisibility(View.INVISIBLE);
					SipHome.imageLoader.displayImage(contact.getImageUrl(), holder.imageView, SipHome.options, SipHome.animateFirstListener);
					_lhmap.put(PHOTO_URL, contact.getImageUrl());
				}
				else if(contact !=null && contact.getmPhotoUri()!=null)
				{
					if (holder.titleview.getVisibility() == View.VISIBLE)
						holder.titleview.setVisibility(View.INVISIBLE);
					SipHome.imageLoader.displayImage(contact.getmPhotoUri().toString(), holder.imageView, SipHome.options, SipHome.animateFirstListener);
					_lhmap.put(PHOTO_URL, contact.getmPhotoUri().toString());
				}
				else {

					if (holder.titleview.getVisibility() == View.INVISIBLE)
						holder.titleview.setVisibility(View.VISIBLE);
					String titletxt;
					titletxt = holder.nameView.getText().toString().trim().substring(0,1);
					holder.titleview.setText(titletxt);

				}
				_lhmap.put(IS_UPDATED, true);
				// The position equals the Ahmap index because data is a prefix slice starting at
				// 0.
				Ahmap.set(position, _lhmap);


			}

			else
			{
				// Cached rows reuse the stored name, number text and photo without contact
				// lookups.
				holder.nameView.setText((String)_lhmap.get(NAME));
				holder.numberView.setText((String)_lhmap.get(NUMBER_TEXT));

				holder.imageView.setVisibility(View.VISIBLE);
				if (_lhmap.get(PHOTO_URL) != null) {
					if (holder.titleview.getVisibility() == View.VISIBLE)
						holder.titleview.setVisibility(View.INVISIBLE);
					SipHome.imageLoader.displayImage((String) _lhmap.get(PHOTO_URL), holder.imageView, SipHome.options, SipHome.animateFirstListener);
				} else {
					if (holder.titleview.getVisibility() == View.INVISIBLE)
						holder.titleview.setVisibility(View.VISIBLE);
					String titletxt;
					titletxt = holder.nameView.getText().toString().trim().substring(0,1);
					holder.titleview.setText(titletxt);
				}
			}

			// The name is upper-cased on every bind. The cached NAME keeps its original case.
			holder.nameView.setText(holder.nameView.getText().toString().toUpperCase());


			if(_type.equals("MISSED"))
				holder.statusImageView.setImageResource(R.drawable.ic_call_missed_holo_dark);
			else if(_type.equals("OUT"))
				holder.statusImageView.setImageResource(R.drawable.ic_call_outgoing_holo_dark);
			else if (_type.equals("IN"))
				holder.statusImageView.setImageResource(R.drawable.ic_call_incoming_holo_dark);

			return view;
		}


	}
	/**
	 * Holds the row's child views. It is stored as the row's tag, and onContextItemSelected checks
	 * for its presence before acting.
	 */
	class ContactHistoryViewHolder{

		ImageView imageView=null, statusImageView=null;
		TextView headerview=null ,nameView=null,numberView=null,chargeView=null,timeView=null, dataUsageView=null, titleview = null;
		ContactHistoryViewHolder(View base){

			imageView = (ImageView)base.findViewById(R.id.imageView);
			statusImageView = (ImageView)base.findViewById(R.id.statusImage);
			headerview= (TextView)base.findViewById(R.id.view_list_header_title);
			nameView = (TextView)base.findViewById(R.id.name);
			numberView = (TextView)base.findViewById(R.id.number);
			chargeView = (TextView)base.findViewById(R.id.call_count_and_date);
			timeView = (TextView)base.findViewById(R.id.call_count_Time);
			dataUsageView = (TextView)base.findViewById(R.id.dataUsage);
			titleview = (TextView)base.findViewById(R.id.header);

		}
	}

	/**
	 * Grows numberItemLoaded by 20 when the user nears the end of the shown slice.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		// The minimum amount of items to have below your current scroll position before loading more.
		private int visibleThreshold = 5;
		// The total number of items in the dataset after the last load
		private int previousTotal = 0;
		// True if we are still waiting for the last set of data to load.
		private boolean loading = true;

		public EndlessScrollListener() {}
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// If it's still loading, we check to see if the dataset count has
			// changed, if so we conclude it has finished loading and update the total item count.
			if (loading && (totalItemCount != previousTotal)) {
				loading = false;
				previousTotal = totalItemCount;
			}



			// If it isn't currently loading, we check to see if we have breached
			// the visibleThreshold and show the next 20 items.
			if (!loading && numberItemLoaded < Ahmap.size() && (totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold)) {
				// The window grows by 20 but is capped at the list size, for example 40 stays 40
				// but 45 rows from 40 give 45. loading then blocks further growth until the
				// adapter's count changes.
				numberItemLoaded = numberItemLoaded + 20 > Ahmap.size() ? Ahmap.size() : numberItemLoaded + 20;
				updateListData();
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
	/**
	 * Adds View and Delete under group 1999 for any real row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
				// get info from the selected item
				AdapterView.AdapterContextMenuInfo info =
				    (AdapterView.AdapterContextMenuInfo) menuInfo;
				
				if(info.position >= 0) {
					menu.add(1999, MENU_VIEW, 0, R.string.menu_view);
					menu.add(1999, MENU_DELETE, 0, R.string.menu_delete);
				}
	}

	/**
	 * Handles only group 1999 items on rows whose tag holds a view holder. View opens the detail
	 * popup. Delete mirrors the popup's delete: native rows leave the list and the system call
	 * log, and server rows are removed only when online. The superclass result is always returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (item.getGroupId() == 1999 && info.position >= 0) {
				ContactHistoryViewHolder chvh = (ContactHistoryViewHolder)info.targetView.getTag();
				if(chvh != null) {
					switch(item.getItemId()) {
				case MENU_VIEW:
					callLogDetailView(info.position);
					break;
				case MENU_DELETE:
					try {
						TreeMap<String, Object> hmap;
						hmap = Ahmap.get(info.position);
						lcid = hmap.get(ID).toString();
						// A non-null DATA_USAGE marks a server row, which needs the network.
						// Native rows are deleted locally.
						if(hmap.get(DATA_USAGE) != null) {
							if(Utils.isNetworkAvailable(getActivity())){
								if (local_Ahmap == null)
									local_Ahmap = new ArrayList<TreeMap<String, Object>>();
								else
									local_Ahmap.clear();
								for (int i = 0; i < Ahmap.size(); i++) {
									if (i != info.position) {
										local_Ahmap.add(Ahmap.get(i));
									}
								}
								Ahmap = local_Ahmap;
								local_Ahmap = null;
								deleteItem(lcid);
								updateListData();
							}  else {
								Utils.showInternetErrorMessage(getActivity());
							}
						} else {
							if (local_Ahmap == null)
								local_Ahmap = new ArrayList<TreeMap<String, Object>>();
							else
								local_Ahmap.clear();
							for (int i = 0; i < Ahmap.size(); i++) {
								if (i != info.position) {
									local_Ahmap.add(Ahmap.get(i));
								}
							}
							Ahmap = local_Ahmap;
							local_Ahmap = null;
							getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[] {lcid});
							updateListData();
						}

					} catch (Exception e) {
					}
					break;
				default:
					break;
				}
				}
			}

		
		return super.onContextItemSelected(item);
	}
}
