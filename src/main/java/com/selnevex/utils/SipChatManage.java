package com.selnevex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selnevex.api.SipMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Chat helpers: media files in Settings.ImageFolderPath, random ids, group names and members of
 * the threads in the message store.
 */
public class SipChatManage {

	private static final String FILE_SEPARATOR = "@@!@!!@!@@";
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int MAX_SIDE = 1024;
	private static final SecureRandom random = new SecureRandom();
	private static String noteFile;

	/** The picture at the path, scaled down by powers of two until no side exceeds MAX_SIDE. */
	public static Bitmap resize(String filePath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Reads the bounds only: no pixels are allocated, only outWidth and outHeight are filled.
		BitmapFactory.decodeFile(filePath, o);
		int scale = 1;
		// The scale stays a power of two because the decoder rounds inSampleSize down to one. For
		// example, 3000×2000 gives scale 4 and is decoded at 750×500.
		while (o.outWidth / scale > MAX_SIDE || o.outHeight / scale > MAX_SIDE) {
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(filePath, o2);
	}

	public static String generateRandom(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn from 62, so a 32-character id carries about 190 bits.
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/** Saves the picture as PNG in the media folder; returns its full path, or null when it can't. */
	public static String saveImage(Bitmap bitmap, String fileName) {
		loadFolder();
		// ImageFolderPath ends with a separator, so the name is appended as it is.
		File file = new File(Settings.ImageFolderPath + fileName);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// The stream is closed even when writing fails.
				out.close();
			}
			return file.getPath();
		} catch (IOException e) {
			Utils.e("SipChatManage", "saveImage " + e);
			return null;
		}
	}

