/*
 * Checks the INSTALL_REFERRER broadcast receiver. A non-empty referrer extra is stored under
 * "referrer" in the app's SharedPreferences, while an empty or missing one leaves the stored value
 * as it was.
 */
package com.dalrevia.realteenpatti;

import static com.dalrevia.realteenpatti.Pushes.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

	private String broadcastReferrer(String referrer) {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		if (referrer != null) {
			intent.putExtra("referrer", referrer);
		}
		context().sendBroadcast(intent);
		// Idling the main looper runs the receiver before the preference is read back.
		shadowOf(Looper.getMainLooper()).idle();
		return context().getSharedPreferences(context().getPackageName(), 0).getString("referrer", null);
	}

	@Test
	public void installBroadcastStoresReferrer() {
		assertEquals("utm_source=ads", broadcastReferrer("utm_source=ads"));
	}

	@Test
	public void emptyOrMissingReferrerKeepsTheStoredOne() {
		broadcastReferrer("utm_source=ads");

		assertEquals("utm_source=ads", broadcastReferrer(""));
		assertEquals("utm_source=ads", broadcastReferrer(null));
	}
}
