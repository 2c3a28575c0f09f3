package com.selnevex.screenfavorite;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts the app-contacts list. FILL (area C)
 */
public class FavoriteFragActivity extends SherlockFragmentActivity {
}
