package com.selnevex.ui.dialpad;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The dialer. FILL (area B/E)
 */
public class DialerFragment extends SherlockFragment {
}
