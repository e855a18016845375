/*
 * Shared by the push tests. deliver runs CustomPushService on one intent, sendAppToBackground
 * makes the foreground check fail, and notifications and onlyNotification read back what the
 * notification manager holds.
 */
package com.dalrevia.realteenpatti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Hands pushes to CustomPushService the way the push service does, and reads what it posts. */
final class Pushes {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void deliver(Intent intent) {
		// handleIntent runs the service's handling on the calling thread, so its effects are
		// visible as soon as deliver returns.
		Robolectric.buildIntentService(CustomPushService.class, intent).create().handleIntent();
	}

	/** A push message with the given extras, as key, value, key, value... */
	static void deliver(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException at
		// the last key.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		deliver(intent);
	}

	static void sendAppToBackground() {
		RunningAppProcessInfo app = new RunningAppProcessInfo(context().getPackageName(), Process.myPid(), null);
		// The only listed process is this package at IMPORTANCE_CACHED rather than FOREGROUND, so
		// isAppOnForeground returns false.
		app.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(context().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(app));
	}

	static List<Notification> notifications() {
		return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	static Notification onlyNotification() {
		List<Notification> posted = notifications();
		// Fails the test unless exactly one notification is active.
		assertEquals(1, posted.size());
		return posted.get(0);
	}
}
