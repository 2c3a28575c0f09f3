/*
 * Opens the home screen and checks its start-up. The screen registers itself in
 * Settings.sipParent, starts the SIP service and shows four tabs: contacts, conversations, call
 * log and more. Switching tabs must clear and set the contacts page's static visibility flag, and
 * the more page must load its content only once it is first shown.
 */
package com.selnevex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.actionbarsherlock.app.ActionBar;
import com.selnevex.screens.CallLogModifyFragment;
import com.selnevex.screens.ContactPageFragment;
import com.selnevex.screens.MorePage;
import com.selnevex.service.SipService;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.messages.ConversationsListFragment;
import com.selnevex.utils.Settings;

import org.junit.Test;

public class HomeTest extends HomeTestBase {

	@Test
	public void homeOpensOnItsTabsAndTellsEachPageWhenShown() throws Exception {
		SipHome home = openHome().get();
		assertSame(home, Settings.sipParent);
		// Opening the home screen starts the SIP service.
		assertEquals(SipService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

		ActionBar bar = home.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		assertTrue(page(home, 0) instanceof ContactPageFragment);
		assertTrue(page(home, 1) instanceof ConversationsListFragment);
		assertTrue(page(home, 2) instanceof CallLogModifyFragment);
		MorePage more = (MorePage) page(home, 3);
		assertTrue(ContactPageFragment.ISCONTACTPAGE_VISIBLE);

		// alreadyLoaded is private, so it is read through reflection to see when the more page
		// loads.
		java.lang.reflect.Field shown = MorePage.class.getDeclaredField("alreadyLoaded");
		shown.setAccessible(true);
		assertFalse(shown.getBoolean(more));
		bar.selectTab(bar.getTabAt(3));
		// Tab selection runs its page callbacks through the main looper, so the looper is idled
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ContactPageFragment.ISCONTACTPAGE_VISIBLE);
		assertTrue(shown.getBoolean(more));

		bar.selectTab(bar.getTabAt(0));
		shadowOf(Looper.getMainLooper()).idle();
		// Going back to the first tab marks the contacts page visible again.
		assertTrue(ContactPageFragment.ISCONTACTPAGE_VISIBLE);
	}
}
