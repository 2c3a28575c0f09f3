/*
 * Static fields that the screens read and write directly. Nothing here is stored, so values last
 * only as long as the process; Utils copies the saved credentials, profile and country data into
 * them.
 */
package com.selnevex.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Values shared by the screens while the app runs.
 */
public class Settings {

	// app server base address and SIP server ("host" or "host:port"); runs and tests point them at this machine
	public static String API_URL = System.getProperty("bzz.api", "https://203.0.113.10/API/");
	public static String SIP_SERVER = System.getProperty("bzz.sip", "203.0.113.10");

	// registration
	public static String USER_NAME = "";
	public static String PASSWORD = "";
	public static String SIP_USER_ID = "";
	public static String SIP_USER_PASSWORD = "";
	public static String PREFIX = "";
	public static String PREFIX_PHONE = "";
	public static String FIRST_NAME = "";
	public static String COUNTRY_FULL_NAME = "";
	public static String COUNTRY_RATE = "";
	public static int COUNTRY_NAME_CODE_POS;
	public static String DEVICE_ID = "";
	public static String VERIFY_CODE;
	public static String USER_VERIFY_CODE;
	/**
	 * Filled by Utils.getCountrylist with "name (code)" entries; Utils.setCountryCode does nothing
	 * until it is loaded.
	 */
	public static String[] COUNTRY_LIST;
	public static AsyncTask<String, Void, String> mAsynTask;

	// contacts
	public static ProgressDialog progressDialog;
	public static String CONTACTS;
	public static Object sipParent;

	// profile and more tab
	public static String NETWORK_TYPE;
	/**
	 * The balance text as stored, which may include "$"; Utils.CheckCallSettings strips the "$"
	 * before parsing it.
	 */
	public static String USER_CREDIT = "";
	/**
	 * The text "null" means there is no picture (see Utils.getProfilePic).
	 */
	public static String Profile_PIC = "";
	public static boolean isMobileDataactive;
	public static boolean isMobileRomaing;
	public static boolean isSMSOn;
	public static String NUMBER = "";
	public static String TO_INPUT = "";
	public static String BODY_INPUT = "";

	// chat
	public static String GROUP_NAME = "";
	/**
	 * Global sets this at start to the app's external files folder (or the internal one when there
	 * is none) plus "Bzz" and a trailing separator, so file names are appended directly.
	 */
	public static String ImageFolderPath = "";
	public static String VideoUploadName = "";
	public static String VideoFile;
	public static String VideoFileName;

	// calls
	public static int LOG_ITEM;
	public static boolean REMEMBER_ME;
	public static String[] call_option = { "Call through Bzz", "Vedio", "Call via Bzz credits", "Cancel" };
}
