/*
 * Checks PresenceStateMachine through a callback that records each request as a word in one list.
 * Any number of client ids share one subscription, which is renewed on reconnect while it is held.
 * It ends only after the last client leaves, through a scheduled unsubscribe that a returning
 * client can cancel.
 */
package com.obnetra.android.m2m.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenceStateMachineTest {

	@Test
	public void oneSubscriptionIsSharedByAllClientsAndEndsAfterTheLast() {
		// Records the callback calls in order, so each assertion compares the whole sequence so
		// far.
		final List<String> calls = new ArrayList<String>();
		PresenceStateMachine presence = new PresenceStateMachine();
		presence.setCallback(new PresenceStateMachineCallback() {
			public void doSubscribe() {
				calls.add("subscribe");
			}

			public void doUnsubscribe() {
				calls.add("unsubscribe");
			}

			public void scheduleUnsubscribe() {
				calls.add("schedule");
			}

			public void cancelUnsubscribe() {
				calls.add("cancel");
			}
		});

		presence.subscribe(0);
		presence.subscribe(1);
		presence.subscribe(1);
		presence.unsubscribe(0);
		// Client 1 is still subscribed, so unsubscribing client 0 schedules nothing and the only
		// call so far is the first subscribe.
		assertEquals(Arrays.asList("subscribe"), calls);
		// While the subscription is held, a reconnect sends the subscribe again.
		presence.onReconnect();
		assertEquals(Arrays.asList("subscribe", "subscribe"), calls);

		// One unsubscribe of client 1 is enough to schedule, though it subscribed twice: a
		// repeated id counts once.
		presence.unsubscribe(1);
		// A client coming back before the unsubscribe is sent only cancels it.
		presence.subscribe(0);
		presence.unsubscribe(0);
		assertEquals(Arrays.asList("subscribe", "subscribe", "schedule", "cancel", "schedule"), calls);

		// Once unsubscribed, nothing is renewed on reconnect, and the next client subscribes anew.
		presence.onUnsubscribe();
		presence.onReconnect();
		presence.subscribe(1);
		assertEquals(Arrays.asList("subscribe", "subscribe", "schedule", "cancel", "schedule", "subscribe"), calls);
	}
}
