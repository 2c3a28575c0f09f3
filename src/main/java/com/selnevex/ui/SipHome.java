package com.selnevex.ui;

import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selnevex.R;
import com.selnevex.utils.Settings;

/**
 * The home screen that registration ends on. FILL (area B)
 */
public class SipHome extends SherlockFragmentActivity {

	public interface ViewPagerVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

	public static ImageLoader imageLoader = ImageLoader.getInstance();
	public static DisplayImageOptions options;
	public static ImageLoadingListener animateFirstListener = new SimpleImageLoadingListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_home);
		Settings.sipParent = this;
	}

	public void callContact(String number, Context ctx) {
	}

	@Override
	protected void onDestroy() {
		if (Settings.sipParent == this) {
			Settings.sipParent = null;
		}
		super.onDestroy();
	}
}
