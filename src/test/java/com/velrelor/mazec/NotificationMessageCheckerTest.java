/*
 * Serves the stub message file from a local HTTP server and checks what happens when the input
 * view is shown. With an older last-seen id stored, one notification is posted that opens the
 * message URL, and the stored id advances. With a recent last-check time, no request is made. Each
 * test gets its own server, whose URL is passed through the mazec.uri_message_fountain system
 * property, and the server counts requests.
 */
package com.velrelor.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The message check started when the input view becomes visible, against stubs/messages served on
 * this machine.
 */
@RunWith(MazecTestRunner.class)
public class NotificationMessageCheckerTest {
	private HttpServer server;
	/**
	 * Incremented by the handler on the server's thread for every request, hence atomic.
	 */
	private final AtomicInteger fetches = new AtomicInteger();

	@Before
	public void serveMessages() throws Exception {
		final byte[] body = Files.readAllBytes(Paths.get("stubs/messages/message_ja.json"));
		// Port 0 lets the system pick a free loopback port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same stub body, with status 200 and its exact length.
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("mazec.uri_message_fountain", "http://127.0.0.1:" + server.getAddress().getPort() + "/message.json");
	}

	@After
	public void stopServer() {
		// Clearing the property and stopping the server after each test keeps one test's server
		// from answering the next.
		System.clearProperty("mazec.uri_message_fountain");
		server.stop(0);
	}

	/** Shows the input view and waits for the checker thread it may start. */
	private ImeHost showInputView() throws Exception {
		ImeHost host = new ImeHost();
		host.start(null);
		// Joins any checker thread for up to 10 s so the asserts see its results; if none was
		// started there is nothing to wait for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof NotificationMessageChecker) {
				t.join(10000);
			}
		}
		return host;
	}

	@Test
	public void newMessagesArePostedOnceWithTheirUrl() throws Exception {
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// With last seen id 1, one notification is expected and the stored id becomes 2, both set
		// by the stub file's messages.
		pref.edit().putInt(MazecConfig.PREF_KEY_LAST_NOTIFICATION_CHECK_ID, 1).commit();

		showInputView();

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://howto.example/android_top/tips/", open.getDataString());
		assertEquals(2, pref.getInt(MazecConfig.PREF_KEY_LAST_NOTIFICATION_CHECK_ID, -1));
	}

	@Test
	public void checkWithinSevenDaysDoesNotFetch() throws Exception {
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putLong(MazecConfig.PREF_KEY_LAST_NOTIFICATION_CHECK_TIME, System.currentTimeMillis() - 6L * 24 * 3600 * 1000).commit();

		showInputView();

		assertEquals(0, fetches.get());
	}
}
