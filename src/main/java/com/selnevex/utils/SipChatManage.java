package com.selnevex.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Chat helpers: media files, random ids, group names and members. FILL (area D)
 */
public class SipChatManage {
	public static Bitmap resize(String filePath) { return null; }
	public static String generateRandom(int length) { return ""; }
	public static String saveImage(Bitmap bitmap, String fileName) { return null; }
	public static boolean copyFile(String srcPath, String destFileName) { return false; }
	public static String getGroupName(Context context, String remote) { return null; }
	public static CharSequence getChatSimpletext(Context context, String body) { return body; }
	public static void loadFolder() { }
	public static boolean checkFilexist(String messageBody) { return false; }
	public static String getBodyContent(String date, Context context) { return null; }
	public static void updateGroupName(String name, String numbers, Context context) { }
	public static void updateParticitpant(String newList, String oldList, String groupName, Context context) { }
	public static String generateNoteOnSD(String title, String body) { return null; }
	public static void deleteTextFile() { }
	public static String getDatabaseRemoteNumber(String phone, Context context) { return phone; }
}
