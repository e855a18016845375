/*
 * Checks the stats record posted for each received push by catching the request at a local HTTP
 * server. Because the stats URL uses https, a process-wide URL stream handler sends every https
 * URL to that server over plain http, keeping its path. The server queues each request as "METHOD
 * path body" in posts. postedRecord takes the next queued post, splits its form body and returns
 * the decoded json field. Each test compares that record with the push's user data and with the
 * user, device and sn ids stored before it.
 */
package com.dalrevia.realteenpatti;

import static com.dalrevia.realteenpatti.Pushes.context;
import static com.dalrevia.realteenpatti.Pushes.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stats URL is fixed in StatsManager, so https is routed to a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class StatsManagerTest {

	private static final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void routeHttpsToStatsServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				body.write(b);
			}
			posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		final int port = server.getAddress().getPort();
		// URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
		// second call, so it runs once here. Returning null for other protocols keeps their
		// built-in handlers, which leaves the image and local http traffic untouched.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				// url.getFile() keeps the path and query, so the server sees the same path the app
				// requested.
				return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
			}
		});
	}

	@Before
	public void knownUser() {
		posts.clear();
		context().getSharedPreferences(context().getPackageName(), 0).edit()
				.putString("user_id", "u42").putString("device_id", "d7").putInt("sn_id", 3).commit();
	}

	private JSONObject postedRecord() throws Exception {
		// The post comes from a background task, so the test waits up to 20 seconds for it instead
		// of reading it at once.
		String post = posts.poll(20, TimeUnit.SECONDS);
		assertNotNull("no stats post arrived", post);
		// The body is expected to start with "&", so what follows the prefix splits into exactly
		// json and tag. For example, a body of "&json=%7B%7D&tag=mysql.message" gives json "{}"
		// and tag "mysql.message".
		String prefix = "POST /logstatsbasic &";
		assertTrue(post, post.startsWith(prefix + "json="));
		Map<String, String> form = new HashMap<String, String>();
		for (String field : post.substring(prefix.length()).split("&")) {
			String[] pair = field.split("=", 2);
			// Values are URL-decoded, so raw "&" or "%" inside a value would break the split or
			// the decoding unless the poster encoded them.
			form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
		}
		assertEquals(post, 2, form.size());
		assertEquals("mysql.message", form.get("tag"));
		return new JSONObject(form.get("json"));
	}

	@Test
	public void receivedPushPostsItsStatsRecord() throws Exception {
		// The affiliate and creative contain "&" and "%" to prove the body is form-encoded. They
		// are expected as category and subcategory, and sent_date as date.
		deliver("title", "Claim", "u", "{\"affiliate\":\"fb&ig\",\"creative\":\"50%_off\",\"sent_date\":\"2026-12-01T10:00+05:30\"}");

		JSONObject record = postedRecord();
		assertEquals("u42", record.getString("user_id"));
		assertEquals("d7", record.getString("device_id"));
		assertEquals(3, record.getInt("sn_id"));
		assertEquals(1, record.getInt("client_id"));
		assertEquals(1, record.getInt("game_id"));
		assertEquals("push_notif", record.getString("channel"));
		assertEquals("received", record.getString("family"));
		assertEquals("fb&ig", record.getString("category"));
		assertEquals("50%_off", record.getString("subcategory"));
		assertEquals("2026-12-01T10:00+05:30", record.getString("date"));
		assertEquals("", record.getString("genus"));
	}

	@Test
	public void joinGameInviteMapsPrivacyAndGameType() throws Exception {
		// msg 6 gives category "invite". The nested data string sets subcategory from pgame (true
		// gives "private", absent gives "regular") and genus from gType ("tourney" gives
		// "variation", while "instant" or no gType gives "cgp").
		deliver("u", "{\"affiliate\":\"fb\",\"msg\":6,\"data\":\"{\\\"gType\\\":\\\"instant\\\",\\\"pgame\\\":true}\"}");
		JSONObject record = postedRecord();
		assertEquals("invite", record.getString("category"));
		assertEquals("private", record.getString("subcategory"));
		assertEquals("cgp", record.getString("genus"));

		deliver("u", "{\"msg\":6,\"data\":\"{\\\"gType\\\":\\\"tourney\\\"}\"}");
		record = postedRecord();
		assertEquals("regular", record.getString("subcategory"));
		assertEquals("variation", record.getString("genus"));

		deliver("u", "{\"msg\":6,\"data\":\"{}\"}");
		assertEquals("cgp", postedRecord().getString("genus"));

		// Without data, msg 6 keeps the affiliate as category and leaves genus empty.
		deliver("u", "{\"affiliate\":\"fb\",\"msg\":6}");
		record = postedRecord();
		assertEquals("fb", record.getString("category"));
		assertEquals("", record.getString("genus"));
	}

	@Test
	public void pushWithoutUsableUserDataPostsEmptyCampaignFields() throws Exception {
		// Both a missing "u" and a "u" that is not JSON must still post a record, with empty
		// campaign fields. The two records are read in turn without telling them apart.
		deliver("title", "Claim");
		deliver("u", "not json");

		for (int i = 0; i < 2; i++) {
			JSONObject record = postedRecord();
			assertEquals("", record.getString("category"));
			assertEquals("", record.getString("date"));
			assertEquals("received", record.getString("family"));
		}
	}

	@Test
	public void deviceWithoutTelephonyIsClientTwo() throws Exception {
		// PHONE_TYPE_NONE is expected to give client_id 2, where the shadow's default phone type
		// gave 1 in receivedPushPostsItsStatsRecord.
		shadowOf(context().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		deliver("title", "Claim");

		assertEquals(2, postedRecord().getInt("client_id"));
	}
}
