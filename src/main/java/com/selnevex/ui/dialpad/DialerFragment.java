package com.selnevex.ui.dialpad;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The dialer; only named as the type of AlertDialogActivity's unused field.
 */
public class DialerFragment extends SherlockFragment {
}
