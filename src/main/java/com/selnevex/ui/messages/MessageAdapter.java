/*
 * Binds rows of a message cursor to chat-bubble list items, one SipMessage per row. newView
 * inflates message_list_item and caches its child views in a MessageListItemViews tag, and
 * bindView reads that tag to fill the row. A row gets a date label, delivery ticks, text or a
 * media thumbnail, an avatar and a sender name, and setPhotoSide places the bubble on the left or
 * right. The checkDate and checkBody lists hold the multi-select state for deletion and outlive
 * view recycling; MessageFragment.Delete shows how many rows are selected.
 */
package com.selnevex.ui.messages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.api.SipMessage;
import com.selnevex.api.SipUri;
import com.selnevex.models.CallerInfo;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.Global;
import com.selnevex.utils.Settings;
import com.selnevex.utils.SipChatManage;
import com.selnevex.utils.SmileyParser;
import com.selnevex.utils.Utils;
import com.selnevex.widgets.contactbadge.QuickContactBadge;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class MessageAdapter extends ResourceCursorAdapter {
	/**
	 * Separator between the fields of an image message body; bindView splits on it and takes the
	 * field at index 3 as the file name. split treats it as a regex, but none of its characters
	 * are special, so it matches literally.
	 */
	public static final String ImageFileSapator="@@!@!!@!@@";
	/**
	 * A 12-hour clock with a marker, e.g. 14:05 formats as "02:05 PM"; used only for same-day
	 * messages.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm aa");	
	/**
	 * Day key used to test whether a message was sent today by comparing two formatted strings.
	 */
	private static final SimpleDateFormat dayFormatter = new SimpleDateFormat("dd/MM/yy");
	/**
	 * Selected message timestamps as strings, kept index-aligned with checkBody; a row's checkbox
	 * is restored from this list on every bind.
	 */
	public ArrayList<String> checkDate;
	/**
	 * Bodies of the selected messages, in the same order as checkDate.
	 */
	public ArrayList<String> checkBody;
	TextAppearanceSpan mTextSmallSpan;	
	HashMap<Integer, String> subHash = null;
   Calendar calendar;
   Global global ;
   private CallerInfo personalInfo;
  /**
   * Flags 0 means the adapter registers no auto-requery and no content observer, so whoever owns
   * the cursor must swap it in to refresh.
   */
  public MessageAdapter(Context context, Cursor c) {
		super(context, R.layout.message_list_item, c, 0);
		
			mTextSmallSpan = new TextAppearanceSpan(context, android.R.style.TextAppearance_Small);
		 personalInfo = CallerInfo.getCallerInfoForSelf(mContext);
		Utils.le("", "Message Adapter contructor");
		Utils.getProfilePic(mContext);
		intialArr();
	}
	/**
	 * Creates both selection lists or empties them in place, which resets the multi-select state
	 * without replacing the list objects other code may hold.
	 */
	void intialArr()
	{
		if(checkDate==null)
			checkDate = new ArrayList<String>();
		else
			checkDate.clear();
		if(checkBody==null)
			checkBody = new ArrayList<String>();
		else
			checkBody.clear();
	}	

	/**
	 * Calendar rolls the month and year as needed, e.g. 1 March gives the last day of February.
	 */
	public static Date subtractDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		
		// The holder set by newView; every view used below is read from it instead of searched
		// again.
		final MessageListItemViews tagView = (MessageListItemViews) view.getTag();
		
		if(checkDate==null)
		checkDate = new ArrayList<String>();
		if(checkBody==null)
			checkBody = new ArrayList<String>();
		final  SipMessage msg = new SipMessage(cursor);
		msg.getRemoteNumber();
		
		final String numberfull = msg.getFullFrom();
		final String from;
		if(msg.isOutgoing())
			from= msg.getTo();
		else
			from = msg.getRemoteNumber();

		long date = msg.getDate();
		final String subject = msg.getBodyContent();
		String errorTxt = msg.getErrorContent();
		msg.getMimeType();
		int deliverStatus = msg.getStatus();
		int type = msg.getType();
		int kind = msg.getKind();
		
		// Writes the group name into shared static Settings as a side effect of binding, so the
		// last bound row with a non-blank group name wins.
		if(msg.getGroupName()!=null && msg.getGroupName().trim().length()>0)
		Settings.GROUP_NAME = msg.getGroupName();
		String strDate;
		
		global = ((Global) mContext.getApplicationContext());
		String currentDate =dayFormatter.format(new Date());
		  String msgDate =dayFormatter.format(msg.getDate());
			// Same calendar day gives "Today" plus the time; otherwise an abbreviated relative
			// span with minute resolution, measured from the current time.
			if(currentDate.equalsIgnoreCase(msgDate))
			{
			   strDate="Today "+dateFormatter.format(new Date(date));	
			}else{
			int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
		 strDate  = (String) DateUtils.getRelativeTimeSpanString(date,
		        System.currentTimeMillis(),
		        DateUtils.MINUTE_IN_MILLIS,
		        flags);
			}
	     
		tagView.dateView.setText(strDate);
		
		// 6: pending, 5: failed
		if (type == SipMessage.MESSAGE_TYPE_QUEUED) {
			tagView.deliveredIndicator.setVisibility(View.VISIBLE);
			tagView.deliveredIndicator.setImageResource(R.drawable.ic_email_pending);
			tagView.deliveredIndicator.setContentDescription(mContext.getString(R.string.status_pending));
		} else if (type == SipMessage.MESSAGE_TYPE_FAILED) {
			tagView.deliveredIndicator.setVisibility(View.VISIBLE);
			tagView.deliveredIndicator.setImageResource(R.drawable.ic_sms_mms_not_delivered);
			tagView.deliveredIndicator.setContentDescription(mContext.getString(R.string.undelivered_msg_dialog_title));
		} else {
			tagView.deliveredIndicator.setVisibility(View.GONE);
			tagView.deliveredIndicator.setContentDescription("");
		}

		if (TextUtils.isEmpty(errorTxt)) {
			tagView.errorView.setVisibility(View.GONE);
		} else {
			tagView.errorView.setVisibility(View.VISIBLE);
			tagView.errorView.setText(errorTxt);
		}
		// Checkboxes are shown only while the fragment's delete button is visible, i.e. in
		// selection mode.
		if(MessageFragment.Delete.getVisibility()==View.VISIBLE)
			tagView.CheckBox.setVisibility(View.VISIBLE);
		else
			tagView.CheckBox.setVisibility(View.GONE);
		// The view may be recycled from another row, so it is unchecked first and then re-checked
		// only if this message's timestamp is selected. Messages are keyed by timestamp, so two
		// with the same date share one check state.
		tagView.CheckBox.setChecked(false);
		if (checkDate!=null && checkDate.size()>0)
        tagView.CheckBox.setChecked(checkDate.contains(String.valueOf(msg.getDate())));
		
		// Toggling keeps checkDate and checkBody in step and rewrites the delete label, e.g. two
		// ticks give "Delete (2)".
		tagView.CheckBox.setOnClickListener(new View.OnClickListener() {
		  	 
		      @Override
		      public void onClick(View v) {
		        if(tagView.CheckBox.isChecked())
		        		 {
		        			checkBody.add(msg.getBodyContent());
		        			checkDate.add(String.valueOf(msg.getDate()));
		        		 }
		        	 else
		        	 {
		        	 	// The pair is removed at one index so that the two lists stay in step.
		        	 	int at = checkDate.indexOf(String.valueOf(msg.getDate()));
		        	 	// Guards against a timestamp not in the list, where indexOf returns -1.
		        	 	if(at >= 0)
		        	 	{
		        	checkBody.remove(at);
		        	checkDate.remove(at);
		        	 	}
		        	}
		        MessageFragment.Delete.setText("Delete ("+checkDate.size()+")");
		        	 
		        }
		      
		    });
	
		

		
		
		// Media rows hide the text view. An existing image file gets a 150x150 thumbnail, video
		// shows a play icon, and anything else shows a download placeholder.
		if(subject.startsWith("ImageFile") || subject.startsWith("VideoFile") || (subject.endsWith(".mp4")))
		{
       tagView.chatImageview.setVisibility(View.VISIBLE);
       tagView.contentView.setVisibility(View.GONE);
       // The image branch runs only when the referenced file exists locally; otherwise a video
       // check follows and then the placeholder.
       if(SipChatManage.checkFilexist(subject) && subject.startsWith("ImageFile"))
		{
			   String arr[]=subject.split(ImageFileSapator);
			   String imagePath= "";
			  
			   	imagePath=Settings.ImageFolderPath+arr[3].trim();
				Log.e("", "inside more image field  "+imagePath);
				
				Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath), 150, 150);
			tagView.chatImageview.setImageBitmap(ThumbImage);
			}else if(subject.startsWith("VideoFile") || subject.endsWith(".mp4")){
				tagView.chatImageview.setImageResource(R.drawable.play_v);
			}
		else
			tagView.chatImageview.setImageResource(R.drawable.downloadphoto_img);
		}else
		{
			tagView.chatImageview.setVisibility(View.GONE);
			tagView.contentView.setVisibility(View.VISIBLE);

		// Plain text goes through SipChatManage for display formatting; a null subject would
		// become empty text.
		CharSequence formattedSubject = subject == null ? "" : SipChatManage.getChatSimpletext(context,
				subject);
			
			
			tagView.contentView.setText(formattedSubject);
		}
		
		// The indicator is hidden and chosen again here, so the queued/failed choice above is
		// replaced. Kind 2 shows tick_msg. Outgoing messages show single, double or offline ticks
		// by status, and any other status leaves the indicator visible with its previous image.
		tagView.deliveredIndicator.setVisibility(View.GONE);
 if(kind==2){
		tagView.deliveredIndicator.setVisibility(View.VISIBLE);
		tagView.deliveredIndicator.setImageResource(R.drawable.tick_msg);
 }