	/** Copies a file (a picked video) into the media folder under destFileName. */
	public static boolean copyFile(String srcPath, String destFileName) {
		loadFolder();
		try {
			InputStream in = new FileInputStream(srcPath);
			try {
				OutputStream out = new FileOutputStream(Settings.ImageFolderPath + destFileName);
				try {
					byte[] buf = new byte[8192];
					// Stops at the end of the stream, where read returns -1.
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			Utils.e("SipChatManage", "copyFile " + e);
			return false;
		}
	}

	/** The group name stored with the newest message of the thread, or null. */
	public static String getGroupName(Context context, String remote) {
		Cursor c = context.getContentResolver().query(
				SipMessage.THREAD_ID_URI_BASE.buildUpon().appendEncodedPath(members(remote)).build(),
				null, null, null, "date DESC");
		if (c == null) {
			return null;
		}
		try {
			while (c.moveToNext()) {
				String name = new SipMessage(c).getGroupName();
				// Blank names are skipped, since an older message of the thread may still carry a
				// name.
				if (name != null && name.trim().length() > 0) {
					return name;
				}
			}
			return null;
		} finally {
			c.close();
		}
	}

	/** The text with its smiley codes shown as pictures. */
	public static CharSequence getChatSimpletext(Context context, String body) {
		if (SmileyParser.getInstance() == null) {
			// Created on first use. Later calls reuse the same parser.
			SmileyParser.init(context);
		}
		return SmileyParser.getInstance().addSmileySpans(body);
	}

	/** Makes sure the media folder exists. */
	public static void loadFolder() {
		// mkdirs returns false when the folder already exists. The result is ignored.
		new File(Settings.ImageFolderPath).mkdirs();
	}

	/** True when the file named in field 3 of an "ImageFile…" body is in the media folder. */
	public static boolean checkFilexist(String messageBody) {
		String[] arr = messageBody.split(FILE_SEPARATOR);
		// Fewer than four fields, or a blank name in field 3, count as no file.
		return arr.length > 3 && arr[3].trim().length() > 0
				&& new File(Settings.ImageFolderPath + arr[3].trim()).isFile();
	}

	/** The body of the message sent or received at that time (millis as text), or null. */
	public static String getBodyContent(String date, Context context) {
		Cursor c = context.getContentResolver().query(SipMessage.MESSAGE_URI,
				new String[] { SipMessage.FIELD_BODY }, SipMessage.FIELD_DATE + "=?", new String[] { date }, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Stores the name of a group thread (a 1:1 thread has none). */
	public static void updateGroupName(String name, String numbers, Context context) {
		String thread = members(numbers);
		// A single member has no comma, so a 1:1 thread gets no name.
		if (!thread.contains(",")) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put(SipMessage.FIELD_CONTACT, name);
		// Names every message of the thread, whichever of the two fields holds the thread key.
		context.getContentResolver().update(SipMessage.MESSAGE_URI, v,
				SipMessage.FIELD_FROM + "=? OR " + SipMessage.FIELD_TO + "=?", new String[] { thread, thread });
	}

	/** Moves the messages of the thread oldList to the thread newList (members added or gone). */
	public static void updateParticitpant(String newList, String oldList, String groupName, Context context) {
		String to = members(newList);
		String from = members(oldList);
		// There is nothing to move when either list is empty or the thread key stays the same.
		if (to.length() == 0 || from.length() == 0 || to.equals(from)) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put(SipMessage.FIELD_FROM, to);
		// Both fields are moved because received messages hold the thread key in from and sent
		// ones in to.
		context.getContentResolver().update(SipMessage.MESSAGE_URI, v, SipMessage.FIELD_FROM + "=?", new String[] { from });
		v = new ContentValues();
		v.put(SipMessage.FIELD_TO, to);
		context.getContentResolver().update(SipMessage.MESSAGE_URI, v, SipMessage.FIELD_TO + "=?", new String[] { from });
		// Named under the new key, since the rows were just moved to it.
		if (to.contains(",") && groupName != null) {
			updateGroupName(groupName, to, context);
		}
	}

	/** Writes the text file that is e-mailed in the media folder; returns its name. */
	public static String generateNoteOnSD(String title, String body) {
		loadFolder();
		// Only one note file is kept, so the previous one is removed first.
		deleteTextFile();
		// For example, the title "My chat 2" gives "My_chat_2.txt".
		String name = (title == null || title.trim().length() == 0 ? "Bzz" : title.trim()).replaceAll("[^A-Za-z0-9]", "_") + ".txt";
		try {
			OutputStream out = new FileOutputStream(Settings.ImageFolderPath + name);
			try {
				out.write(((title == null ? "" : title) + "\n\n" + body).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// Remembered only after a successful write. On failure the name is still returned.
			noteFile = name;
		} catch (IOException e) {
			Utils.e("SipChatManage", "generateNoteOnSD " + e);
		}
		return name;
	}

	/** Deletes the file that generateNoteOnSD wrote last. */
	public static void deleteTextFile() {
		if (noteFile != null) {
			new File(Settings.ImageFolderPath + noteFile).delete();
			noteFile = null;
		}
	}

	/** The number under which the store keeps the chat with that phone number (the input if none). */
	public static String getDatabaseRemoteNumber(String phone, Context context) {
		// The store may hold the number with or without "+". The stored spelling is returned, so
		// queries match it.
		String n = Utils.getNormalizedNumber(phone).replace("+", "");
		Cursor c = context.getContentResolver().query(SipMessage.MESSAGE_URI, new String[] { SipMessage.FIELD_FROM },
				SipMessage.FIELD_FROM + " IN (?,?)", new String[] { n, "+" + n }, null);
		if (c == null) {
			return phone;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : phone;
		} finally {
			c.close();
		}
	}

	/** A member list as the store keys it: no spaces, no empty entries (SipChatUser ends it with a comma). */
	private static String members(String list) {
		if (list == null) {
			return "";
		}
		// For example, " 123, ,456, " gives "123,456".
		return list.replaceAll("\\s", "").replaceAll(",+", ",").replaceAll("^,|,$", "");
	}
}
