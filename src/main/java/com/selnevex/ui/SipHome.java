/*
 * Sets up the shared image loader, starts the SIP service and records this activity in Settings,
 * then links a four-page ViewPager to the action bar tabs in both directions: a tab tap moves the
 * pager and a swipe selects the tab. Each fragment the adapter instantiates is kept in mPages so
 * showPage can tell the old and new page about visibility. showPage runs after each adapter update
 * and on each page selection. mShown holds the page last reported visible.
 */
package com.selnevex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selnevex.R;
import com.selnevex.screens.CallLogModifyFragment;
import com.selnevex.screens.ContactPageFragment;
import com.selnevex.screens.MorePage;
import com.selnevex.service.SipService;
import com.selnevex.ui.messages.ConversationsListFragment;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * The home screen that registration ends on: contacts, messages, call log and more, one tab a
 * page; each page hears through ViewPagerVisibilityListener when it is shown or hidden.
 */
public class SipHome extends SherlockFragmentActivity {

	public interface ViewPagerVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

	/**
	 * These are public statics, so image loading shares one loader, one option set and one fade-in
	 * listener; options is rebuilt on each onCreate.
	 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	public static DisplayImageOptions options;
	public static ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Order fixes the pager positions and must match the switch in getItem: 0 contacts, 1
	 * messages, 2 call log, 3 more.
	 */
	private static final int[] TAB_TITLES = { R.string.tab_contacts, R.string.tab_messages, R.string.tab_calllog,
			R.string.tab_more };

	private ViewPager mPager;
	private final Fragment[] mPages = new Fragment[TAB_TITLES.length];
	/**
	 * -1 means no page has been reported yet, so the first showPage sends no hide call.
	 */
	private int mShown = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Utils(this);
		// The loader is a process-wide singleton, so it is initialised only on the first onCreate
		// and not again when the activity is recreated.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		setContentView(R.layout.sip_home);
		Settings.sipParent = this;
		startService(new Intent(this, SipService.class));

		mPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 3 keeps all four pages alive once created, so switching tabs does not destroy
		// fragments and each mPages entry stays usable.
		mPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new ContactPageFragment();
				case 1:
					return new ConversationsListFragment();
				case 2:
					return new CallLogModifyFragment();
				default:
					return new MorePage();
				}
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Object page = super.instantiateItem(container, position);
				// super returns a fragment the manager restored after recreation without calling
				// getItem, so recording here also catches restored pages.
				mPages[position] = (Fragment) page;
				return page;
			}

			@Override
			public void finishUpdate(ViewGroup container) {
				super.finishUpdate(container);
				// ViewPager does not call onPageSelected for the initial page, so the first
				// visibility call happens here once that page is attached.
				showPage(mPager.getCurrentItem());
			}

			@Override
			public int getCount() {
				return TAB_TITLES.length;
			}
		});

		final ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabs = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		for (int title : TAB_TITLES) {
			bar.addTab(bar.newTab().setText(title).setTabListener(tabs));
		}
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The tab listener then sets the pager to the position it already has, which does
				// nothing, so the two listeners do not loop.
				bar.setSelectedNavigationItem(position);
				showPage(position);
			}
		});
	}

	/** Tells the page now shown that it is visible and the one before that it is hidden. */
	private void showPage(int position) {
		// A page not yet instantiated or not yet attached is skipped without updating mShown, so
		// the next finishUpdate retries it.
		if (position == mShown || mPages[position] == null || mPages[position].getActivity() == null) {
			return;
		}
		if (mShown >= 0 && mPages[mShown] instanceof ViewPagerVisibilityListener) {
			((ViewPagerVisibilityListener) mPages[mShown]).onVisibilityChanged(false);
		}
		mShown = position;
		if (mPages[position] instanceof ViewPagerVisibilityListener) {
			((ViewPagerVisibilityListener) mPages[position]).onVisibilityChanged(true);
		}
	}

	/** A free app-to-app call to an online app user. */
	public void callContact(String number, Context ctx) {
		Utils.CallSet(null, number, ctx, 0);
	}

	@Override
	protected void onDestroy() {
		// The global is cleared only while it still points here, so a newer instance that has
		// already set it in its own onCreate keeps it.
		if (Settings.sipParent == this) {
			Settings.sipParent = null;
		}
		super.onDestroy();
	}

	/** Fades an image in the first time its address is shown. */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		private final Set<String> shown = new HashSet<String>();

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// shown.add returns false for an address already seen, so each URI fades in only on
			// its first completed load; the set grows with each new address.
			if (loadedImage != null && view instanceof ImageView && shown.add(imageUri)) {
				FadeInBitmapDisplayer.animate(view, 500);
			}
		}
	}
}
