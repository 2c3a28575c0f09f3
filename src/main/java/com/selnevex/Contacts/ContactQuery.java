/*
 * Reads and edits the Android address book through ContentResolver queries on the phone, email,
 * data and contact tables, keyed mostly by a contact id string. Phone numbers pass through
 * Utils.getNormalizedNumber before being returned or stored, and the list builders drop duplicates
 * while keeping first-seen order. getAllPhone writes its result into the shared Settings.CONTACTS
 * field rather than returning it, and Task starts a Contacttask only when the network is up.
 * Cursors opened here are closed here; of the two methods handed a caller's cursor, getQuickFav
 * closes it and getQuickNumbers leaves it open.
 */
package com.selnevex.Contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.selnevex.models.CallerInfo;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.selnevex.utils.contacts.ContactsWrapper;

import java.io.InputStream;
import java.util.ArrayList;

public class ContactQuery {
	
	static Context mcontext;
	private static boolean mOK;
	
	/**
	 * Builds one comma-separated string of every normalized phone number on the device, ordered by
	 * display name, and stores it in Settings.CONTACTS. As an instance method its lock is this
	 * object, not the class lock shared by the static synchronized methods.
	 */
	public synchronized void getAllPhone(Context context) {
		ContentResolver cr = context.getContentResolver(); 
		String[] projectionContacts = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projectionContacts, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // With no cursor or no rows, Settings.CONTACTS is left untouched, so it keeps any earlier
        // value.
        if (cur == null || cur.getCount() == 0) { 
            if (cur != null) cur.close();
            return;
        }
        int indexPhoneNumber = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        
        int i = 0;
        StringBuilder sb = new StringBuilder();
        for( ; cur.moveToNext(); ++i) {
			String number = cur.getString(indexPhoneNumber);
			// The first number is added bare and each later one gets a leading comma; two rows
			// normalizing to A and B give "A,B" with no trailing separator.
			if(i == 0){
				sb = sb.append(Utils.getNormalizedNumber(number));
			} else {
				sb = sb.append(",").append(Utils.getNormalizedNumber(number));
			}
		}
		cur.close();
		Settings.CONTACTS = sb.toString().trim();
	}
	
	/**
	 * Reads the caller's cursor from its current position to the end and returns the normalized
	 * numbers in order; the cursor is left open after its last row, so the caller must close it. A
	 * null cursor gives an empty list.
	 */
	public static synchronized ArrayList<String> getQuickNumbers(Cursor Cur, int indexPhoneNumber) {
		ArrayList<String> numbersToAdd = new ArrayList<String>();
		if(Cur != null){
			while(Cur.moveToNext()) {
	            String number = Cur.getString(indexPhoneNumber);
	            // A number is skipped when it is null or when either its raw or normalized form is
	            // already in the list.
	            if(null != number && !numbersToAdd.contains(number) && !numbersToAdd.contains(Utils.getNormalizedNumber(number))) {
	            	numbersToAdd.add(Utils.getNormalizedNumber(number));
	            }
			}
		}
		return numbersToAdd;
	}
	
