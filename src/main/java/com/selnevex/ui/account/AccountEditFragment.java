/*
 * Factory for an empty fragment that stores the given profile id under "id" in its arguments
 * bundle, so the id survives fragment recreation.
 */
package com.selnevex.ui.account;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

public class AccountEditFragment extends SherlockFragment {
    public static AccountEditFragment newInstance(long profileId) {
        AccountEditFragment f = new AccountEditFragment();

        Bundle args = new Bundle();
        args.putLong("id", profileId);
        f.setArguments(args);

        return f;
    }

}
