/*
 * Runs QikEngineService end to end against the stub server. A signed-in device opens a push
 * connection, answers a pushed ping command, and receives a video mail shared by a second account,
 * both as an inbox message and as a notification. It then reconnects after a disconnect the server
 * asks for. Each step is checked by polling the stub's state through await, because the service
 * works on its own threads. The database is dropped after each test, so message counts start from
 * zero.
 */
package com.obnetra.android.m2m.service;

import static com.obnetra.android.GalleryTest.http;
import static com.obnetra.android.GalleryTest.signUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obnetra.android.GalleryTest;
import com.obnetra.android.QikApp;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Message;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.stub.State;
import com.obnetra.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QikEngineServiceTest {
	/**
	 * Kept so tearDown can destroy the service; it stays null when a test never builds one.
	 */
	private ServiceController<QikEngineService> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		DB.getInstance().dropDatabase();
	}

	/**
	 * Polls the condition every 50 ms and fails with the given label once 30 seconds have passed;
	 * a condition that is already true returns at once, without sleeping.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void signedInServiceKeepsPingingAndGetsSharedVideoMail() throws Exception {
		GalleryTest.useStubServer();
		// The nanoTime suffix gives each run a fresh username on the shared stub server.
		String me = "me" + System.nanoTime();
		QikPrefferences.setDeviceId(signUp(me));
		QikPrefferences.setUsername(me);
		String peerDevice = signUp("peer" + System.nanoTime());
		StubServer stub = StubServer.get();
		State.Account account = stub.state.account(me);

		controller = Robolectric.buildService(QikEngineService.class).create();
		await("push connection", () -> stub.push.isOnline(account));
		// A ping command with timeout 0; the test then waits until the stub has recorded a ping
		// from this account.
		stub.push.push(account, Map.of("command", "send_ping", "timeout", 0));
		await("ping", () -> stub.push.pings.containsKey(account));

		// The share is posted as the peer device, and the stub's reply counts the pushes it sent,
		// so 1 means this account's connection received one.
		assertTrue(http("POST", "/peer/share", peerDevice, "{\"to\":\"" + me + "\",\"title\":\"Hello\"}").contains("\"pushed\":1"));
		NotificationManager manager = (NotificationManager) QikApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 3, the same id read below for its title.
		await("video mail notification", () -> shadowOf(manager).getNotification(3) != null);
		Message[] inbox = DB.getInstance().getInboxMessages(0);
		assertEquals(1, inbox.length);
		assertEquals("Hello", inbox[0].title);
		assertEquals(1, DB.getInstance().getUnreadMessagesCount());
		Notification notification = shadowOf(manager).getNotification(3);
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));

		// The server asks for a pause: the service comes back after it.
		stub.push.push(account, Map.of("command", "disconnect", "interval", 1, "timeout", 1));
		// The test requires only that the connection drops and then comes back, both within
		// await's limit.
		await("disconnect", () -> !stub.push.isOnline(account));
		await("reconnect", () -> stub.push.isOnline(account));
	}
}
