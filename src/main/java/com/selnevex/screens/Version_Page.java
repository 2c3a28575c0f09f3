package com.selnevex.screens;

import android.app.Activity;

/**
 * FILL (area F)
 */
public class Version_Page extends Activity {
}
