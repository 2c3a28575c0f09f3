/*
 * Binds rows of a conversation cursor to list items, turning each row's sender, receiver, contact,
 * body, date and read columns into a title line, a message preview, a number line, an avatar or
 * initial letter, and a time stamp. newView inflates the layout, gathers its child views into a
 * holder stored as the view's tag and applies a light font. bindView reads that holder back for
 * every row it fills, so a view must come from newView before bindView can use it. Title text
 * comes from formatMessage and preview text from getMessagetext. The search text held statically
 * by ConversationsListFragment is shared state read while titles are built.
 */
package com.selnevex.ui.messages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.models.CallerInfo;
import com.selnevex.screens.CreditItem;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.SipChatManage;
import com.selnevex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConversationsAdapter extends SimpleCursorAdapter {

	/**
	 * Twelve-hour clock with an AM/PM marker, shown for messages less than a day old.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"hh:mm aa");

	/**
	 * A single span instance shared by every row; formatMessage attaches it to each new builder's
	 * text.
	 */
	private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

	private Context mContext;

	public ConversationsAdapter(final Context context, final Cursor c) {
		// The base class maps the "body" column to the subject view, but bindView then replaces
		// that text with the result of getMessagetext.
		super(context, R.layout.conversation_list_item, c, new String[] { "body" },
				new int[] { R.id.subject }, 0);
		mContext=context;
	}

	/**
	 * Holder kept as each item view's tag, so bindView reaches the child views without searching
	 * the tree again; the string fields record the row last bound to this view.
	 */
	public static final class ConversationListItemViews {
		TextView fromView;
		TextView subject;
		TextView dateView;

		String from;
		String to;
		String fromFull;
		int position;
		TextView fromnumberView;
		TextView contactView;
		ImageView quickContactView;
		String contactTo;

		/**
		 * Picks the other party: with from equal to "SELF" and to "123" this returns "123",
		 * otherwise it returns from.
		 */
		String getRemoteNumber() {
			return "SELF".equals(from) ? to : from;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = super.newView(context, cursor, parent);

		final ConversationListItemViews tagView = new ConversationListItemViews();
		// The font file is loaded from assets again on every newView call.
		Typeface tfLight = Typeface.createFromAsset(context.getAssets(),"fonts/proximanova-light-webfont.ttf");
		tagView.fromView = (TextView) view.findViewById(R.id.from);
		tagView.fromView.setTypeface(tfLight);
		tagView.dateView=(TextView) view.findViewById(R.id.date);
		tagView.subject=(TextView) view.findViewById(R.id.subject);
		tagView.quickContactView=(ImageView) view.findViewById(R.id.quick_contact_photo);
		tagView.fromnumberView=(TextView) view.findViewById(R.id.fromNumber);
		tagView.fromnumberView.setTypeface(tfLight);
		tagView.contactView=(TextView) view.findViewById(R.id.header);
		view.setTag(tagView);
		 CreditItem.setAllFontFace(context.getAssets(),view,"fonts/proximanova-light-webfont.ttf");
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		int position = cursor.getPosition();
		// Depends on the holder set in newView.
		final ConversationListItemViews tagView = (ConversationListItemViews) view.getTag();
		
		String id=cursor.getString(cursor.getColumnIndex("_id"));
		final String nbr = cursor.getString( cursor.getColumnIndex( "sender" ) );
		final String fromFull=cursor.getString( cursor.getColumnIndex( "full_sender" ));
		final String to_number = cursor.getString( cursor.getColumnIndex( "receiver" ) );
		final String sub= cursor.getString( cursor.getColumnIndex( "body" ) );
		final String field_contact = cursor.getString( cursor.getColumnIndex( "contact" ) );
		final long date= cursor.getLong( cursor.getColumnIndex( "date" ) );	
		
		tagView.fromFull=fromFull;
		tagView.to=to_number;
		tagView.from=nbr;
		tagView.position=cursor.getPosition();
		tagView.contactTo=field_contact;
		String messageIs="";
		if(sub.contains("@#9#@@#9#@")){
			 messageIs =sub.split("@#9#@@#9#@")[0].trim();
			messageIs.split(" ")[0].trim();
		}
		
		// The row's date is turned into a string and used as the key under which SipChatManage
		// looks up the message body.
		tagView.subject.setText(getMessagetext(cursor, String.valueOf(date)));
		
		String number = cursor.getString( cursor.getColumnIndex( "sender" ));
		
		CallerInfo info = CallerInfo.getCallerInfoFromSipUri(mContext, number);
		
		tagView.fromnumberView.setText(info.phoneNumber);
	
		// Views are reused, so the initial-letter header is hidden first and each branch shows it
		// only when no photo is loaded; otherwise a previous row's state would carry over.
		tagView.contactView.setVisibility(View.INVISIBLE);
		
		// A comma in the sender marks a group conversation
		if(!number.contains(",")){
			
			// The sender is normalised through getfilterNumber before the stored-contact lookup.
			number = NGNContacts.getfilterNumber(number, context);
			
			NgnContact ngnContact = NGNContacts.getNgnContact(number);
			
			if(ngnContact!=null){			
						
				if(ngnContact.isAppUser()){					
					Utils.e("", number+"----Adapter number status current ---"+ngnContact.getStatusCurrent());	
					ngnContact.getStatusCurrent();
				}
				// Photo sources are tried in order: remote image URL, then local photo URI, and
				// with neither the header shows an initial.
				if(ngnContact.getImageUrl()!=null){							
					SipHome.imageLoader.displayImage(ngnContact.getImageUrl(), tagView.quickContactView, SipHome.options, SipHome.animateFirstListener);
				}
				else if (ngnContact != null && ngnContact.getmPhotoUri() != null) {
					SipHome.imageLoader.displayImage(ngnContact.getmPhotoUri().toString(), tagView.quickContactView, SipHome.options, SipHome.animateFirstListener);
				}else {
					if(tagView.contactView.getVisibility() == View.INVISIBLE){
						tagView.contactView.setVisibility(View.VISIBLE);
					}
					
					String titletxt = null;
					// A display name of " Alice " gives "A"; a blank name gives "?".
					if(ngnContact.getmDisplayName().trim().length() > 0){
						titletxt = ngnContact.getmDisplayName().trim().substring(0, 1);
					}else{
						titletxt = "?";
					}
					tagView.contactView.setText(titletxt);
				}
			}else{
				
				if(tagView.contactView.getVisibility() == View.INVISIBLE){
					tagView.contactView.setVisibility(View.VISIBLE);
				}
				
				// With no stored contact, the name comes from getContactName on the raw sender,
				// and its first trimmed letter or "?" becomes the header.
				String remoteContactFull=cursor.getString(cursor.getColumnIndex( "sender"));
				CallerInfo callerInfo = null;
				if(remoteContactFull!=null &&!remoteContactFull.contains(",")){
					callerInfo=NGNContacts.getContactName(remoteContactFull,mContext);
				
				}
				
				if(callerInfo != null && callerInfo.name != null && callerInfo.name.trim().length() > 0){
					tagView.contactView.setText(callerInfo.name.trim().substring(0, 1));
				}else{
					tagView.contactView.setText("?");
				}
			}
			}
			else{
				
				// Group rows show the contact column on the number line and its first trimmed
				// character, or "?", in the header.
				tagView.fromnumberView.setText(field_contact);
				
				if(tagView.contactView!=null){
					
					
				if(tagView.contactView.getVisibility() == View.INVISIBLE){
					tagView.contactView.setVisibility(View.VISIBLE);
				}
				
				String titletxt = null;
				if(field_contact.trim().length() > 0){
					titletxt = field_contact.trim().substring(0, 1);
				}else{
					titletxt = "?";
				}
				
				tagView.contactView.setText(titletxt);
				}
				
			}		
		
			
			String filternumber = NGNContacts.getfilterNumber(number, context);
			
			NgnContact ngnContact = NGNContacts.getNgnContact(filternumber);
				
		tagView.fromView.setText(formatMessage(cursor));
		// FORMAT_ABBREV_RELATIVE shortens the relative span's wording.
		int flags = DateUtils.FORMAT_ABBREV_RELATIVE;

		
		String time=timeFormat.format( new Date( date ) );
		
		// Older than one day: relative span, otherwise clock time
		if(System.currentTimeMillis()-date>DateUtils.DAY_IN_MILLIS){
		tagView.dateView.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
		}
		else{
			tagView.dateView.setText(time);
		}
		
		
	}
	
	/**
	 * A null body yields empty text with no span; bodies with the image or video prefix become the
	 * labels "Image" or "Video"; any other body goes through getChatSimpletext. Non-null results
	 * are set in serif across their whole length.
	 */
	private CharSequence getMessagetext(final Cursor cursor,String date) {
		final SpannableStringBuilder buf = new SpannableStringBuilder();				
		String msgBody= SipChatManage.getBodyContent(date, mContext);
		if(msgBody==null){
				buf.append("");
		}else{
			
			if(msgBody.startsWith("ImageFile@@!@!!@!@@")){
				msgBody="Image";
				buf.append(msgBody);
				
			}else if(msgBody.startsWith("VideoFile@@!@!!@!@@")){
				msgBody="Video";
				buf.append(msgBody);
				
			}else{
				buf.append(SipChatManage.getChatSimpletext(mContext, msgBody));
			}
			buf.setSpan( new TypefaceSpan("serif"), 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
		}
		
		
		return buf;
	}

	/**
	 * Builds the upper-cased title. A sender containing a comma uses the contact column; otherwise
	 * the contact's name is used when getContactName reports an existing contact with a name, else
	 * the filtered number through getNumberwithPlus. Unread rows are set in bold; read rows are
	 * highlighted against the search text instead, so a title never gets both.
	 */
	private CharSequence formatMessage(final Cursor cursor) {
		final SpannableStringBuilder buf = new SpannableStringBuilder();
		
		final String field_contact = cursor.getString( cursor.getColumnIndex( "contact" ) );
		
		String remoteContactFull=cursor.getString(cursor.getColumnIndex( "sender"));
		CallerInfo callerInfo = null;
		
		// The name lookup is made only for single senders, never for group senders.
		if(remoteContactFull!=null&&!remoteContactFull.contains(",")){
			callerInfo=NGNContacts.getContactName(remoteContactFull,mContext);
		}

		
		if(remoteContactFull.contains(",")){
			
			buf.append(field_contact.toUpperCase());
			
		}else{
			 remoteContactFull=NGNContacts.getfilterNumber(remoteContactFull, mContext);
		
		Utils.e("","remoteContact Full ::>> "+remoteContactFull+" ");
		
			if(callerInfo!=null&&callerInfo.contactExists){
				if(callerInfo.name!=null){
					buf.append(callerInfo.name.toUpperCase());
				}else{
					buf.append(Utils.getNumberwithPlus(remoteContactFull).toUpperCase());
				}
				
			}else{
				buf.append(Utils.getNumberwithPlus(remoteContactFull).toUpperCase());
			}
			
		}
		
		final int read = cursor.getInt( cursor.getColumnIndex( "read" ) );
		
		// A read value of 0 marks the row unread.
		if( read == 0 ){
			
			buf.setSpan(STYLE_BOLD, 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
		}
		else{
			if( ConversationsListFragment.Search_text!= null && ConversationsListFragment.Search_text.length() > 0 ){
				String name = buf.toString();
				// The plain text is taken out and the builder refilled with whatever
				// formatContactSearch returns for that name and the current search text.
				buf.clear();
				buf.append(Utils.formatContactSearch(name, ConversationsListFragment.Search_text));
			}
		}
		return buf;
	}


}
