/*
 * Checks what HandleNotificationActivity does when a posted notification is tapped. tap() delivers
 * a push with the app backgrounded, takes the notification's saved content intent and creates the
 * activity with it. Only pushes whose user data has msg 7 or 8 start an ACTION_VIEW for their uri.
 * Other msg values, a missing "u" extra and "u" that is not JSON start nothing, and in every case
 * the activity finishes.
 */
package com.dalrevia.realteenpatti;

import static com.dalrevia.realteenpatti.Pushes.deliver;
import static com.dalrevia.realteenpatti.Pushes.onlyNotification;
import static com.dalrevia.realteenpatti.Pushes.sendAppToBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandleNotificationActivityTest {

	@Before
	public void background() {
		// Needed before every tap, since a push received in the foreground posts no notification
		// to tap.
		sendAppToBackground();
	}

	/** Delivers a push, then taps the notification it posted. */
	private Activity tap(String... push) {
		deliver(push);
		Intent contentIntent = shadowOf(onlyNotification().contentIntent).getSavedIntent();
		return Robolectric.buildActivity(HandleNotificationActivity.class, contentIntent).create().get();
	}

	@Test
	public void tapOnRedirectPushOpensItsUri() {
		Activity handler = tap("title", "Offer", "u", "{\"msg\":8,\"uri\":\"https://cardgame.example/offer\"}");

		Intent opened = shadowOf(handler).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://cardgame.example/offer", opened.getDataString());
		assertTrue(handler.isFinishing());
	}

	@Test
	public void onlyUpgradeAndRedirectPushesOpenAUri() {
		Activity upgrade = tap("title", "Update", "u", "{\"msg\":7,\"uri\":\"market://details\"}");
		assertEquals("market://details", shadowOf(upgrade).getNextStartedActivity().getDataString());

		// Covers, in turn, a different msg value, no "u" extra, and a "u" that is not JSON.
		for (String[] push : new String[][] { { "title", "Bonus", "u", "{\"msg\":1}" }, { "title", "No user data" },
				{ "title", "Bad user data", "u", "not json" } }) {
			Activity handler = tap(push);
			assertNull(shadowOf(handler).getNextStartedActivity());
			assertTrue(handler.isFinishing());
		}
	}
}
