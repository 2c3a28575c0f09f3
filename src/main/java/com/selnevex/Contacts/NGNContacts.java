/*
 * Keeps the app's in-memory phone contact lists and matches them against the numbers of users who
 * run the app. getContactbyCursor builds AllNGNContact from a phone cursor, and the ContactMagt
 * overloads and ClientContactMgt mark app users and fill the static lists in ContactClient.
 * insertNumberDB and insertClientNumberDB write those lists to DB_Countrylist tables, and the
 * status methods parse "@@@@"-separated server records into each contact's presence fields. The
 * lookup methods try several prefix forms of a number to find a contact. Database work and
 * broadcasts happen only after NGNContext is set, which getContactbyCursor, getContactEMAILS and
 * ResetrestNumber do.
 */
package com.selnevex.Contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.selnevex.db.query.DB_Countrylist;
import com.selnevex.models.CallerInfo;
import com.selnevex.utils.Compatibility;
import com.selnevex.utils.Settings;
import com.selnevex.utils.SipChatManage;
import com.selnevex.utils.Utils;
import com.selnevex.utils.contacts.ContactsWrapper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class NGNContacts {
	/**
	 * Context used for the database helper and for broadcasts; getContactbyCursor stores the
	 * application context, while getContactEMAILS and ResetrestNumber store the context as given.
	 * While it is null, the insert, delete and ChangeRestState methods do no database work and
	 * send nothing.
	 */
	public static Context NGNContext;
	/**
	 * Shared database helper: deleteRestNumber, ResetrestNumber and ChangeRestState replace it on
	 * every call, while the two insert methods create one only when it is null and otherwise reuse
	 * it.
	 */
	static DB_Countrylist dcp;
	/**
	 * Null until the first successful load; after getContactbyCursor it holds one contact per
	 * distinct normalized number, sorted by display name.
	 */
	public static List<NgnContact> AllNGNContact = null;
	public static List<String> ContactEmailList=null;
	/**
	 * Maps each email address to the first number of the first contact found with it, filled by
	 * getContactEMAILS.
	 */
	public static HashMap<String,String> EmailNumberMap=null;
	public static List<NgnContact> AllNGNFavorite = null;
	public final static String PrefStatusChanged="com.bzzAPP.PrefStatusChanged";
	public final static String APPUSERSTATUSCHANGE="com.bzzAPP.APPUSERSTATUSCHANGE";
	public final static String ONLINE_UPDATE_PING = "com.bzzAPP.ONLINE_UPDATE_PING**"; // Presence
	public final static String REFRESH_PRESENCE = "com.bzzAPP.REFRESH_PRESENCE"; // Presence
	public final static String APPCONVERSTATIONLIST = "com.bzzAPP.APPCONVERSTATIONLISTupdate"; //conv list update
	public static boolean isReady = true;
	public static boolean isSetStatusChanged = false;
	/**
	 * Table name passed to deleteRestNumber so ContactMagt can empty it before the contacts are
	 * marked again.
	 */
	public static final String RestTableName="contactnumber";
	public static final String ClientTableName="clientnumber";
	/**
	 * Constructing an instance resets both shared static lists to empty, dropping whatever was
	 * loaded.
	 */
	public NGNContacts() {
		AllNGNContact=new ArrayList<NgnContact>();
		AllNGNFavorite = new ArrayList<NgnContact>();
	}

	// Name Comparator
	public static Comparator<NgnContact> NameComparator = new Comparator<NgnContact>() {
		@Override
		public int compare(NgnContact lhs, NgnContact rhs) {
			return lhs.getmDisplayName().compareTo(rhs.getmDisplayName());
		}
	};

	/* Finds the contact whose normalized number is contained in the given number
	 */
	
	public static  NgnContact getContactDisplayByNumber(String numbertext){
		// i follows the loop position so get(i) returns the current contact; the input number only
		// has to contain the contact's normalized number, e.g. contact "1234" matches input
		// "+441234", and the first such contact in list order wins.
		int i=0;
		NgnContact found=null;
		if(AllNGNContact!=null){
			for (NgnContact cont : AllNGNContact) {
				String number = Utils.getNormalizedNumber(numbertext);
				String contactNumber =Utils.getNormalizedNumber(cont.getmFirstnumber());
				if(number.contains(contactNumber)) {
					found = AllNGNContact.get(i);
					break;
				}
				i++;
			}
		}
		return found;
	}

	/* Starts the contact sync task when the network is available
	 */
	public static void Task(Context ctx){
		// Without network access nothing is started and this method does not retry.
		if(Utils.isNetworkAvailable(ctx)){
			new Contacttask(ctx).Starttask(false);
		}
	}
	/*
	 *  Builds the contact list from a phone number cursor, skipping duplicate numbers
	 */

	public static void getContactbyCursor(Cursor cur,Context ctx){
		// The application context is kept so later database writes and broadcasts do not depend on
		// the caller's lifetime.
		if(ctx!=null) NGNContext=ctx.getApplicationContext();
		if(cur!=null){
			try {
				ArrayList<NgnContact>	tempallcontact = new ArrayList<NgnContact>();
				ArrayList<String> Numbers = new ArrayList<String>();
				// The branch chosen by Compatibility.isCompatible(5) reads ContactsContract column
				// names and the photo URI; the other reads the plain column names "number",
				// "display_name" and "person" and keeps no photo.
				if(Compatibility.isCompatible(5)){
					if (cur.moveToFirst()) {
						do {
							NgnContact currentcont=new NgnContact();
							String phoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							String contactname = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							// This id is what getContactEMAILS later passes to ContactQuery to
							// find the contact's emails.
							Long id	= cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.Photo.CONTACT_ID));
							currentcont.setmOriginalFirstNumber(phoneNumber);
							String photo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
							if(photo!=null) currentcont.setmPhotoUri(android.net.Uri.parse(photo));
							// Numbers and tempallcontact grow together, one entry each per kept
							// contact, so Numbers.indexOf gives the list position of the contact
							// kept for a number.
							phoneNumber = Utils.getNormalizedNumber(phoneNumber);
							// A row whose normalized number was already seen creates no new
							// contact; if it carries a photo, that photo replaces the one on the
							// contact kept first for the number.
							if(!Numbers.contains(phoneNumber) && phoneNumber.trim().length()>0){
								Numbers.add(phoneNumber);
								currentcont.setmId(id);
								currentcont.setmFirstnumber(phoneNumber);
								currentcont.setmDisplayName(contactname);
								tempallcontact.add(currentcont);
							}else{
								if(currentcont.getmPhotoUri()!=null){
									int indx=Numbers.indexOf(phoneNumber);
									tempallcontact.get(indx).setmPhotoUri(currentcont.getmPhotoUri());
								}
							}
						} while (cur.moveToNext());
					}
				}else{
					if (cur.moveToFirst()) {
						do {
							NgnContact currentcont=new NgnContact();
							String phoneNumber = cur.getString(cur.getColumnIndex("number"));
							String contactname = cur.getString(cur.getColumnIndex("display_name"));
							Long id	= cur.getLong(cur.getColumnIndex("person"));
							phoneNumber = Utils.getNormalizedNumber(phoneNumber);
							if(!Numbers.contains(phoneNumber)&& phoneNumber.trim().length()>0){
								Numbers.add(phoneNumber);
								currentcont.setmFirstnumber(phoneNumber);
								currentcont.setmDisplayName(contactname);
								currentcont.setmId(id);
								tempallcontact.add(currentcont);
							}
						} while (cur.moveToNext());
					}
				}
				// The shared list is replaced only when at least one row was kept, so an empty
				// cursor, or an exception swallowed below (for example a missing column), leaves
				// the previous AllNGNContact in place.
				if(tempallcontact!=null && tempallcontact.size()>0){
					// sort contact name
					AllNGNContact = new ArrayList<NgnContact>();
					AllNGNContact.addAll(tempallcontact);
					// Same ordering as NameComparator.
					Collections.sort(AllNGNContact,new Comparator<NgnContact>() {
						@Override
						public int compare(NgnContact lhs, NgnContact rhs) {
							return lhs.getmDisplayName().compareTo(rhs.getmDisplayName());
						}
					});
				}
			} catch (Exception e) {
			}
		}
	}
	/*
	 * Marks the app users in the given contact and favorite lists and sets them as the current lists
	 */

	public static synchronized void ContactMagt(List<NgnContact> tempcont,List<NgnContact> temfav){
		// count follows the loop position so tempcont.get(count) is the same object as cont.
		int count=0;
		// Marking needs server client numbers and an existing contact list; otherwise the else
		// branch only adopts the given lists.
		if(ContactClient.ClientNumber!=null && ContactClient.ClientNumber.size()>0 && AllNGNContact!=null){
			if(ContactClient.ClientContact==null) ContactClient.ClientContact=new ArrayList<NgnContact>();
			if(ContactClient.NonCliectNumber==null) ContactClient.NonCliectNumber=new ArrayList<String>();
			// Both tables are emptied here, and this overload does not write them again.
			deleteRestNumber(RestTableName); //delete rest table DB
			deleteRestNumber(ClientTableName); // client number delete DB
			List<NgnContact> tempclient=new ArrayList<NgnContact>();
			List<String> markedNumbers=new ArrayList<String>();
			// NonCliectNumber is not cleared here, so numbers from earlier calls stay; a later
			// contact whose number was already marked takes the else branch, so its number is also
			// listed as non-client.
			for (NgnContact cont : tempcont) {
				String getNormalNumber=Utils.getNormalizedNumber(cont.getmFirstnumber());
				// markedNumbers holds the numbers already marked, so each client number adds only one
				// contact to the client list even if several contacts share it.
				if(ContactClient.ClientNumber.contains(getNormalNumber) && !markedNumbers.contains(Utils.getNormalizedNumber(getNormalNumber))){
					markedNumbers.add(getNormalNumber);
					tempcont.get(count).setAppUser(true);
					tempcont.get(count).setMsipNumber(getNormalNumber);
					cont.setMsipNumber(getNormalNumber);
					cont.setAppUser(true);
					tempclient.add(cont);
				}else{
					if(ContactClient.NonCliectNumber!=null && !ContactClient.NonCliectNumber.contains(getNormalNumber))
						ContactClient.NonCliectNumber.add(getNormalNumber);
				}
				count++;
			}
			count=0;
			// Favorites are matched on the normalized number but get their raw first number as the
			// SIP number, and a shared number marks every favorite that has it.
			if(temfav!=null && temfav.size()>0){
				for (NgnContact cont : temfav) {
					if(ContactClient.ClientNumber.contains(Utils.getNormalizedNumber(cont.getmFirstnumber()))){
						temfav.get(count).setAppUser(true);
						temfav.get(count).setMsipNumber(cont.getmFirstnumber());
					}
					count+=1;
				}		
			}
			// The given lists become the shared ones by reference; the new ArrayList assigned just
			// before each is replaced at once.
			ContactClient.ClientContact=tempclient;
			AllNGNFavorite=new ArrayList<NgnContact>();	
			AllNGNFavorite = temfav;

			AllNGNContact=new ArrayList<NgnContact>();	
			AllNGNContact = tempcont;
		}else{
			AllNGNFavorite=new ArrayList<NgnContact>();
			AllNGNFavorite = temfav;
			AllNGNContact=new ArrayList<NgnContact>();	
			AllNGNContact = tempcont;

		}
	}

	//Manage AllContact List when server returned client response
	public static synchronized void ContactMagt(){
		// Works in place on the loaded AllNGNContact and AllNGNFavorite, then writes the client
		// and non-client numbers to the database; when the condition fails, nothing changes.
		int count=0;
		if(ContactClient.ClientNumber!=null && ContactClient.ClientNumber.size()>0 && AllNGNContact!=null){
			if(ContactClient.ClientContact==null) ContactClient.ClientContact=new ArrayList<NgnContact>();
			if(ContactClient.NonCliectNumber==null) ContactClient.NonCliectNumber=new ArrayList<String>();
			deleteRestNumber(RestTableName);
			deleteRestNumber(ClientTableName);
			List<NgnContact> tempclient=new ArrayList<NgnContact>();
			List<String> markedNumbers=new ArrayList<String>();
			Log.e("", "Ngn contact magt"+ContactClient.ClientNumber.size());
			for (NgnContact cont : AllNGNContact) {
				String getNormalNumber=Utils.getNormalizedNumber(cont.getmFirstnumber());
				if(ContactClient.ClientNumber.contains(getNormalNumber) && !markedNumbers.contains(getNormalNumber)){
					markedNumbers.add(getNormalNumber);
					AllNGNContact.get(count).setAppUser(true);
					AllNGNContact.get(count).setMsipNumber(getNormalNumber);
					cont.setMsipNumber(getNormalNumber);
					cont.setAppUser(true);
					tempclient.add(cont);
				}else{
					if(ContactClient.NonCliectNumber!=null && !ContactClient.NonCliectNumber.contains(getNormalNumber))
						ContactClient.NonCliectNumber.add(getNormalNumber);
				}
				count++;
			}
			count=0;
			if(AllNGNFavorite!=null && AllNGNFavorite.size()>0){
				for (NgnContact cont : AllNGNFavorite) {
					if(ContactClient.ClientNumber.contains(Utils.getNormalizedNumber(cont.getmFirstnumber()))){
						AllNGNFavorite.get(count).setAppUser(true);
						AllNGNFavorite.get(count).setMsipNumber(cont.getmFirstnumber());
					}
					count+=1;
				}		
			}

			ContactClient.ClientContact=tempclient;
			// The client table is written before the rest table, and each insert sends its own
			// "DatabaseInsert" broadcast, so listeners receive two.
			insertClientNumberDB();
			insertNumberDB();
		}
	}

	//SERVER RETURN SINGLETON USER STATUS
	public static synchronized void ContactMagt(String result){
		// result format: flag@@@@number@@@@status@@@@message@@@@offtime[@@@@image.png]
		int findcount=0;
		String[] temparr;
		try {
			if(AllNGNContact!=null){
				// NonCliectNumber is cleared and refilled from this one record, so afterwards it
				// holds every distinct contact number except the ones matched to the sender.
				if(ContactClient.ClientContact==null) ContactClient.ClientContact=new ArrayList<NgnContact>();
				if(ContactClient.NonCliectNumber==null) ContactClient.NonCliectNumber=new ArrayList<String>();
				else ContactClient.NonCliectNumber.clear();
				List<String> markedNumbers=new ArrayList<String>();
				String filtet_number=null;
				// Fields 1 to 4 must exist; a shorter result throws inside the try and is ignored,
				// after NonCliectNumber has already been cleared.
				temparr = result.split("@@@@");
				filtet_number=temparr[1];
				filtet_number=Utils.getNormalizedNumber(filtet_number);
				for (NgnContact cont : AllNGNContact) {
					String getNormalNumber=Utils.getNormalizedNumber(cont.getmFirstnumber());
					// Matches the sender's number both with the plus stripped from the contact and
					// with a plus added to the sender, so "4412" and "+4412" pair up; markedNumbers
					// keeps a repeated number from being marked twice.
					if((filtet_number.equalsIgnoreCase(getNormalNumber.replace("+", ""))||getNormalNumber.equalsIgnoreCase(Utils.getNumberwithPlus(filtet_number))) && !markedNumbers.contains(getNormalNumber)){
						markedNumbers.add(getNormalNumber);
						AllNGNContact.get(findcount).setAppUser(true);
						AllNGNContact.get(findcount).setMsipNumber(getNormalNumber);
						AllNGNContact.get(findcount).setStatusCurrent(temparr[2].trim());
						AllNGNContact.get(findcount).setStatusMessage(temparr[3].trim());
						AllNGNContact.get(findcount).setOfftime(temparr[4].trim());
						// A sixth field is taken as the image URL only when it ends in ".png".
						if(temparr.length > 5){
							if(temparr[5].endsWith(".png")) AllNGNContact.get(findcount).setImageUrl(temparr[5].trim());
						}
					}else{
						if(ContactClient.NonCliectNumber!=null && !ContactClient.NonCliectNumber.contains(getNormalNumber))
							ContactClient.NonCliectNumber.add(getNormalNumber);
					}
					findcount++;
				}
			}
		} catch (Exception e) {
		}
	}

	public static synchronized String getClientNumberString(){
		// Builds a comma-separated list of distinct URL-encoded SIP numbers and stores it in
		// Settings.CONTACTS. Removing "%2B" drops the encoded plus, e.g. "+4412" encodes to
		// "%2B4412" and is sent as "4412". A null SIP number throws and gives "" with
		// Settings.CONTACTS left as it was.
		StringBuilder cond=new StringBuilder();
		try {
			if(ContactClient.ClientContact!=null){
				String num;
				ArrayList<String> Numbers = new ArrayList<String>();
				int count=0;
				for (NgnContact cont : ContactClient.ClientContact) {
					num = URLEncoder.encode(cont.getMsipNumber(), "UTF-8");
					if(!Numbers.contains(num) && num!=null && num.length()>0){
						Numbers.add(num);
						if(count==0){
							cond=cond.append(num);
						}else{
							cond=cond.append(",").append(num);
						}
						count++;
					}
				}
				Settings.CONTACTS=cond.toString();
				Settings.CONTACTS=Settings.CONTACTS.replaceAll("%2B", "");
				return Settings.CONTACTS;
			}

		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Rebuilds the three ContactClient lists from each contact's isAppUser flag: app users go into
	 * ClientContact and ClientNumber, the others into NonCliectNumber once per normalized number.
	 * The conversation-list broadcast is sent even when no contacts are loaded.
	 */
	public static void ClientContactMgt(){
		if(AllNGNContact!=null){
			if(ContactClient.ClientContact==null) ContactClient.ClientContact=new ArrayList<NgnContact>();
			else ContactClient.ClientContact.clear();
			if(ContactClient.ClientNumber==null) ContactClient.ClientNumber=new ArrayList<String>();
			else ContactClient.ClientNumber.clear();
			// The invite list is rebuilt from the contacts left unmarked once all records are in.
			if(ContactClient.NonCliectNumber==null) ContactClient.NonCliectNumber=new ArrayList<String>();
			else ContactClient.NonCliectNumber.clear();
			for (NgnContact cont : AllNGNContact) {
				if(cont.isAppUser()){
					ContactClient.ClientContact.add(cont);
					ContactClient.ClientNumber.add(cont.getMsipNumber());
				}else if(!ContactClient.NonCliectNumber.contains(Utils.getNormalizedNumber(cont.getmFirstnumber()))){
					ContactClient.NonCliectNumber.add(Utils.getNormalizedNumber(cont.getmFirstnumber()));
				}
			}
		}
		if(NGNContext!=null) NGNContext.sendBroadcast(new Intent(APPCONVERSTATIONLIST));
	}

	/**
	 * Updates only the first matching contact in each list; the sender number is compared as given
	 * with the contact's first number with "+" removed, so "4412" matches a contact stored as
	 * "+4412".
	 */
	public static synchronized void setStatusContactMgt(String result){
		// result format: flag@@@@number@@@@status@@@@message@@@@offtime[@@@@image.png]
		int findcount=0;
		String filtet_number=null;
		String[] temparr;
		try {
			if(AllNGNContact!=null && AllNGNContact.size()>0){
				temparr = result.split("@@@@");
				filtet_number=temparr[1];
				for (NgnContact cont : AllNGNContact) {
					if(filtet_number.equalsIgnoreCase(cont.getmFirstnumber().replace("+", ""))){
						AllNGNContact.get(findcount).setStatusCurrent(temparr[2].trim());
						AllNGNContact.get(findcount).setStatusMessage(temparr[3].trim());
						AllNGNContact.get(findcount).setOfftime(temparr[4].trim());
						if(temparr.length > 5){
							if(temparr[5].endsWith(".png")) AllNGNContact.get(findcount).setImageUrl(temparr[5].trim());
						}
						break;
					}findcount++;
				}findcount=0;
				for (NgnContact cont : ContactClient.ClientContact) {
					if(filtet_number.equalsIgnoreCase(cont.getmFirstnumber().replace("+", ""))){
						ContactClient.ClientContact.get(findcount).setStatusCurrent(temparr[2].trim());
						ContactClient.ClientContact.get(findcount).setStatusMessage(temparr[3].trim());
						ContactClient.ClientContact.get(findcount).setOfftime(temparr[4].trim());
						if(temparr.length > 5){
							if(temparr[5].endsWith(".png")) ContactClient.ClientContact.get(findcount).setImageUrl(temparr[5].trim());
						}
						break;
					}
					findcount++;
				}
			}
		} catch (Exception e) {
		} 
	}

	/**
	 * Returns a comma-separated list of distinct, non-empty, normalized, URL-encoded numbers
	 * without "%2B" and also stores it in Settings.CONTACTS. The cursor is always closed. The
	 * do-while reads a row before testing, so an empty cursor throws on the first read and null is
	 * returned.
	 */
	public static synchronized String getContactPhones(Cursor cur,Context ctx) {
		if(cur!=null){
			try {
				int count = 0;
				StringBuilder cond = new StringBuilder();;
				ArrayList<String> Numbers = new ArrayList<String>();
				cur.moveToFirst();
				String phoneNumber;
				if(Compatibility.isCompatible(5)){
					do {
						phoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						phoneNumber = URLEncoder.encode(Utils.getNormalizedNumber(phoneNumber), "UTF-8");
						if(!Numbers.contains(phoneNumber) && phoneNumber.trim().length()>0){
							Numbers.add(phoneNumber);
							if(count==0){
								cond = cond.append(phoneNumber);
							}else{
								cond = cond.append(",").append(phoneNumber);
							}
							count++;
						}
					} while (cur.moveToNext());

				}else{
					do {
						phoneNumber = cur.getString(cur.getColumnIndex("number"));
						phoneNumber = URLEncoder.encode(Utils.getNormalizedNumber(phoneNumber), "UTF-8");
						if(!Numbers.contains(phoneNumber) && phoneNumber.trim().length()>0){
							Numbers.add(phoneNumber);
							if(count==0){
								cond = cond.append(phoneNumber);
							}else{
								cond = cond.append(",").append(phoneNumber);
							}
							count++;
						}
					} while (cur.moveToNext());

				}
				Settings.CONTACTS = cond.toString().trim();
				Settings.CONTACTS=Settings.CONTACTS.replaceAll("%2B", "");
				return Settings.CONTACTS;
			} catch (Exception e) {
			}finally{
				if(cur!=null) cur.close();
			}
		}else{
			if(cur!=null) cur.close();
		}
		return null;
	} 
	/**
	 * Unlike getContactPhones, it keeps duplicate numbers and neither URL-encodes nor removes
	 * "%2B"; rows come sorted by display name, and Settings.CONTACTS changes only when the query
	 * returns rows.
	 */
	public static synchronized void  getAllPhone(Context ctx){
		ContentResolver cr = ctx.getContentResolver();
		String[] projection_contacts = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER};
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection_contacts, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		if(cur != null && cur.getCount() > 0) {
			String phoneNumber;
			int NUM_IDX = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int pos = 0;
			StringBuilder cond = new StringBuilder();
			while(cur.moveToNext()) {
				phoneNumber = cur.getString(NUM_IDX);
				if(pos == 0){
					cond.append(Utils.getNormalizedNumber(phoneNumber));
				}else {
					cond.append(",").append(Utils.getNormalizedNumber(phoneNumber));
				}
				pos++;
			}
			Settings.CONTACTS = cond.toString().trim();
		}
		if(cur != null) cur.close();
	}

	/**
	 * Looks up every email of each loaded contact by its id; the first contact to give an address
	 * owns it in EmailNumberMap. The cursor is closed and "DatabaseInsert" is broadcast in the
	 * finally block even when the lookup fails.
	 */
	public static synchronized void getContactEMAILS(Cursor cur1,Context ctx) {
		try {
			if(ctx!=null) NGNContext=ctx;
			if(cur1!=null){
				ArrayList<String> Numbers = new ArrayList<String>();
				if(ContactEmailList==null) ContactEmailList=new ArrayList<String>();
				else ContactEmailList.clear();
				if(EmailNumberMap==null) EmailNumberMap = new HashMap<String, String>();
				else EmailNumberMap.clear();
				// The same cursor loads the contact list only when none exists yet, and it is
				// closed afterwards either way.
				if(AllNGNContact==null) getContactbyCursor(cur1, ctx);
				if(Compatibility.isCompatible(5) || !Compatibility.isCompatible(5)){
					if(AllNGNContact!=null){
					for (NgnContact cont : AllNGNContact) {
						String userContact = cont.getmFirstnumber();
						ArrayList<String> userAllMail = ContactQuery.getUserAllemail(String.valueOf(cont.getmId()),ctx);
						if(userAllMail != null && userAllMail.size() > 0){
							for (String string : userAllMail) {
								if(!Numbers.contains(string)){
									Numbers.add(string);
									ContactEmailList.add(string);
									EmailNumberMap.put(string, userContact);
								}
							}
						}
					}
				   }
				}
			}
		}catch (Exception e) {} finally{
			if(cur1!=null) cur1.close();
			if(NGNContext!=null) NGNContext.sendBroadcast(new Intent("com.bzzAPP.DatabaseInsert"));
		}
	}

	/**
	 * Writes every non-client number, normalized again, to the database through setRestNumber.
	 * CreateDataBase runs before open, and the broadcast is sent whenever a context exists, even
	 * if nothing was written.
	 */
	public static void insertNumberDB() {
		if(NGNContext!=null && ContactClient.NonCliectNumber!=null){
			try {

				if(dcp==null) dcp = new DB_Countrylist(NGNContext); 
				dcp.CreateDataBase();
				dcp.open();
				for (String number : ContactClient.NonCliectNumber) {
					dcp.setRestNumber(Utils.getNormalizedNumber(number));
				}
			} catch (Exception e) {
			}finally{
				dcp.close();
			}
		}
		if(NGNContext!=null){
			Intent intent=new Intent();
			intent.setAction("com.bzzAPP.DatabaseInsert");
			NGNContext.sendBroadcast(intent);
		}
	}

	/**
	 * Same steps as insertNumberDB, but writes ClientNumber through setClientNumber.
	 */
	public static void insertClientNumberDB() {
		if(NGNContext!=null && ContactClient.ClientNumber!=null){
			try {

				if(dcp==null) dcp = new DB_Countrylist(NGNContext); 
				dcp.CreateDataBase();
				dcp.open();
				for (String number : ContactClient.ClientNumber) {
					dcp.setClientNumber(Utils.getNormalizedNumber(number));
				}
			} catch (Exception e) {
			}finally{
				dcp.close();
			}
		}
		if(NGNContext!=null){
			Intent intent=new Intent();
			intent.setAction("com.bzzAPP.DatabaseInsert");
			NGNContext.sendBroadcast(intent);
		}
	}
	/**
	 * Creates a new helper each call and empties the named table; errors are ignored, and it does
	 * nothing without NGNContext.
	 */
	public static void deleteRestNumber(String tablename){
		try {
			if(NGNContext!=null){
				dcp = new DB_Countrylist(NGNContext); 
				dcp.CreateDataBase();
				dcp.open();
				dcp.deleteRestNumber(tablename);
				dcp.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets NGNContext to the given context and opens the database without calling CreateDataBase
	 * before resetting the table's number state.
	 */
	public static void ResetrestNumber(Context ctx,String tablename){
		try {
			NGNContext=ctx;
			dcp = new DB_Countrylist(NGNContext); 
			dcp.open();
			dcp.setResetNumberState(tablename);
			dcp.close();
		} catch (Exception e) {
		}
	}
	/**
	 * Sets the check state of one number in the named table; it does nothing until NGNContext is
	 * set.
	 */
	public static void ChangeRestState(boolean ischeck,String num,String tablename){
		try {
			if(NGNContext!=null){
				dcp = new DB_Countrylist(NGNContext); 
				dcp.open();
				dcp.setCheckNumberState(ischeck, num,tablename);
				dcp.close();
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Removes the SIP user-part wrapping and dashes, then looks the number up in this order: as
	 * given, with plus, with "00" or "011" in front, then with the first 1, 2, 3 or 4 characters
	 * cut. For "4412345" the cut forms are "412345", "12345", "2345" and "345". The first result
	 * with a name is returned; if none has a name, the result of the last lookup is returned.
	 */
	public static final synchronized CallerInfo getContactName(String number, Context context) {
		CallerInfo  info=null;
		// Five or more characters are required, after a SIP address is cut to its user part, so
		// substring(4) below cannot fail.
		if(number!=null && number.length()>=5){

			if(number.contains("@")){
				String userPart = number.split("@")[0].trim().replace("sip:", "");
				userPart = userPart.replace("<Sip:", "");
				number=userPart;
			}
			number=number.replace("-", "");
			// Checked again because removing the SIP part and dashes can shorten the number.
			if(number.length()<5) return info;
			String t1,t2,t3,t4,t5,t6,t7,t8;
			t1=number;
			t2="00"+number;
			t3="011"+number;
			t4=number.substring(1, number.trim().length());
			t5=number.substring(2);
			t6=number.substring(3);
			t7=number.substring(4);
			t8=Utils.getNumberwithPlus(number);
			String[] candidates = new String[]{t1,t8,t2,t3,t4,t5,t6,t7};
			try {
				for (String num : candidates) {						
					synchronized (num) {
						info = ContactsWrapper.getInstance().findCallerInfo(context, num);
						if(info!=null && info.name!=null){
							Utils.e("", num+"caller name found "+info.name);
							break;
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return info;
	}

	/**
	 * Cuts the input at '@' and at datesplit (used as a regex). A "code-number" form is tried in
	 * seven ways: for "44-12345" they are "12345", "4412345", "012345", "+4412345", "004412345",
	 * "011004412345" and "0114412345". A found contact's number is mapped through
	 * SipChatManage.getDatabaseRemoteNumber. On any exception the input comes back unchanged.
	 */
	public static final String getfilterNumber(String Number,String datesplit, Context context) {
		try {
			CallerInfo info=null;
			String temp;
			if(Number.contains("@")){
				temp = Number.split("@")[0].trim().replace("sip:", "").split(datesplit)[0].trim();
			}else temp = Number.split(datesplit)[0].trim();
			Utils.e("getfilterNumber", "temp -------- "+temp);
			if(temp.contains("-")){
				String[] codeSp = temp.split("-");
				String cCode = codeSp[0];
				String s1, s2, s3, s4, s5, s6, s7;
				String cNum = codeSp[1];
				s1 = cNum; 
				s2 = cCode.concat(cNum); 
				s3 = "0"+cNum;
				s4 = "+"+cCode.concat(cNum);
				s5 = "00"+cCode.concat(cNum);
				s6 = "01100"+cCode.concat(cNum);
				s7 = "011"+cCode.concat(cNum);
				for (String num : new String[]{s1,s2,s3,s4,s5,s6,s7}) {
					info = ContactsWrapper.getInstance().findCallerInfo(context, num);
					if(info!=null && info.contactExists){
						Utils.e("", info.phoneNumber+" caller not null"+info.name);
						break;
					}
				}
			}
			// Normalized before and after the remote mapping, so a number that was not mapped
			// still comes back normalized.
			temp = Utils.getNormalizedNumber(temp);
			Utils.e("getfilterNumber", "2temp -------- "+temp);
			if(info!=null && info.contactExists && info.phoneNumber!=null && info.phoneNumber.length()>0){
				if(info.phoneNumber!=null && info.phoneNumber.length()>0){
					temp = SipChatManage.getDatabaseRemoteNumber(info.phoneNumber, context);
				}
			}
			temp = Utils.getNormalizedNumber(temp);
			Number = temp;
		} catch (Exception e) {
		}
		return Number;
	}
	
	/**
	 * Searches only ClientContact by SIP number. A number longer than 5 characters is tried in
	 * nine forms, adding the country code and plus forms to the prefix and cut forms; shorter
	 * numbers are compared once after normalizing. The first contact that matches is returned.
	 */
	public static final synchronized NgnContact getNgnContact(String number) {
		NgnContact ngcont=null;
		try {
			boolean isfound =false;
			if(ContactClient.ClientContact!=null && ContactClient.ClientContact.size()>0 && number!=null){
				for (NgnContact cont : ContactClient.ClientContact) {
					synchronized (cont) {
						if(!isfound){
							if(number!=null && number.length()>5 && !isfound){
								String t1, t2, t3, t4, t5, t6, t7;
								number=number.replace("-", "");
								t1 = number; 
								t2 = "00"+number;
								t3 = "011"+number;
								t4 = number.substring(1, number.trim().length());
								t5 = number.substring(2);
								t6 = number.substring(3);
								t7 = number.substring(4);
								String t8= (String.valueOf(Utils.getCountryCode(Utils.context)))+number;
								String t9=Utils.getNumberwithPlus(number);
								String[] candidates = new String[]{t1,t9,t2,t3,t8,t4,t5,t6,t7};
								try {
									for (String Str : candidates) {
										// A contact with a null SIP number throws here; the inner
										// catch skips it and the search goes on with the next
										// contact.
										if(cont.getMsipNumber().equalsIgnoreCase(Utils.getNormalizedNumber(Str))){
											ngcont=cont;
											isfound = true;
											break;
										}
									}
								} catch (Exception e) {
								}
							}else{
								String nor1 = cont.getMsipNumber();
								String nor2 = Utils.getNormalizedNumber(number);
								if(!isfound && nor1.equalsIgnoreCase(nor2)) {
									ngcont=cont;
									isfound = true;
									break;
								}
							}
						}else break;
					}
				}
			}
		} catch (Exception e) {
		}
		return ngcont;
	}
	/**
	 * Searches AllNGNContact by first number with the same forms as getNgnContact except the plus
	 * form; only the candidates are normalized, because stored first numbers were normalized when
	 * loaded.
	 */
	public static final synchronized NgnContact getfromALLNgnContact(String number) {
		NgnContact ngcont=null;
		try {
			boolean isfound =false;
			if(AllNGNContact!=null && AllNGNContact.size()>0 && number!=null){
				for (NgnContact cont : AllNGNContact) {
					synchronized (cont) {
						if(!isfound){
							if(number!=null && number.length()>5 && !isfound){
								String t1, t2, t3, t4, t5, t6, t7;
								number=number.replace("-", "");
								t1 = number; 
								t2 = "00"+number;
								t3 = "011"+number;
								t4 = number.substring(1, number.trim().length());
								t5 = number.substring(2);
								t6 = number.substring(3);
								t7 = number.substring(4);
								String t8= (String.valueOf(Utils.getCountryCode(Utils.context)))+number;
								String[] candidates = new String[]{t1,t2,t3,t8,t4,t5,t6,t7};
								try {
									for (String Str : candidates) {
										if(cont.getmFirstnumber().equalsIgnoreCase(Utils.getNormalizedNumber(Str))){
											ngcont=cont;
											isfound = true;
											break;
										}
									}
								} catch (Exception e) {
								}
							}else{
								String nor1 = cont.getmFirstnumber();
								String nor2 = Utils.getNormalizedNumber(number);
								if(!isfound && nor1.equalsIgnoreCase(nor2)) {
									ngcont=cont;
									isfound = true;
									break;
								}
							}
						}else break;
					}
				}
			}
		} catch (Exception e) {
		}
		return ngcont;
	}
	/**
	 * Removes "+" and then compares each contact's first number with the normalized and the plus
	 * form of the rest; the first contact that matches is returned.
	 */
	public static NgnContact getContactbyNumber(String pattern){
		NgnContact ngcont=null;
		pattern = pattern.replace("+", "");
		String n1,n3;
		n3 = Utils.getNumberwithPlus(pattern);
		n1 = Utils.getNormalizedNumber(pattern);
		try {
			if(AllNGNContact!=null){
				for (NgnContact cont : AllNGNContact) {
					if(cont.getmFirstnumber().equalsIgnoreCase(n1) || cont.getmFirstnumber().equalsIgnoreCase(n3)){
						ngcont = cont;
						break;
					}
				}
			}
		
		} catch (Exception e) {
			ngcont=null;
		}
		return ngcont;
	}
	/**
	 * Same number forms as the other getfilterNumber, but without datesplit; a found contact's own
	 * phone number, normalized, replaces the input.
	 */
	public static final String getfilterNumber(String Number, Context context) {
		try {
			CallerInfo info=null;
			String temp = null;
			if(Number.contains("@")){
				String userPart = Number.split("@")[0].trim().replace("sip:", "");
				userPart = userPart.replace("<Sip:", "");
				temp = userPart;
			}
			if(temp.contains("-")){
				String[] codeSp = temp.split("-");
				String cCode = codeSp[0];
				String s1, s2, s3, s4, s5, s6, s7;
				String cNum = codeSp[1];
				s1 = cNum; 
				s2 = cCode.concat(cNum); 
				s3 = "0"+cNum;
				s4 = "+"+cCode.concat(cNum);
				s5 = "00"+cCode.concat(cNum);
				s6 = "01100"+cCode.concat(cNum);
				s7 = "011"+cCode.concat(cNum);
				for (String num : new String[]{s1,s2,s3,s4,s5,s6,s7}) {
					info = ContactsWrapper.getInstance().findCallerInfo(context, num);
					Utils.e("", "caller  info "+info);
					if(info!=null && info.contactExists){
						break;
					}
				}
			}
			temp = Utils.getNormalizedNumber(temp);
			if(info!=null && info.contactExists){
				temp = info.phoneNumber;
			}
			temp = Utils.getNormalizedNumber(temp);
			Number = temp;
		} catch (Exception e) {
		}
		return Number;
	}
	/**
	 * Keeps only the last 8 characters of normalized numbers with 9 or more, e.g. a normalized
	 * "441234567890" gives "34567890"; shorter numbers are returned whole after normalizing, and
	 * null is returned as null.
	 */
	public static final String getlast8digitNumber(String data){
		if(data!=null){
			data = Utils.getNormalizedNumber(data);
			if(data.length()>=9){
				data=data.substring(Math.max(data.length() - 8, 0));
			}
		}
		return data;
	}
	/**
	 * Sets every app user and every client contact to status "0" and "Offline", then broadcasts
	 * REFRESH_PRESENCE; both lists must exist or nothing happens.
	 */
	public static final void setAllClientoffStatus(Context context){
		if(AllNGNContact!=null
				&& ContactClient.ClientContact!=null){
			Intent intent; 
			NgnContact cont;
			for (int j = 0; j < AllNGNContact.size(); j++) {
				cont=AllNGNContact.get(j);
				if(cont.isAppUser()){
					cont.setStatusCurrent("0");
					cont.setOfftime("Offline");
					AllNGNContact.set(j, cont);
				}
			}
			for (int j = 0; j < ContactClient.ClientContact.size(); j++) {
				cont=ContactClient.ClientContact.get(j);
				cont.setStatusCurrent("0");
				cont.setOfftime("Offline");
				ContactClient.ClientContact.set(j, cont);
			}
			intent= new Intent();
			intent.setAction(NGNContacts.REFRESH_PRESENCE);
			context.sendBroadcast(intent);
		}
	}
	/**
	 * Matches on the last 8 digits, so one local number written with different prefixes still
	 * matches, e.g. "+441234567890" and "0034567890" both give "34567890". Every match in both
	 * lists is set to "1" and "Online", and REFRESH_PRESENCE is broadcast in the finally block
	 * even if the loop throws.
	 */
	public static final void setOnlineClientStatus(String number,Context context){
		if(number!=null && AllNGNContact!=null
				&& ContactClient.ClientContact!=null
				&& ContactClient.ClientContact.size()>0){
			String lastDigits = null;
			Intent intent;
			int x=0;
			lastDigits=getlast8digitNumber(number);
			try {
				for (NgnContact cont : AllNGNContact) {
					if(cont.isAppUser()){
						String contactDigits = Utils.getNormalizedNumber(cont.getmFirstnumber());
						contactDigits =getlast8digitNumber(contactDigits);
						if(lastDigits.equalsIgnoreCase(contactDigits)){
							cont.setStatusCurrent("1");
							cont.setOfftime("Online");
							AllNGNContact.set(x, cont);
						}
					}
					x++;
				}
				x=0;

				for (NgnContact cont : ContactClient.ClientContact) {
					String contactDigits = Utils.getNormalizedNumber(cont.getmFirstnumber());
					contactDigits =getlast8digitNumber(contactDigits);
					if(contactDigits.equalsIgnoreCase(lastDigits)){
						cont.setStatusCurrent("1");
						cont.setOfftime("Online");
						ContactClient.ClientContact.set(x, cont);
					}
					x++;
				}
			} catch (Exception e) {
			}finally{
				intent = new Intent();
				intent.setAction(NGNContacts.REFRESH_PRESENCE);
				context.sendBroadcast(intent);
			}
		}
	}
}
