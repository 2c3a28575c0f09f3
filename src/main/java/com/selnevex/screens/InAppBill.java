package com.selnevex.screens;

import android.app.Activity;

/**
 * FILL (area F)
 */
public class InAppBill extends Activity {
}
