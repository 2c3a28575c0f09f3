/*
 * Wraps a bundled SQLite database from DataBaseHelper to read country dialing-prefix rows and to
 * store, list, flag and clear numbers and email entries in a few small tables. Callers construct
 * it, call CreateDataBase, then call open; every query below uses the mDb handle that open sets.
 * Cursor-returning methods step onto the first row before returning, so callers can read the
 * current row at once, and closing the cursor is left to them. The country queries log and rethrow
 * SQLException, while the other helpers swallow every exception, so their failures stay silent.
 */
package com.selnevex.db.query;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selnevex.db.DataBaseHelper;
import com.selnevex.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DB_Countrylist {
	protected static final String TAG = "DB_callSetting";
	private final Context mContext;
	private SQLiteDatabase mDb;
	private DataBaseHelper mDbHelper;

	public DB_Countrylist(Context context) {
		mContext = context;
		mDbHelper = new DataBaseHelper(this.mContext);
		if (context != null) {
			new Utils(mContext);
		}
	}

	public DB_Countrylist CreateDataBase() throws SQLException {
		try {
			mDbHelper.createDataBase();
		} catch (IOException mIOException) {
			Log.e(TAG, mIOException.toString() + " UnableToCreateDatabase");
			// The IOException is turned into an unchecked Error, so a failed copy stops the caller
			// instead of surfacing as the declared SQLException.
			throw new Error("UnableToCreateDatabase");
		}
		return this;

	}

	public DB_Countrylist open() throws SQLException {
		try {
			mDbHelper.openDataBase();
			// The helper is closed right after openDataBase, and mDb is then taken from
			// getReadableDatabase, so later queries run on that handle.
			mDbHelper.close();
			mDb = mDbHelper.getReadableDatabase();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open >>" + mSQLException.toString());
			throw mSQLException;
		}
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor getCountrylist() {// 所有國家列表
		try {
			String sql = "SELECT countryprefix,countryname,images,alpha2code FROM countries";
			final Cursor mCur = mDb.rawQuery(sql, null);
			if (mCur != null) {
				// moveToNext moves from before-first to row 0; on an empty result the cursor ends
				// up past the last row, so callers should check getCount before reading.
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData >>" + mSQLException.toString());
			throw mSQLException;
		}
	}

	public Cursor digit2_CountryList() {// 2位數國碼
		try {
			// length counts the characters of the stored prefix text, so any non-digit stored with
			// the digits also counts toward 2, 3 or 4.
			String sql = "SELECT countryprefix,countryname,images FROM countries where length(countryprefix) ==2";
			Cursor mCur = mDb.rawQuery(sql, null);
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData >>"+ mSQLException.toString());
			throw mSQLException;
		}
	}

	public Cursor digit3_CountryList() {// 3位數國碼
		try {
			String sql = "SELECT countryprefix,countryname,images FROM countries where length(countryprefix) ==3";
			Cursor mCur = mDb.rawQuery(sql, null);
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData >>"+ mSQLException.toString());
			throw mSQLException;
		}
	}

	public Cursor digit4_CountryList() {// 4位數國碼
		try {
			String sql = "SELECT countryprefix,countryname,images FROM countries where length(countryprefix) ==4";
			Cursor mCur = mDb.rawQuery(sql, null);
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData >>"+ mSQLException.toString());
			throw mSQLException;
		}
	}

	// 查指定國碼的國家
	public Cursor digit_singleCountryList(String code) {
		try {
			// The code is bound as a parameter and compared as an exact match against the stored
			// prefix.
			String sql = "SELECT countryprefix,countryname,images FROM countries where  countryprefix ==?";
			Cursor mCur = mDb.rawQuery(sql, new String[] {code});
			if (mCur != null) {
				mCur.moveToNext();
			}
			return mCur;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData >>"+ mSQLException.toString());
			throw mSQLException;
		}
	}

	public void setSipnumber(List<String> number) {
		try {
			// Each entry is its own insert; a -1 result is not checked, and an exception on one
			// entry ends the loop but keeps the rows already inserted.
			for(String num:number){
				final ContentValues cv = new ContentValues();
				cv.put("number", num);
				mDb.insert("contactnumber", null, cv);
			}
		} catch (Exception e) {
		}
	}

	public List<String> getSipnumberData() {
		List<String> arr = new ArrayList<>();
		try {
			final Cursor mCur = mDb.rawQuery("Select number from contactnumber", null);
			if (mCur != null) {
				mCur.moveToNext();
			}
			// Only the current first row is read, so the list holds at most one number; an empty
			// table gives an empty list.
			if(mCur != null && mCur.getCount()> 0){
				String num = mCur.getString(mCur.getColumnIndex("number"));
				arr.add(num);
			}
			if(mCur != null) mCur.close();
			
		} catch (Exception e) {
		}
		return arr;
	}

	public void setRestNumber(String number) {
		try {
			final ContentValues cv = new ContentValues();
			// A null number throws on trim, which is caught, so nothing is inserted.
			cv.put("number", number.trim());
			mDb.insert("contactnumber", null, cv);
		} catch (Exception e) {
		}
	}

	public void deleteRestNumber(String table) {
		try {
			// A null where clause deletes every row of whichever table the caller names.
			mDb.delete(table.trim(), null, null);
		} catch (Exception e) {
		}
	}

	public Cursor getRestNumber() {
		Cursor mCur = null;
		try {
			// Aliasing id to _id gives the cursor the column Android's CursorAdapter needs; the
			// result is null if the query throws.
			mCur = mDb.rawQuery("Select id as _id,* from contactnumber", null);
			if (mCur != null) {
				Log.e("DBC ount", "getNumberr size :" + mCur.getCount());
				mCur.moveToNext();
			}
		} catch (Exception e) {
		}

		return mCur;
	}
	
	public void setCheckNumberState(boolean state,String number,String table) {
		try {
			final ContentValues cv = new ContentValues();
			if(state)
				cv.put("state", 1);
			else
				cv.put("state", 0);
			Utils.e("", "setcheck number "+ state +"\n number" +number );
			// The match uses number exactly as given, while the insert helpers store trimmed text,
			// so the argument must already be trimmed to update a row.
			mDb.update(table.trim(), cv, "number=?", new String[] {number});
		} catch (Exception e) {
		}
	}
	public void setResetNumberState(String tablename) {
		try {
			final ContentValues cv = new ContentValues();
				cv.put("state", 0);
				// Resets every row flagged 1 in the named table back to 0.
				mDb.update(tablename.trim(), cv, "state=?", new String[] {"1"});
		} catch (Exception e) {
		}
	}
	
	
	public void setClientNumber(String number){
		try {
			final ContentValues cv = new ContentValues();
			cv.put("number", number.trim());
			mDb.insert("clientnumber", null, cv);
		} catch (Exception e) {
		}
	}

	public Cursor getClientNumber() {
		Cursor mCur = null;
		try {
			mCur = mDb.rawQuery("Select columnId as _id,* from clientnumber", null);
			if (mCur != null) {
				Log.e("DBC ount", "getNumberr size :" + mCur.getCount());
				mCur.moveToNext();
			}
		} catch (Exception e) {
		}
		return mCur;
	}
	
	
	public void setEmailID(String number){
		try {
			final ContentValues cv = new ContentValues();
			// The address is stored in the column named number.
			cv.put("number", number.trim());
			mDb.insert("emailtable", null, cv);
		} catch (Exception e) {
		}
	}

	public Cursor getEmailIDs() {
		Cursor mCur = null;
		try {
			mCur = mDb.rawQuery("Select columnId as _id,* from emailtable", null);
			if (mCur != null) {
				Log.e("DBC ount", "getNumberr size :" + mCur.getCount());
				mCur.moveToNext();
			}
		} catch (Exception e) {
		}
		return mCur;
	}

	public static String GetColumnValue(Cursor cur, String ColumnName){
		String s = "";
		try {
			// If the read throws, for example because the column is absent and its index is -1,
			// the method returns the empty string.
			s = cur.getString(cur.getColumnIndex(ColumnName));
		} catch (Exception e) {
		}
		return s;
	}
}
