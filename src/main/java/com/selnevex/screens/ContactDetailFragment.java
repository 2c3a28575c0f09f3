/*
 * Shows one contact's detail screen: the name, a photo or name header, a presence icon, one row
 * per phone number and email, and buttons to call, chat, edit the contact or go back. The fragment
 * arguments drive it: "Number" and "Name" feed the header and buttons, "check" sets button
 * visibility, and "othernumber" and "otheremail" supply the rows. onCreateView binds views and
 * click handlers once. onStart reads the lists, loads the photo and rebuilds the rows, collecting
 * in ClientNumber the numbers also found in the global ContactClient.ClientNumber list, and onStop
 * drops that state. The buttons use ClientNumber to either act on the main number directly or
 * offer a picker, and row and dialog handlers pass numbers to Utils.CallSet with a "*" or "+"
 * prefix depending on the path.
 */
package com.selnevex.screens;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.ContactQuery;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.models.CallerInfo;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.AlertDialogActivity;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.selnevex.utils.contacts.ContactsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactDetailFragment extends SherlockFragment {
    /**
     * Callback for the back label; when none is set, the back label falls back to the activity's
     * own back press.
     */
    public static interface OnQuitListener {
        void onQuit();
    }


    SharedPreferences pref;
    private Context mContext;

    /**
     * Row data built by showNumbersAndEmails. Each entry is a map with keys "icon", "value",
     * "image" and "type", where "type" is "phone" for Ahmap and "email" for Ehmap. The dialog
     * helpers look up entries in Ahmap by index through position.
     */
    private ArrayList<HashMap<String, Object>> Ahmap, Ehmap;

    /**
     * Raw phone numbers and email addresses taken from the "othernumber" and "otheremail"
     * arguments on each start, and set to null again in onStop.
     */
    ArrayList<String> Alist, Elist;
    public String[] call;
    private Button Phonebtn, PhoneSMS, PhoneVideo, PhoneMessage;
    String[] option;
    private ImageButton editContact;
    RelativeLayout layoutCall;
    private TextView Txt_num, Txt_email, m_name;
    private Button ViewContact;
    /**
     * Number most recently prepared by a click handler. Each handler overwrites it before use, so
     * it only holds a value from the latest click.
     */
    private String mobile = "", data = "";
    /**
     * Labels shown by show_dialog; showDialogList replaces the whole array before each show, and
     * the click handler matches on the label text rather than the index.
     */
    private String[] Dialog_option = {"Call", "Cancel"};

    private OnQuitListener quitListener;
    private static final String THIS_FILE = "ContactDetailFragment";

    ImageView Contact_Image;
    TextView Contact_Image_textview;
    /**
     * Static, so the value is shared by every instance. sorry_dialog and Call_Dialog store the
     * number here and their listeners read it only when clicked.
     */
    private static String Final_number = "";

    ImageView prenceStatus;

    /**
     * Normalized numbers of this contact that also appear in the global client list, with "Cancel"
     * appended by the button handlers at click time so it can serve as the picker's last item.
     */
    private ArrayList<String> ClientNumber = null;
    /**
     * Static index into Ahmap chosen by showDialogList and read later by the show_dialog listener
     * and the call and email helpers it invokes.
     */
    private static int position = -1;

    /**
     * Picker mode read by the FreeSipCallDialog listener: "Audio" starts a call, "Message" opens
     * the chat page.
     */
    private String Free_type = "Audio";

    List<NgnContact> mlist;

    public void setOnQuitListener(OnQuitListener l) {
        quitListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.contacts_detail, container, false);

        // Only views and listeners are set up here; the number and email rows depend on lists read
        // in onStart and are built there.
        init_hit(view);
        // The new Utils instance is not kept.
        new Utils(getActivity());

        return view;
    }

    /**
     * mContext is used only to load font assets in init_hit. If it is still null at that point,
     * the resulting exception is swallowed and the views keep their default font.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Containers that receive one inflated row per phone number and per email address; both are
     * emptied before rows are re-added.
     */
    View insertPoint, insertEmail;

    /**
     * Requires arguments holding "Number" and "Name" strings, since both are dereferenced without
     * a null check. Listeners set here read the arguments again on each click, so they always act
     * on the current bundle.
     */
    private void init_hit(final View v) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Phonebtn = (Button)v.findViewById(R.id.freecall_btn);
        PhoneMessage = (Button)v.findViewById(R.id.message_btn);
        PhoneSMS = (Button)v.findViewById(R.id.sms_btn);
        prenceStatus = (ImageView)v.findViewById(R.id.presence_status);
        editContact = (ImageButton)v.findViewById(R.id.editC_button);
        ViewContact = (Button)v.findViewById(R.id.view_contact);
        Contact_Image = (ImageView)v.findViewById(R.id.ContactImage);
        Contact_Image_textview = (TextView)v.findViewById(R.id.header);
        m_name = (TextView)v.findViewById(R.id.c_name);
        Txt_num = (TextView)v.findViewById(R.id.txt_number);
        Txt_email = (TextView)v.findViewById(R.id.txt_number1);
        insertPoint = v.findViewById(R.id.insert_point);
        insertEmail = v.findViewById(R.id.insert_email);

        // A missing context or font asset must not stop the screen from building, so any failure
        // is ignored here.
        try {
            CreditItem.setFontFace(mContext.getAssets(), m_name, Txt_num, Txt_email);
        }
        catch (Exception e) {
        }
        // Presence is looked up by the raw "Number" argument as passed in, before any
        // normalization.
        NgnContact contact = NGNContacts.getNgnContact(getArguments().getString("Number"));
        if (contact != null) {
            // Show the offline icon if the contact is not available
            if (!contact.getStatusCurrent())
                prenceStatus.setImageResource(R.drawable.user_offline);
        } else {
            // View.INVISIBLE keeps the icon's space in the layout when no
            // matching contact is found.
            prenceStatus.setVisibility(View.INVISIBLE);
        }

        // Only "check" equal to 1 shows the call button. A missing key reads as 0, so the button
        // is hidden.
        Phonebtn.setVisibility(getArguments().getInt("check", 0) == 1 ? View.VISIBLE
                : View.GONE);

        // The message button is forced visible only together with the call button; otherwise it
        // keeps whatever visibility the layout gives it.
        if (Phonebtn.getVisibility() == View.VISIBLE) {
            PhoneMessage.setVisibility(View.VISIBLE);
        }

        // A blank or whitespace-only name leaves the layout's default text in place.
        if (!getArguments().getString("Name").trim().isEmpty())
            m_name.setText(getArguments().getString("Name").trim());


        /**
         * Opens the native edit contact screen. The contact id is found from
         * the number through the contacts wrapper.
         */
        editContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops every run of characters that are neither word characters nor commas. For
                // example "(555) 123-4567" becomes "5551234567".
                mobile = getArguments().getString("Number").trim().replaceAll("[^\\w,]+", "");
                mobile = mobile.startsWith("+") ? mobile.replaceFirst("+", "") : mobile;
                // The contact is located by the cleaned number. When no match is found, nothing
                // happens on the click.
                CallerInfo temCaller = ContactsWrapper.getInstance().findCallerInfo(getActivity(), mobile);
                if (temCaller != null) {
                    Uri contactUri = temCaller.contactContentUri;
                    Utils.e("", "contact uri is -- " + contactUri.toString());
                    // The edit URI is rebuilt from personId on the generic contacts URI.
                    // contactContentUri is only logged.
                    Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, temCaller.personId);
                    Utils.e("", "contact uri is new  -- " + personUri.toString());
                    Intent intent = new Intent(Intent.ACTION_EDIT, personUri);
                    startActivity(intent);
                    // The detail screen is popped right after launching the editor, so returning
                    // from the editor lands on the previous screen rather than this possibly stale
                    // one.
                    getActivity().onBackPressed();
                }
            }

        });


        Phonebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Cancel" is appended once; the contains check keeps repeated clicks from adding
                // duplicates, so it stays the last entry FreeSipCallDialog treats as dismiss.
                if (null != ClientNumber && !ClientNumber.contains("Cancel"))
                    ClientNumber.add("Cancel");

                mobile = getArguments().getString("Number").trim().replaceAll("[^\\w,]+", "");
                mobile = mobile.startsWith("+") ? mobile.replaceFirst("+", "") : mobile;
                // When the app is not registered with the SIP server, the click does nothing at
                // all.
                if (Utils.isSipRegisterWithServer(getActivity())) {

                    // ClientNumber holds the matched client numbers plus the trailing "Cancel"
                    // entry. No list or a size below 3 means at most one number was matched, so the
                    // call goes straight to this contact's number. With two or more matches the user picks
                    // one from the list.
                    if (ClientNumber == null || ClientNumber.size() < 3) {
                        ((SipHome)Settings.sipParent).callContact(PhoneNumberUtils.stripSeparators(mobile), getActivity());
                    }
                    else
                        FreeSipCallDialog("Audio");// who is register on Server
                }
            }
        });

        PhoneMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection only an error message is shown; ClientNumber is not
                // touched.
                if (Utils.isNetworkAvailable(getActivity())) {

                    if (null != ClientNumber && !ClientNumber.contains("Cancel"))
                        ClientNumber.add("Cancel");
                    // Uses the same threshold as the call button. With ["111", "222", "Cancel"]
                    // the size is 3, so the picker opens; with ["111", "Cancel"] the chat opens
                    // directly.
                    if (ClientNumber != null && ClientNumber.size() > 2)
                        FreeSipCallDialog("Message");
                    else {
                        mobile = getArguments().getString("Number").trim()
                                .replaceAll("[^\\w,]+", "");
                        mobile = mobile.startsWith("+") ? mobile.replaceFirst("+", "") : mobile;
                        Utils.openChatPage(mobile, getActivity());
                    }
                }
                else {
                    Utils.showInternetErrorMessage(getActivity());
                }
            }
        });

        // The SMS button is hidden and its listener is empty, so it has no effect.
        PhoneSMS.setVisibility(View.GONE);
        PhoneSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView btnCancel = (TextView)v.findViewById(R.id.bk_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host that set a quit listener handles leaving the screen itself; otherwise the
                // activity's back navigation is used.
                if (quitListener != null) {
                    quitListener.onQuit();
                }
                else {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // The empty lists are replaced right away by the argument lists, which are null when a
            // key is absent.
            Alist = new ArrayList<String>();
            Elist = new ArrayList<String>();
            Alist = getArguments().getStringArrayList("othernumber");
            Elist = getArguments().getStringArrayList("otheremail");

            Utils.getProfilePrf(getActivity());

            // Its return value is ignored; getPhoto works only by updating the image view or
            // header text.
            getPhoto();
            // Rows are rebuilt on every start, so returning to the fragment refreshes presence
            // icons and ClientNumber.
            showNumbersAndEmails();
        }
        catch (Exception e) {
            // Any exception while building the screen is only logged, and rows added before the
            // failure stay visible.
            Utils.le(THIS_FILE, e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * ClientNumber is reset here together with the row data. Handlers that run after
     * onStop and before the next onStart see a null list.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Nulling both row lists makes the next showNumbersAndEmails call allocate fresh ones
        // instead of clearing.
        Alist = null;
        Elist = null;
        Ahmap = null;
        ClientNumber = null;
        Ehmap = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Picks the image source in order: the contact's image URL, then its local photo URI, and
     * otherwise shows the trimmed name in the header text view. It always returns null.
     */
    private Bitmap getPhoto() {
        Bitmap photo = null;
        getArguments().getString("position");

        // Uses the lookup over the full contact list, not the one used for the presence icon,
        // keyed by the raw "Number" argument.
        NgnContact book = NGNContacts.getfromALLNgnContact(getArguments().getString("Number"));
        if (book != null && book.getImageUrl() != null) {
            SipHome.imageLoader.displayImage(book.getImageUrl(), Contact_Image, SipHome.options,
                    SipHome.animateFirstListener);

        }
        else if (book != null && book.getmPhotoUri() != null) {

            SipHome.imageLoader.displayImage(book.getmPhotoUri().toString(), Contact_Image,
                    SipHome.options, SipHome.animateFirstListener);
        }
        else {
            // Without any image source, the name text stands in for the picture.
            Contact_Image_textview.setVisibility(View.VISIBLE);
            Contact_Image_textview.setText(getArguments().getString("Name").trim());
        }
        return photo;
    }

    /**
     * Shows ClientNumber as a selectable list. The array is copied when the dialog opens, so
     * clearing or nulling ClientNumber later, for example in onStop, does not change the open
     * dialog.
     */
    private void FreeSipCallDialog(final String type) {
        final String[] TempArr = ClientNumber.toArray(new String[ClientNumber.size()]);

        // Stored in a field so the listener below knows which action the picker was opened for.
        Free_type = type;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(TempArr, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The last item is the "Cancel" entry appended by the button handlers. For ["111",
                // "222", "Cancel"], which 0 or 1 picks a number and which 2 only closes the
                // dialog.
                if (which < TempArr.length - 1) {
                    String num = TempArr[which];
                    mobile = num.trim();

                    // "Audio" is tested with startsWith and the other modes with contains. The
                    // "SMS" branch takes no action.
                    if (Free_type.startsWith("Audio")) {
                        // Call failures are ignored; finally closes the dialog whether or not the
                        // call started.
                        try {
                            ((SipHome)Settings.sipParent).callContact(
                                    PhoneNumberUtils.stripSeparators(mobile), getActivity());
                        }
                        catch (Exception e) {
                        }
                        finally {
                            dialog.cancel();
                        }
                    }
                    else if (Free_type.contains("Message")) {
                        try {
                            Utils.openChatPage(mobile, getActivity());
                        }
                        catch (Exception e) {
                        }
                        finally {
                            dialog.cancel();
                        }
                    }
                    else if (Free_type.contains("SMS")) {
                    }
                }
                else {
                    dialog.cancel();
                }
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Synchronized on the fragment, so two rebuilds cannot interleave their clearing and filling
     * of the row lists and ClientNumber.
     */
    private synchronized void showNumbersAndEmails() {
        // Reuses both lists only when both exist; if either is null, both are allocated anew.
        if (Ahmap != null && Ehmap != null) {
            Ahmap.clear();
            Ehmap.clear();
        }
        else {
            Ahmap = new ArrayList<HashMap<String, Object>>();
            Ehmap = new ArrayList<HashMap<String, Object>>();
        }
        // ClientNumber belongs to this fragment. It is rebuilt here on each start and cleared to
        // null in onStop, so the button handlers only see numbers from the contact currently
        // shown.
        if (ClientNumber == null)
            ClientNumber = new ArrayList<String>();
        else
            ClientNumber.clear();
        int i;

        // When Alist is null no rows are built at all, including email rows, because the email
        // loop is inside this block.
        if (Alist != null) {
            for (i = 0; i < Alist.size(); i++) {
                HashMap<String, Object> hmap = new HashMap<String, Object>();
                int im = R.drawable.about_us;
                hmap.put("icon", im);
                hmap.put("value", Alist.get(i));

                // Each pass overwrites "image", so the stored icon reflects only the last global
                // entry compared. With a global list ["111", "222"] and number "111", it ends as
                // arrow_btn, while ClientNumber still gains "111".
                for (int j = 0; ContactClient.ClientNumber != null && j < ContactClient.ClientNumber.size(); j++) {

                    String tempnum = Utils.getNormalizedNumber(Alist.get(i).toString());
                    // Matching is by substring: a global entry containing the normalized number
                    // counts. For example, "6591234567" matches a normalized value of "91234567".
                    if (ContactClient.ClientNumber.get(j).toString().contains(tempnum)) {
                        im = R.drawable.user_online;
                        // Keeps ClientNumber free of duplicates when a number matches several
                        // global entries.
                        if (!ClientNumber.contains(tempnum))
                            ClientNumber.add(tempnum);
                        hmap.put("image", im);
                    }
                    else {
                        im = R.drawable.arrow_btn;
                        hmap.put("image", im);
                    }

                }
                hmap.put("type", "phone");
                Ahmap.add(hmap);

            }

            // This loop runs only when Alist is non-null and then needs Elist non-null too. A null
            // Elist throws here, and onStart catches and logs it.
            for (i = 0; i < Elist.size(); i++) {
                HashMap<String, Object> hmap = new HashMap<String, Object>();
                int im = R.drawable.contact_sms;
                hmap.put("icon", im);
                hmap.put("value", Elist.get(i));

                im = R.drawable.arrow_btn;
                hmap.put("image", im);
                hmap.put("type", "email");
                Ehmap.add(hmap);

            }

        }

        // Email rows are rendered inside this block as well, so they appear only when there is at
        // least one phone row.
        if (Ahmap != null && Ahmap.size() > 0) {

            ((ViewGroup)insertPoint).removeAllViews();
            // Each row is added at index 0 of insertPoint, so the screen order is the reverse of
            // Alist: for [a, b, c] it shows c, b, a.
            for (i = 0; i < Ahmap.size(); i++) {
                Utils.e("ContactDetailFrag", "i`````" + i);
                HashMap<String, Object> mhmap = Ahmap.get(i);
                final String type = mhmap.get("type").toString().trim();
                final String Value = mhmap.get("value").toString().trim();

                // Inflated with no parent. The row's layout parameters come from the addView call
                // after this block.
                View view = ((LayoutInflater)getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_list_item, null);
                TextView textView = (TextView)view.findViewById(R.id.text_view);
                TextView textnumber = (TextView)view.findViewById(R.id.status_text);
                final RelativeLayout layoutView = (RelativeLayout)view
                        .findViewById(R.id.mms_layout_view_parent);

                ImageView contactapp = (ImageView)view.findViewById(R.id.contact_video);

                // The row label is a number-type string looked up from the contacts provider for
                // this value.
                String Ntype = ContactQuery.getNumType(getActivity(), Value);

                textView.setText(Ntype);

                textnumber.setText(Value);

                final View divier = view.findViewById(R.id.divider);
                ImageButton msgBtn = (ImageButton)view.findViewById(R.id.message_btn);
                TextView inviteText = (TextView)view.findViewById(R.id.invite_text);
                LinearLayout msgBtnLayout = (LinearLayout)view.findViewById(R.id.message_btn_layout);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // SIP numbers get the wider button area, a divider and a chat button. Other
                // numbers get the invite text and an add icon that opens an SMS invite instead.
                if (Utils.isSipNumber(Value)) {
                    params.weight = 3;
                    msgBtnLayout.setLayoutParams(params);
                    inviteText.setVisibility(View.GONE);
                    divier.setVisibility(View.VISIBLE);
                    msgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String num;
                                // Prefers the phone number stored on a matching contact, and falls
                                // back to the normalized row value when none matches.
                                CallerInfo user = NGNContacts.getContactName(Value, getActivity());
                                if (user != null) {
                                    num = user.phoneNumber;
                                }
                                else {
                                    num = Utils.getNormalizedNumber(Value);
                                }

                                Utils.openChatPage(num, getActivity());
                            }
                            catch (Exception e) {

                            }

                        }
                    });
                }
                else {
                    params.weight = 2;
                    msgBtnLayout.setLayoutParams(params);
                    inviteText.setVisibility(View.VISIBLE);
                    divier.setVisibility(View.GONE);
                    msgBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.add));
                    msgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Opens the SMS app through an "sms:" URI with a prefilled body
                                // extra. Failures such as no app handling the intent are ignored.
                                String num = Utils.getNormalizedNumber(Value);
                                Intent intentsms = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("sms:" + num));

                                intentsms
                                        .putExtra(
                                                "sms_body",
                                                "Hey, I've been using Bzz to call around the world. Download NOW and you can call me free :) (http://goo.gl/LyPOH7). I got 500 Mins of FREE calls to Singapore, and rates abroad are also quite great!");

                                getActivity().startActivity(intentsms);
                            }
                            catch (Exception e) {
                            }

                        }
                    });

                }

                ((ViewGroup)insertPoint).addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                if (type.contains("phone")) {

                    // This test needs the exact trimmed value in the global list, unlike the
                    // substring match used for ClientNumber. Without a match, the icon keeps the
                    // layout's default visibility.
                    if (null != ContactClient.ClientNumber && ContactClient.ClientNumber.size() > 0
                            && ContactClient.ClientNumber.contains(Value)) {
                        NgnContact contact = NGNContacts.getNgnContact(Value);
                        if (contact != null) {
                            contactapp.setVisibility(View.VISIBLE);
                            // Getting status information
                            boolean val = contact.getStatusCurrent();
                            if (val)
                                contactapp.setImageResource(R.drawable.user_online);
                            else
                                contactapp.setImageResource(R.drawable.user_offline);

                        }
                        else {
                            contactapp.setVisibility(View.GONE);

                        }

                    }

                    layoutView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Utils.e("", "------ calling number " + Value);
                            // Free call is offered only for a SIP number whose contact is found
                            // and currently online; every other case leaves it false.
                            boolean freeCall = false;
                            // Call an contact
                            if (Utils.isSipNumber(Value)) {
                                NgnContact contact = NGNContacts.getNgnContact(Value);
                                if (contact != null) {
                                    // if available than call
                                    if (contact.getStatusCurrent())
                                        freeCall = true;
                                    else
                                        freeCall = false;
                                }
                                else
                                    freeCall = false;
                            }
                            else
                                freeCall = false;

                            final int freeCallDrawableId =
                                    freeCall ? R.drawable.ic_bzz_online_call : R.drawable.ic_bzz_off_call;

                            // Only the first option's enabled flag depends on freeCall; the other
                            // two are always enabled.
                            final Utils.CustomAlertListItem[] option = {
                                    new Utils.CustomAlertListItem(getResources().getString(
                                            R.string.free_hd_call), freeCallDrawableId, freeCall),
                                    new Utils.CustomAlertListItem(getResources().getString(
                                            R.string.call_through_bzz), 0, true),
                                    new Utils.CustomAlertListItem(getResources().getString(
                                            R.string.call_through_gsm), R.drawable.ic_bzz_gsm,
                                            true),
                            };
                            String number = Utils.getNormalizedNumber(Value);
                            // Removes every "+" from the normalized number, so "+6591234567" is
                            // passed on as "6591234567".
                            final String code = number.replace("+", "");
                            Utils.call_Contact(option, null, getActivity(), code, freeCall);

                        }
                    });
                    // A long press skips the option menu and calls directly, choosing the route
                    // from the number's SIP status and presence.
                    layoutView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                String number = Value;
                                if (Utils.isSipNumber(number)) {
                                    NgnContact contact = NGNContacts.getNgnContact(Value);
                                    // A number with no matching contact is called as an offline
                                    // one.
                                    if (contact != null && contact.getStatusCurrent()) {
                                        // Any result other than "call", compared
                                        // case-insensitively, is shown to the user as the message
                                        // of an OK dialog instead of placing the call.
                                        String call = Utils.CheckCallSettings(getActivity());
                                        if (call.equalsIgnoreCase("call")) {
                                            ((SipHome)Settings.sipParent).callContact(
                                                    PhoneNumberUtils.stripSeparators(number),
                                                    getActivity());
                                        }
                                        else {
                                            Utils.showOkDialog(call, getActivity());
                                        }

                                    }
                                    else {
                                        // The number gets a "*" prefix before reaching CallSet, so
                                        // "6591234567" becomes "*6591234567".
                                        Utils.CallSet(null, "*" + number.trim(), getActivity(), 0);
                                    }

                                }
                                else {
                                    Utils.CallSet(null, "*" + number.trim(), getActivity(), 0);
                                }
                            }
                            catch (Exception e) {
                            }
                            // Returning true consumes the long press, so the plain click listener
                            // does not also fire.
                            return true;
                        }
                    });

                }
            }

            if (Ehmap != null && Ehmap.size() > 0) {
                ((ViewGroup)insertEmail).removeAllViews();
                for (i = 0; i < Ehmap.size(); i++) {
                    HashMap<String, Object> mhmap = Ehmap.get(i);
                    final String type = mhmap.get("type").toString().trim();
                    final String Value = mhmap.get("value").toString().trim();

                    // Email rows reuse the phone row layout with the divider and message button
                    // hidden.
                    View more = ((LayoutInflater)getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_list_item, null);
                    RelativeLayout layoutView = (RelativeLayout)more
                            .findViewById(R.id.mms_layout_view_parent);

                    TextView textView = (TextView)more.findViewById(R.id.text_view);
                    TextView textnumber = (TextView)more.findViewById(R.id.status_text);

                    textView.setText("EMAIL");
                    textnumber.setText(Value);

                    View devider = more.findViewById(R.id.divider);
                    View msgBtn = more.findViewById(R.id.message_btn_layout);
                    devider.setVisibility(View.GONE);
                    msgBtn.setVisibility(View.GONE);

                    ((ViewGroup)insertEmail).addView(more, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));

                    // Rows in Ehmap always carry type "email", so a click opens an email chooser
                    // with this address as recipient.
                    layoutView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (type.contains("phone"))
                                Utils.openChatPage(Value, getActivity());
                            else {
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                                intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[] {
                                            Value
                                        });

                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sent from Bzz. Join Now!!");
                                // The "message/rfc822" type narrows the chooser to apps that
                                // declare support for email messages.
                                intent.setType("message/rfc822");
                                startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                            }
                        }
                    });

                }
            }
        }

    }

    /**
     * Builds the option labels from the row at pos and stores pos in the static position for the
     * dialog listener. compareToIgnoreCase returning 0 means the type equals "phone", ignoring
     * case.
     */
    private void showDialogList(int pos) {
        Dialog_option = null;
        position = pos;
        int pt = Ahmap.get(pos).get("type").toString().compareToIgnoreCase("phone");
        if (pt == 0) {
            String num = Ahmap.get(position).get("value").toString();
            if (Utils.isSipNumber(num)) {
                Dialog_option = new String[] {
                        getResources().getString(R.string.call_through_bzz),
                        getResources().getString(R.string.message_text),
                        getResources().getString(R.string.cancel_text)
                };
                show_dialog();
            }

            else {
                Dialog_option = new String[] {
                        getResources().getString(R.string.call_through_bzz),
                        getResources().getString(R.string.cancel)
                };

                show_dialog();
            }
        }
        else {
            Dialog_option = new String[] {
                    getResources().getString(R.string.email_text),
                    getResources().getString(R.string.cancel),
            };

            show_dialog();
        }
    }

    /**
     * The listener tests the picked label against each known string in turn, not as else-if. A
     * label that equals two of them runs both actions.
     */
    private void show_dialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_stat_sipok);
        builder.setItems(Dialog_option, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Compared against the literal "Call", not a string resource.
                if (Dialog_option[which].compareToIgnoreCase("Call") == 0) {
                    try {
                        if (Utils.isSipRegisterWithServer(getActivity()))
                            doCall(position);
                        else
                            Utils.showInternetErrorMessage(getActivity());
                    }
                    catch (Exception e) {

                    }
                    finally {
                        dialog.dismiss();
                    }
                }
                if (Dialog_option[which].compareToIgnoreCase("Message") == 0) {
                    try {
                        String num = Ahmap.get(position).get("value").toString();
                        num = Utils.getNormalizedNumber(num);

                        Utils.openChatPage(num, getActivity());

                    }
                    catch (Exception e) {

                    }
                    finally {
                        dialog.cancel();
                    }

                }
                // Calls through Just_Call with type 0 after confirming SIP registration; without
                // registration only the error message is shown.
                if (Dialog_option[which].compareToIgnoreCase(getResources().getString(
                        R.string.call_through_bzz)) == 0) {
                    try {
                        if (Utils.isSipRegisterWithServer(getActivity()))
                            Just_Call(position, 0);
                        else
                            Utils.showInternetErrorMessage(getActivity());
                    }
                    catch (Exception e) {

                    }
                    finally {
                        dialog.dismiss();
                    }
                }
                // Type 2 makes Just_Call add a "*" prefix for SIP numbers.
                if (Dialog_option[which].compareToIgnoreCase(getResources().getString(
                        R.string.call_via_bzz_credits)) == 0) {
                    try {
                        if (Utils.isSipRegisterWithServer(getActivity()))
                            Just_Call(position, 2);
                        else
                            Utils.showInternetErrorMessage(getActivity());
                    }
                    catch (Exception e) {

                    }
                    finally {
                        dialog.dismiss();
                    }
                }
                if (Dialog_option[which].compareToIgnoreCase(getResources().getString(
                        R.string.email_text)) == 0) {
                    try {
                        doEmail(position);
                    }
                    catch (Exception e) {

                    }
                    finally {
                        dialog.dismiss();
                    }
                }
                if (Dialog_option[which].compareToIgnoreCase(getResources().getString(
                        R.string.sms_text)) == 0) {
                    try {
                        data = "";

                    }
                    catch (Exception e) {

                    }
                    finally {
                        dialog.dismiss();
                    }
                }

                if (Dialog_option[which].compareToIgnoreCase(getResources().getString(
                        R.string.cancel_text)) == 0)
                    dialog.cancel();

            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();

    }

    /**
     * For SIP numbers, type 0 and 1 pass the number unchanged with that value as CallSet's last
     * argument, and type 2 adds a "*" prefix with 0. For other numbers, the remember-me flag
     * chooses between a confirmation activity and a direct "*"-prefixed call.
     */
    private void Just_Call(int position, int type) {
        if (!Utils.isNetworkAvailable(getActivity())) {
            Utils.showInternetErrorMessage(getActivity());
        }
        else {
            String num = Ahmap.get(position).get("value").toString();
            // Settings.REMEMBER_ME is shared global state, refreshed from the stored remember-me flag
            // before each call decision.
            Settings.REMEMBER_ME = Utils.getRememberMeState(getActivity());
            if (Utils.isSipNumber(num)) {
                if (type == 0)
                    Utils.CallSet(null, num, getActivity(), 0);
                if (type == 1)
                    Utils.CallSet(null, num, getActivity(), 1);
                if (type == 2) {
                    String edit_number = "*" + num.trim();
                    Utils.CallSet(null, edit_number, getActivity(), 0);
                }
            }

            else {
                if (!Settings.REMEMBER_ME) {
                    Intent i = new Intent(getActivity(), AlertDialogActivity.class);
                    // The confirmation activity receives the raw number under the "code" extra.
                    i.putExtra("code", num);
                    startActivity(i);
                }
                else {
                    String edit_number = "*" + num.trim();
                    Utils.CallSet(null, edit_number, getActivity(), 0);
                }
            }
        }

    }

    /**
     * Like Just_Call, but SIP numbers open Call_Dialog, and a remembered non-SIP number gets a "+"
     * prefix: "6591234567" becomes "+6591234567".
     */
    private void doCall(int position) {
        if (!Utils.isNetworkAvailable(getActivity())) {
            Utils.showInternetErrorMessage(getActivity());
        }
        else {
            String num = Ahmap.get(position).get("value").toString();
            Settings.REMEMBER_ME = Utils.getRememberMeState(getActivity());
            if (Utils.isSipNumber(num)) {
                Call_Dialog(num);
            }

            else {
                if (!Settings.REMEMBER_ME) {
                    Intent i = new Intent(getActivity(), AlertDialogActivity.class);
                    i.putExtra("code", num);
                    startActivity(i);
                }
                else {
                    String edit_number = "+" + num.trim();
                    Utils.CallSet(null, edit_number, getActivity(), 0);
                }
            }
        }
    }

    /**
     * Asks for confirmation before a credit-based call. The positive button normalizes the stored
     * number and prefixes "+"; Cancel only closes the dialog.
     */
    public void sorry_dialog(String number) {
        // Read again at click time, so another call to this method or Call_Dialog before the click
        // changes which number is dialed.
        Final_number = number;
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage("This call will use your  Bzz credits.")
                // Set the positive button and its click listener.
                .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String edit_number = "+" + Utils.getNormalizedNumber(Final_number);
                        Utils.CallSet(null, edit_number, getActivity(), 0);
                    }
                })
                // Set the negative button and its click listener.
                .setNegativeButton("Cancel", null).create();
        // to show the sorry dialog
        dialog.show();
    }

    /**
     * Options come from the shared Settings.call_option array and are matched by substring, so a
     * label containing several of the tested strings triggers each matching action.
     */
    private synchronized void Call_Dialog(String number) {
        Final_number = number;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.client_icon_new);
        builder.setItems(Settings.call_option, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Settings.call_option[which].contains(getResources().getString(
                        R.string.call_through_bzz))) {
                    try {
                        Utils.CallSet(null, Final_number, getActivity(), 0);
                    }
                    catch (Exception e) {
                    }
                    finally {
                        dialog.cancel();
                    }
                }
                // Matches the literal substring "Vedio" as written and passes 1 as CallSet's last
                // argument.
                if (Settings.call_option[which].contains("Vedio")) {
                    try {
                        Utils.CallSet(null, Final_number, getActivity(), 1);
                    }
                    catch (Exception e) {
                    }
                    finally {
                        dialog.cancel();
                    }
                }
                if (Settings.call_option[which].contains(getResources().getString(
                        R.string.call_via_bzz_credits))) {
                    try {
                        // The credit route normalizes the number and prefixes "+", as in
                        // sorry_dialog.
                        String edit_number = "+" + Utils.getNormalizedNumber(Final_number);
                        dialog.cancel();
                        Utils.CallSet(null, edit_number, getActivity(), 0);
                    }
                    catch (Exception e) {
                    }
                    finally {
                        dialog.cancel();
                    }
                }
                // The fourth item, index 3, only closes the dialog.
                if (which == 3) {
                    dialog.cancel();
                }
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Reads the address from Ahmap at the given index, so that entry must hold an email for the
     * intent to make sense.
     */
    private void doEmail(int position) {
        String email = Ahmap.get(position).get("value").toString();

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
            email
        });

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sent from Bzz. Join Now!");
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }

}
