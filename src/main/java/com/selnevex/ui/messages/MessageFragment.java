/*
 * Runs one chat thread screen: it shows the messages of one number or of a comma-separated member
 * list, sends text, and uploads or downloads pictures and videos. The static remoteFrom is the
 * shared conversation key. setupFrom writes it; onCreateLoader, loadMessageContent, sendMessage
 * and the upload calls read it; picker results and broadcasts rewrite it. Text goes out through
 * the SIP service, which is bound in onAttach and released in onDetach, or as SMS. A media upload
 * ends, on success, with a marker message that names the stored file, and tapping such a message
 * offers download or view. Results from the picker, group-detail, gallery and camera screens all
 * come back through onActivityResult, which switches on the request code.
 */
package com.selnevex.ui.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.Manifest;
import com.selnevex.R;
import com.selnevex.api.ISipService;
import com.selnevex.api.SipMessage;
import com.selnevex.api.SipProfile;
import com.selnevex.api.SipUri;
import com.selnevex.models.CallerInfo;
import com.selnevex.screens.GroupDetail;
import com.selnevex.screens.SipChatUser;
import com.selnevex.service.SipNotifications;
import com.selnevex.service.SipService;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.CustomEmojis;
import com.selnevex.utils.Global;
import com.selnevex.utils.SMSService;
import com.selnevex.utils.Settings;
import com.selnevex.utils.SipChatManage;
import com.selnevex.utils.SmileyParser;
import com.selnevex.utils.Utils;
import com.selnevex.utils.clipboard.ClipboardWrapper;
import com.selnevex.widgets.AccountChooserButton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements LoaderCallbacks so its own onCreateLoader and onLoadFinished feed mAdapter, and
 * OnClickListener so one onClick dispatches, by view id, the clicks of most header and toolbar
 * views.
 */
