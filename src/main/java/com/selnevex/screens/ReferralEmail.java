/*
 * Lets the user tick device contacts and invite them by email, then reports the invite to the
 * server. Contacts come from ContactClient.NonCliectNumber and NGNContacts, and onStartMethod
 * either starts loading them or builds the list adapter; the broadcast receiver reruns it on each
 * update_contacts broadcast. Ticking a row toggles that contact's addresses in the static
 * AddNumber list, and the send button joins them into SendNumber, sets IsAPPHIt and opens a mail
 * app. When the screen starts again with IsAPPHIt set, onStart posts SendNumber through SendEmail,
 * whose result handler clears the ticks, the selection and the flag.
 */
package com.selnevex.screens;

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
import android.widget.ImageButton;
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
import java.util.HashMap;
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

public class ReferralEmail extends ListActivity

{
	final Context context = this;
	final String headertext = "Invite via Email";
	public static final String SENT = "SMS_SENT";
	public static final String DELIVERED = "SMS_DELIVERED";
	static PendingIntent sentPI, deliveredPI;
	SmsManager sms;
	/**
	 * Selected addresses, shared by every instance of the screen; each new adapter empties it and
	 * checkbox clicks add or remove entries.
	 */
	private static List<String> AddNumber = null;
	private static HashMap<String  , String > emailHashMap = null;
	/**
	 * Comma-joined addresses of the current invite: IntentSendEmail sets it, SendEmail posts it,
	 * and onPostExecute sets it to null.
	 */
	public static String SendNumber = "";
	private static int i = 0;
	/**
	 * True from opening the mail app until the server report finishes; being static, it decides
	 * onStart's branch even for a newly created screen.
	 */
	private static boolean IsAPPHIt = false;
	ProgressBar progressBar;
	Timer timer;
	Thread thread;
	Button backbtn;
	ImageButton sendButton;
	TextView headerView;
	CustomContactadaper contactadaper;
	
