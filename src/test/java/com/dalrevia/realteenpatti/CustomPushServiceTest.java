/*
 * Drives CustomPushService through the Pushes helpers under Robolectric and checks three things:
 * the notifications it posts, the image cache it fills, and the log lines its callbacks write.
 * Before each test a local HTTP server starts. It answers every path with the launcher PNG and
 * records the path, so image downloads can be counted. It is stopped after each test. Most tests
 * first mark the app as backgrounded, since a push that arrives in the foreground posts nothing.
 */
package com.dalrevia.realteenpatti;

import static com.dalrevia.realteenpatti.Pushes.context;
import static com.dalrevia.realteenpatti.Pushes.deliver;
import static com.dalrevia.realteenpatti.Pushes.notifications;
import static com.dalrevia.realteenpatti.Pushes.onlyNotification;
import static com.dalrevia.realteenpatti.Pushes.sendAppToBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomPushServiceTest {

	private HttpServer images;
	private final List<String> requests = new ArrayList<String>();
	private File pnDir;

	@Before
	public void serveImages() throws Exception {
		// Every path gets the same PNG bytes, so banner and icon URLs alike decode as real images.
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
		// Port 0 lets the system choose a free port, and image() reads it back when it builds
		// URLs.
		images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		images.start();
		// pnDir is where downloaded images are expected to land, and tests count its entries to
		// see cache writes and clears.
		pnDir = new File(context().getFilesDir(), Globals.PN_IMAGE_PATH);
	}

	@After
	public void stopImages() {
		images.stop(0);
	}

	private String image(String name) {
		return "http://127.0.0.1:" + images.getAddress().getPort() + "/" + name;
	}

	@Test
	public void pushInBackgroundPostsNotificationThatOpensHandler() {
		sendAppToBackground();
		// The header's HTML is expected to be reduced to text, so "<b>Big</b> win" becomes the
		// title "Big win". The "u" extra must reach the tap intent unchanged inside the pushBundle
		// extra.
		deliver("header", "<b>Big</b> win", "title", "Claim your bonus", "u", "{\"msg\":3}");

		Notification n = onlyNotification();
		assertEquals("Big win", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Claim your bonus", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("android.app.Notification$BigTextStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HandleNotificationActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("{\"msg\":3}", tap.getBundleExtra("pushBundle").getString("u"));
	}

	@Test
	public void pushWithoutHeaderIsTitledWithAppLabel() {
		sendAppToBackground();
		deliver("title", "Claim your bonus");

		assertEquals("Real Teen Patti", onlyNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void pushInForegroundPostsNoNotification() {
		deliver("header", "Big win", "title", "Claim your bonus");

		assertTrue(notifications().isEmpty());
	}

	@Test
	public void bannerAndLargeIconAreDownloadedOnceIntoCache() {
		sendAppToBackground();
		deliver("title", "Claim", "b", image("banner.png"), "ci", image("icon.png"));

		Notification n = onlyNotification();
		assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotNull(n.getLargeIcon());
		// One cached file for the banner and one for the large icon.
		assertEquals(2, pnDir.list().length);

		// A second push with the same URLs must be served from pnDir, so the server's request
		// count stays at two.
		deliver("title", "Claim again", "b", image("banner.png"), "ci", image("icon.png"));
		assertEquals(2, requests.size());
	}

	@Test
	public void cacheIsClearedOnlyWhenItHoldsMoreThanTenFiles() throws Exception {
		sendAppToBackground();
		pnDir.mkdirs();
		// Seeds exactly PN_MAX_FILES_STORED files. Expecting 11 after one more download means that
		// reaching the limit does not yet clear the cache.
		for (int i = 0; i < Globals.PN_MAX_FILES_STORED; i++) {
			new File(pnDir, "old" + i + ".jpg").createNewFile();
		}
		deliver("title", "Claim", "b", image("first.png"));
		assertEquals(11, pnDir.list().length);

		// Now that the cache holds more files than the limit, it is emptied before the next
		// download, leaving only second.png. Both downloads still reached the server.
		deliver("title", "Claim", "b", image("second.png"));
		assertEquals(1, pnDir.list().length);
		assertEquals(2, requests.size());
	}

	@Test
	public void soundAndVibrateFollowSettingsRingerAndPermission() {
		sendAppToBackground();
		// With both settings unset, the ringer alone decides: normal gives sound, vibrate gives
		// vibration, and silent gives neither. ALWAYS for both overrides a silent ringer.
		assertEquals(Notification.DEFAULT_SOUND, defaultsFor(AudioManager.RINGER_MODE_NORMAL, null, null));
		assertEquals(0, defaultsFor(AudioManager.RINGER_MODE_SILENT, null, null));
		assertEquals(Notification.DEFAULT_VIBRATE, defaultsFor(AudioManager.RINGER_MODE_VIBRATE, null, null));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
				defaultsFor(AudioManager.RINGER_MODE_SILENT, "ALWAYS", "ALWAYS"));

		// With no requested permissions, vibrate ALWAYS on a silent ringer is expected to yield no
		// defaults at all.
		shadowOf(context().getPackageManager())
				.getInternalMutablePackageInfo(context().getPackageName()).requestedPermissions = new String[0];
		assertEquals(0, defaultsFor(AudioManager.RINGER_MODE_SILENT, null, "ALWAYS"));
	}

	private int defaultsFor(int ringerMode, String soundType, String vibrateType) {
		context().getSystemService(AudioManager.class).setRingerMode(ringerMode);
		context().getSharedPreferences(context().getPackageName(), 0).edit()
				.putString("sound_type", soundType).putString("vibrate_type", vibrateType).commit();
		deliver("title", "Claim", "s", "no_such_sound");
		// defaultsFor runs several times in one test, and onlyNotification passes each time only
		// if every new push replaces the previous notification rather than adding another.
		return onlyNotification().defaults;
	}

	@Test
	public void registrationCallbacksAndDeletedMessagesReachTheService() {
		// These intents are built directly because registration results use their own action. Each
		// callback is identified by the line it writes under Globals.TAG.
		String registration = "com.google.android.c2dm.intent.REGISTRATION";
		deliver(new Intent(registration).putExtra("registration_id", "reg-1"));
		deliver(new Intent(registration).putExtra("unregistered", "reg-1"));
		deliver(new Intent(registration).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		deliver(new Intent(registration).putExtra("error", "ACCOUNT_MISSING"));
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message_type", "deleted_messages").putExtra("total_deleted", "4"));

		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Globals.TAG)) {
			logged.add(item.msg);
		}
		assertTrue(logged.contains("Registering Device message"));
		assertTrue(logged.contains("Unregistering device"));
		assertTrue(logged.contains("Received recoverable error: SERVICE_NOT_AVAILABLE"));
		assertTrue(logged.contains("Messaging registration error: ACCOUNT_MISSING"));
		assertTrue(logged.contains("Received deleted messages notification"));
	}
}