public class MessageFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
	private static final String THIS_FILE = "ComposeMessage";
	/**
	 * Static copy of the conversation key used as the recipient of uploads and of the call option.
	 * setupFrom stores it with whitespace removed, while onResume and onCreateLoader copy
	 * remoteFrom as is.
	 */
	private static String sRemoteParty;

	/**
	 * Null until onServiceConnected fires and again after onDetach or a disconnect; sendMessage
	 * does nothing while it is null, so text typed before the bind completes stays in the input.
	 */
	private ISipService service;

	// Request codes
	private static final int PICKUP_SIP_URI = 0;
	/**
	 * Together with PICKUP_SIP_URI (0), these request codes select the branch in onActivityResult;
	 * the camera capture uses the literal code 3 in both DialogUpload and onActivityResult.
	 */
	private static final int SELECT_PICTURE = 2;
	private static final int PICKUP_SIP_PARTICIPANT = 432;
	private final static int ALERT_DIALOG = 1;
	private final static int GET_GROUP_INFO = 777;
	private static final int Emotion_Result = 11;
	private static final int SELECT_VIDEO = 4444;

	/**
	 * Both actions are added to the filter registered in onCreate; the receiver tests the first
	 * with equalsIgnoreCase and the second with contains.
	 */
	public static final String UPDATE_PARTICIPANTBroadcast = "com.selnevex.UPDATE_PARTICIPANT$$$";
	public static final String UPDATE_GROUPBroadcast = "com.selnevex.UPDATE_GROUPBroadcast####";
	/**
	 * Static conversation key: a single number, or a comma-separated member list for a group.
	 * Because it is static it survives across fragment instances, so onViewCreated only opens the
	 * picker when no earlier conversation left a value here.
	 */
	public static String remoteFrom;

	private ProgressBar progressBar;
	Bitmap bmp;
	CustomEmojis emojis;
	private CheckedTextView editChecktxt;
	private CheckedTextView infoChecktxt;
	private RelativeLayout bottemlayout;
	private Button slideBtn;
	private SlidingDrawer slider;
	private GridView gridView;
	private FrameLayout frameLayout;
	private ClipboardWrapper clipboardManager;
	private MessageAdapter mAdapter;
	private EditText bodyInput;
	private TextView fromText;
	TextView textAvatar;
	private AccountChooserButton accountChooserButton;
	private Button sendButton;
	private ImageButton EmoticanButton;
	private ImageButton AttachmentsButton;
	private ImageView mimageView;
	public TextView fullFromText;
	public TextView newGroup;
	private ImageButton backButton;
	public ViewGroup viewGroup;
	/**
	 * Called when a pick result leaves remoteFrom empty, so the host can close the screen instead
	 * of showing a thread with no party.
	 */
	private OnQuitListener quitListener;
	private SipNotifications notifications;
	public static Button Delete;
	/**
	 * Non-null while an image upload runs; the attachment and Send Photo handlers refuse a new
	 * upload until onPostExecute sets it back to null in its finally block.
	 */
	UploadToNetwork uploadToNetwork;
	UploadToNetworkVideo uploadToNetworkVideo;
	/**
	 * Non-null while a picture download runs; the image dialog's Download option checks it and
	 * shows a busy message instead of starting a second task.
	 */
	DownloadTask downloadTask;
	public TextView phoneText;
	File mediaFile, video;
	InputMethodManager imm;
	ImageView Contact_Image;
	ImageView chatcall_Image;
	/**
	 * Shared by several flows, so its form depends on the last writer: uploads store a timestamp
	 * name such as "<millis>.png", the download options store the three message fields joined with
	 * the separator, and the click dialogs store a full folder path.
	 */
	private static String Gen_Filename = "";
	private static String Gen_Filepath = "";
	private ImageButton chatOptionbtn;
	byte[] b1 = null;
	byte[] b2 = null;
	private String filemanagerstring;
	private String selectedImagePath;
	/**
	 * Body of a message chosen with Forward; it is read in the PICKUP_SIP_URI branch once the new
	 * recipient is known and set back to "" after use.
	 */
	private static String fwd = null;
	/**
	 * Set to the pre-change member list by addParticipant and reset to null by chooseSipUri.
	 */
	public static String oldNumberUser = null;
	/**
	 * Set when GroupDetail asks to add members, so the next participant-pick result reopens
	 * GroupDetail with the updated list instead of staying on the thread.
	 */
	public static boolean AddChatParticipant = false;
	private String selectedVideoPath;
	Intent pickIntent;
	/**
	 * Last tapped message, set by onItemClickListener; DeleteItemDialog reads its body when it
	 * deletes.
	 */
	SipMessage mesg;
	private String mUsername = "";
	/**
	 * Holds a fresh 12-character random id before each upload; it is sent as the unicode form
	 * field and then overwritten by executeMultipartPost with the last line of the server reply.
	 */
	private String mUnicode = "";
	/**
	 * Title given to a thread when a multi-number pick creates a group, or when a one-to-one
	 * thread is turned into one.
	 */
	public static final String Default_GroupName = "Bzz Group";
	private String mfilename = "";
	private Button mBtoption;
	/**
	 * Shared by every option dialog; the click handlers read this field, not a local copy, so they
	 * match labels against whichever array was assigned last.
	 */
	private String[] option = null;
	/**
	 * Passed to GroupDetail as the "Image" extra when the info item is tapped.
	 */
	public static String contactImageUrl = null;

	public interface OnQuitListener {
		void onQuit();
	}

	public void
			setOnQuitListener(
					OnQuitListener l) {
		quitListener = l;
	}

	/**
	 * Registers the fragment as the list's context-menu creator once the list view exists;
	 * options-menu handling is turned on here too.
	 */
	@Override
	public void
			onActivityCreated(
					Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		ListView lv = getListView();
		lv.setOnCreateContextMenuListener(this);

	}

	/**
	 * Prepares the smiley parser, notifications and clipboard, clears the shared date list, then
	 * registers the receiver for the group, participant and contact-refresh actions. The
	 * permission argument limits which senders get through, and onDestroy unregisters the
	 * receiver.
	 */
	@Override
	public void
			onCreate(
					Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SmileyParser.init(getActivity());
		notifications = new SipNotifications(getActivity());
		clipboardManager = ClipboardWrapper.getInstance(getActivity());
		Global global = new Global();
		global.getDateList().clear();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(UPDATE_GROUPBroadcast);
		mIntentFilter.addAction("com.bzzAPP.REFRESH_PRESENCE");
		mIntentFilter.addAction("com.bzzAPP.update_contacts");
		mIntentFilter.addAction(UPDATE_PARTICIPANTBroadcast);

		getActivity().registerReceiver(
				receiver,
				mIntentFilter,
				Manifest.permission.APP_BROADCAST, // only the app's own senders
				null);
	}

	/**
	 * The layout is inflated with attachToRoot false because the fragment manager adds the
	 * returned view to the container itself.
	 */
	@Override
	public View
			onCreateView(
					LayoutInflater inflater,
					ViewGroup container,
					Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.compose_message_activity,
				container,
				false);
		new Utils(
				getActivity());
		findViews(v);

		return v;
	}

	/**
	 * Binds every widget field. It must run before onViewCreated, which attaches the listeners to
	 * these fields. The emoji grid gets a CustomEmojis adapter whose positions insertEmoji uses as
	 * indexes into CustomEmojis.emojis.
	 */
	void findViews(View v)
	{

		fullFromText = (TextView) v.findViewById(R.id.subject);
		Contact_Image = (ImageView) v.findViewById(R.id.person);
		textAvatar = (TextView) v.findViewById(R.id.text_avatar);
		chatcall_Image = (ImageView) v.findViewById(R.id.image_arrow);
		phoneText = (TextView) v.findViewById(R.id.user_phone);
		backButton = (ImageButton) v.findViewById(R.id.back);
		viewGroup = (ViewGroup) v.findViewById(R.id.relSubject);
		EmoticanButton = (ImageButton) v.findViewById(R.id.emotionButton);
		AttachmentsButton = (ImageButton) v.findViewById(R.id.attachments);
		gridView = (GridView) v.findViewById(R.id.gridview1);
		chatOptionbtn = (ImageButton) v.findViewById(R.id.Chat_option);
		newGroup = (TextView) v.findViewById(R.id.new_group);
		gridView.setAdapter(new CustomEmojis(
				getActivity()));
		progressBar = (ProgressBar) v.findViewById(R.id.Progress);
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		slider = (SlidingDrawer) v.findViewById(R.id.slideDrawer);
		slideBtn = (Button) v.findViewById(R.id.handle);
		Delete = (Button) v.findViewById(R.id.del);
		frameLayout = (FrameLayout) v.findViewById(R.id.frame);
		fromText = (TextView) v.findViewById(R.id.subjectLabel);
		bodyInput = (EditText) v.findViewById(R.id.embedded_text_editor);
		accountChooserButton = (AccountChooserButton) v
				.findViewById(R.id.accountChooserButton);
		sendButton = (Button) v.findViewById(R.id.send_button);
		accountChooserButton.setShowExternals(false);
		editChecktxt = (CheckedTextView) v.findViewById(R.id.delete);
		infoChecktxt = (CheckedTextView) v.findViewById(R.id.info);
		bottemlayout = (RelativeLayout) v.findViewById(R.id.bottom_panel);
		fromText.setVisibility(View.VISIBLE);
		bottemlayout.setBackgroundColor(Color.WHITE);

	}

	/**
	 * Picks the header avatar. A null or comma-containing party shows "?". A non-SIP number shows
	 * the first letter of its phonebook name, so "Sam Lee" gives "S". A SIP number shows the
	 * contact's image URL, else its photo URI, else the first letter of its display name, with "?"
	 * as the last fallback.
	 */
	private void getPhoto(String from) {
		if (from != null && !from.contains(",")) {
			String initial;
			CallerInfo info = NGNContacts
					.getContactName(
							from,
							getActivity());
			NgnContact contact = NGNContacts.getNgnContact(from);
			// The number is normalised before the SIP test, so formatting characters do not change
			// which branch is taken.
			if (!Utils.isSipNumber(Utils.getNormalizedNumber(from))) {
				if (info != null && info.contactExists && info.name != null && info.name.trim().length() > 0) {
					initial = info.name.trim().substring(0, 1);
				}
				else {
					initial = "?";
				}
				textAvatar.setText(initial);
				textAvatar.setVisibility(View.VISIBLE);
				Contact_Image.setVisibility(View.GONE);
			}
			else {
				if (contact != null && contact.getImageUrl() != null) {
					SipHome.imageLoader.displayImage(
							contact.getImageUrl(),
							Contact_Image,
							SipHome.options,
							SipHome.animateFirstListener);
					textAvatar.setVisibility(View.GONE);
				}
				else if (contact != null && contact.getmPhotoUri() != null) {
					SipHome.imageLoader.displayImage(
							contact.getmPhotoUri().toString(), Contact_Image,
							SipHome.options,
							SipHome.animateFirstListener);
					textAvatar.setVisibility(View.GONE);
				}

				else {
					if (contact != null && contact.getmDisplayName() != null && contact.getmDisplayName().trim().length() > 0) {
						initial = contact.getmDisplayName().trim().substring(0, 1);
					}
					else {
						initial = "?";
					}
					textAvatar.setText(initial);
					textAvatar.setVisibility(View.VISIBLE);
					Contact_Image.setVisibility(View.GONE);
				}
			}
		}
		else {
			textAvatar.setText("?");
			textAvatar.setVisibility(View.VISIBLE);
			Contact_Image.setVisibility(View.GONE);
		}

	}

	/**
	 * Wires the click listeners, creates the adapter with no cursor (the loader supplies it later)
	 * and reads the "sender", "full_sender" and "contact" arguments that the static getArguments
	 * builds. A non-null contact argument overrides Settings.GROUP_NAME before setupFrom sets the
	 * header and loads the thread.
	 */
	@Override
	public void
			onViewCreated(
					View view,
					Bundle savedInstanceState) {
		super.onViewCreated(
				view,
				savedInstanceState);
		getListView()
				.setDivider(null);
		EmoticanButton.setOnClickListener(this);
		AttachmentsButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		editChecktxt.setOnClickListener(this);
		infoChecktxt.setOnClickListener(this);
		fullFromText.setOnClickListener(this);
		chatcall_Image.setOnClickListener(this);
		newGroup.setOnClickListener(this);
		Delete.setOnClickListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void
					onItemClick(
							AdapterView<?> parent,
							View view,
							int pos,
							long id) {
				insertEmoji(pos);
			}
		});
		sendButton.setOnClickListener(this);

		// Create the list adapter and attach to the list view
		mAdapter = new MessageAdapter(
				getActivity(),
				null);

		getListView()
				.setAdapter(mAdapter);

		getListView()
				.setOnItemClickListener(
						onItemClickListener);

		String from = getArguments()
				.getString("sender");
		// Maybe a sip uri display name
		String fullFrom = getArguments()
				.getString("full_sender");
		String contact = getArguments()
				.getString("contact");
		if (contact != null) {
			Settings.GROUP_NAME = contact;
		}
		if (fullFrom == null) {
			fullFrom = from;
		}
		setupFrom(
				from,
				fullFrom,
				contact);

		// Runs only when neither the arguments nor an earlier conversation set remoteFrom; the
		// picker result then comes back as PICKUP_SIP_URI.
		if (remoteFrom == null) {
			chooseSipUri();

		}
		listener();
	}

	void listener()
	{
		chatOptionbtn.setOnClickListener(new View.OnClickListener() {
			public void
					onClick(
							View v) {
				// show the chat options dialog
				chatoption();
			}
		});
	}

	/**
	 * BIND_AUTO_CREATE starts SipService if needed; the service field is only filled later in
	 * onServiceConnected, so the first sends may find it null.
	 */
	@Override
	public void
			onAttach(
					Activity activity) {
		super.onAttach(activity);
		getActivity().bindService(
				new Intent(
						getActivity(),
						SipService.class),
				connection,
				Context.BIND_AUTO_CREATE);

	}

	@Override
	public void
			onDetach() {
		// unbindService throws IllegalArgumentException when the connection was never bound, so
		// the failure is ignored and the field is cleared anyway.
		try {
			getActivity()
					.unbindService(connection);
		}
		catch (Exception e) {
			// Just ignore that
		}
		service = null;
		super.onDetach();

	}

	@Override
	public void
			onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			getActivity().unregisterReceiver(
					receiver);
		}
	}

	/**
	 * Tells SipNotifications which thread is on screen, and makes sRemoteParty match remoteFrom
	 * again; onPause clears the viewed thread with null.
	 */
	@Override
	public void
			onResume() {
		Log.d(
				THIS_FILE,
				"Resume compose message act");

		super.onResume();
		sRemoteParty = remoteFrom;

		notifications.setViewingMessageFrom(remoteFrom);

	}

	/**
	 * Returns false after closing an open emoji drawer, so the caller should consume that back
	 * press; true means the back press may go ahead normally.
	 */
	public boolean
			onBackcheck() {
		boolean backflag = true;
		if (slider.isShown()) {
			onEmotionEvent();
			backflag = false;

		}
		return backflag;
	}

	@Override
	public void
			onPause() {
		super.onPause();
		notifications.setViewingMessageFrom(null);
	}

	/**
	 * Dispatches each returned screen by request code. Only the participant branch ignores
	 * resultCode entirely; the picture and video branches use a non-null data intent as their
	 * success test.
	 */
	@Override
	public void
			onActivityResult(
					int requestCode,
					int resultCode,
					Intent data) {
		Log.e(
				THIS_FILE,
				"On activity result requrest code :" + requestCode + "\n result code :" + resultCode);
		// A picker result that contains commas is a new group: the own USER_NAME is added if
		// missing, then the list is split, sorted, deduplicated through a set and rejoined without
		// spaces. For example "a,b" with USER_NAME "c" becomes "a,b,c", with the entries in the
		// set's order.
		if (requestCode == PICKUP_SIP_URI) {
			if (resultCode == Activity.RESULT_OK) {

				String from = data
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				if (from.contains(",")) {
					if (!from.contains(Settings.USER_NAME.trim())) {
						from = from + "," + Settings.USER_NAME.trim();
					}
					String[] target = from.split(",");
					Set<String> remoteFromSet = new HashSet<String>();
					Arrays.sort(target);
					for (int i = 0; i < target.length; i++) {
						if (!remoteFromSet.contains(target[i])) {
							remoteFromSet.add(target[i]);
						}
					}

					// The set's toString gives "[a, b, c]"; the two replaceAll calls strip the
					// brackets and the later whitespace pass removes the spaces after the commas.
					String remote = remoteFromSet.toString();
					remote = remote.replaceAll(
							"\\[",
							"")
							.replaceAll(
									"\\]",
									"");
					// Happens when the input held an empty entry, for example from a leading
					// comma: ",a" splits into "" and "a", and with the empty entry first the text
					// is ", a", which loses its comma here and its space below.
					if (remote != null && remote.startsWith(",")) {
						remote = remote.replaceFirst(
								",",
								"");
					}
					from = remote;
					from = from.replaceAll(
							"\\s",
							"");
					Settings.GROUP_NAME = Default_GroupName;
				}
				setupFrom(
						from,
						from,
						Settings.GROUP_NAME);

				// A pending forward goes to the newly chosen party. For an image marker, the local
				// copy is resized, saved under a new timestamp name and uploaded again with a
				// fresh id. Any other body is sent as plain text.
				if (fwd != null && fwd.trim().length() > 0) {
					if (fwd.startsWith("ImageFile@@!@!!@!@@")) {
						// Image markers hold four separator-joined fields, in the order
						// executeMultipartPost builds them: the marker word, the recipient, the id
						// and the file name. Index 3 is therefore the stored file name.
						String filename = fwd.split("@@!@!!@!@@")[3].trim();
						String forwardPath = Settings.ImageFolderPath + filename;
						try {
							Bitmap bMap = SipChatManage.resize(forwardPath);
							mUnicode = String.format(
									"%s",
									SipChatManage
											.generateRandom(12));
							Log.e(
									"line 440",
									"Gen unicode :: " + mUnicode);
							mfilename = String
									.format(
											"%s",
											System
													.currentTimeMillis());
							Gen_Filename = mfilename + ".png";
							Log.e(
									"line 440",
									"Gen file name :: " + Gen_Filename);
							Gen_Filepath = SipChatManage
									.saveImage(
											bMap,
											Gen_Filename);
							fwd = "";
						}
						catch (Exception e) {
							Gen_Filepath = null; // no stale file of an earlier image: the upload fails and says so
							Log.e(
									"Error reading file",
									e.toString());
						}
						Utils.e(
								"**WG**",
								"val in  ny i mage other z " + selectedImagePath);
						sRemoteParty = remoteFrom;
						// upload image in bg
						String[] arr = new String[] {
								Gen_Filepath,
								sRemoteParty.replaceAll(
										"\\s",
										""),
								mUnicode
						};
						uploadToNetwork = new UploadToNetwork(
								getActivity());
						// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a
						// single thread, so the pool executor lets the upload run beside other
						// tasks; older releases already run execute calls in parallel.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							uploadToNetwork
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											arr);
						}
						else {
							uploadToNetwork
									.execute(arr);
						}
					}
					else {
						sendMessage(fwd);
						fwd = "";
					}
				}

			}
			// Runs for every result code, including a cancelled pick: with no party at all the
			// screen quits through the listener, otherwise the thread is reloaded.
			if (TextUtils
					.isEmpty(remoteFrom)) {
				if (quitListener != null) {
					quitListener
							.onQuit();
				}
			}
			else {
				loadMessageContent();
			}
		}
		else if (requestCode == PICKUP_SIP_PARTICIPANT) {
			if (data != null) {
				String from = data
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				if (from != null) {
					if (from.contains(",")) {
						String[] target = from.split(",");
						Set<String> remoteFromSet = new HashSet<String>();
						Arrays.sort(target);
						for (int i = 0; i < target.length; i++) {
							remoteFromSet.add(target[i]);
						}

						String remote = remoteFromSet.toString();
						remote = remote.replaceAll(
								"\\[",
								"")
								.replaceAll(
										"\\]",
										"");
						if (remote != null && remote.startsWith(",")) {
							remote = remote.replaceFirst(
									",",
									"");
						}
						from = remote;
						String[] numbeArr = from.split(",");
						for (String num : numbeArr) {
							if (remoteFrom != null && !Arrays.asList(remoteFrom.split(",")).contains(num.trim())) {
								remoteFrom = remoteFrom + "," + num;

							}
						}
					}
					else {
						if (remoteFrom != null) {
							if (!Arrays.asList(remoteFrom.split(",")).contains(from)) {
								remoteFrom = remoteFrom + "," + from;
							}
						}
						else {
							remoteFrom = from;
						}
					}

					// A final pass that removes any duplicates the merge let through, keeping the
					// first occurrence of each.
					remoteFrom = deDup(remoteFrom);

					// The picker must supply a "groupname" extra: without it, trim throws and the
					// empty catch skips everything below, including setupFrom.
					try {
						String newnumber = data
								.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
						// participant group name
						String groupName = data.getStringExtra("groupname");
						String oldNumber = data.getStringExtra("OldNumber");
						Settings.GROUP_NAME = groupName.trim();
						// A changed membership replaces remoteFrom with the new list, after
						// trailing commas and spaces are removed from both lists. A control
						// message carrying the group name, the old list and the new list is then
						// sent to the new members through broadcastChatUpdate.
						if (data.getBooleanExtra("isChange", false)) {
							if (oldNumber.endsWith(",")) {
								oldNumber = oldNumber.substring(
										0,
										oldNumber.length() - 1);
							}
							if (newnumber.endsWith(",")) {
								newnumber = newnumber.substring(
										0,
										newnumber.length() - 1);
							}
							newnumber = newnumber.replaceAll(
									"\\s",
									"");
							oldNumber = oldNumber.replaceAll(
									"\\s",
									"");
							remoteFrom = newnumber;
							getArguments(
									newnumber,
									newnumber,
									groupName);
							String update =

							"UPDATE-PARTICIPANTS@##@@##@@##@@##@@##@" + Settings.GROUP_NAME + "@##@@##@@##@@##@@##@" + oldNumber + "@##@@##@@##@@##@@##@" + newnumber + "@##@@##@@##@@##@@##@" + " added new participant.";
							broadcastChatUpdate(update);
							fromText.setText("");

						}
						// The flag was set by the GET_GROUP_INFO branch when GroupDetail asked to
						// add members; here it is consumed and GroupDetail reopens with the
						// updated list. Any pending message selection is dropped first, and the
						// call icon is hidden because the thread is now a group.
						if (AddChatParticipant == true) {
							AddChatParticipant = false;
							if (chatcall_Image != null && chatcall_Image.getVisibility() == View.VISIBLE) {
								chatcall_Image.setVisibility(View.GONE);
							}
							Intent i = new Intent(
									getActivity(),
									GroupDetail.class);
							try {
								if (mAdapter != null && mAdapter.checkDate != null && mAdapter.checkDate.size() > 0) {
									mAdapter.checkDate = null;
									mAdapter.checkBody = null;
								}
								Log.e(
										"**Wg**",
										"**val at re motr*" + remoteFrom);
								i.putExtra(
										"numbers",
										remoteFrom);

								i.putExtra(
										"groupname",
										fullFromText.getText()
												.toString());

								startActivityForResult(
										i,
										GET_GROUP_INFO);
							}
							catch (Exception e) {

							}
						}

						// Passes isload false because loadMessageContent already runs at the end
						// of this branch, so the thread is not loaded twice.
						setupFrom(
								remoteFrom,
								remoteFrom,
								Settings.GROUP_NAME,
								false);
					}
					catch (Exception e) {
					}
				}
				// Runs even when the result held no number, so the title is refreshed from
				// Settings.GROUP_NAME in every case that returned data.
				viewGroup.invalidate();
				fullFromText.setText(Settings.GROUP_NAME);
				if (TextUtils.isEmpty(remoteFrom)) {
					if (quitListener != null) {
						quitListener.onQuit();
					}
				}
				else {
					loadMessageContent();
				}

			}
		}
		else if (requestCode == GET_GROUP_INFO && resultCode == Activity.RESULT_OK) {
			// Get value from GroupDetails(Name,Added participants)
			Settings.GROUP_NAME = data.getStringExtra("groupname");
			Log.e(
					"**WG**",
					"val at result back" + Settings.GROUP_NAME);
			viewGroup.invalidate();
			fullFromText.setText(Settings.GROUP_NAME);
			boolean isChange = data.getBooleanExtra(
					"isChange",
					false);
			boolean add = data.getBooleanExtra(
					"add",
					false);
			boolean isExitGroup = data.getBooleanExtra(
					"isExist",
					false);
			if (isChange == true) {
				String update =
						"UPDATE-GROUP-NAME@##@@##@@##@@##@@##@" + Settings.GROUP_NAME + "@##@@##@@##@@##@@##@" + remoteFrom + "@##@@##@@##@@##@@##@";
				broadcastChatUpdate(update);
			}
			if (add == true) {
				addParticipant();
				AddChatParticipant = true;
			}

			if (isExitGroup == true) {
				getActivity()
						.finish();
			}
		}
		else if (requestCode == SELECT_PICTURE && data != null) {
			Uri selectedImageUri = data
					.getData();

			filemanagerstring = selectedImageUri
					.getPath();

			selectedImagePath = getPath(selectedImageUri);
			if (selectedImagePath != null) {
				Log.e(
						"",
						"selectedImagePath=" + selectedImagePath);
			}
			else {
				System.out.println("selectedImagePath is null");
			}

			if (filemanagerstring != null) {
				Log.e(
						"",
						"filemanagerstring");
			}
			else {
				Log.e(
						"",
						"filemanagerstring is null");
			}

			if (selectedImagePath != null) {
				Log.e(
						"",
						"selectedImagePath is the right one for you!");
				BufferedInputStream buf = null;
				try {
					Bitmap bMap = SipChatManage.resize(selectedImagePath);
					System.out.println("1.................." + buf);
					mUnicode = String.format(
							"%s",
							SipChatManage
									.generateRandom(12));
					Log.e(
							"line 440",
							"Gen unicode :: " + mUnicode);
					mfilename = String
							.format(
									"%s",
									System
											.currentTimeMillis());
					Gen_Filename = mfilename + ".png";
					Log.e(
							"line 440",
							"Gen file name :: " + Gen_Filename);
					Gen_Filepath = SipChatManage
							.saveImage(
									bMap,
									Gen_Filename);
				}
				catch (Exception e) {
					Gen_Filepath = null; // no stale file of an earlier image: the upload fails and says so
					Log.e(
							"Error reading file",
							e.toString());
				}
				String[] arr = new String[] {
						Gen_Filepath,
						sRemoteParty,
						mUnicode
				};
				uploadToNetwork = new UploadToNetwork(
						getActivity());
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					uploadToNetwork
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									arr);
				}
				else {
					uploadToNetwork
							.execute(arr);
				}

			}
			else
				Log.e(
						"",
						"filemanagerstring is the  not right one for you!");
		}
		else if (resultCode == Activity.RESULT_OK && data != null && requestCode == 3) {
			Log.e(
					"Error reading file",
					"SELECT_PICTURE_CAMERA");
			Bitmap bMap = (Bitmap) data.getExtras()
					.get("data");
			Log.e(
					"MakeMachine",
					"ba=" + bMap);
			mUnicode = String.format(
					"%s",
					SipChatManage
							.generateRandom(12));
			Log.e(
					"line 496",
					"Gen unicode :: " + mUnicode);
			mfilename = String.format(
					"%s",
					System
							.currentTimeMillis());
			Gen_Filename = mfilename + ".png";
			Gen_Filepath = SipChatManage
					.saveImage(
							bMap,
							Gen_Filename);
			String[] arr = new String[] {
					Gen_Filepath,
					sRemoteParty,
					mUnicode
			};
			uploadToNetwork = new UploadToNetwork(
					getActivity());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				uploadToNetwork
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								arr);
			}
			else {
				uploadToNetwork
						.execute(arr);
			}
		}

		else if (requestCode == SELECT_VIDEO && data != null) {
			Uri selectedImageUri = data
					.getData();

			filemanagerstring = selectedImageUri
					.getPath();

			selectedVideoPath = getPath(selectedImageUri);
			if (selectedVideoPath != null) {
				Utils.e(
						"",
						"selectedVideoPath=" + selectedVideoPath);
			}
			else {
				System.out.println("selectedVideoPath is null");
			}

			if (filemanagerstring != null) {
				Utils.e(
						"",
						"filemanagerstring");
			}
			else {
				Utils.e(
						"",
						"filemanagerstring is null");
			}

			if (selectedVideoPath != null) {
				Utils.e(
						"",
						"selectedVideoPath is the right one for you!");
				try {

					mUnicode = String.format(
							"%s",
							SipChatManage
									.generateRandom(12));
					Utils.e(
							"line 440",
							"Gen unicode :: " + mUnicode);
					mfilename = String
							.format(
									"%s",
									System
											.currentTimeMillis());
					Gen_Filename = mfilename + ".mp4";
					Settings.VideoUploadName = mfilename + ".mp4";
					Utils.e(
							"line 440",
							"Gen file name :: " + Gen_Filename);
					boolean copied = SipChatManage
							.copyFile(
									selectedVideoPath,
									Gen_Filename);
					Log.e(
							Gen_Filepath,
							"Boolean" + copied);
				}
				catch (Exception e) {
					Utils.e(
							"Error reading file",
							e.toString());
				}
				Utils.e(
						"**WG**",
						"val in  ny Video other z " + selectedVideoPath);
				Utils.e(
						"**WG**",
						"val in  ny Video other z " + Gen_Filename);
				String[] arr = new String[] {
						Gen_Filename,
						sRemoteParty,
						mUnicode
				};
				uploadToNetworkVideo = new UploadToNetworkVideo(
						getActivity());
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					uploadToNetworkVideo
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									arr);
				}
				else {
					uploadToNetworkVideo
							.execute(arr);
				}

			}
		}

		// The results of both pickers are handled here alone and are not passed on to the
		// superclass; all other request codes are passed on as well.
		if (requestCode != PICKUP_SIP_URI && requestCode != PICKUP_SIP_PARTICIPANT) {
			super.onActivityResult(
					requestCode,
					resultCode,
					data);
		}
	}

	/**
	 * Removes repeated entries from a comma list and keeps first-seen order. For example "a,b,a"
	 * gives the set [a, b], toString "[a, b]", the regex strips the brackets and the final replace
	 * turns ", " into ",", giving "a,b". Entries are compared exactly, so "b" and " b" both
	 * survive, and the input must not be null.
	 */
	public static final String
			deDup(
					String s) {
		return new LinkedHashSet<String>(
				Arrays.asList(
						s.split(
								","))).toString().replaceAll(
				"(^\\[|\\]$)",
				"").replace(
				", ",
				",");
	}

	/**
	 * Handles three kinds of broadcast: a group rename reloads the title for the current members;
	 * a contact or presence refresh updates the status line of a one-to-one thread; a participant
	 * change moves the thread to the new member list.
	 */
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void
				onReceive(
						Context context,
						Intent intent) {
			if (intent.getAction().contains(
					UPDATE_GROUPBroadcast)) {
				if (fullFromText != null) {
					if (remoteFrom != null && remoteFrom.length() > 0) {
						// The title is reloaded from stored data for the current key, not taken
						// from the intent; the toast only shows while the fragment is visible and
						// the sender's name is known.
						String groupName = SipChatManage.getGroupName(
								context,
								remoteFrom);
						if (groupName != null && groupName.length() > 0) {
							String name = intent.getStringExtra("sender");
							// The raw sender extra is shown unless it matches a contact, in which
							// case the contact's display name replaces it.
							NgnContact contact = NGNContacts.getfromALLNgnContact(name);
							if (contact != null) {
								name = contact.getmDisplayName();
							}
							Settings.GROUP_NAME = groupName;// change value in group name
							fullFromText.setText(Settings.GROUP_NAME);
							if (isVisible() && name != null) {
								Toast.makeText(
										context,
										name + " change group name as " + Settings.GROUP_NAME,
										Toast.LENGTH_LONG)
										.show();
							}
						}
					}
				}
			}
			else if ((intent.getAction().equalsIgnoreCase("com.bzzAPP.REFRESH_PRESENCE") || intent.getAction().equalsIgnoreCase("com.bzzAPP.update_contacts"))
					&& remoteFrom != null && !remoteFrom.trim().contains(",") && fromText != null) {
				// Only app users get a status line: "Online" while their current status is true,
				// otherwise their last-seen text. Other contacts and unknown numbers get an empty
				// line.
				NgnContact contact = NGNContacts.getNgnContact(remoteFrom);
				if (contact != null) {
					long id = contact.getmId();
					if (contact.isAppUser()) {
						if (contact.getStatusCurrent() == true) {

							fromText.setText("Online");
						}
						else {
							fromText.setText(contact.getOfftime());
						}
					}

					else {
						fromText.setText("");
					}
				}
				else {
					fromText.setText("");
				}

			}
			else if (intent.getAction().equalsIgnoreCase(UPDATE_PARTICIPANTBroadcast)) {

				String name = intent.getStringExtra("sender");
				String oldNumber = intent.getStringExtra("old");
				// The sender must include the "old", "new" and "state" extras: these calls run
				// before the try block, so a missing one throws out of onReceive.
				oldNumber = oldNumber.replaceAll(
						"\\s",
						"");
				String newNumber = intent.getStringExtra("new");
				newNumber = newNumber.replaceAll(
						"\\s",
						"");
				String state = intent.getStringExtra("state");
				String removeNumber = null;
				if (state.equalsIgnoreCase(GroupDetail.removeParticipantString)) {
					removeNumber = intent.getStringExtra("removeNumber");
				}
				if (remoteFrom != null) {
					remoteFrom = remoteFrom.replaceAll(
							"\\s",
							"");
				}
				try {
					// Acts only when the broadcast's old list equals the thread on screen,
					// ignoring whitespace and case, so updates for other groups leave this screen
					// alone.
					if (remoteFrom != null && remoteFrom.length() > 0 && fullFromText != null && fromText != null && oldNumber != null && oldNumber.length() > 0 && oldNumber.trim().equalsIgnoreCase(remoteFrom.trim())) {
						NgnContact senderContact = NGNContacts.getNgnContact(name);
						if (senderContact != null) {
							name = senderContact.getmDisplayName();
						}
						sRemoteParty = newNumber;
						remoteFrom = newNumber;
						if (removeNumber != null) {
							NgnContact removedContact = NGNContacts.getNgnContact(removeNumber);
							if (removedContact != null) {
								removeNumber = removedContact.getmDisplayName();
							}
						}
						// A single old number means a one-to-one thread has just become a group,
						// so the default title is applied and the status line cleared.
						if (!oldNumber.contains(",")) {
							Settings.GROUP_NAME = Default_GroupName;
							fullFromText.setText(Settings.GROUP_NAME);
							fromText.setText("");
						}
						String toastStr;
						if (removeNumber != null) {
							toastStr = removeNumber + state + name;
						}
						else {
							toastStr = name + state;
						}
						Toast.makeText(
								context,
								toastStr,
								Toast.LENGTH_LONG)
								.show();
						// setupFrom retargets the header and reloads the thread; the finally block
						// reloads again, so the list follows the new member list even if setupFrom
						// throws.
						try {
							getArguments(
									newNumber,
									newNumber,
									Settings.GROUP_NAME);
							setupFrom(
									newNumber,
									newNumber,
									Settings.GROUP_NAME);

							onCreateLoader(
									0,
									getArguments(
											newNumber,
											newNumber,
											Settings.GROUP_NAME));

						}
						catch (Exception e) {}
						finally {
							loadMessageContent();
						}
					}

				}
				catch (Exception e) {
				}
			}

		}

	};

	/**
	 * Turns the binder into an ISipService proxy on connect and drops it on disconnect, so sends
	 * after that find a null service.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void
				onServiceConnected(
						ComponentName className,
						IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		public void
				onServiceDisconnected(
						ComponentName className) {
			service = null;
		}
	};

	/**
	 * Sends a control text as an ordinary message to remoteFrom through the selected account. It
	 * does nothing without an account or when the account id is -1, and any failure, including a
	 * null service, is swallowed.
	 */
	void broadcastChatUpdate(String update)
	{
		SipProfile acc = accountChooserButton
				.getSelectedAccount();
		if (update != null && acc != null) {
			try {
				if (acc.id != -1) {
					service.sendMessage(
							update,
							remoteFrom,
							(int) acc.id);
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Builds the argument bundle that onViewCreated reads, under the keys "contact", "sender" and
	 * "full_sender"; it returns an empty bundle when from is null. It is static with three
	 * parameters, so it does not hide the fragment's own no-argument getArguments, which
	 * loadMessageContent uses.
	 */
	public static Bundle
			getArguments(
					String from,
					String fromFull,
					String gname) {
		Bundle args = new Bundle();
		if (from != null) {
			args.putString(
					"contact",
					gname);
			args.putString(
					"sender",
					from);
			args.putString(
					"full_sender",
					fromFull);
		}

		return args;
	}

	/**
	 * Points the screen at a new party. It sets remoteFrom and a whitespace-free sRemoteParty,
	 * fills the title and status line, shows the call icon only for a single number, loads the
	 * thread and marks it as the viewed thread.
	 */
	private void
			setupFrom(
					String from,
					String fullFrom,
					String contact) {

		// Runs before the null check, so even a null party resets the avatar to "?".
		getPhoto(from);
		if (from == null) {
			return;
		}

		remoteFrom = from;
		sRemoteParty = remoteFrom.replaceAll(
				"\\s",
				"");
		// The displayed number is normalised and its dashes removed; the same value is used for
		// the contact lookup and the title.
		String num = Utils
				.getNormalizedNumber(
						SipUri
								.getDisplayedSimpleContact(
										remoteFrom))
				.replace(
						"-",
						"");
		if (from.contains(",")) {
			fromText.setText(contact);
			chatcall_Image.setVisibility(View.GONE);
		}
		else {
			fromText.setText(num);
			chatcall_Image.setVisibility(View.VISIBLE);
		}

		// For a single number the title is the contact's name, or the number with a plus sign when
		// no contact matches, in which case the status line is cleared. For a group the title is
		// the contact argument and the status line is empty.
		if (!from.contains(",")) {

			CallerInfo callerInfo = NGNContacts
					.getContactName(
							num,
							getActivity());
			if (callerInfo != null && callerInfo.contactExists) {
				fullFromText.setText(callerInfo.name);
			}
			else {
				fullFromText.setText(Utils
						.getNumberwithPlus(num));
				fromText.setText("");

			}
			chatcall_Image.setVisibility(View.VISIBLE);
		}
		else {
			fullFromText.setText(contact);
			fromText.setText("");
			chatcall_Image.setVisibility(View.GONE);
		}
		// Runs for groups as well; the last-seen or "Online" text then overwrites the status line
		// whenever the lookup matches an app user.
		NgnContact ngnContact = NGNContacts.getNgnContact(remoteFrom);
		if (ngnContact != null && ngnContact.isAppUser()) {
			if (ngnContact.getStatusCurrent() == false)
				fromText.setText(ngnContact.getOfftime());
			else
				fromText.setText("Online");

		}

		loadMessageContent();

		// Clear any existing notification
		notifications.setViewingMessageFrom(remoteFrom);
	}

	/**
	 * Same flow as the three-argument form, but it leaves the call icon alone, looks up status
	 * only for a single number (groups get an empty line), and loads messages only when isload is
	 * true.
	 */
	private void
			setupFrom(
					String from,
					String fullFrom,
					String contact,
					boolean isload) {

		getPhoto(from);
		if (from == null) {
			return;
		}

		remoteFrom = from;
		sRemoteParty = remoteFrom.replaceAll(
				"\\s",
				"");
		String num = Utils
				.getNormalizedNumber(
						SipUri
								.getDisplayedSimpleContact(
										remoteFrom))
				.replace(
						"-",
						"");
		if (from.contains(",")) {
			fromText.setText(contact);
		}
		else {
			fromText.setText(num);
		}
		Log.e(
				"*WG*",
				contact + "---val at remottefrom in setUpfrom" + remoteFrom);
		if (!from.contains(",")) {

			CallerInfo callerInfo = NGNContacts
					.getContactName(
							num,
							getActivity());
			if (callerInfo != null && callerInfo.contactExists) {
				fullFromText.setText(callerInfo.name);
			}
			else {
				fullFromText.setText(Utils
						.getNumberwithPlus(num));
				fromText.setText("");

			}
		}
		else {
			fullFromText.setText(contact);
			fromText.setText("");
		}
		if (remoteFrom != null && !remoteFrom.contains(",")) {

			NgnContact ngnContact = NGNContacts.getNgnContact(remoteFrom);
			if (ngnContact != null && ngnContact.isAppUser()) {
				if (ngnContact.getStatusCurrent() == false)
					fromText.setText(ngnContact.getOfftime());
				else
					fromText.setText("Online");

			}
		}
		else
			fromText.setText("");
		if (isload)
			loadMessageContent();

		// Clear any existing notification
		notifications.setViewingMessageFrom(remoteFrom);
	}

	/**
	 * Restarts loader 0, whose query comes from remoteFrom, not from the bundle passed in, and
	 * then marks as read every stored message whose sender column equals remoteFrom. For a group
	 * that is the whole comma list.
	 */
	private void loadMessageContent() {
		LoaderManager lm = getLoaderManager();
		lm.restartLoader(
				0,
				getArguments(),
				this);

		// Mark current messages from this sender as read
		String from = remoteFrom;
		if (!TextUtils.isEmpty(from)) {
			ContentValues args = new ContentValues();
			args.put(
					"read",
					true);
			String[] whereArgs = new String[] {
				from
			};

			getActivity()
					.getContentResolver()
					.update(
							SipMessage.MESSAGE_URI,
							args,
							"sender=?",
							whereArgs);
		}
	}

	/**
	 * Opens the contact picker in new-thread mode; the "none" extras tell it there is no current
	 * party or group, and its result arrives as PICKUP_SIP_URI.
	 */
	private void chooseSipUri() {
		oldNumberUser = null;
		Intent pickupIntent = new Intent(
				getActivity(),
				SipChatUser.class);
		pickupIntent.putExtra(
				"type",
				false);
		pickupIntent.putExtra(
				"remoteNumber",
				"none");
		pickupIntent.putExtra(
				"groupname",
				"none");
		startActivityForResult(
				pickupIntent,
				PICKUP_SIP_URI);
	}

	/**
	 * Opens the picker in add-members mode with the current list and group name; a one-to-one
	 * thread first gets the default group title. Settings.GROUP_NAME must not be null here,
	 * because it is trimmed.
	 */
	public void addParticipant() {
		if (remoteFrom != null && !remoteFrom.trim().contains(",")) {
			Settings.GROUP_NAME = Default_GroupName;
		}

		oldNumberUser = remoteFrom;
		Intent pickupIntent = new Intent(
				getActivity(),
				SipChatUser.class);
		pickupIntent.putExtra(
				"type",
				true);
		pickupIntent.putExtra(
				"remoteNumber",
				remoteFrom);
		pickupIntent.putExtra(
				"groupname",
				Settings.GROUP_NAME.trim());
		startActivityForResult(
				pickupIntent,
				PICKUP_SIP_PARTICIPANT);
	}

	/**
	 * Sends the trimmed text, with a marker and a fresh 32-character id appended, to remoteFrom.
	 * It does nothing without a service, without an account or for blank text, and the input is
	 * cleared after each attempted send.
	 */
	private void
			sendMessage(
					String content) {
		if (service != null) {
			// Whitespace is removed from the shared key itself, so later lookups and the loader
			// see the compact list.
			remoteFrom = remoteFrom.replaceAll(
					"\\s",
					"");
			SipProfile acc = accountChooserButton
					.getSelectedAccount();

			try {

				if (acc != null) {

					String textToSend = content.trim();
					if (!TextUtils.isEmpty(textToSend)) {
						viewGroup.invalidate();
						String num = SipUri
								.getDisplayedSimpleContact(remoteFrom)
								.replace(
										"-",
										"");
						if (!remoteFrom.contains(",")) {
							CallerInfo callerInfo = NGNContacts
									.getContactName(
											remoteFrom,
											getActivity());
							if (callerInfo != null && callerInfo.contactExists) {
								fullFromText.setText(callerInfo.name);
							}
							else {
								fullFromText.setText(num);

							}
						}
						else {
							// For groups the header title is restored from Settings.GROUP_NAME
							// only while the status line shows the default group name.
							if (fromText.getText().toString().equalsIgnoreCase(Default_GroupName))
								fullFromText.setText(Settings.GROUP_NAME);
						}
						String unique_id = SipChatManage.generateRandom(32);
						if (remoteFrom.contains(",")) {
							// A trailing comma is dropped so the member list appended below has no
							// empty last entry.
							if (remoteFrom.endsWith(",")) {
								remoteFrom = remoteFrom.substring(
										0,
										remoteFrom.length() - 1);
							}

							// Group messages carry, after the marker and id, the header title, the
							// own user name and the member list, each after the separator; the
							// text "hi" to "a,b" ends with the title, the user name and then
							// "a,b".
							textToSend +=
									"@@I#@@#N#@@#F#@@#O@@" + unique_id + "@#9#@@#9#@".trim() + fullFromText.getText()
											.toString() + "@#9#@@#9#@".trim() + Settings.USER_NAME.trim() + "@#9#@@#9#@".trim() + remoteFrom;
						}
						else {
							textToSend +=
									"@@I#@@#N#@@#F#@@#O@@" + unique_id;
						}

						// Normalised SIP numbers go through the service with the account id; any
						// other number goes out as SMS, and only when the SMS setting is on,
						// otherwise a toast says the feature is off.
						if (Utils.isSipNumber(Utils.getNormalizedNumber(remoteFrom))) {
							service.sendMessage(
									textToSend,
									remoteFrom,
									(int) acc.id);
						}
						else {
							if (Utils
									.getSMSState(getActivity())) {
								SMSService.sendSMS(
										getActivity(),
										remoteFrom,
										textToSend);
							}
							else {
								Toast
										.makeText(
												getActivity(),
												"SMS feature was turned off",
												Toast.LENGTH_LONG)
										.show();
							}
						}

						bodyInput.getText()
								.clear();
					}
				}
			}
			catch (RemoteException e) {
				Log.e(
						THIS_FILE,
						"Not able to send message");
			}
		}
	}

	/**
	 * Flips the emoji frame and opens or closes the drawer by clicking its handle, so both change
	 * together; callers read slider.isShown to learn which state they are in.
	 */
	void onEmotionEvent() {
		if (frameLayout.getVisibility() == View.VISIBLE) {
			frameLayout.setVisibility(View.GONE);

		}
		else {
			frameLayout.setVisibility(View.VISIBLE);
		}

		slideBtn.performClick();
	}

	public void
			onClick(
					View v) {
		// Call options are offered only for a single number while the network is up. A number
		// already saved as a contact gets three entries; any other number gets "Add contact"
		// first, making four. The free call entry is enabled only for an online contact with a SIP
		// number.
		if (v.getId() == R.id.subject || v.getId() == R.id.image_arrow) {
			if (remoteFrom != null && !remoteFrom.trim().contains(",") && fromText != null
					&& Utils.isNetworkAvailable(getActivity())) {
				boolean freeCallStatus = false;
				NgnContact ngnContact = NGNContacts
						.getNgnContact(remoteFrom.trim());
				boolean addContact = false;
				if (NGNContacts.getContactbyNumber(remoteFrom.trim()) != null)
					addContact = true;

				if (ngnContact != null && Utils.isSipNumber(Utils.getNormalizedNumber(remoteFrom.trim())) && ngnContact.getStatusCurrent() == true)
					freeCallStatus = true;

				Utils.CustomAlertListItem[] option = null;
				int statusDrawable = freeCallStatus ? R.drawable.ic_bzz_online_call : R.drawable.ic_bzz_off_call;
				if (addContact)
					option = new Utils.CustomAlertListItem[] {

							new Utils.CustomAlertListItem(getResources().getString(R.string.free_hd_call), statusDrawable, freeCallStatus),
							new Utils.CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0, true),
							new Utils.CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm, true) };
				else
					option = new Utils.CustomAlertListItem[] {
							new Utils.CustomAlertListItem(getResources().getString(R.string.add_contact), R.drawable.add, false),
							new Utils.CustomAlertListItem(getResources().getString(R.string.free_hd_call), statusDrawable, freeCallStatus),
							new Utils.CustomAlertListItem(getResources().getString(R.string.call_through_bzz), 0, true),
							new Utils.CustomAlertListItem(getResources().getString(R.string.call_through_gsm), R.drawable.ic_bzz_gsm, true) };

				// The normalised number is passed without its plus sign.
				String number = Utils.getNormalizedNumber(remoteFrom).replace("+", "");

				Utils.call_Contact(option, service, getActivity(), number, freeCallStatus);
			}
		}
		else if (v.getId() == R.id.send_button) {
			try {
				sendMessage(bodyInput.getText()
						.toString());
			}
			catch (Exception e) {
			}
			finally {
				// Send errors are ignored, but the emoji drawer is closed either way.
				if (slider.isShown())
					onEmotionEvent();

			}

		}
		else if (v.getId() == R.id.back) {
			getActivity().finish();
		}
		else if (v.getId() == R.id.new_group) {

			addParticipant();

		}
		else if (v.getId() == R.id.attachments) {
			// Needs a network; while an earlier image upload is still running, a busy dialog is
			// shown instead of the picker.
			if (Utils.isNetworkAvailable(getActivity())) {
				if (uploadToNetwork == null) {
					Editable etext = bodyInput.getText();
					Selection.setSelection(
							etext,
							bodyInput
									.getText()
									.toString()
									.length());
					DialogUpload();
				}
				else {
					Utils.showOkDialog(
							"Uploading image in progress.",
							getActivity());
				}
			}
			else {
				Utils.showInternetErrorMessage(getActivity());
			}
		}
		else if (v.getId() == R.id.emotionButton) {
			// The drawer state is read before the toggle: opening the panel hides the keyboard,
			// and closing it brings the keyboard back to the text field.
			if (!slider.isShown())
				imm.hideSoftInputFromWindow(
						v.getWindowToken(),
						0);
			else
				imm.showSoftInput(
						bodyInput,
						0);
			Log.e(
					"",
					" emotion button");
			onEmotionEvent();

		}
		else if (v.getId() == R.id.del) {
			Delete.setText("Delete");
			try {
				if (mAdapter != null) {
					Utils.e(
							"",
							" Delete button Adapter not null");
					if (mAdapter.checkBody != null && mAdapter.checkDate != null && mAdapter.checkBody
							.size() > 0 && mAdapter.checkBody.size() == mAdapter.checkDate.size()) {
						for (int i = 0; i < mAdapter.checkBody.size(); i++) {
							getActivity()
									.getContentResolver()
									.delete(
											SipMessage.MESSAGE_ID_URI_BASE,
											"date=?  AND body=?",
											new String[] {
													String
															.valueOf(mAdapter
																	.checkDate
																	.get(i)),
													String
															.valueOf(mAdapter
																	.checkBody
																	.get(i))
											});

						}
					}
				}
			}
			catch (Exception e) {
			}
			finally {
				// Whatever happened above, selection mode ends: the edit check is cleared, the
				// info check set, both selections dropped and the list redrawn.
				editChecktxt.setChecked(false);
				infoChecktxt.setChecked(true);
				mAdapter.checkBody = null;
				mAdapter.checkDate = null;
				Delete.setVisibility(View.GONE);
				if (mAdapter.checkDate != null) {
					Utils.e(
							"",
							"----- Check Date not NUll---------");

				}
				mAdapter.notifyDataSetChanged();
			}
		}
		else if (v.getId() == R.id.delete) {

			// Toggles edit mode: entering it shows the Delete button and unchecks info, and
			// leaving it hides the button; the list is refreshed either way.
			if (editChecktxt.isChecked() == true) {
				editChecktxt.setChecked(false);
				Delete.setVisibility(View.GONE);
			}
			// check or uncheck conditions
			else {
				editChecktxt.setChecked(true);
				infoChecktxt.setChecked(false);

				Delete.setVisibility(View.VISIBLE);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (v.getId() == R.id.info) {
			// Opens group details with the current list, title and contact image, for a result
			// under GET_GROUP_INFO. Any pending selection is dropped first, and the edit mode is
			// reset afterwards.
			Intent i = new Intent(
					getActivity(),
					GroupDetail.class);
			try {
				if (mAdapter != null && mAdapter.checkDate != null && mAdapter.checkDate.size() > 0) {
					mAdapter.checkDate = null;
					mAdapter.checkBody = null;
				}
				i.putExtra(
						"numbers",
						remoteFrom);
				i.putExtra(
						"groupname",
						fullFromText.getText()
								.toString());
				i.putExtra(
						"Image",
						contactImageUrl);
				startActivityForResult(
						i,
						GET_GROUP_INFO);

			}
			catch (Exception e) {
			}
			finally {
				editChecktxt.setChecked(false);
				infoChecktxt.setChecked(true);
				Delete.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Grid position of the last chosen emoji, or -1 before any choice.
	 */
	int index = -1;

	/**
	 * Appends the emoji at grid position pos to the trimmed input, sets the text again through
	 * getChatSimpletext and moves the caret to the end. Because of the trim, "hi " plus an emoji
	 * becomes "hi" directly followed by it.
	 */
	private synchronized void
			insertEmoji(
					int pos) {
		emojis = new CustomEmojis(
				getActivity());
		index = pos;

		if (index != -1) {

			int position = bodyInput.getText()
					.length();
			String str = bodyInput.getText()
					.toString()
					.trim();
			str = str + CustomEmojis.emojis[index];

			bodyInput.setText(SipChatManage
					.getChatSimpletext(
							getActivity(),
							str));

			position = bodyInput.getText()
					.length();
			Editable etext = bodyInput.getText();
			Selection.setSelection(
					etext,
					bodyInput
							.getText()
							.toString()
							.length());

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Groups get "Group Info" as the first item, single threads get the call item; the handlers
	 * below test every label with contains, so one tap can only run the branches whose text
	 * matches.
	 */
	private void chatoption() {
		if (remoteFrom.contains(",")) {
			option = new String[] {
					"Group Info",
					"Send Photo",
					"Delete",
					"Home",
					"Cancel"
			};
		}
		else {
			option = new String[] {
					getResources().getString(R.string.call_through_bzz),
					"Send Photo",
					"Delete",
					"Home",
					"Cancel"
			};
		}

		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
				getActivity());
		dialogbuilder
				.setTitle(R.string.app_name);
		dialogbuilder
				.setIcon(R.drawable.client_icon_new);
		dialogbuilder
				.setItems(
						option,
						new DialogInterface.OnClickListener() {
							public void
									onClick(
											DialogInterface dialog,
											int which) {
								if (option[which]
										.contains(
												getResources().getString(R.string.call_through_bzz))) {
									// Calls through the parent activity held in
									// Settings.sipParent, with separators removed from
									// sRemoteParty, and only when that party is non-blank.
									if (Utils.isNetworkAvailable(getActivity())) {
										if (sRemoteParty != null && sRemoteParty.trim().length() > 0)
											((SipHome) Settings.sipParent)
													.callContact(PhoneNumberUtils.stripSeparators(sRemoteParty), getActivity());
										dialog.cancel();
									}
									else {
										Utils.showInternetErrorMessage(getActivity());
									}
								}

								if (option[which]
										.contains("Video Call")) {
								}
								if (option[which]
										.contains("Send Photo")) {
									try {
										if (Utils.isNetworkAvailable(getActivity())) {
											if (uploadToNetwork == null) {

												Editable etext = bodyInput.getText();
												Selection
														.setSelection(
																etext,
																bodyInput
																		.getText()
																		.toString()
																		.length());
												DialogUpload();
											}
											else {
												Utils.showOkDialog(
														"Uploading image in progress.",
														getActivity());
											}
										}
										else {
											Utils.showInternetErrorMessage(getActivity());
										}
									}
									catch (Exception e) {
									}
									finally {
										dialog.cancel();
									}
								}
								if (option[which]
										.contains("Send Video")) {
									try {
										if (Utils.isNetworkAvailable(getActivity())) {

											Editable etext = bodyInput.getText();
											Selection
													.setSelection(
															etext,
															bodyInput
																	.getText()
																	.toString()
																	.length());
											DialogUploadV();
										}
										else {
											Utils.showInternetErrorMessage(getActivity());
										}
									}
									catch (Exception e) {
									}
									finally {
										dialog.cancel();
									}
								}
								// Opens the launcher with a home-category main intent in a new
								// task, so the thread is left running behind it.
								if (option[which]
										.contains("Home")) {

									Intent startMain = new Intent(
											Intent.ACTION_MAIN);
									try {
										startMain
												.addCategory(Intent.CATEGORY_HOME);
										startMain
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(startMain);

									}
									catch (Exception e) {
									}
									finally {
										dialog.cancel();
									}
								}
								if (option[which]
										.contains("Group Info")) {
									Intent i = new Intent(
											getActivity(),
											GroupDetail.class);
									try {
										i.putExtra(
												"numbers",
												remoteFrom);
										i.putExtra(
												"groupname",
												fullFromText.getText()
														.toString());

										startActivityForResult(
												i,
												GET_GROUP_INFO);
									}
									catch (Exception e) {
									}
									finally {
										dialog.cancel();
									}

								}
								if (option[which]
										.contains("Cancel")) {
									dialog.cancel();
								}
								// Shows the Delete button directly, without switching the edit
								// check on.
								if (option[which]
										.contains("Delete")) {
									Delete.setVisibility(View.VISIBLE);
									mAdapter.notifyDataSetChanged();
									dialog.cancel();

								}
							}
						});
		AlertDialog alertDialog = dialogbuilder
				.create();
		alertDialog.show();
	}

	/**
	 * Offers image sources by index: 0 opens the camera (result code 3), 1 opens a gallery chooser
	 * (SELECT_PICTURE), and 2 cancels. The input text is cleared before either picker opens.
	 */
	private void DialogUpload() {
		String[] fileoption = {
				"Capture",
				"Gallery",
				"Cancel"
		};

		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
				getActivity());
		dialogbuilder
				.setTitle("Image attachment");
		dialogbuilder
				.setItems(
						fileoption,
						new DialogInterface.OnClickListener() {
							public void
									onClick(
											DialogInterface dialog,
											int which) {
								if (which == 0) {
									try {
										bodyInput.getText()
												.clear();
										Intent i = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										i.putExtra(
												"return-data",
												true);
										startActivityForResult(
												i,
												3);

									}
									catch (Exception e) {
									}
									finally {
										dialog.cancel();
									}
								}
								if (which == 1) {
									try {
										bodyInput.getText()
												.clear();
										pickIntent = new Intent();
										pickIntent.setType("image/*");
										pickIntent.setAction(Intent.ACTION_GET_CONTENT);
										pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
										pickIntent.putExtra(
												"scale",
												true);
										pickIntent.putExtra(
												"noFaceDetection",
												true);

										// Always open the chooser dialog
										startActivityForResult(
												Intent.createChooser(
														pickIntent,
														"Select Picture"),
												SELECT_PICTURE);
									}
									catch (Exception e) {
									}
									finally {
										pickIntent = null;
										dialog.cancel();
									}
								}

								if (which == 2) {
									dialog.cancel();
								}

							}
						});
		AlertDialog alertDialog = dialogbuilder
				.create();
		alertDialog.show();
	}

	@Override
	public void onStart() {
	 
		super.onStart();
	}

	
	/**
	 * Offers only the gallery for videos, with results under SELECT_VIDEO; unlike the image
	 * dialog, nothing here checks for an upload already running.
	 */
	private void DialogUploadV() {
		String[] fileoption = { "Gallery", "Cancel" };

		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
				getActivity());
		dialogbuilder.setTitle("Video attachment");
		dialogbuilder.setItems(fileoption, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if (which == 0) {
					try {
						bodyInput.getText().clear();
						pickIntent = new Intent();
						pickIntent.setType("video/*");
						pickIntent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(Intent.createChooser(pickIntent,
								"Select Video"), SELECT_VIDEO);

						pickIntent = null;
					} catch (Exception e) {
					} finally {
						dialog.cancel();
					}
				}

				if (which == 1) {
					dialog.cancel();
				}

			}
		});
		AlertDialog alertDialog = dialogbuilder.create();
		alertDialog.show();
	}


	/**
	 * Resolves a content URI to a file path through the media DATA column; it returns null when
	 * the query gives no cursor or the provider has no such column.
	 */
	public String
			getPath(
					Uri uri) {
		String[] projection = {
			MediaStore.Images.Media.DATA
		};
		Cursor cursor = getActivity()
				.getContentResolver()
				.query(
						uri,
						projection,
						null,
						null,
						null);
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0)
			return null; // a document provider that names no file path
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Runs on the upload task's worker thread. It posts the file as image/png, with "username"
	 * (the recipient list passed by the callers) and "unicode" fields, to API_URL plus
	 * "uploads.php", and returns the last reply line or rethrows any failure.
	 */
	public String
			executeMultipartPost(
					String sourceFileUri,
					String username,
					String unicode)
					throws Exception {
		try {
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost postRequest = new HttpPost(
					Settings.API_URL + "uploads.php");
			File file = new File(sourceFileUri);
			ContentBody cbFile = new FileBody(
					file,
					"image/png");
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.isChunked();
			reqEntity.addPart(
					"file",
					cbFile);
			FormBodyPart usernamePart = new FormBodyPart(
					"username",
					new StringBody(
							username));
			reqEntity.addPart(usernamePart);

			FormBodyPart unicodePart = new FormBodyPart(
					"unicode",
					new StringBody(
							unicode));
			reqEntity.addPart(unicodePart);

			postRequest
					.setEntity(reqEntity);
			HttpResponse response = httpClient
					.execute(postRequest);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							response.getEntity()
									.getContent()));
			String line = null;
			// Each reply line overwrites mUnicode, so only the last line is tested for "success"
			// and returned.
			while ((line = in
					.readLine()) != null) {
				System.out.println(line);
				mUnicode = line;
			}
			if (mUnicode.contains("success")) {
				// The marker message holds the word, the recipient list, the upload id and
				// Gen_Filename, all joined by the separator; ImageClickDialog and the forward
				// branch split it in that order.
				final String result = "ImageFile" + "@@!@!!@!@@" + username + "@@!@!!@!@@" + unicode + "@@!@!!@!@@" + Gen_Filename;

				// sendMessage touches views, so the marker message is posted to the UI thread.
				getActivity()
						.runOnUiThread(
								new Runnable() {
									public void
											run() {
										sendMessage(result);

									}
								});

			}
			return mUnicode; // the server's reply
		}

		catch (Exception e) {

			throw e;
		}
		finally {
			// The media folder is reloaded after every attempt, whether it succeeded or failed.
			System.gc();
			SipChatManage.loadFolder();

		}

	}

	/**
	 * Same upload as executeMultipartPost but as video/mp4 with a "VideoFile" marker; the file
	 * comes from ImageFolderPath plus Settings.VideoUploadName, and sourceFileUri is not read.
	 */
	public String
			executeMultipartPostVideo(
					String sourceFileUri,
					String username,
					String unicode)
					throws Exception {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(
					Settings.API_URL + "uploads.php");
			File file = new File(Settings.ImageFolderPath + Settings.VideoUploadName);
			ContentBody cbFile = new FileBody(
					file,
					"video/mp4");
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.isChunked();
			reqEntity.addPart(
					"file",
					cbFile);
			FormBodyPart usernamePart = new FormBodyPart(
					"username",
					new StringBody(
							username));
			reqEntity.addPart(usernamePart);

			FormBodyPart unicodePart = new FormBodyPart(
					"unicode",
					new StringBody(
							unicode));
			reqEntity.addPart(unicodePart);

			postRequest
					.setEntity(reqEntity);
			HttpResponse response = httpClient
					.execute(postRequest);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							response.getEntity()
									.getContent()));
			String line = null;
			while ((line = in
					.readLine()) != null) {
				System.out.println(line);
				mUnicode = line;
			}
			if (mUnicode.contains("success")) {
				final String result = "VideoFile" + "@@!@!!@!@@" + username + "@@!@!!@!@@" + unicode + "@@!@!!@!@@" + Gen_Filename;

				getActivity()
						.runOnUiThread(
								new Runnable() {
									public void
											run() {
										sendMessage(result);
									}
								});
			}
			return mUnicode; // the server's reply
		}

		catch (Exception e) {

			throw e;
		}
		finally {
			System.gc();
			SipChatManage.loadFolder();

		}

	}

	/**
	 * Shows the progress bar and runs executeMultipartPost with the path, recipient and id.
	 * doInBackground turns any exception into null, so a null result means failure.
	 */
	public class UploadToNetwork extends AsyncTask<String, Void, String> {

		Context mContext = null;

		public UploadToNetwork(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled(String result) {
			super
					.onCancelled(result);
			progressBar.setVisibility(View.GONE);
		}

		protected String
				doInBackground(
						String... Values) {
			String result = null;
			try {
				result = executeMultipartPost(
						Values[0],
						Values[1],
						Values[2]);

			}
			catch (Exception ex) {
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(String result) {
			super
					.onPostExecute(result);
			// On the UI thread the list is refreshed, the progress bar hidden and a toast shown
			// when the result is null or lacks "success"; the finally block frees uploadToNetwork
			// so attachments are accepted again.
			try {
				if (mAdapter != null) {
					mAdapter
							.notifyDataSetChanged();
					getListView()
							.setAdapter(mAdapter);
				}
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
				}
				if (result == null || !result.contains("success")) {
					Toast.makeText(mContext, "Image not sent. Please try later.", Toast.LENGTH_LONG).show();
				}

			}
			catch (Exception ex) {
			}
			finally {
				uploadToNetwork = null;
				moveCursorToEnd();
				System.gc();

			}

		}
	}

	/**
	 * Video version of UploadToNetwork; it closes the progress bar through Utils.closeProgress and
	 * clears uploadToNetworkVideo when done.
	 */
	public class UploadToNetworkVideo extends AsyncTask<String, Void, String> {

		Context mContext = null;

		public UploadToNetworkVideo(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
			Utils.closeProgress(progressBar);
		}

		protected String
				doInBackground(
						String... Values) {
			String result = null;
			try {
				result = executeMultipartPostVideo(
						Values[0],
						Values[1],
						Values[2]);

			}
			catch (Exception ex) {
			}

			return result;
		}

		@Override
		protected void onCancelled() {
			super
					.onCancelled();
			Utils.closeProgress(progressBar);

		}

		@Override
		protected void onPostExecute(String result) {
			super
					.onPostExecute(result);
			try {
				if (mAdapter != null) {
					mAdapter
							.notifyDataSetChanged();
					getListView()
							.setAdapter(mAdapter);

				}
				if (result == null || !result.contains("success")) {
					Toast.makeText(mContext, "Video not sent. Please try later.", Toast.LENGTH_LONG).show();
				}
				moveCursorToEnd();
			}
			catch (Exception ex) {
			}
			finally {

				Utils.closeProgress(progressBar);
				uploadToNetworkVideo = null;
			}

		}
	}

	/**
	 * Builds the download URL from API_URL plus "uploads/" plus the last path segment of the
	 * argument. Building a URL first makes a malformed address fail here, in the catch, before any
	 * task starts.
	 */
	void
			downloadFile(
					String fileUrl) {
		File file = new File(
				fileUrl);
		final String fileUrlFinal = Settings.API_URL + "uploads/" + file.getName();
		try {
			new URL(
					fileUrlFinal);
			downloadTask = new DownloadTask(
					getActivity());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				downloadTask
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] {
									fileUrlFinal
								});
			}
			else {
				downloadTask
						.execute(new String[] {
							fileUrlFinal
						});

			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Byte counters written by downloadVideoFile; totalSize takes getContentLength, which is -1
	 * when the server sends no length.
	 */
	int downloadedSize = 0;
	int totalSize = 0;

	/**
	 * Runs on a worker thread. It fetches the file by GET and writes it into ImageFolderPath in 1
	 * KB reads, under a name taken from the static Gen_Filename, not from the argument.
	 */
	void
			downloadVideoFile(
					String fileUrl) {
		try {
			URL url;
			File fileV = new File(
					fileUrl);
			final String fileUrlFinal = Settings.API_URL + "uploads/" + fileV.getName();
			url = new URL(
					fileUrlFinal);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection
					.setRequestMethod("GET");
			urlConnection
					.setDoOutput(false); // output would turn the GET into a POST
			urlConnection
					.connect();
			File storagePath = new File(
					Settings.ImageFolderPath);
			if (!storagePath.exists()) {
				storagePath
						.mkdirs();
			}
			File file;

			// Gen_Filename holds recipient, id and file name joined by the separator, so index 2
			// is the file name.
			String[] arr = Gen_Filename.split(
					"@@!@!!@!@@");
			String videoName = arr[2].trim();
			// Rejects names with a directory part, as well as "." and "..", so the file can only
			// be written directly inside the media folder.
			if (!isPlainFileName(videoName)) {
				throw new IOException(
						"Invalid file name: " + videoName);
			}
			file = new File(
					storagePath,
					videoName);

			FileOutputStream fileOutput = new FileOutputStream(
					file);

			InputStream inputStream = urlConnection
					.getInputStream();
			totalSize = urlConnection
					.getContentLength();
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			while ((bufferLength = inputStream
					.read(buffer)) > 0) {
				fileOutput.write(
						buffer,
						0,
						bufferLength);
				downloadedSize += bufferLength;

			}
			fileOutput
					.close();

		}
		catch (MalformedURLException e) {
			Log.e(
					"Error : MalformedURLException ",
					e + "");
			e.printStackTrace();
		}
		catch (IOException e) {
			Log.e(
					"Error : IOException ",
					e + "");
			e.printStackTrace();
		}
		catch (Exception e) {
			Log.e(
					"Error : Please check your internet connection ",
					e + "");
		}

	}

	/**
	 * Same as downloadFile, but first stores the full URL and the file name in Settings.VideoFile
	 * and Settings.VideoFileName.
	 */
	void
			downloadFileV(
					String fileUrl) {
		File file = new File(
				fileUrl);
		final String fileUrlFinal = Settings.API_URL + "uploads/" + file.getName();
		Settings.VideoFile = Settings.API_URL + "uploads/" + file.getName();
		Settings.VideoFileName = file.getName();
		try {
			new URL(
					fileUrlFinal);
			DownloadTaskVideo downloadTaskV = new DownloadTaskVideo(
					getActivity());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				downloadTaskV
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] {
									fileUrlFinal
								});
			}
			else {
				downloadTaskV
						.execute(new String[] {
							fileUrlFinal
						});

			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the picture, decodes it and saves it under the third field of Gen_Filename.
	 * downloadTask is cleared on the worker thread as soon as the fetch ends, so Download is
	 * accepted again before the list refresh runs.
	 */
	private class DownloadTask extends
			AsyncTask<String, Void, Bitmap> {

		Context mContext = null;

		public DownloadTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(
				String... params) {
			Bitmap bitmap = null;
			String link = params[0];
			Log.e(
					"",
					"llinjek--" + link);

			new HttpPost(
					link);

			URL url;
			try {
				url = new URL(
						link);

				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();
				InputStream inputStrem = con
						.getInputStream();
				bitmap = BitmapFactory
						.decodeStream(inputStrem);

				String imageName = Gen_Filename.split("@@!@!!@!@@")[2].trim();
				if (bitmap != null && isPlainFileName(imageName)) {
					SipChatManage.saveImage(
							bitmap,
							imageName);

				}
			}
			catch (IOException e1) {
				e1.printStackTrace();
				// An I/O failure returns null; onPostExecute still refreshes the list and hides
				// the progress bar.
				return null;
			}
			finally {

				downloadTask = null;
				SipChatManage
						.loadFolder();
			}
			return bitmap;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			mAdapter
					.notifyDataSetChanged();
			getListView()
					.setAdapter(mAdapter);

			progressBar.setVisibility(View.GONE);
			moveCursorToEnd();
		}
	}

	/**
	 * Runs downloadVideoFile on a worker thread; onPostExecute ignores the returned File and only
	 * refreshes the list and closes the progress bar.
	 */
	private class DownloadTaskVideo extends
			AsyncTask<String, Void, File> {

		Context mContext = null;

		public DownloadTaskVideo(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected File doInBackground(
				String... params) {
			String link = params[0];
			Utils.e(
					"",
					"llinjek--" + link);
			try {
				System.currentTimeMillis();
				downloadVideoFile(link);
				return video;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				SipChatManage
						.loadFolder();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utils.closeProgress(progressBar);
		}

		@Override
		protected void onPostExecute(File result) {
			try {
				mAdapter
						.notifyDataSetChanged();
				getListView()
						.setAdapter(mAdapter);
				moveCursorToEnd();
			}
			catch (Exception e) {
			}
			finally {
				Utils.closeProgress(progressBar);
			}
		}
	}

	/**
	 * True only for a bare, non-empty file name: "a.mp4" passes, while "../a.mp4" fails because
	 * File.getName gives "a.mp4", and "." and ".." are refused outright.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	/**
	 * Moves the caret of the text field to the end of the text, after list refreshes or inserted
	 * text.
	 */
	private void moveCursorToEnd() {
		Editable etext = bodyInput.getText();
		Selection.setSelection(
				etext,
				bodyInput
						.getText()
						.toString()
						.length());
		int selStart = bodyInput
				.getSelectionStart();
		bodyInput
				.setSelection(selStart);
	}

	/**
	 * Uses the full message body to check for a local copy. If one exists it offers View, Forward
	 * and Cancel; otherwise it offers Download and Cancel and drops any pending forward. Taps are
	 * matched by label text.
	 */
	private synchronized void ImageClickDialog(final SipMessage sms)
	{
		if (SipChatManage
				.checkFilexist(sms
						.getBodyContent()
						.trim())) {
			option = new String[] {
					"View",
					"Forward",
					"Cancel"
			};
			String[] arr = sms
					.getBodyContent()
					.split(
							"@@!@!!@!@@");
			Gen_Filename = Settings.ImageFolderPath + arr[3];
			Log.e(
					"",
					"gen file " + Gen_Filename);
			mediaFile = new File(
					Gen_Filepath);
		}
		else {
			option = new String[] {
					"Download",
					"Cancel"
			};
			fwd = "";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity())
				.setIcon(R.drawable.client_icon_new)

				.setItems(
						option,
						new DialogInterface.OnClickListener() {
							public void
									onClick(
											DialogInterface dialog,
											int which) {

								if (option[which]
										.contains("View")) {
									String[] arr = sms
											.getBodyContent()
											.split(
													"@@!@!!@!@@");
									// Only ".png" names open, in an external viewer through a file
									// URI built from the fourth field.
									String fcontent = Settings.ImageFolderPath + arr[3].trim();
									if (fcontent
											.endsWith(".png")) {
										try {
											File img = new File(
													fcontent);
											Intent i = new Intent();
											i.setAction(Intent.ACTION_VIEW);
											i.setDataAndType(
													Uri.fromFile(img),
													"image/png");
											startActivity(i);

										}
										catch (Exception e) {
										}
										finally {
											dialog.cancel();
										}
									}
								}
								if (option[which]
										.contains("Download")) {
									try {
										if (downloadTask == null) {
											String[] arr = sms
													.getBodyContent()
													.split(
															"@@!@!!@!@@");

											// Rebuilds Gen_Filename from the recipient, id and
											// name fields, so DownloadTask finds the name at index
											// 2.
											Gen_Filename = arr[1] + "@@!@!!@!@@" + arr[2] + "@@!@!!@!@@" + arr[3].trim();
											downloadFile(Gen_Filename);
										}
										else {
											Utils
													.showOkDialog(
															"Downloading in progress.",
															getActivity());
										}
									}
									catch (Exception e) {
									}
									finally {
										dialog.cancel();
									}
								}
								if (option[which]
										.contains("Delete")) {
								}
								if (option[which]
										.contains("Cancel")) {
									dialog.cancel();
								}
								if (option[which]
										.contains("Forward")) {
									try {
										fwd = sms.getBodyContent();
										// The body is kept in fwd while the picker runs; the
										// PICKUP_SIP_URI branch sends or re-uploads it to the
										// chosen party.
										chooseSipUri();

									}
									catch (Exception e) {
									}
									finally {
										dialog.cancel();
									}
								}

							}
						});
		AlertDialog alertDialog = builder
				.create();
		alertDialog.show();
	}

	/**
	 * Video version of the click dialog: View plays a local ".mp4" in an external player, and
	 * Download rebuilds Gen_Filename and starts downloadFileV without a running-download check.
	 */
	private synchronized void VideoClickDialog(final SipMessage sms)
	{
		if (SipChatManage
				.checkFilexist(sms
						.getBodyContent()
						.trim())) {
			option = new String[] {
					"View",
					"Cancel"
			};
			String[] arr = sms
					.getBodyContent()
					.split(
							"@@!@!!@!@@");
			Gen_Filename = Settings.ImageFolderPath + arr[3];
			Utils.e(
					"",
					"gen file " + Gen_Filename);
			mediaFile = new File(
					Gen_Filepath);
		}
		else {
			option = new String[] {
					"Download",
					"Cancel"
			};
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity())
				.setIcon(R.drawable.client_icon_new)

				.setItems(
						option,
						new DialogInterface.OnClickListener() {
							public void
									onClick(
											DialogInterface dialog,
											int which) {

								if (option[which]
										.contains("View")) {
									try {
										String[] arr = sms
												.getBodyContent()
												.split(
														"@@!@!!@!@@");

										String fcontent = Settings.ImageFolderPath + arr[3].trim();
										Utils
												.e(
														"",
														"inside more Video field  "
																+ fcontent);
										if (fcontent
												.endsWith(".mp4")) {
											File videoFile2Play = new File(
													fcontent);
											Intent i = new Intent();
											i.setAction(Intent.ACTION_VIEW);
											i.setDataAndType(
													Uri.fromFile(videoFile2Play),
													"video/mp4");
											startActivity(i);
										}
									}
									catch (Exception e) {
									}
									finally {
										dialog.cancel();
									}

								}
								if (option[which]
										.contains("Download")) {
									try {
										String[] arr = sms
												.getBodyContent()
												.split(
														"@@!@!!@!@@");
										Gen_Filename = arr[1] + "@@!@!!@!@@" + arr[2] + "@@!@!!@!@@" + arr[3].trim();
										Log
												.e(
														"Gen_File",
														Gen_Filename + "");

										dialog.cancel();
										downloadFileV(Gen_Filename);

									}
									catch (Exception e) {
									}
									finally {
										dialog.cancel();
									}

								}
								if (option[which]
										.contains("Delete")) {
								}
								if (option[which]
										.contains("Cancel")) {
									dialog.cancel();
								}

							}
						});
		AlertDialog alertDialog = builder
				.create();
		alertDialog.show();
	}

	/**
	 * Asks for confirmation and then deletes the rows that match the tapped message's date and the
	 * body of the mesg field.
	 */
	private synchronized void DeleteItemDialog(final SipMessage sms) {

		Log.i(
				"",
				"on item click---2");
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity())
				.setIcon(android.R.drawable.ic_menu_delete)

				.setMessage(
						"Delete this message!")
				.setNegativeButton(
						"Cancel",
						null)
				.setPositiveButton(
						"Ok",
						new DialogInterface.OnClickListener() {
							public void
									onClick(
											DialogInterface dialog,
											int which) {
								getArguments()
										.getString("sender");
								getActivity()
										.getContentResolver()
										.delete(
												SipMessage.MESSAGE_ID_URI_BASE,
												"date=?  AND body=?",
												new String[] {
														String
																.valueOf(sms
																		.getDate()),
														mesg.getBodyContent()
												});

							}
						});
		AlertDialog alertDialog = builder
				.create();
		alertDialog.show();
	}

	/**
	 * Ignores id and args and queries the thread of remoteFrom, appended as an already-encoded
	 * path segment, so a comma list goes in unchanged. Rows come in date order, oldest first, so
	 * the newest end up at the bottom of the list.
	 */
	@Override
	public Loader<Cursor>
			onCreateLoader(
					int id,
					Bundle args) {
		// Find messages that are in this thread
		sRemoteParty = remoteFrom;
		Uri.Builder toLoadUriBuilder = SipMessage.THREAD_ID_URI_BASE
				.buildUpon()
				.appendEncodedPath(
						remoteFrom);

		return new CursorLoader(
				getActivity(),
				toLoadUriBuilder
						.build(),
				null,
				null,
				null,
				"date ASC");
	}

	/**
	 * swapCursor leaves the old cursor open, because the loader owns its cursors and closes them
	 * itself.
	 */
	@Override
	public void
			onLoadFinished(
					Loader<Cursor> loader,
					Cursor data) {
		mAdapter
				.swapCursor(data);
	}

	/**
	 * Drops the adapter's reference before the loader closes the cursor it held.
	 */
	@Override
	public void
			onLoaderReset(
					Loader<Cursor> loader) {
		mAdapter
				.swapCursor(null);
	}

	/**
	 * Builds a SipMessage from the tapped row and opens the image dialog for image markers, or the
	 * video dialog for video markers and for bodies ending in ".mp4"; other messages do nothing.
	 * If the row cursor is null, the message tapped before is used again.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void
				onItemClick(
						AdapterView<?> parent,
						View view,
						int position,
						long id) {

			MessageAdapter.MessageListItemViews tag = (MessageAdapter.MessageListItemViews) view.getTag();
			Cursor c = (Cursor) mAdapter
					.getItem(position);

			if (c != null) {
				mesg = new SipMessage(
						c);

			}
			if (mesg.getBodyContent()
					.startsWith("ImageFile@@!@!!@!@@")) {
				ImageClickDialog(mesg);

			}
			else if (mesg.getBodyContent()
					.startsWith("VideoFile@@!@!!@!@@")
					|| mesg.getBodyContent()
							.endsWith(".mp4")) {
				VideoClickDialog(mesg);
			}
		}
	};
}
