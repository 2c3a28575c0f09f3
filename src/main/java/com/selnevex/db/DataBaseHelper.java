/*
 * Opens the app database file; when the file is first created, it makes the country and
 * contact-sync tables and fills countries from the asset file. createDataBase forces that creation
 * and reports a failure as IOException, and openDataBase only opens the file for reading.
 */
package com.selnevex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's own database: the country list (filled from assets/countries.txt, one
 * "prefix|name|ISO code" a line) and the tables the contact sync keeps.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "bzz.db";
	private final Context mContext;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		mContext = context;
	}

	/** Creates the database on first use. */
	public void createDataBase() throws IOException {
		try {
			// The first open of a missing file runs onCreate, so this is where the tables and the
			// country rows appear.
			getWritableDatabase();
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}

	public void openDataBase() {
		getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE countries (countryprefix TEXT, countryname TEXT, images TEXT, alpha2code TEXT)");
		db.execSQL("CREATE TABLE contactnumber (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, state INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE clientnumber (columnId INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, state INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE emailtable (columnId INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT)");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mContext.getAssets().open("countries.txt"), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split("\\|");
				// Lines without exactly three fields are skipped, and images is always stored
				// empty.
				if (f.length == 3) {
					ContentValues cv = new ContentValues();
					cv.put("countryprefix", f[0]);
					cv.put("countryname", f[1]);
					cv.put("images", "");
					cv.put("alpha2code", f[2]);
					db.insert("countries", null, cv);
				}
			}
			in.close();
		} catch (IOException e) {
			// Throwing makes the open fail; the creation transaction then rolls back, and onCreate
			// runs again on the next open.
			throw new android.database.SQLException("countries.txt: " + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