	/**
	 * Returns each distinct normalized number of one contact in query order, or an empty list when
	 * the contact has none or no cursor comes back.
	 */
	public static synchronized ArrayList<String> getUserAllnumber(String id, Context context) {
		ArrayList<String> numbersToAdd = new ArrayList<String>();
		ContentResolver cr = context.getContentResolver();
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id,}, null);
		if(pCur != null){
	        while (pCur.moveToNext()) {
	        	String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	        	if(null != number && !numbersToAdd.contains(Utils.getNormalizedNumber(number))) {
	        		numbersToAdd.add(Utils.getNormalizedNumber(number));
	            }
	        }
	
	        pCur.close();
		}
        return numbersToAdd;
	}
	
	public static String getUserPrimaryNumber(String id, Context context) {
		String number = "";
		ContentResolver cr = context.getContentResolver();
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id,}, null);
		// Only the first matching row is used; with none, the empty starting value is still passed
		// through normalization.
		if(pCur != null && pCur.moveToFirst()){
			number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}
		if(pCur != null) pCur.close();
		return Utils.getNormalizedNumber(number);
	}
	
	/**
	 * Collects the contact's email addresses in query order, dropping repeats; ArrayList.contains
	 * compares with equals, so addresses differing only in case are both kept.
	 */
	public static synchronized ArrayList<String> getUserAllemail (String id, Context context) {
		ContentResolver cr = context.getContentResolver();
		ArrayList<String> emailToAdd = new ArrayList<String>();
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
		if(pCur != null){
			int Emaildx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			if (pCur.moveToFirst()) {
		        while (!pCur.isAfterLast()) {
		        	String email = pCur.getString(Emaildx);
	        		if(!emailToAdd.contains(email)){
	        			emailToAdd.add(email);
	        		}
		            pCur.moveToNext();
		        }
		     }
		    pCur.close();
		}
		return emailToAdd;
    }
	
	/**
	 * Decodes the contact's photo into a Bitmap, or returns null when there is no photo, the id
	 * does not parse as a long, or any step throws.
	 */
	public static synchronized Bitmap getUserPhoto(String id, Context context) {
    	Bitmap photo = null;
    	try {
    		ContentResolver cr = context.getContentResolver();
    	    Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
    	    InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactPhotoUri);
    	    if(photoDataStream != null){
    	    	photo = BitmapFactory.decodeStream(photoDataStream);
    	    	photoDataStream.close();
    	    }
    	}catch(Exception e){
    		photo = null;
    	}
	    return photo;
    }
	
	/**
	 * Returns the lookup key from the last phone row of the contact; with no rows it returns the
	 * four-letter text "null", not a null reference.
	 */
	public static synchronized String getUserLookupkey(String id, Context context) {
    	String lookup = "null";
    	ContentResolver cr = context.getContentResolver();
	    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id,}, null);
	    if(pCur != null){
		    while (pCur.moveToNext()) {
		    	lookup = pCur.getString(pCur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		    }
		    pCur.close();
	    }
	    return lookup;
    }
	
	/**
	 * Returns the value at favindex in the last row the caller's cursor reaches, or 0 for a null
	 * or exhausted cursor; unlike getQuickNumbers it closes the caller's cursor, so the cursor
	 * cannot be reused afterwards.
	 */
	public static synchronized int getQuickFav(Cursor cur, int favindex) {
		int isfav = 0;
		if(cur != null){
			while(cur.moveToNext()) {
				isfav = cur.getInt(favindex);
			}
			cur.close();
		}
		return isfav;
	}
	
	/**
	 * Reads the starred flag from each of the contact's phone rows and keeps the last; any
	 * non-zero value counts as favorite, and a contact with no phone rows reports false.
	 */
	public static synchronized boolean getUserFavorite (String id, Context context) {
		boolean isfav;
		int fav = 0;
		ContentResolver cr = context.getContentResolver();
		
		Cursor favCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id,}, null);
		
		if(favCursor != null){
			while(favCursor.moveToNext()) {
				fav = favCursor.getInt(favCursor.getColumnIndex(ContactsContract.Contacts.STARRED));
			}
		}else{
			fav = 0;
		}
		
		if (favCursor != null) {
			favCursor.close();
		}
		isfav = (fav == 0 ? false : true);
		return isfav;
    }
	
	/**
	 * Writes Fav as the starred value of the contact whose _ID matches; the number of updated rows
	 * is not checked.
	 */
	public static void setContactFavorite(String id, int Fav, Context cox){
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, Fav);
		cox.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,  ContactsContract.Contacts._ID + "= ?", new String[]{id});
	}
	
	
	/**
	 * Deletes every raw contact joined to this contact id in a single batch; provider failures are
	 * printed and swallowed, so callers get no signal that nothing was deleted.
	 */
	public static void setContactDelete(String id, Context cox){
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation> ();
		String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
		String[] params = new String[]{id};
		ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(where, params).build());
		try {
			cox.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the display name from the last phone row of the contact, "" when none match, and
	 * null if the lookup throws, since s is only set after the query completes.
	 */
	public static String getContactName(Long id, Context context) {
		String s = null;
		String name = null;
		ContentResolver cr = context.getContentResolver();
		try{
			Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
			if(pCur != null){
				while(pCur.moveToNext()){
					name = pCur.getString(pCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
				pCur.close();
			}
			s = (name == null) ? "" : name;
		}catch(Exception e){}
		return s;
	}
	
	
	public static String getCompanyName(Long id, Context context) {
		String s = null;
		String name = null;
		ContentResolver cr = context.getContentResolver();
		try{
			// Selects this contact's data rows of the organization MIME type; as in
			// getContactName, an exception leaves the result null rather than "".
			Cursor pCur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
			if(pCur != null){
				// The contact's organization row; with none the name stays null and "" is returned.
				if(pCur.moveToFirst()) name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
				pCur.close();
			}
			s = (name == null) ? "" : name;
		}catch(Exception e){}
		return s;
	}
	
	
	/**
	 * Maps the stored type of a phone number to an English label, starting from "Other".
	 */
	public static final String getNumType(Context context, String num) {
		
		String Ntype = "Other";
		
		ContentResolver cr = context.getContentResolver();
		Cursor phones = null;
		try{
			// The number is looked up in the stored form the address book holds it in.
			CallerInfo stored = ContactsWrapper.getInstance().findCallerInfo(context, num);
			if(stored != null) num = stored.phoneNumber;
			phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.DATA + " = ?", new String[]{String.valueOf(num)}, null);
			// Each matching row overwrites the label, so the last row wins: a TYPE_MOBILE row sets
			// "Mobile" and a following TYPE_WORK row changes it to "Work". A type not listed, such
			// as a custom one, keeps the label from earlier rows, and any exception while querying
			// or reading keeps the label as it stood while the finally block still closes the
			// cursor.
			while(phones.moveToNext()) {
				int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				switch(type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						Ntype = "Home";
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						Ntype = "Work";	 
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						Ntype = "Mobile";
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
						Ntype = "Fax Home"; 
						break; 
					case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: 
						Ntype = "Pager";
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: 
						Ntype = "Other";
						break; 
					case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN: 
						Ntype = "Company Main";
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN: 
						Ntype = "ISDN";
						break; 
					case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: 
						Ntype = "Main";
						break; 
					case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO: 
						Ntype = "Radio";
						break; 
					case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX: 
						Ntype = "Telex";
						break; 
					case ContactsContract.CommonDataKinds.Phone.TYPE_MMS: 
						Ntype = "MMS";
						break; 
				}
			}
		}catch(Exception e){}
		finally{
			if(phones != null){
				phones.close();
			}
		}
		return Ntype;
	}
	
	/**
	 * Starts the contact task with false only when Utils reports a network; otherwise it shows the
	 * internet error message and does nothing else.
	 */
	public static void Task(Context context){
		if(Utils.isNetworkAvailable(context)){
			new Contacttask(context).Starttask(false);
		}
		else{
			Utils.showInternetErrorMessage(context);
		}
	}

}
