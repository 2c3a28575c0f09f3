/*
 * Shows one conversation's details, either a group or a single number, taken from the launching
 * intent's "groupname", "numbers" and "Image" extras. From here the user can rename the group, add
 * or remove members, clear the thread, email a transcript, leave the group, or call or invite a
 * member. onCreate binds to SipService so that group-update messages can later be sent through the
 * ISipService. The static numberlist is loaded from the intent in setUp during onStart, and almost
 * every action reads it. Every exit path returns its outcome on the launching intent through the
 * extras groupname, isChange, add and isExist, then calls finish.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.api.ISipService;
import com.selnevex.api.SipMessage;
import com.selnevex.api.SipProfile;
import com.selnevex.api.SipUri;
import com.selnevex.models.CallerInfo;
import com.selnevex.service.SipService;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.messages.MessageFragment;
import com.selnevex.utils.Settings;
import com.selnevex.utils.SipChatManage;
import com.selnevex.utils.Utils;
import com.selnevex.widgets.AccountChooserButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupDetail extends Activity implements View.OnClickListener{
	/**
	 * Inserted into the text of a type-1 update message, between the new member list and the name
	 * of the removed member.
	 */
	public static String removeParticipantString=" remove from group by ";
	/**
	 * Comma-separated participant numbers, loaded in setUp from the "numbers" extra. A value with
	 * no comma is treated as a one-to-one chat. The value is also appended as the path of the
	 * message-thread URI. Because the field is static, every instance of this class shares it.
	 */
	public static String numberlist=null;
	ListView listview;
 	TextView headerview;
 	TextView deleteGroup;
 	public boolean isActivated=false;
	String finalString="";
	Boolean add=false;
	private CustomListAdapter listAdapt;
	/**
	 * Static, so the group name being edited stays reachable outside the instance. Its text is
	 * read back whenever the activity finishes with a result.
	 */
	public static EditText groupEdit;
	private AccountChooserButton accountChooserButton; 
	private ISipService service;
 	/**
 	 * Set to the size of ContactClient.ClientContact in setUp. Reset to 0 before the done and
 	 * add-participants actions finish.
 	 */
 	public static int totalClient=0;
 	ProgressDialog loginProgDlg;
	ImageView contactImage;
	LinearLayout pLabel;
	TextView mynumberview;
	TextView particitpant;
	TextView textAvatar;
	String Imageurl=null;
	/**
	 * Captured at construction as this activity. Dialogs, content queries and the Utils helpers
	 * all use it.
	 */
	private Context context=this;
	/**
	 * Holds the original "groupname" extra. It is passed to updateParticitpant when a member is
	 * removed, then cleared after finish.
	 */
	String headerText=null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail);
        init();
  
        headerText=getIntent().getStringExtra("groupname");
        groupEdit.setText(headerText);
        // service stays null until onServiceConnected runs. If broadcastChatUpdate is called
        // before that, the failure is caught and nothing is sent.
        bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);
 
    }
    private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
	/**
	 * Unbinds the connection bound in onCreate and drops the stub so that no later call reaches a
	 * dead binder.
	 */
	protected void onDestroy() {
		super.onDestroy();

		if (connection != null) {
			unbindService(connection);
		}
		service = null;

	}
    /**
     * Looks up every view and wires all the buttons to onClick. Tapping a member row opens the
     * action dialog.
     */
    public void init() {
    	listview=(ListView) findViewById(R.id.list);
    	headerview=(TextView) findViewById(R.id.info);
 		mynumberview=(TextView) findViewById(R.id.Username);
 		particitpant=(TextView) findViewById(R.id.participants_num);
 		groupEdit=(EditText) findViewById(R.id.groupEdit);
 		pLabel=(LinearLayout) findViewById(R.id.part_label);
 		deleteGroup=(TextView) findViewById(R.id.Delete_group);
 		contactImage=(ImageView) findViewById(R.id.imageGroup);
 		textAvatar=(TextView) findViewById(R.id.textAvatar);
 		 accountChooserButton = (AccountChooserButton) findViewById(R.id.accountChooserButton);
         findViewById(R.id.add_participants).setOnClickListener(this);
         findViewById(R.id.back_btn).setOnClickListener(this);
 		 findViewById(R.id.clear_all).setOnClickListener(this);
 		 findViewById(R.id.email_chat).setOnClickListener(this);
 		 findViewById(R.id.done_app).setOnClickListener(this);
 		 deleteGroup.setOnClickListener(this);
 		 listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parentAdapter, View view,
					final int position, long id) {
				// Each row's item is a participant number string taken from the adapter's list.
				String val = (String) parentAdapter.getItemAtPosition(position);
				String[] arr = numberlist.split(",");
				String[] option;
				// A SIP number is offered three choices: app call, credit call and GSM call. Any
				// other number is offered credit call, GSM call and invite. onItemClickOption
				// matches these labels back against the same string resources, so the two places
				// must use identical resources.
				if (Utils.isSipNumber(Utils.getNormalizedNumber(val))) {
					if (arr != null && arr.length>2) {
						option=new String[]{getResources().getString(R.string.call_through_bzz),getResources().getString(R.string.call_via_bzz_credits),getResources().getString(R.string.call_through_gsm)};
					} else {
						option=new String[]{getResources().getString(R.string.call_through_bzz),getResources().getString(R.string.call_via_bzz_credits),getResources().getString(R.string.call_through_gsm)};
					}
				} else {
					if (arr != null && arr.length>2) {
						option=new String[]{getResources().getString(R.string.call_via_bzz_credits),getResources().getString(R.string.call_through_gsm),getResources().getString(R.string.invite_text)};
					} else {
						option= new String[]{getResources().getString(R.string.call_via_bzz_credits),getResources().getString(R.string.call_through_gsm),getResources().getString(R.string.invite_text)};
					}
				}
				// stripSeparators removes formatting characters such as spaces and dashes before
				// the number is used to dial.
				dialogOption(option, PhoneNumberUtils.stripSeparators(val));
			}
		});
    }
    /**
     * setUp runs on every start, so the member list and avatar are rebuilt each time the activity
     * becomes visible again.
     */
    protected void onStart() {
    	super.onStart();
    	setUp();
    }
    public void setUp() {
    	numberlist=getIntent().getStringExtra("numbers");
    	  // Loads the profile so that Settings.FIRST_NAME and USER_NAME are current before they
    	  // are shown.
    	  Utils.getProfilePrf(context);
    	  // A non-blank first name is shown as it is; otherwise the label reads "You(" followed by
    	  // USER_NAME and ")".
    	  mynumberview.setText(Settings.FIRST_NAME.trim().length()>0?Settings.FIRST_NAME:("You("+Settings.USER_NAME+")"));
    	  Imageurl=getIntent().getStringExtra("Image");
    	  String name="";
    	  try{
    	      // Only the single-number case gets a contact avatar. For a SIP number the order of
    	      // preference is the contact's image URL, then its photo URI, then the initial of its
    	      // name.
    	      if(numberlist!=null && !numberlist.contains(",")){
    	    	  CallerInfo caller=NGNContacts.getContactName(numberlist, this);
    	    	  NgnContact ngnContact = NGNContacts.getNgnContact(numberlist);
    	    	  if(Utils.isSipNumber(Utils.getNormalizedNumber(numberlist))) {
    	    		  if (ngnContact != null && ngnContact.getImageUrl() != null) {
							SipHome.imageLoader.displayImage(ngnContact.getImageUrl(), contactImage, SipHome.options, SipHome.animateFirstListener);
						       textAvatar.setVisibility(View.GONE);
						} else if(ngnContact != null && ngnContact.getmPhotoUri() != null) {
                             SipHome.imageLoader.displayImage(ngnContact.getmPhotoUri().toString(), contactImage, SipHome.options, SipHome.animateFirstListener);
                            textAvatar.setVisibility(View.GONE);
							
                        }  else {
    	    			// The initial is the first character of the trimmed display name, so "
    	    			// Alice " gives "A". A missing or blank name gives "?".
    	    			name=ngnContact!=null && ngnContact.getmDisplayName()!=null &&ngnContact.getmDisplayName().trim().length()>0?ngnContact.getmDisplayName().trim().substring(0, 1):"?";
    	    			textAvatar.setText(name);
    	    			textAvatar.setVisibility(View.VISIBLE);
    	    			contactImage.setVisibility(View.GONE);
    	    		}
    	    	  } else {
    	    		// A non-SIP number uses the device contact lookup and falls back to "?" when
    	    		// no matching contact exists.
    	    		name=caller!=null && caller.contactExists && caller.name!=null && caller.name.trim().length()>0?caller.name.trim().substring(0, 1):"?";
    	    		textAvatar.setText(name);
    	    		textAvatar.setVisibility(View.VISIBLE);
    	    		contactImage.setVisibility(View.GONE);
    	    	  }
              } else  {
            	  textAvatar.setText("?");
            	  textAvatar.setVisibility(View.VISIBLE);
      			  contactImage.setVisibility(View.GONE);
              }
    	  } catch(Exception e){}
    	 
   	   
    	if(ContactClient.ClientContact!=null){
    		Utils.e("**WG*", "add m e "+ContactClient.ClientContact.size());
    		totalClient=ContactClient.ClientContact.size();
    	}
    	if(numberlist!=null && numberlist.length()>0 && numberlist.contains(",")){
    		pLabel.setVisibility(View.VISIBLE);
    		deleteGroup.setVisibility(View.VISIBLE);
    		String[] arr = numberlist.split(",");
    		 if(arr.length>0)
    		 {
    			 // The count is the number of entries minus one, taking one entry to be the user's
    			 // own. For example, "me,a,b" shows "2 OF 10".
    			 particitpant.setText(String.valueOf((arr.length)-1)+ " OF 10");
    			 List<String> listArray = new ArrayList<String>();
    			 for (String num : arr) {
    				// Skips blank entries, entries containing USER_NAME anywhere as a substring,
    				// and repeats. For example, "me,a,a,b" with USER_NAME "me" leaves [a, b].
    				if(num!=null && num.trim().length()>0 && !num.contains(Settings.USER_NAME) && !listArray.contains(num))
						listArray.add(num);
				 }
    			 listArray.remove(Settings.USER_NAME);
    			listAdapt= new CustomListAdapter(context, R.layout.group_item,R.id.text_view, listArray);
    			listview.setAdapter(listAdapt);
    		 }
    		}
    	else {
    		pLabel.setVisibility(View.GONE);
    	}
    	// With no listed members, the group name field cannot take focus, so it cannot be edited.
    	if(listAdapt==null || listAdapt.getCount()==0){
    		groupEdit.setFocusable(false);
    	}
    	
    }
    @Override
    protected void onResume() {
    	super.onResume();
    }
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Routes the back key through onBackPressed so that its transcript cleanup runs. The event
		// is then also passed to super.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		int ViewId =v.getId();
		switch(ViewId) {
		case R.id.back_btn :
			 onBackPressed();
			 break;
		// isChange is true when the edited name differs from Settings.GROUP_NAME ignoring case,
		// but it is forced to false for a single-number chat. Settings.GROUP_NAME is updated
		// before the finally block reads it, and the finally block always stores the name and
		// finishes, even if building the result throws.
		case R.id.done_app:
			    totalClient=0;
			  	boolean isChange=false;
			  	try {
			  		 String g_name=groupEdit.getText().toString();
			  		 if(!g_name.equalsIgnoreCase(Settings.GROUP_NAME))
			  		 isChange=true;
			  		 if(numberlist!=null && !numberlist.contains(","))
			  		 	isChange=false;
			         Settings.GROUP_NAME=g_name;
			  		 Intent data=getIntent();
		      		 data.putExtra("groupname", groupEdit.getText().toString().trim());
		      		 data.putExtra("isChange", isChange);
		      		 data.putExtra("add", false);
		      		 data.putExtra("isExist", false);
		      		 setResult(RESULT_OK,data);
		  		} catch (Exception e) {
				} finally {
					try {
					SipChatManage.updateGroupName(Settings.GROUP_NAME.trim(), numberlist, this);
					} catch (Exception e) {}
				finish();
		  		} 
			break;
		
		case R.id.add_participants :
                 // Same flow as done, except that the result reports add as true and the add field
                 // is set.
                 add=true;
                 totalClient=0;
			  	 isChange=false;
			  	try {
			  		 String g_name=groupEdit.getText().toString();
			  		 if(!g_name.equalsIgnoreCase(Settings.GROUP_NAME))
			  		 isChange=true;
			  		 if(numberlist!=null && !numberlist.contains(","))
			  		 	isChange=false;
			         Settings.GROUP_NAME=g_name;
			  		 Intent data=getIntent();
		      		 data.putExtra("groupname", groupEdit.getText().toString().trim());
		      		 data.putExtra("isChange", isChange);
		      		 data.putExtra("add", true);
		      		 data.putExtra("isExist", false);
		      		 setResult(RESULT_OK,data);
		  		} catch (Exception e) {
				} finally {
					try {
					SipChatManage.updateGroupName(Settings.GROUP_NAME.trim(), numberlist, this);
					} catch (Exception e) {}
				finish();
		  		} 
			break;
		case R.id.email_chat :
			 // Writes the copyChat transcript to a note named after the group through
			 // generateNoteOnSD. The share intent then points at that file name under
			 // Settings.ImageFolderPath, so the file is expected to be written there.
			 String text=groupEdit.getText().toString().trim();
			 String fname=SipChatManage.generateNoteOnSD(text, copyChat());
			try {
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("vnd.android.cursor.dir/email");
					Uri uri= Uri.parse("file://" + Settings.ImageFolderPath + fname);
					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
							"Bzz Conversation");
							startActivity(Intent.createChooser(sharingIntent,
							"Send email"));
					} catch (Exception e) {
					}
			break;
		case R.id.clear_all:
			new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_menu_delete)
			.setMessage("Clear this conversation!")
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After confirmation, the whole thread is deleted only when a participant list
					// exists.
					if(!TextUtils.isEmpty(numberlist))  {
        				deleteThread();
        			}
				}
			})
			.create().show();
			break;
		case R.id.Delete_group:
			  // Deleting needs a network connection because it sends an update message to the
			  // members.
			  if(Utils.isNetworkAvailable(context))           
              deleteGroupAlert();
              else
              Utils.showInternetErrorMessage(context);
			  break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity first, then the exported transcript file is
		// deleted. Any failure is only printed.
		super.onBackPressed();
		try {
			SipChatManage.deleteTextFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	void deleteGroupAlert()  {
		 new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_DARK)
		  .setTitle(getIntent().getStringExtra("groupname"))
		  .setMessage(
		  "Are you sure to delete this group?")
		  .setCancelable(false)
		  .setNegativeButton("CANCEL",
		  new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		  dialog.cancel();
		  }
		  })
		  .setPositiveButton("OK",
		  new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			  // Reloads the login credentials so that Settings.USER_NAME is current. Type 0 then
			  // removes the user's own number and sends the leave message.
			  Utils.getLoginCredentials(context);
			  deleteExitGroup(Settings.USER_NAME,0);
		  }
		  })
		  .create()
		  .show();
	}
	/**
	 * Reads the thread keyed by numberlist in ascending date order and builds one line per message
	 * in the form "[ time ] ", tab, sender, an optional tab and media tag, tab, body, newline.
	 * Returns an empty string when there are no rows.
	 */
	private String copyChat()
	  {
		    Uri.Builder toLoadUriBuilder = SipMessage.THREAD_ID_URI_BASE.buildUpon().appendEncodedPath(numberlist);
		    Cursor cursor = context.getContentResolver().query(toLoadUriBuilder.build(), null,null, null, "date ASC");
		    String text="";
		    if (cursor != null ) {
		      cursor.moveToFirst();
		      Utils.e("copyChat", " numberlist "+ numberlist);
		      // This second moveToFirst decides whether any rows exist. An empty cursor is closed
		      // without producing text.
		      if(cursor.moveToFirst()) {
		    	  SimpleDateFormat dateFormatter = new SimpleDateFormat(
							"dd/MM/yy, hh:mm:ss aa");
		    	  try {
		    	  do {
		    		  SipMessage msg=new SipMessage(cursor);
		    		  String numberfull=msg.getFullFrom();
		    		  long date=msg.getDate();
					  String timeStamp = dateFormatter.format(new Date(date));
			    	  text=text.concat("[ "+timeStamp+" ] ");
			    	  String subject=msg.getBodyContent();
			    	  // The "SELF" sender marks the user's own messages. They are labelled with
			    	  // FIRST_NAME, or "You" when it is blank.
			    	  if(!numberfull.equalsIgnoreCase("SELF")) {
			    		  CallerInfo caller=NGNContacts.getContactName(numberfull, context);
			    		  // A known contact is labelled by name. Otherwise the simplified contact
			    		  // is used, with dashes removed and a plus added through
			    		  // getNumberwithPlus.
			    		  if(caller!=null && caller.contactExists)
			    		  text=text.concat("\t"+caller.name);
			    		  else
				          text=text.concat("\t"+Utils.getNumberwithPlus(SipUri.getDisplayedSimpleContact(numberfull).replace("-", "")));
			    	  }else {
			    		  Utils.getProfilePrf(context);
			    		  if(Settings.FIRST_NAME!=null && Settings.FIRST_NAME.toString().trim().length()>0)
			    		  text=text.concat("\t"+Settings.FIRST_NAME);
			    		  else
			    		  text=text.concat("\t"+"You");
			    	  }
			    	  // Adds a media tag before the body. A body ending in ".mp4" also counts as a
			    	  // video.
			    	  if(subject.startsWith("ImageFile")){
			    		  text=text.concat("\t"+"ImageFile");
			    	  } else if(subject.startsWith("VideoFile") || subject.endsWith(".mp4")){
			    		  text=text.concat("\t"+"VideoFile");
			    	  }
			    	  text=text.concat("\t"+subject);
			    	  text=text.concat("\n");
		    	  }while(cursor.moveToNext());
		    	  } catch (Exception e) {}finally {
		    	  cursor.close();
		      }
		      } else
		    	  cursor.close();
		   
		    }
		    Utils.e("text", ""+text);
		    
		    return text;
		  }
	/**
	 * Removes the user's own number from the list and reports isExist as true. The finally block
	 * then stores the new member list, sends the update to the old list and finishes. It is
	 * synchronized on the activity.
	 */
	synchronized void deleteParticipant() {
		String[] arr = numberlist.split(",");
		String finalString=null,tempStr=null;
		try {
			StringBuilder sb = new StringBuilder();
			for (String number : arr) {
				Utils.e("", "number :: " + number);
				if (!((number.trim()).equalsIgnoreCase(Settings.USER_NAME)))
					sb.append(number + ",");
			}
			// Removes all whitespace, then the trailing comma. For example, with USER_NAME "me", "
			// me, a ,b" becomes "a,b," and then "a,b".
			finalString = sb.toString().trim().replaceAll("\\s", "");
			finalString=finalString.substring(0, finalString.length() - 1);
			Utils.e("", finalString + "----sb string----\n" + sb.toString());
			// The fields are joined by the repeated "@##@" separator: the tag, the group name, the
			// old list, the new list, and a closing text.
			tempStr = "UPDATE-PARTICIPANTS@##@@##@@##@@##@@##@" + Settings.GROUP_NAME
					+ "@##@@##@@##@@##@@##@" + numberlist + "@##@@##@@##@@##@@##@" + finalString
					+ "@##@@##@@##@@##@@##@ remove from group.";
			Intent data=getIntent();
   		    data.putExtra("groupname", groupEdit.getText().toString().trim());
   		    data.putExtra("isChange", false);
   		    data.putExtra("add", false);
   		    data.putExtra("isExist", true);
   		    setResult(RESULT_OK,data);
		} catch (Exception e) {
		} finally {
			SipChatManage.updateParticitpant(finalString, numberlist, groupEdit.getText().toString().trim(), this);
			broadcastChatUpdate(tempStr);
			finish();
		}

	}
	/**
	 * Type 0 removes username as a self-exit: it reports isExist as true and deletes the local
	 * thread. Type 1 removes another member: it appends removeParticipantString and the member's
	 * name to the message, reports isExist as false, stores the new list under headerText and
	 * points MessageFragment.remoteFrom at it. Both types then broadcast to the old list and
	 * finish.
	 */
	synchronized void deleteExitGroup(String username,int type) {
		String[] arr = numberlist.split(",");
		String finalString=null,tempStr=null;
		try {
			StringBuilder sb = new StringBuilder();
			for (String number : arr) {
				Utils.e("", "number :: " + number);
				if (!((number.trim()).equalsIgnoreCase(username)))
					sb.append(number + ",");
			}
			finalString = sb.toString().trim().replaceAll("\\s", "");
			// Same trimming as in deleteParticipant. For "me,a,b" with username "a", the result is
			// "me,b". If nothing remains, the new list stays empty.
			if(finalString.length()>0)
			finalString=finalString.substring(0, finalString.length() - 1);
			Utils.e("", finalString + "----sb string----\n" + sb.toString());
			Intent data=getIntent();
   		    data.putExtra("groupname", groupEdit.getText().toString().trim());
   		    data.putExtra("isChange", false);
   		    data.putExtra("add", false);
   		    switch(type) {
				   case 0:
					   tempStr = "UPDATE-PARTICIPANTS@##@@##@@##@@##@@##@" + Settings.GROUP_NAME
							   + "@##@@##@@##@@##@@##@" + numberlist + "@##@@##@@##@@##@@##@" + finalString
							   + "@##@@##@@##@@##@@##@ exist from group.";
	   		    	   data.putExtra("isExist", true);
	   		    	   break;
				   case 1:
					   tempStr = "UPDATE-PARTICIPANTS@##@@##@@##@@##@@##@" + Settings.GROUP_NAME
							   + "@##@@##@@##@@##@@##@" + numberlist + "@##@@##@@##@@##@@##@" + finalString
							   + "@##@@##@@##@@##@@##@" + removeParticipantString + "@##@@##@@##@@##@@##@"
							   + username;
					   data.putExtra("isExist", false);
					break;
   		    	   }
			 setResult(RESULT_OK,data);
		} catch (Exception e) {
		} finally {
			// deleteThread runs before broadcastChatUpdate strips whitespace from numberlist, so
			// the thread is looked up with the list exactly as it was loaded.
			if(type==0)
		    deleteThread();
			else
			if(type==1)   {
			SipChatManage.updateParticitpant(finalString, numberlist, headerText, context);
			MessageFragment.remoteFrom=finalString;
		    }
			broadcastChatUpdate(tempStr); 
			finish();
			// finish does not stop execution, so this assignment still runs after it.
			headerText=null;
		}

	}
	/**
	 * Deletes every message stored under the thread URI built from numberlist.
	 */
	void deleteThread(){
		Uri.Builder threadUriBuilder = SipMessage.THREAD_ID_URI_BASE.buildUpon();
		threadUriBuilder.appendEncodedPath(numberlist);
		getContentResolver().delete(threadUriBuilder.build(), null, null);
		}
	
		/**
		 * Sends tempStr to every number in numberlist over the account chosen in
		 * accountChooserButton. Whitespace is stripped from the list only when there is a message.
		 * Nothing is sent without a valid account, and errors from a null or failed service are
		 * swallowed.
		 */
		void broadcastChatUpdate(String tempStr){
		SipProfile acc = accountChooserButton.getSelectedAccount();
		try {
			if(tempStr!=null) {
				numberlist=numberlist.replaceAll("\\s", "");
			}
		  if (acc != null && acc.id != SipProfile.INVALID_ID) {
			  // The list is sent as one comma-separated recipient string, together with the
			  // account id narrowed to an int.
			  service.sendMessage(tempStr,numberlist, (int)acc.id);
		  }
		} catch (Exception e) {
		}
	
	}
	/**
	 * Lists the participant numbers. Each row shows the contact's display name when the number is
	 * known, and otherwise the contact as simplified by SipUri.
	 */
	class CustomListAdapter extends ArrayAdapter<String> {
		final Context mContext;
		final List<String> numberList;
		private final LayoutInflater inflateLayout;
		TextView name;
		ImageView arrow;
		ImageView ivAvatar;

		public CustomListAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
			mContext = context;
			numberList = objects;
			inflateLayout = LayoutInflater.from(context);
		}

		public int getCount() {
			return numberList.size();
		}

		public String getItem(int position) {
			return numberList.get(position);
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row view is reused, and only the name text is rewritten.
			if (convertView == null) {
				convertView = inflateLayout.inflate(R.layout.group_item, null);
			}
			name = (TextView) convertView.findViewById(R.id.gp_participants);
			NgnContact contact=NGNContacts.getNgnContact(numberList.get(position));
			if(contact != null) {
				if (contact.isAppUser()) {
						name.setText(contact.getmDisplayName());
				}else {
					name.setText(contact.getmDisplayName());
				}
			}else {
				name.setText(SipUri.getDisplayedSimpleContact(numberList.get(position)));
			}
			
		return convertView;
	}

}
	/**
	 * Opens a titleless dialog listing the options. It cannot be cancelled with back. Choosing an
	 * option runs onItemClickOption, and the dialog is always closed in the finally block, even if
	 * the action throws.
	 */
	void dialogOption(final String[] option,final String number) {
		Dialog dialog = new Dialog(context);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_customdialog);
		Button cancelbtn=(Button) dialog.findViewById(R.id.btn_cancel);
		ListView listview=(ListView) dialog.findViewById(R.id.list);
		 listview.setAdapter(new ArrayAdapter<String>(context,R.layout.custom_alert_textview, option));
		 listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			public void onItemClick(AdapterView<?> parentAdapter, View view,
					final int position, long id) {
				try {
					onItemClickOption(option, GroupDetail.this, number, position);
				} catch (Exception e) {
				} finally {
					dialog.cancel();
				}
			}
		});
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				
			}
		});
		dialog.show();
	}
	/**
	 * Compares the chosen label, ignoring case, with each known string resource in turn. The first
	 * match runs its action, and any exception from it is swallowed.
	 */
	public void onItemClickOption(String[] option,Activity context,String number,int which) {
		if (option[which].equalsIgnoreCase(getResources().getString(R.string.call_through_bzz))) {
			 try {
	   			  // CheckCallSettings returns "call" when a call may proceed. Any other text it
	   			  // returns is shown to the user in an OK dialog.
	   			  String calltxt=Utils.CheckCallSettings(context);
	   			  if(calltxt.equalsIgnoreCase("call")) {
	   					Utils.CallSet(null, number, context,0);
	   			 } else
	                Utils.showOkDialog(calltxt, context);
	   			 }
	   			 catch(Exception e){}
		}
			 else if (option[which].equalsIgnoreCase(getResources().getString(
						R.string.copy_to_dialing_screen))) {
					try {
						// The number is stored in a static field that the dialer screen reads once
						// SipHome opens.
						CallLogModifyFragment.CallingNumberDialer=Utils.getNormalizedNumber(number);
						Utils.GotoSipHome(context);
					} catch (Exception e) {
					}
				} else if (option[which].equalsIgnoreCase(getResources().getString(
						R.string.call_via_bzz_credits))) {
						try {
		   			  String calltxt=Utils.CheckCallSettings(context);
		   			  if(calltxt.equalsIgnoreCase("call")) {
		   				// the '*' prefix routes the call over credits
		   				String temp="*"+number;
		   					Utils.CallSet(null, temp, context,0);
		   			 } else
		                Utils.showOkDialog(calltxt, context);
		   			}
		   			 catch(Exception e){}
			} 
			else 
			if (option[which].equalsIgnoreCase(getResources().getString(R.string.remove_participant))) {
				try {
					// Type 1 removes the chosen member from the group and notifies the remaining
					// members.
					deleteExitGroup(number,1);
				} catch (Exception e) {}
				}
			else if(option[which].equalsIgnoreCase(getResources().getString(R.string.call_through_gsm))) {
				  try {
			        		String temp=Utils.getNormalizedNumber(number);
			        		// Dials the normalized number directly through a tel: URI with
			        		// ACTION_CALL, which needs the platform's call-phone permission.
			        		temp="tel:"+temp.trim();
			         		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(temp));
			        		context.startActivity(callIntent);
			         	}
			        	catch(Exception e){}
				}
			else if(option[which].equalsIgnoreCase(getResources().getString(R.string.message_text))) {
					try {
						CallerInfo caller=NGNContacts.getContactName(number,context);
						// Uses the matched contact's phone number when the lookup returns a
						// caller, and the normalized number otherwise.
						String num=caller!=null?caller.phoneNumber:Utils.getNormalizedNumber(number);
						Utils.openChatPage(num,context);
			        	}
			        	catch(Exception e){}
			}
			else if(option[which].equalsIgnoreCase(getResources().getString(R.string.cancel_text))) {}
			else if(option[which].equalsIgnoreCase(getResources().getString(R.string.invite_text))) {
				 try {
			        		String num=Utils.getNormalizedNumber(number);
			        		// Opens an SMS compose screen for the number, with the invite text
			        		// prefilled through the sms_body extra.
			        		Intent intentsms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+num));
			        		intentsms.putExtra("sms_body", "Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://invite.example/get). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!");
			        		context.startActivity(intentsms);
			         	}
			        	catch(Exception e){}
			}
	}
}