else{
		if (msg.isOutgoing()) {
			// set indicator icon
			Utils.le("", "mess incaditor "+deliverStatus);
			tagView.deliveredIndicator.setVisibility(View.VISIBLE);
			switch (deliverStatus) {
			case SipMessage.STATUS_SENT:
				tagView.deliveredIndicator.setImageResource(R.drawable.tick_single);
				break;
			case SipMessage.STATUS_DELIVERED:
				tagView.deliveredIndicator.setImageResource(R.drawable.tick_double);
				break;
				

			case SipMessage.STATUS_OFFLINE:
				tagView.deliveredIndicator.setImageResource(R.drawable.tick_offline);
				break;
			
			}
			
		}
		}
		
			// Looked up once and used both for incoming avatar initials and for the sender name.
			CallerInfo contactInfo = NGNContacts.getContactName(numberfull,mContext);
			
			
		String self="SELF";
		 String initial="";
		
			// Outgoing rows use the LEFT arrow position, which setPhotoSide turns into the photo
			// on the right. The avatar is the stored profile picture, or the first letter of the
			// first name on a solid background, or "?".
			if (msg.isOutgoing()) {
			setPhotoSide(tagView,QuickContactBadge.ArrowPosition.LEFT);
			tagView.contentView.setTextColor((Color.parseColor("#ffffff")));
			// The literal string "null" is treated like an absent path.
			if(!TextUtils.isEmpty(Settings.Profile_PIC) && !Settings.Profile_PIC.trim().equalsIgnoreCase("null"))
			{
			Uri uri = Uri.fromFile(new File(Settings.Profile_PIC));
			SipHome.imageLoader.displayImage(uri.toString(),
					tagView.quickContactView.getImageView(), SipHome.options,
					SipHome.animateFirstListener);
			// Clearing the letter keeps a recycled badge from showing an initial over the loaded
			// picture.
			tagView.quickContactView.setAvatar("");
			}else
			{
				   if(Settings.FIRST_NAME!=null && Settings.FIRST_NAME.trim().length()>0)
				        initial= Settings.FIRST_NAME.trim().substring(0,1);
				    else
				    	initial = "?";
	
				    tagView.quickContactView.setAvatar(initial);
					tagView.quickContactView.getImageView().setImageDrawable(null);
					tagView.quickContactView.getImageView().setBackgroundColor(Color.parseColor("#01567D"));

			}
			try{
			if(msg.isOutgoing())
				tagView.senderNameFull.setText(Settings.FIRST_NAME);
			}catch(Exception e){
				
			}
			
			} 
			else {
				// Incoming rows use the RIGHT position, so the photo sits on the left of the
				// bubble.
				setPhotoSide(tagView,QuickContactBadge.ArrowPosition.RIGHT);
				tagView.contentView.setTextColor((Color.parseColor("#ffffff")));
				NgnContact contact = NGNContacts.getNgnContact(msg.getFullFrom());
				
				
				// Non-SIP senders always get an initial from the contact name or "?". SIP senders
				// try the contact image URL, then the photo URI, then the display-name initial.
				if (!Utils.isSipNumber(Utils.getNormalizedNumber(from)))
				  {

				           
				           if ((contactInfo != null) && contactInfo.contactExists && (contactInfo.name != null) && (contactInfo.name.trim().length()>0)) {
				                initial= contactInfo.name.trim().substring(0,1);
				                
				           }
				           else{
				        	   initial = "?";
				           }

				           tagView.quickContactView.setAvatar(initial);
							tagView.quickContactView.getImageView().setImageDrawable(null);
							tagView.quickContactView.getImageView().setBackgroundColor(Color.parseColor("#01567D"));
				           
				        
				  }else{
					  if(contact!=null && contact.getImageUrl()!=null)
						{
						SipHome.imageLoader.displayImage(contact.getImageUrl(),
								tagView.quickContactView.getImageView(), SipHome.options,
								SipHome.animateFirstListener);
						tagView.quickContactView.setAvatar("");
						}
					  else  if(contact!=null && contact.getmPhotoUri()!=null)
							{
							SipHome.imageLoader.displayImage(contact.getmPhotoUri().toString(),
									tagView.quickContactView.getImageView(), SipHome.options,
									SipHome.animateFirstListener);
							tagView.quickContactView.setAvatar("");
							}
					
					else{
						
				        if (contact!=null && contact.getmDisplayName()!=null &&contact.getmDisplayName().trim().length()>0)         
				             initial= contact.getmDisplayName().trim().substring(0,1);
				        else
				        	initial = "?";

				    tagView.quickContactView.setAvatar(initial);
					tagView.quickContactView.getImageView().setImageDrawable(null);
					tagView.quickContactView.getImageView().setBackgroundColor(Color.parseColor("#01567D"));
				           

					}  
				  }
			
			
			// The pseudo-sender "SELF" (any case) hides the name. Otherwise the contact name is
			// shown, or the displayed number with dashes removed and a plus added.
			if(!numberfull.equalsIgnoreCase(self)){
				if((contactInfo!=null && contactInfo.contactExists))
 					{
 					 tagView.senderNameFull.setText(contactInfo.name);
 					}
 				else
 				{
  					tagView.senderNameFull.setText(Utils.getNumberwithPlus(SipUri.getDisplayedSimpleContact(numberfull).replace("-", "")));
 				 
 				}
			
			tagView.senderNameFull.setVisibility(View.VISIBLE);
			
			}else{
	    		tagView.senderNameFull.setVisibility(View.GONE);

	    	}
			
		}

		
	}
	
	/**
	 * Sets margins, bubble background and relative-layout rules for one side. Each rule for the
	 * opposite side is removed with a value of 0, because a recycled row may still carry it and
	 * the two rules would conflict.
	 */
	private void setPhotoSide(MessageListItemViews tagView,QuickContactBadge.ArrowPosition pos) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tagView.quickContactView
				.getLayoutParams();
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tagView.msgblock
				.getLayoutParams();

		if (pos==QuickContactBadge.ArrowPosition.LEFT) {
			params.leftMargin = 70;
			params.rightMargin=15;
			tagView.msgblock.setBackgroundResource(R.drawable.baloon_in);
			
		}
		else {
			params.rightMargin = 70;
			params.leftMargin=15;
			tagView.msgblock.setBackgroundResource(R.drawable.baloon_out);
		}

		tagView.msgblock.setLayoutParams(params);
		
		// add photopos
	
		lp.addRule((pos==QuickContactBadge.ArrowPosition.LEFT)?RelativeLayout.ALIGN_PARENT_RIGHT:RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule((pos==QuickContactBadge.ArrowPosition.LEFT)?RelativeLayout.ALIGN_PARENT_LEFT:RelativeLayout.ALIGN_PARENT_RIGHT,0);
		
		// For a right-side photo in selection mode, a 70 left margin keeps the photo clear of the
		// checkbox.
		if(tagView.CheckBox.getVisibility()==View.VISIBLE){
			if(pos==QuickContactBadge.ArrowPosition.LEFT)
			lp.leftMargin=0;
			else
			lp.leftMargin=70;
		}
		else
			lp.leftMargin=0;
		
		// Reuses lp for the message container, which is placed beside the photo id and given a 60
		// margin on the photo's side.
		lp = (RelativeLayout.LayoutParams) tagView.containterBlock
				.getLayoutParams();
		lp.addRule((pos==QuickContactBadge.ArrowPosition.LEFT) ? RelativeLayout.LEFT_OF
				: RelativeLayout.RIGHT_OF, R.id.quick_contact_photo);

		lp.addRule((pos==QuickContactBadge.ArrowPosition.LEFT) ? RelativeLayout.RIGHT_OF
				: RelativeLayout.LEFT_OF,0);
		
		if (pos==QuickContactBadge.ArrowPosition.LEFT) {
			lp.rightMargin = 0;
			lp.leftMargin = 60;
		} else {
			lp.leftMargin = 0;
			lp.rightMargin = 60;
		}
		tagView.quickContactView.setPosition(pos);
	}

	

	

	/**
	 * Inflates through the superclass and looks up each child view once. Storing the holder as the
	 * tag is what lets bindView cast getTag() without searching again.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);

		Utils.le("", "new View  ::"+cursor.getCount());
		MessageListItemViews tagView = new MessageListItemViews();

		tagView.containterBlock = (LinearLayout) view.findViewById(R.id.message_block);
		tagView.contentView = (TextView) view.findViewById(R.id.text_view);
		tagView.errorView = (TextView) view.findViewById(R.id.error_view);
		tagView.dateView = (TextView) view.findViewById(R.id.date_view);
		tagView.quickContactView = (QuickContactBadge) view.findViewById(R.id.quick_contact_photo);

		tagView.deliveredIndicator = (ImageView) view.findViewById(R.id.statusImage);
		
		tagView.msgblock = (LinearLayout) view.findViewById(R.id.message_blocklayout);
		
		tagView.chatImageview = (ImageView) view
				.findViewById(R.id.Chat_Image);

		tagView.senderNameFull = (TextView) view.findViewById(R.id.sender_name);

		tagView.datee = (TextView) view.findViewById(R.id.datee);
		tagView.dateV =(LinearLayout) view.findViewById(R.id.date_v);
		 tagView.CheckBox = (CheckBox) view.findViewById(R.id.checkBox);
		 

		view.setTag(tagView);
		return view;
	}

	/**
	 * Builds display text from a body. HTML content gets a leading newline and is rendered by
	 * Html.fromHtml; other text gets smiley spans. A trailing newline follows in both cases, and
	 * an empty body yields just that newline.
	 */
	private CharSequence formatMessage(String contact, String body,
			String contentType) {
		SpannableStringBuilder buf = new SpannableStringBuilder();

		// Body
		if (!TextUtils.isEmpty(body)) {
			if (contentType != null && "text/html".equals(contentType)) {
				buf.append("\n");
				buf.append(Html.fromHtml(body));
			} else {
				SmileyParser parser = SmileyParser.getInstance();
				buf.append(parser.addSmileySpans(body));
			}
		}

		buf.append("\n");
		int startOffset = buf.length();

		buf.setSpan(mTextSmallSpan, startOffset, buf.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return buf;
	}

		/**
		 * Per-row cache of child views, created in newView and read in bindView and setPhotoSide.
		 */
		public static final class MessageListItemViews {
		public LinearLayout containterBlock;
		LinearLayout header;
		TextView contentView;
		TextView dateView;
		TextView senderNameFull;
		TextView errorView;
		QuickContactBadge quickContactView;
		ImageView deliveredIndicator;
		LinearLayout msgblock;
		ImageView chatImageview;
		TextView datee;
		LinearLayout dateV;
		CheckBox CheckBox;
	}

}
