package com.selnevex.ui.messages;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * The messages tab: one row a thread. FILL (area D screens)
 */
public class ConversationsListFragment extends SherlockListFragment {
	public static String Search_text = "";
	public static boolean needReload;
}
