/*
 * Lists message threads from a CursorLoader on the conversation URI, newest date first. The search
 * text lives in the static Search_text, so it outlives the view. Each edit, each broadcast on the
 * update action, and a show or resume with needReload set all restart the loader. When the text is
 * non-empty, onLoadFinished swaps in a filtered MatrixCursor copy instead of the loader's cursor.
 * Only those copies are closed here, because the loader closes its own cursors.
 */
package com.selnevex.ui.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.R;
import com.selnevex.api.SipMessage;
import com.selnevex.models.CallerInfo;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.Utils;

import java.util.Locale;

/**
 * The messages tab: one row a thread of the store, newest first, narrowed by the search text;
 * a tap opens the chat, "New message" opens it with the contact picker.
 */
public class ConversationsListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SipHome.ViewPagerVisibilityListener {
	public static String Search_text = "";
	/**
	 * Checked and cleared only in onVisibilityChanged, so a set flag causes one reload on the next
	 * show or resume.
	 */
	public static boolean needReload;

	private ConversationsAdapter adapter;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.conversation_list, container, false);
		EditText search = (EditText) v.findViewById(R.id.search_text);
		search.setText(Search_text);
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Trimmed, so text of spaces alone counts as no filter and the loader's cursor is
				// shown unchanged.
				Search_text = s.toString().trim();
				reload();
			}
		});
		v.findViewById(R.id.new_message).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), MessageActivity.class));
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ConversationsAdapter(getActivity(), null);
		setListAdapter(adapter);
		getLoaderManager().initLoader(0, null, this);
		getActivity().registerReceiver(receiver, new IntentFilter("com.bzzAPP.APPCONVERSTATIONLISTupdate"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// A resume counts as being shown, so a pending needReload is handled even when no pager
		// callback arrives.
		onVisibilityChanged(true);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (visible && needReload) {
			needReload = false;
			reload();
		}
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	private void reload() {
		// Does nothing before onActivityCreated has set the adapter or while the fragment is
		// detached; the first load comes from initLoader in any case.
		if (adapter != null && isAdded()) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) adapter.getItem(position);
		String sender = c.getString(c.getColumnIndex(SipMessage.FIELD_FROM));
		Intent i = new Intent(getActivity(), MessageActivity.class);
		i.putExtra("sender", sender);
		// A comma in the sender marks a group thread, whose shown name is in the contact column;
		// matching applies the same rule.
		if (sender.contains(",")) {
			i.putExtra("contact", c.getString(c.getColumnIndex(SipMessage.FIELD_CONTACT)));
		}
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), SipMessage.CONVERSATION_URI, null, null, null, "date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Filtering runs on the whole loaded result, so a changed search takes effect only through
		// a loader restart.
		Cursor old = adapter.swapCursor(Search_text.length() == 0 ? data : matching(data, Search_text));
		// A plain loader cursor is left open here because the loader manages its lifetime; only
		// filtered copies made by matching belong to this fragment.
		if (old instanceof MatrixCursor) {
			old.close();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Cursor old = adapter.swapCursor(null);
		if (old instanceof MatrixCursor) {
			old.close();
		}
	}

	/** The threads whose shown name (group name, contact name or number) or number contains the text. */
	private MatrixCursor matching(Cursor c, String text) {
		// Example: the search "Ann" becomes "ann" and keeps a row shown as "Anna Lee" or whose
		// sender contains "ann". Name and sender are lowercased the same way.
		String needle = text.toLowerCase(Locale.getDefault());
		MatrixCursor out = new MatrixCursor(c.getColumnNames());
		for (c.moveToPosition(-1); c.moveToNext();) {
			String sender = c.getString(c.getColumnIndex(SipMessage.FIELD_FROM));
			String name;
			if (sender.contains(",")) {
				name = c.getString(c.getColumnIndex(SipMessage.FIELD_CONTACT));
			} else {
				CallerInfo info = NGNContacts.getContactName(sender, getActivity());
				// A sender with no stored contact, or a contact with no name, is matched by
				// Utils.getNumberwithPlus of the sender.
				name = info != null && info.contactExists && info.name != null ? info.name : Utils.getNumberwithPlus(sender);
			}
			if ((name + " " + sender).toLowerCase(Locale.getDefault()).contains(needle)) {
				Object[] row = new Object[c.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					// Integer columns are copied as long and every other type through getString,
					// so the copy keeps the loader's column names and order.
					row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
				}
				out.addRow(row);
			}
		}
		return out;
	}
}
