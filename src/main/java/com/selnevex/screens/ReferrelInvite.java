/*
 * Shows a tickable list of phone numbers, sends an invite to the ticked ones through the phone's
 * messaging app, and then reports those numbers to the server. onCreate builds the views and
 * registers a receiver for the contact-update broadcast. onStart either loads the list or, after a
 * return from the messaging app, posts the numbers. onStartMethod shows the list only once the
 * number and contact lists are loaded; otherwise it starts NGNContacts.Task, and the receiver
 * calls it again when the broadcast arrives. The static AddNumber, SendNumber and IsAPPHIt carry
 * the selection and the pending report from the send button, through the trip to the messaging
 * app, back to the server call.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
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

import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ReferrelInvite extends ListActivity {

	/**
	 * Keeps a reference to the activity so the anonymous listeners below can pass it where `this`
	 * would mean the listener.
	 */
	final Context context = this;
	Button sendButton;
	Button backbtn;
	TextView headerView;
	final String headertext = "Invite via SMS";
	ProgressBar progressBar;
	SmsManager sms;
	/**
	 * Numbers ticked in the list. Each new adapter creates or clears it, so rebuilding the list
	 * drops the selection.
	 */
	private static List<String> AddNumber = null;
	CustomContactadaper contactadaper;
	/**
	 * Comma-joined numbers, used both as the sms: recipients and as the "contact" field posted to
	 * the server. It is set to null after the post.
	 */
	public static String SendNumber = "";
	public static final String SENT = "SMS_SENT";
	public static final String DELIVERED = "SMS_DELIVERED";
	static PendingIntent sentPI, deliveredPI;
	private static int i = 0;
	/**
	 * True from the moment the messaging app is launched until the server report finishes, and it
	 * decides which branch onStart takes.
	 */
	private static boolean IsAPPHIt = false;
	Thread thread;
	Timer timer;
	boolean[] Checkarray = null;
	/**
	 * Dismissed and set to null when the contact-update broadcast arrives.
	 */
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.referrel_invite);
		init();
		listener();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bzzAPP.update_contacts");
		intentFilter.addAction("com.bzzAPP.DatabaseInsert");
		// Only the update action is registered here. onDestroy unregisters the receiver.
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.bzzAPP.update_contacts"));

	}

	private void init() {
		sendButton = (Button) findViewById(R.id.buttonOk);
		backbtn = (Button) findViewById(R.id.buttonCancel);
		progressBar = (ProgressBar) findViewById(R.id.Progress);
		headerView = (TextView) findViewById(R.id.ref_h);
		headerView.setText(headertext);
		sendButton.setVisibility(View.VISIBLE);
		TextView balanceView = (TextView) findViewById(R.id.balance);
		TextView networktext = (TextView) findViewById(R.id.networkTextview);
		// Runs ahead of the reads of Settings below, and Settings.USER_CREDIT must be non-null
		// there because trim() is called on it.
		Utils.getProfilePrf(this);
		if (balanceView != null) {
			// A credit of "4.50" shows as "$4.50", and an empty or all-space value shows nothing.
			balanceView
					.setText(Settings.USER_CREDIT.trim().length() > 0 ? "$"
							+ Settings.USER_CREDIT : "");
		}
		if (Settings.NETWORK_TYPE != null) {
			networktext.setText(Settings.NETWORK_TYPE);
			networktext.setCompoundDrawablesWithIntrinsicBounds(
					Utils.getNetworkicon(this), null, null, null);
			Utils.setNetworktxtFont(networktext);
		}
	}

	private void listener() {
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// AddNumber stays null until the first adapter is built, so an unloaded list
					// is treated like an empty selection and gets the dialog.
					if (AddNumber != null && AddNumber.size() > 0) {

						IntentSendSMS();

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
		new Utils(this);
		// A first visit loads the contacts or asks about them through SipChatUser. Coming back
		// with IsAPPHIt set means the invite was just handed to the messaging app.
		if (!IsAPPHIt) {
			if (Utils.isGetApiContact(this))
				onStartMethod(this);
			else
				SipChatUser.questionContact(this);
		} else {
			// Back from the SMS app: report the invited numbers to the server
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					SendSMS(ReferrelInvite.this);
				}
			};
			// The handler posts to the main thread after 1500 ms, and SendSMS then starts the
			// network task from there.
			handler.sendMessageDelayed(new Message(), 1500);

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
	}

	private void setAdapter() {
		if (contactadaper != null)
			contactadaper = null;

		// The constructor resets AddNumber, so any earlier selection is emptied whenever the list
		// is rebuilt.
		contactadaper = new CustomContactadaper(context,
				ContactClient.NonCliectNumber);
		contactadaper.notifyDataSetInvalidated();
		getListView().invalidateViews();
		setListAdapter(contactadaper);
		contactadaper.notifyDataSetChanged();

	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Any action other than SENT counts as "contacts updated": every progress UI is closed
			// and the list is loaded again. For SENT, the result code picks a toast, and codes not
			// listed here show nothing.
			if (!intent.getAction().equalsIgnoreCase(SENT)) {
				if (Settings.progressDialog != null
						&& Settings.progressDialog.isShowing()) {
					Settings.progressDialog.dismiss();
					Settings.progressDialog = null;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
					progressBar.setVisibility(View.GONE);
				onStartMethod(context);
			} else
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "SMS sent", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(context, "Generic failure",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(context, "No service", Toast.LENGTH_SHORT)
							.show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(context, "Radio off", Toast.LENGTH_SHORT)
							.show();
					break;
				}

		}
	};

	private void onStartMethod(Context context) {
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
			progressBar.setVisibility(View.GONE);
		// The list is built only when both the number list and a non-empty contact list exist.
		// Otherwise the spinner shows while NGNContacts.Task loads, and the broadcast brings
		// control back here.
		if (ContactClient.NonCliectNumber != null
				&& NGNContacts.AllNGNContact != null
				&& NGNContacts.AllNGNContact.size() != 0) {
			if (ContactClient.NonCliectNumber != null) {
				setAdapter();
			}
		} else {
			progressBar.setVisibility(View.VISIBLE);
			NGNContacts.Task(context);
		}
	}

	/**
	 * Each row is a number from the given list. Its name and tick state come from the NgnContact
	 * that NGNContacts finds for that number.
	 */
	class CustomContactadaper extends BaseAdapter {
		public List<String> Allcontacts;
		final Context context;
		LayoutInflater inflater;
		private String mSectionText;

		public CustomContactadaper(Context context, List<String> list) {

			super();
			this.context = context;
			this.Allcontacts = list;
			if (AddNumber == null)
				AddNumber = new ArrayList<String>();
			else
				AddNumber.clear();

		}

		public String getSectionText() {
			notifyDataSetChanged();
			return mSectionText;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return (Allcontacts == null) ? 0 : Allcontacts.size();
		}

		@Override
		public Object getItem(int position) {
			// An index past the end, or a null list, gives null instead of throwing.
			return (Allcontacts != null && Allcontacts.size() > position) ? Allcontacts
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			// Row views are recycled. The click listener is attached once per inflated row and
			// reads the contact from the checkbox tag, so it acts on whichever contact the row
			// shows at that moment.
			if (vi == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.compression_list_item, null);
				holder = new ViewHolder();
				holder.txtName = ((TextView) vi.findViewById(R.id.text_view));
				holder.txtNumber = ((TextView) vi.findViewById(R.id.text_number));
				holder.checkBox = ((CheckBox) vi.findViewById(R.id.check_box));
				holder.checkBox.setVisibility(View.VISIBLE);
				vi.setTag(holder);
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						NgnContact contact = (NgnContact) cb.getTag();
						contact.setCheck(cb.isChecked());
						Utils.e("",
								contact.getmDisplayName() + "contact -onclick-- "
										+ contact.isCheck());
						// A click toggles the contact's first number in AddNumber. A number
						// already present is removed, one that is absent is added.
						if (AddNumber.contains(contact.getmFirstnumber()))
							AddNumber.remove(contact.getmFirstnumber());
						else
							AddNumber.add(contact.getmFirstnumber());

					}
				});
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			String number = Allcontacts.get(position);
			NgnContact contact = NGNContacts.getfromALLNgnContact(number);
			if (contact != null) {
				holder.txtName.setText(contact.getmDisplayName());
				holder.txtNumber.setText(contact.getmFirstnumber());
				Utils.e("",
						contact.getmDisplayName() + "contact --- "
								+ contact.isCheck());
				// The tick comes from the contact's flag, not from the recycled view, so a reused
				// row does not keep the previous row's state.
				holder.checkBox.setChecked(contact.isCheck());
				holder.checkBox.setTag(contact);
			} else {
				holder.txtName.setText("");
				holder.txtNumber.setText(number);
			}
			// A number without a loaded contact can't be ticked
			holder.checkBox.setVisibility(contact != null ? View.VISIBLE : View.INVISIBLE);

			return vi;
		}

		private class ViewHolder {

			TextView txtName;
			TextView txtNumber;
			CheckBox checkBox;
		}

	}

	void SendSMS(final Context context) {
		// The task is kept in Settings.mAsynTask and set back to null in onPostExecute.
		Settings.mAsynTask = new AsyncTask<String, Void, String>() {

			protected void onPreExecute() {
				super.onPreExecute();

				if (progressBar.getVisibility() == View.GONE)
					;
				progressBar.setVisibility(View.VISIBLE);
			};

			@Override
			protected String doInBackground(final String... params) {
				// Stays null if any step throws, and onPostExecute then shows "Please try later."
				String responseStr = null;
				try {

					HttpClient httpclient = new DefaultHttpClient();

					HttpPost httppost = new HttpPost(
							Settings.API_URL + "referral_invite.php");

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs
							.add(new BasicNameValuePair("key",
									"YOUR_API_KEY"));
					nameValuePairs.add(new BasicNameValuePair("username",
							Settings.USER_NAME));
					nameValuePairs.add(new BasicNameValuePair("passwd",
							Settings.PASSWORD));
					// For example, ticked numbers 111 and 222 are sent as "111,222".
					nameValuePairs.add(new BasicNameValuePair("contact",
							SendNumber));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpclient.execute(httppost);

					HttpEntity entity = response.getEntity();
					responseStr = EntityUtils.toString(entity);

				} catch (Exception e) {
				}
				return responseStr;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					// Only this exact server text, in any letter case, counts as success. Any
					// other reply is shown as-is in a dialog.
					if (result.equalsIgnoreCase("Referral sent successfully."))
						Toast.makeText(context, "Message sent successfully",
								Toast.LENGTH_LONG).show();
					else
						Utils.showOkDialog(result, context);
				} else
					Utils.showOkDialog("Please try later.", context);
				if (progressBar.getVisibility() == View.VISIBLE)
					;
				progressBar.setVisibility(View.GONE);

				// Unticks the checkboxes of the rows currently on screen.
				ListView lv = getListView();
				if (lv != null) {
					for (int i = 0; i < lv.getChildCount(); i++) {
						CheckBox cb = (CheckBox) lv.getChildAt(i).findViewById(
								R.id.check_box);
						NgnContact contact = (NgnContact) cb.getTag();
						if (contact != null)
							contact.setCheck(false);
						cb.setTag(contact);
					}
				}
				// Rows scrolled off the list are unticked too, as the selection starts again
				if (NGNContacts.AllNGNContact != null)
					for (NgnContact contact : NGNContacts.AllNGNContact)
						contact.setCheck(false);
				// Rebuilds the list and clears the pending state, so the next onStart loads
				// contacts instead of posting again.
				onStartMethod(context);
				SendNumber = null;
				IsAPPHIt = false;
				Settings.mAsynTask = null;
			}
		};
		// Runs on the calling thread before the task starts, ahead of doInBackground reading
		// Settings.USER_NAME and Settings.PASSWORD.
		Utils.getLoginCredentials(context);
		// From Honeycomb on, the thread-pool executor runs this task in parallel with other tasks.
		// The string parameters are not read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			Settings.mAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[1]);
		else
			Settings.mAsynTask.execute(new String[0]);

	}

	private void IntentSendSMS() {
		StringBuilder numbers = new StringBuilder();
		// This local counter hides the static field of the same name.
		int i = 0;
		for (String number : AddNumber) {
			if (i == 0)
				numbers = numbers.append(Utils.getNormalizedNumber(number).trim());
			else
				numbers = numbers.append(",").append(Utils.getNormalizedNumber(number).trim());
			i++;
		}

		SendNumber = numbers.toString();
		// Set before leaving the activity, so the onStart that follows the return posts the
		// numbers.
		IsAPPHIt = true;
		// The sms: URI carries the comma-joined recipients, and the "sms_body" extra fills in the
		// message text for the messaging app.
		Intent intentsms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
				+ SendNumber));
		String smstext = "Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://download.example/app). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!";
		intentsms.putExtra("sms_body", smstext);
		startActivity(intentsms);

	}

}
