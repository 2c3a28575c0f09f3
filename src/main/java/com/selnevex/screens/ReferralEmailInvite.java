/*
 * Shows the contacts' email addresses as a checklist, lets the user tick some, and passes them to
 * an email app through a chooser. It then reports the same addresses to the server's referral
 * endpoint. onStart asks NGNContacts for the addresses, and onStartMethod either starts loading
 * them or builds CustomContactadaper once ContactEmailList exists; the broadcast receiver reruns
 * onStartMethod. Ticked addresses live in the static AddNumber list. IntentSendEmail sets
 * SendNumber and IsAPPHIt before the chooser opens, so the next onStart posts SendNumber instead
 * of reloading, and SendEmail clears both afterwards.
 */
package com.selnevex.screens;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.models.CallerInfo;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.selnevex.utils.contacts.ContactsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReferralEmailInvite extends ListActivity {
	Button backbtn, sendButton;
	Context context = this;
	Eventlistview listview;
	TextView headerView;
	Thread thread;
	Timer timer;
	CustomContactadaper contactadaper;
	ProgressBar progressBar;
	final String headertext = "Invite via Email";
	boolean[] Checkarray = null;
	/**
	 * Comma-joined, normalized addresses built by IntentSendEmail and posted as the contact
	 * parameter by SendEmail. It is static, so it survives while the email app is in front, and it
	 * is reset to null after the post.
	 */
	public static String SendNumber = null;
	ProgressDialog progressDialog=null;
	/**
	 * Emails currently ticked, shared by both adapters and cleared by their constructors. A click
	 * adds an absent address or removes a present one, so clicks alone never add duplicates.
	 */
	private static List<String> AddNumber = null; 
	/**
	 * Set by IntentSendEmail and cleared in SendEmail's finally block; onStart reads it to choose
	 * between loading contacts and reporting the invite.
	 */
	private static boolean IsAPPHIt = false; //APP Hit or not 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.referrel_invite);
		init();
		listener();
		IntentFilter intentFilter = new IntentFilter();
		// Registered here and unregistered only in onDestroy, so the receiver keeps running while
		// the activity is stopped behind the email app.
		intentFilter.addAction("com.bzzAPP.DatabaseInsert");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * Binds the buttons and header, then fills the balance and network labels from Settings after
	 * Utils.getProfilePrf. A blank or whitespace-only USER_CREDIT leaves the balance empty, while
	 * "12.50" shows "$12.50".
	 */
	private void init() {
		sendButton = (Button) findViewById(R.id.buttonOk);
		backbtn = (Button) findViewById(R.id.buttonCancel);
		progressBar = (ProgressBar) findViewById(R.id.Progress);
		headerView = (TextView) findViewById(R.id.ref_h);
		headerView.setText(headertext);
		sendButton.setVisibility(Button.VISIBLE);
		TextView balanceView = (TextView) findViewById(R.id.balance);
		TextView networktext = (TextView) findViewById(R.id.networkTextview);

		Utils.getProfilePrf(this);
		if (balanceView != null) {
			String balanceText = "";
			if (Settings.USER_CREDIT.trim().length() > 0) {
				balanceText = "$" + Settings.USER_CREDIT;
			}
			balanceView.setText(balanceText);
		}
		// With no NETWORK_TYPE the network label keeps its layout text and no icon.
		if (Settings.NETWORK_TYPE != null) {
			networktext.setText(Settings.NETWORK_TYPE);
			networktext.setCompoundDrawablesWithIntrinsicBounds(Utils.getNetworkicon(this), null, null, null);
			Utils.setNetworktxtFont(networktext);
		}
	}

	private void listener() {
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// AddNumber is created only by an adapter constructor, so before any list is
					// built, or with nothing ticked, the send button just shows the prompt.
					if (AddNumber != null && AddNumber.size() > 0) {
						IntentSendEmail();
					} else {
						Utils.showOkDialog("Select aleast one contact", context);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	  @Override
	protected void onStart() {
		  super.onStart();
		  // onStart runs again each time the activity returns to the front. The flag makes the
		  // return from the email chooser report the invite rather than reload the contacts.
		  if(!IsAPPHIt)
		  {
		  progressDialog = ProgressDialog.show(this, null, "Retrieving contacts now, please wait..");
		  // The work is posted 500 ms later on the main thread, so onStart returns and the dialog
		  // is drawn before the contact lookup starts.
		  new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				// When isGetApiContact is false, the work is handed to SipChatUser.questionContact
				// and no email list is built here.
				if (Utils.isGetApiContact(ReferralEmailInvite.this))
					onStartMethod(ReferralEmailInvite.this); //emails
				else
					SipChatUser.questionContact(ReferralEmailInvite.this);
			}
		}.sendEmptyMessageDelayed(0, 500);
		  }
		  else{
			  Handler  handler = new Handler() {
				  @Override
				  public void handleMessage(Message msg) {
				  super.handleMessage(msg);
				  SendEmail(ReferralEmailInvite.this);
				  }
			  };
			  // The invite report waits 1500 ms after the activity is back in front.
			  handler.sendMessageDelayed(new Message(), 1500);
		  }
	} 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
		
	}

	/**
	 * Hides the progress bar. When the email list has not been loaded yet, it starts the load and
	 * leaves the dialog up for the receiver to dismiss; otherwise it dismisses the dialog and
	 * shows the list.
	 */
	private void onStartMethod(Context context) {
	       if(progressBar!=null && progressBar.getVisibility()==View.VISIBLE)
	            progressBar.setVisibility(View.GONE);		
			
			if (NGNContacts.ContactEmailList == null) {
				Cursor c = ContactsWrapper.getInstance().getContactsPhones(context);
				NGNContacts.getContactEMAILS(c, context);
			} else {
				if(progressDialog!=null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					progressDialog=null;	
				}
				setAdapter(); //set Adapter
			}
	}

	/**
	 * Each call builds a fresh adapter, and its constructor clears AddNumber, so rebuilding the
	 * list drops the current selection.
	 */
	private void setAdapter() {
		if (contactadaper != null) {
			contactadaper = null;
		}
		contactadaper = new CustomContactadaper(context, NGNContacts.ContactEmailList);
		contactadaper.notifyDataSetInvalidated();
		getListView().invalidateViews();
		setListAdapter(contactadaper);
		contactadaper.notifyDataSetChanged();
	}

	
	/*
	 Main Invite by Email function used tp send Email with all selected Emails
	*/
	void SendEmail(final Context context) {
		// Kept in Settings.mAsynTask while it runs; onPostExecute's finally block sets that back
		// to null.
		Settings.mAsynTask = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (progressBar.getVisibility() == View.GONE) {
					;
				}
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(String... params) {
				String responseStr = null;
				try {
					// Posts the fixed key, the stored username and password, the joined addresses
					// and the type EMAIL. Any exception leaves responseStr null, which
					// onPostExecute reports as "Please try later."
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
					nameValuePairs.add(new BasicNameValuePair("username", Settings.USER_NAME));
					nameValuePairs.add(new BasicNameValuePair("passwd", Settings.PASSWORD));
					nameValuePairs.add(new BasicNameValuePair("contact", SendNumber));
					nameValuePairs.add(new BasicNameValuePair("type", "EMAIL"));
					// Call RunAPI and save the Response in String
                    Utils.e("", "send data");
					responseStr = Utils.RunAPI(Settings.API_URL + "referral_invite.php", nameValuePairs);
				} catch (Exception e) {
				}

				return responseStr;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try {
					if (result != null) {
						Utils.closeProgress(progressBar);
						Utils.e("send sms ", "result :" + result);
						// Only this exact text, compared without case, counts as success; any
						// other non-null body is shown as-is in a dialog.
						if (result.equalsIgnoreCase("Referral sent successfully.")) {
							Toast.makeText(context, "Referral sent successfully", Toast.LENGTH_LONG).show();
						} else {
							Utils.showOkDialog(result, context);
						}
					} else {
						Utils.showOkDialog("Please try later.", context);
					}
					// Unticks the contact held in the tag of each row now on screen.
					ListView lv = getListView();
					if (lv != null) {
						for (int i = 0; i < lv.getChildCount(); i++) {
							View v = lv.getChildAt(i);
							CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);
							NgnContact ngnContact = (NgnContact) checkBox.getTag();
							if (ngnContact != null)
								ngnContact.setCheck(false);
							checkBox.setTag(ngnContact);
						}
					}
					// Rows scrolled off the list are unticked too, as the selection starts again
					if (NGNContacts.AllNGNContact != null)
						for (NgnContact ngnContact : NGNContacts.AllNGNContact)
							ngnContact.setCheck(false);
                    // Rebuilding the list also clears AddNumber, so both the selection and
                    // SendNumber start empty for the next invite.
                    onStartMethod(context); //Re call On Start Method 
					SendNumber = null;
				} catch (Exception e) {
				} finally {
					// In finally, so the flag is cleared even if the handling above throws, and
					// the next onStart reloads contacts instead of posting again.
					IsAPPHIt = false;
					Utils.closeProgress(progressBar);
					Settings.mAsynTask = null;
				}

			}
		};
		// Loads the login credentials before the task starts; doInBackground reads
		// Settings.USER_NAME and PASSWORD when it runs.
		Utils.getLoginCredentials(context);

		// From Honeycomb on, the task goes to the thread pool rather than the default serial
		// executor, so other queued AsyncTasks do not delay it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Settings.mAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[1]);
		} else {
			Settings.mAsynTask.execute();
		}
	} 
	


	/**
	 * Lists the email strings. Each row finds its contact by mapping the email to a number through
	 * EmailNumberMap and then through getfromALLNgnContact, and that contact's check flag drives
	 * the checkbox.
	 */
	class CustomContactadaper extends BaseAdapter {
		LayoutInflater inflater;
		public List<String> Allcontacts;
		final Context context;

		public CustomContactadaper(Context context, List<String> list) {
			this.context = context;
			NGNContacts.NGNContext = context;
			inflater = LayoutInflater.from(context);
            this.Allcontacts=list;
            if (AddNumber == null) {
				AddNumber = new ArrayList<String>();
			} else {
				AddNumber.clear();
			}
		}

		private String mSectionText;

		public String getSectionText() {
			notifyDataSetChanged();
			return mSectionText;
		}

		@Override
		public int getCount() {
			// A null list yields zero rows instead of an exception.
			return Allcontacts == null ? 0 : Allcontacts.size();
		}

		@Override
		public Object getItem(int i) {
			return ((Allcontacts != null) && (Allcontacts.size() > i)) ? Allcontacts.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewgroup) {
			final String email = Allcontacts.get(position);
			NgnContact ngnContact=null;

			if(NGNContacts.EmailNumberMap.containsKey(email)) {
				String Number = NGNContacts.EmailNumberMap.get(email);
				Utils.e("", Number+" emaill --  "+email);
				ngnContact = NGNContacts.getfromALLNgnContact(Number);
			}
			final ViewHolder holder;
			// The click listener is attached once per inflated view. It reads holder.email and the
			// checkbox tag at click time, so a recycled row acts on the email and contact bound to
			// it last.
			if (view == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.compression_list_item, null);
				holder = new ViewHolder();
				holder.txtName = (TextView) view.findViewById(R.id.text_view);
				holder.txtNumber = (TextView) view.findViewById(R.id.text_number);
				holder.txtName.setTextColor(Color.WHITE);
				holder.txtNumber.setTextColor(Color.WHITE);
				holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
				holder.checkBox.setVisibility(View.VISIBLE);
				view.setTag(holder);
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox ch = (CheckBox) v;
						NgnContact contact = (NgnContact) ch.getTag();
						// The contact's flag and AddNumber change together on each click, so they
						// stay in step as long as they agreed when the row was bound.
						contact.setCheck(ch.isChecked());
						Utils.e("", contact.getmDisplayName() + "contact -onclick-- " + contact.isCheck());
						if (AddNumber.contains(holder.email)) {
							AddNumber.remove(holder.email);
						} else {
							AddNumber.add(holder.email);
						}
					}
				});
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Refreshed on every bind, because the listener above reads the email from the holder
			// rather than from this call.
			holder.email = email;

		// The name is set only for emails that map to a number, using CallerInfo for that number.
		if (NGNContacts.EmailNumberMap.containsKey(email)) {
				String Number = NGNContacts.EmailNumberMap.get(email);
				CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(context, Number);
				holder.txtName.setText(callerInfo.name);
         	}
			if (ngnContact != null) {
				holder.txtNumber.setText(email);
				Utils.e("", ngnContact.getmDisplayName() + "contact --- " + ngnContact.isCheck());
				// The tick is restored from the contact, so a recycled row does not show the
				// previous row's state.
				holder.checkBox.setChecked(ngnContact.isCheck());
				holder.checkBox.setTag(ngnContact);
			} else {
				holder.txtNumber.setText(email);
			}
			// An address without a loaded contact can't be ticked
			holder.checkBox.setVisibility(ngnContact != null ? View.VISIBLE : View.INVISIBLE);
			return view;
		}

		private class ViewHolder {
			TextView txtName;
			TextView txtNumber;
			CheckBox checkBox;
			String email;
		}
	} 

	/**
	 * Cursor-backed rows whose "number" column holds the email and whose "state" column holds 1
	 * for ticked.
	 */
	class Eventlistview extends ResourceCursorAdapter {
		final Cursor cursor;
		final LayoutInflater inflater;
		final Context mcontext;
		CheckBox checkBox;
		TextView name;
		TextView number;

		public Eventlistview(Context context, int layout, Cursor c, boolean issend) {
			super(context, layout, c, true);
			mcontext = context;
			NGNContacts.NGNContext = context;
			inflater = LayoutInflater.from(context);
			cursor = c;
			// When issend is true, building this adapter starts a new selection.
			if (issend) {
				if (AddNumber == null) {
					AddNumber = new ArrayList<String>();
				} else {
					AddNumber.clear();
				}
			}
			
		      if(progressDialog!=null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					progressDialog=null;	
				}			
		}

		@Override
		public int getCount() {
			// Counts rows through the cursor passed to the constructor.
			return cursor.getCount();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
			return super.newView(context, cursor, viewgroup);
		}

		@Override
		public void bindView(View view, Context mcon, final Cursor cursor) {
			name = (TextView) view.findViewById(R.id.text_view);
			number = (TextView) view.findViewById(R.id.text_number);
			checkBox = (CheckBox) view.findViewById(R.id.check_box);
			final String email = cursor.getString(cursor.getColumnIndexOrThrow("number"));
			if (NGNContacts.EmailNumberMap.containsKey(email)) {
				String num = NGNContacts.EmailNumberMap.get(email);
				CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(mcontext, num);
				name.setText(callerInfo.name);
			}
			number.setTextColor(Color.parseColor("#70b002"));
			name.setTextColor(Color.WHITE);
			number.setText(email);
			final int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
			// A row shows ticked when its stored state is 1 or its email is already in AddNumber.
			checkBox.setChecked(state == 1 ? true : false);
			if (AddNumber.contains(email)) {
				checkBox.setChecked(true);
			}
			Utils.e("", "bindview number" + email + ":: is checked" + checkBox.isChecked());
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// check is the opposite of the state read at bind time. For example, a row
					// bound with state 0 passes true to ChangeRestState while its email is toggled
					// in AddNumber.
					boolean check = state == 0 ? true : false;
					if (AddNumber.contains(email)) {
						AddNumber.remove(email);
					} else {
						AddNumber.add(email); 
					}
					NGNContacts.ChangeRestState(check, email, "contactnumber");
					Utils.e("Referral invite", "Add NUmber size :" + AddNumber.size());
				}
			});

		}

	} 
	
	
	/**
	 * Reruns onStartMethod with the receiving context. The finally block then dismisses both the
	 * shared Settings dialog and this activity's dialog and hides the bar, even if onStartMethod
	 * throws.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			try {
				onStartMethod(ctx); // On start 
			} catch (Exception e) {

			} finally {
				if (Settings.progressDialog != null && Settings.progressDialog.isShowing()) {
					Settings.progressDialog.dismiss();
					Settings.progressDialog = null;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
					progressBar.setVisibility(View.GONE);

			}
		}

	};
	
	
	/**
	 * Opens an email chooser addressed to every ticked email and records the same list for the
	 * server report that follows on return.
	 */
	private void IntentSendEmail(){
		try {
			// The raw addresses go to EXTRA_EMAIL, while SendNumber gets each one passed through
			// Utils.getNormalizedNumber and trimmed.
			String[] mails = AddNumber.toArray(new String[AddNumber.size()]);
			StringBuilder stringBuilder = new StringBuilder();
			int i = 0;
            for (String mail : AddNumber) {
            	// The first address is added without a comma. With two ticked addresses A and B,
            	// SendNumber becomes "A,B".
            	if (i == 0) {
            		stringBuilder = stringBuilder.append(Utils.getNormalizedNumber(mail).trim());
            	} else {
            		stringBuilder = stringBuilder.append(",").append(Utils.getNormalizedNumber(mail).trim());
            	}
            	i++;
            }
            SendNumber = stringBuilder.toString();
            // Set before the chooser starts, so the onStart that follows the email app sends
            // SendNumber through SendEmail.
            IsAPPHIt = true;
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, mails);
			emailIntent.putExtra(
					Intent.EXTRA_TEXT,
					"Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://goo.gl/LyPOH7). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!");
																																													
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sent from Bzz. Join Now!"); 
			// The message/rfc822 type limits the chooser to apps that handle email messages.
			emailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
		} catch (Exception e) {

		}

	}
}
