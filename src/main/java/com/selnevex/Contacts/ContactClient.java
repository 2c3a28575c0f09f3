/*
 * Holds three static lists shared across the app for contacts and numbers; each stays null until a
 * method below creates it.
 */
package com.selnevex.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactClient {
	
	public static List<String> ClientNumber;
	public static List<NgnContact> ClientContact;
	public static List<String> NonCliectNumber;
	
	/**
	 * Creates any missing list and empties existing ones in place, so references held elsewhere
	 * see them cleared.
	 */
	public static void ClearContactClient(){
		if (ClientContact == null) { ClientContact = new ArrayList<NgnContact>(); }
		else { ClientContact.clear(); }
		if (ClientNumber == null) { ClientNumber = new ArrayList<String>(); }
		else { ClientNumber.clear(); }
		if (NonCliectNumber == null) { NonCliectNumber = new ArrayList<String>(); }
		else { NonCliectNumber.clear(); }
	}
	
	/**
	 * Resets only ClientContact; the two number lists keep their contents.
	 */
	public static void UpdateContactClient(){
		if (ClientContact == null) { ClientContact = new ArrayList<NgnContact>(); }
		else { ClientContact.clear(); }
	}

}
