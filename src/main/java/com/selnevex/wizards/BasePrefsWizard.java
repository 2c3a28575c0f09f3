package com.selnevex.wizards;

import android.app.Activity;

/**
 * FILL (area F)
 */
public class BasePrefsWizard extends Activity {
}
