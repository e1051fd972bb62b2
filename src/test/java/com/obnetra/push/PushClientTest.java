/*
 * Tests the push connection's pieces without a socket: command parsing across reads, the ping
 * cycle with its answer deadline, and the reconnect delay. Recorder captures what a handler is
 * given, and Link stands in for both the outgoing channel and the socket listener, queueing what
 * is sent and any errors so the tests can wait on them with timeouts.
 */
package com.obnetra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnetra.proto.CommandParser;
import com.obnetra.proto.CommandSender;
import com.obnetra.proto.ServerCommandHanlder;
import com.obnetra.push.handlers.PingHandler;
import com.obnetra.push.io.DataSender;
import com.obnetra.push.io.SocketEngine;
import com.obnetra.push.io.SocketListener;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class PushClientTest {

	/** Records what a handler is given. */
	static class Recorder extends ServerCommandHanlder {
		/**
		 * The commands are stored in the order they are dispatched.
		 */
		final List<JSONObject> commands = new ArrayList<JSONObject>();

		@Override
		protected void onServerCommand(JSONObject object) {
			commands.add(object);
		}

		@Override
		protected void onConnected() {
		}

		@Override
		protected void onDisconnected() {
		}
	}

	@Test
	public void parserDispatchesCommandsSplitAcrossReads() {
		// Only "send_ping" is subscribed, so the "presence" command in between must not reach the
		// recorder.
		CommandParser parser = new CommandParser();
		Recorder ping = new Recorder();
		parser.subscribeHandler("send_ping", ping);
		// The first read ends in the middle of a key, so no object is complete yet.
		byte[] first = "{\"command\":\"send_ping\",\"tim".getBytes(StandardCharsets.UTF_8);
		byte[] second = "eout\":5}{\"command\":\"presence\"}{\"command\":\"send_ping\",\"timeout\":7}".getBytes(StandardCharsets.UTF_8);
		parser.onDataReceived(first, first.length);
		assertTrue(ping.commands.isEmpty());
		// The second read finishes the first object and carries two more, so one read can dispatch
		// several commands, in order.
		parser.onDataReceived(second, second.length);
		assertEquals(2, ping.commands.size());
		assertEquals(5, ping.commands.get(0).optInt("timeout"));
		assertEquals(7, ping.commands.get(1).optInt("timeout"));
	}

	static class Link implements DataSender, SocketListener {
		/**
		 * Both sendData overloads put the text into this queue, so a test reads what was sent as
		 * strings however it was sent.
		 */
		final BlockingQueue<String> sent = new LinkedBlockingQueue<String>();
		/**
		 * The ping handler reports a missed answer here, through onError.
		 */
		final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();

		public void sendData(byte[] data) {
			sent.add(new String(data, StandardCharsets.UTF_8));
		}

		public void sendData(String data) {
			sent.add(data);
		}

		public void onStateChanged(SocketEngine.SocketState state) {
		}

		public void onError(Exception e) {
			errors.add(e);
		}

		public void onDisconnect() {
		}

		public void onDataReceived(byte[] data, int length) {
		}
	}

	@Test
	public void pingGoesAfterTheServersDelayAndMustBeAnsweredWithin12s() throws Exception {
		Link answered = new Link();
		Link silent = new Link();
		PingHandler answeredPings = new PingHandler(new CommandSender(answered, null), answered);
		PingHandler silentPings = new PingHandler(new CommandSender(silent, null), silent);
		answeredPings.start();
		silentPings.start();

		long start = System.currentTimeMillis();
		// A timeout of 1 asks for the ping to go out after one second.
		answeredPings.onServerCommand(new JSONObject("{\"command\":\"send_ping\",\"timeout\":1}"));
		silentPings.onServerCommand(new JSONObject("{\"command\":\"send_ping\",\"timeout\":1}"));
		assertEquals("{\"command\":\"ping\"}", answered.sent.poll(5, TimeUnit.SECONDS));
		// The ping must not go out before the one-second delay has passed.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals("{\"command\":\"ping\"}", silent.sent.poll(5, TimeUnit.SECONDS));
		// The server's next send_ping answers the ping.
		answeredPings.onServerCommand(new JSONObject("{\"command\":\"send_ping\",\"timeout\":100}"));

		// The error must come at least 13 s after the start: 1 s until the ping goes out, then 12
		// s without an answer.
		assertTrue(silent.errors.poll(15, TimeUnit.SECONDS) != null);
		assertTrue(System.currentTimeMillis() - start >= 13000);
		// The answered handler must report no error, even after the silent one's deadline has
		// passed.
		assertNull(answered.errors.poll(500, TimeUnit.MILLISECONDS));
		// Stopping both handlers ends their timers after the test.
		answeredPings.stop();
		silentPings.stop();
	}

	@Test
	public void reconnectWaitGrowsByEAfterEachFailureUpTo1000Minutes() throws Exception {
		// The connector does nothing; only the computed delay is checked.
		Connector connector = new Connector() {
			public void connect() {
			}

			public void disconnect() {
			}

			public void onNetworkApearedEvent() {
			}

			public void onNoNetworkEvent() {
			}

			public void onUserActivity() {
			}
		};
		ReconnectHandler handler = new ReconnectHandler();
		ConnectionInfo info = new ConnectionInfo();
		// The delay is private, so it is read by reflection.
		Field interval = ReconnectHandler.class.getDeclaredField("retryInterval");
		interval.setAccessible(true);

		// Stopped: nothing is scheduled.
		handler.requestReconnect(connector, info);
		assertEquals(ReconnectHandler.ReconnectState.stopped, handler.getState());

		handler.start();
		// Each scheduled reconnect multiplies the delay by e and rounds, capped at 60,000,000 ms
		// (1000 minutes). From 10000 the delays go 27183, 73891 and so on, and the ninth reaches
		// the cap; 20 attempts then check that it stays there.
		long expected = 10000;
		for (int attempt = 0; attempt < 20; attempt++) {
			if (attempt == 3) {
				// A connection that lived under 60 s counts as a bad network: the wait still grows.
				info.onConnectionSuccess();
			}
			handler.requestReconnect(connector, info);
			assertEquals(ReconnectHandler.ReconnectState.scheduled, handler.getState());
			expected = Math.min(60000000, Math.round(expected * Math.E));
			// The tolerance of 1 allows for rounding at a different step from the one used here.
			assertEquals(expected, (Long) interval.get(handler), 1);
			// A request while one is scheduled changes nothing.
			handler.requestReconnect(connector, info);
			assertEquals(expected, (Long) interval.get(handler), 1);
			// Stopping and starting clears the scheduled reconnect but keeps the grown delay, so
			// the next request multiplies it again.
			handler.stop();
			handler.start();
		}
		assertEquals(60000000, (Long) interval.get(handler), 1);

		// A first host allocation error starts again from 10 s.
		info = new ConnectionInfo();
		// This is a fresh ConnectionInfo with a host allocation error as its first failure.
		info.onHostAllocationError();
		handler.requestReconnect(connector, info);
		// Here the delay is set back to 10000 instead of being multiplied.
		assertEquals(10000, (Long) interval.get(handler), 1);
		handler.stop();
	}
}