	boolean[] Checkarray = null;
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.referrel_invite);
		init();
		listener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bzzAPP.update_contacts");
		filter.addAction("com.bzzAPP.DatabaseInsert");
		// Only the update_contacts action is registered here; onDestroy unregisters the same
		// receiver.
		registerReceiver(broadcastReceiver, new IntentFilter("com.bzzAPP.update_contacts"));
	}

	private void init()
	{
		sendButton = (ImageButton) findViewById(R.id.refresh);
		headerView = (TextView) findViewById(R.id.info);
		backbtn = (Button) findViewById(R.id.back_button);
		progressBar = (ProgressBar) findViewById(R.id.Progress);
		headerView.setText(headertext);
		sendButton.setImageResource(R.drawable.add);
		sendButton.setVisibility(View.VISIBLE);
	}

	private void listener()
	{
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				try
				{
					// AddNumber stays null until the first adapter is built, so a tap before the
					// list loads shows the dialog.
					if (AddNumber != null && AddNumber.size() > 0)
					{
						IntentSendEmail();
					} else
					{
						Utils.showOkDialog("Select aleast one contact", context);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		backbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		new Utils(ReferralEmail.this);
		if (!IsAPPHIt)
		{
			if (Utils.isGetApiContact(context))
			{
				onStartMethod(context);
			} else
			{
				SipChatUser.questionContact(context);
			}
		} else
		{
			// Back from the mail app: report the invite to the server after a short delay
			 Handler handler=new Handler()
			 {
				 @Override
				public void handleMessage(android.os.Message msg)
				{
					 
					super.handleMessage(msg);
					
					SendEmail(ReferralEmail.this);
				}
			 };
			  
			 // The Handler is created on the main thread, so SendEmail runs there 1500 ms later,
			 // which is also where AsyncTask must be started.
			 handler.sendMessageDelayed(new Message(), 1500);
			 
			
			
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (broadcastReceiver != null)
		{
			unregisterReceiver(broadcastReceiver);
		}
	}

	private void setAdapter()
	{
		if (contactadaper != null)
		{
			contactadaper = null;
		}
		// The adapter constructor empties AddNumber, so refreshing the list always drops any
		// selection.
		contactadaper = new CustomContactadaper(context, ContactClient.NonCliectNumber);
		contactadaper.notifyDataSetInvalidated();
		this.getListView().invalidateViews();
		this.setListAdapter(contactadaper);
		contactadaper.notifyDataSetChanged();
	}

	final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Once NGNContacts holds data, onStartMethod builds the adapter instead of
				// starting another load.
				onStartMethod(context);
			} catch (Exception e)
			{

			} finally
			{
				// Whatever the outcome, every progress indicator is closed, including the shared
				// one in Settings.
				if (Settings.progressDialog != null && Settings.progressDialog.isShowing())
				{
					Settings.progressDialog.dismiss();
					Settings.progressDialog = null;
				}
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
				{
					progressBar.setVisibility(View.GONE);
				}
			}

		}
	};

	private void onStartMethod(Context context)
	{
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
		{
			progressBar.setVisibility(View.GONE);
		}

		// A load starts when the number list is missing or the contact list is missing or empty;
		// the progress bar then stays visible until the receiver hides it.
		if (ContactClient.NonCliectNumber == null || NGNContacts.AllNGNContact == null
				|| NGNContacts.AllNGNContact.size() == 0)
		{
			progressBar.setVisibility(View.VISIBLE);
			NGNContacts.Task(context);

		} else
		{
			if (ContactClient.NonCliectNumber != null)
			{
				setAdapter();
			}
		}
	}

	class CustomContactadaper extends BaseAdapter
	{
		public List<String> Allcontacts;
		final Context context;

		public CustomContactadaper(Context context, List<String> list)
		{
			this.context = context;
			Allcontacts = list;

			// Creates the list the first time or empties it, so each adapter starts with no
			// selected addresses.
			if (AddNumber == null)
			{
				AddNumber = new ArrayList<String>();
			} else
			{
				AddNumber.clear();
			}

		}

		public String getSectionText()
		{
			notifyDataSetChanged();
			return mSectionText;
		}

		private String mSectionText;

		@Override
		public int getCount()
		{
			return Allcontacts == null ? 0 : Allcontacts.size();
		}

		@Override
		public Object getItem(int position)
		{
			// An out-of-range position returns null instead of throwing.
			if (Allcontacts == null || Allcontacts.size() <= position)
			{
				return null;
			}
			return Allcontacts.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder;
			View v = convertView;

			// Rows are inflated only when no recycled view is given, and the checkbox listener is
			// attached once here. It reads the contact from the tag set further down, so it
			// follows whichever contact the row currently shows after recycling.
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.compression_list_item, null);
				holder = new ViewHolder();
				holder.txtName = ((TextView) v.findViewById(R.id.text_view));
				holder.txtNumber = ((TextView) v.findViewById(R.id.text_number));
				holder.checkBox = ((CheckBox) v.findViewById(R.id.check_box));
				holder.checkBox.setVisibility(View.VISIBLE);

				v.setTag(holder);
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CheckBox cb = (CheckBox) v;
						NgnContact contact = (NgnContact) cb.getTag();
						contact.setCheck(cb.isChecked());
						Utils.e("", contact.getmDisplayName() + "contact -onclick-- " + contact.isCheck());
						List<String> email = contact.getmEmails();
						Utils.e("", "email size s-- " + (email == null ? 0 : email.size()));
						
						// Toggle each of the contact's addresses in the selection
						if (email != null && email.size() > 0)
						{
							for (String mail : email)
							{
								if (AddNumber.contains(mail))
								{
									AddNumber.remove(mail);
								} else
								{
									AddNumber.add(mail);
								}
							}
						}
					}

				});
			} else
			{
				holder = (ViewHolder) v.getTag();
			}

			final String number = Allcontacts.get(position);
			
			// The map is cleared for every row, so it only ever holds this row's contact.
			if (emailHashMap == null)
			{
				emailHashMap = new HashMap<String, String>();
			} else
			{
				emailHashMap.clear();
			}
			NgnContact contact = NGNContacts.getfromALLNgnContact(number);
			List<String> emailContact = contact != null ? contact.getmEmails() : null;
			
			if (emailContact != null && emailContact.size() > 0)
			{

				// Every put uses the same display-name key, so the shown address is always the
				// contact's last one. For [a, b] the map ends with b. For [a, b, a] it ends with a
				// again, because a is no longer the stored value when it is reached.
				for (String mail : emailContact)
				{
					if(!emailHashMap.containsValue(mail)){
						emailHashMap.put(contact.getmDisplayName(), mail);
					}
				}
			}
			  
			// Rows whose contact is not found or has no address show blank text.
			if (contact != null && emailHashMap.containsKey(contact.getmDisplayName()))
			{
				holder.txtName.setText(contact.getmDisplayName());
				holder.txtNumber.setText(emailHashMap.get(contact.getmDisplayName()));
				Utils.e("", contact.getmDisplayName() + "contact --- " + contact.isCheck());

			} else
			{
				holder.txtName.setText("");
				holder.txtNumber.setText("");
			}
			 
			// The tick comes from the contact, not from the recycled view, so a reused row shows
			// its own contact's state.
			holder.checkBox.setChecked(contact != null && contact.isCheck());
			holder.checkBox.setTag(contact);
			// A number without a loaded contact can't be ticked
			holder.checkBox.setVisibility(contact != null ? View.VISIBLE : View.INVISIBLE);

			return v;
		}

		private class ViewHolder
		{
			TextView txtName;
			TextView txtNumber;
			CheckBox checkBox;
		}

	}

	void SendEmail(final Context context)
	{

		// The task is kept in Settings.mAsynTask and set back to null in onPostExecute.
		Settings.mAsynTask = new AsyncTask< String, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				if (progressBar.getVisibility() == View.GONE)
				{
				}
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(String... params)
			{
				// Any exception leaves responseStr null, which onPostExecute reports as "Please
				// try later."
				String responseStr = null;
				try
				{
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(Settings.API_URL + "referral_invite.php");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
					nameValuePairs.add(new BasicNameValuePair("username", Settings.USER_NAME));
					nameValuePairs.add(new BasicNameValuePair("passwd", Settings.PASSWORD));
					nameValuePairs.add(new BasicNameValuePair("contact", SendNumber));
					nameValuePairs.add(new BasicNameValuePair("type", "EMAIL"));

					// The fields are sent form-encoded, and contact carries the comma-joined
					// addresses built by IntentSendEmail.
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpclient.execute(post);
					HttpEntity entity = response.getEntity();
					responseStr = EntityUtils.toString(entity);
				} catch (Exception e)
				{
				}
				return responseStr;
			}

			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				if (result != null)
				{
					// Only this exact server text, ignoring case, counts as success; any other
					// reply is shown to the user as it is.
					if (result.equalsIgnoreCase("Referral sent successfully."))
					{
						Toast.makeText(context, "Message sent successfully", Toast.LENGTH_LONG).show();
					} else
					{
						Utils.showOkDialog(result, context);
					}
				} else
				{
					Utils.showOkDialog("Please try later.", context);
				}
				if (progressBar.getVisibility() == View.VISIBLE)
				{
				}
				progressBar.setVisibility(View.GONE);
				ListView lv = ReferralEmail.this.getListView();
				if (lv != null)
				{
					// Visible rows are unticked through the contacts held in their checkbox tags.
					for (int i = 0; i < lv.getChildCount(); i++)
					{
						View v = lv.getChildAt(i);
						CheckBox cb = (CheckBox) v.findViewById(R.id.check_box);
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
				// Rebuilding the list empties AddNumber, and clearing SendNumber and IsAPPHIt
				// stops the next onStart from reporting the same invite again.
				onStartMethod(context);
				SendNumber = null;
				IsAPPHIt = false;
				Settings.mAsynTask = null;
			}

		};
		// Runs on the calling thread before the task starts, ahead of doInBackground reading
		// Settings.USER_NAME and Settings.PASSWORD.
		Utils.getLoginCredentials(context);

		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is named
		// to let this task run alongside others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Settings.mAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[1]);
		} else
		{
			Settings.mAsynTask.execute(new String[0]);
		}
	}

	private void IntentSendEmail()
	{
		StringBuilder addresses = new StringBuilder();
		int i = 0;
		// Addresses are joined with commas and no trailing separator, each passed through
		// Utils.getNormalizedNumber and trimmed: [a, b] gives "a,b".
		for (String mail : AddNumber)
		{
			if (i == 0)
			{
				addresses = addresses.append(Utils.getNormalizedNumber(mail).trim());
			} else
			{
				addresses = addresses.append(",").append(Utils.getNormalizedNumber(mail).trim());
			}
			i++;
		}
		SendNumber = addresses.toString();
		// Set before leaving, so the next onStart, after the mail app closes, reports SendNumber
		// to the server.
		IsAPPHIt = true;
		// ACTION_SENDTO with a mailto URI is offered only to email apps; the recipients come from
		// the URI and the body from EXTRA_TEXT.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SendNumber));
		emailIntent.putExtra(Intent.EXTRA_TEXT,
				"Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://invite.example/app). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!");
		startActivity(emailIntent);
	}

}
