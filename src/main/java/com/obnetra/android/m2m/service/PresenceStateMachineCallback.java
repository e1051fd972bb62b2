package com.obnetra.android.m2m.service;

/**
 * What PresenceStateMachine asks of the service that talks to the push server.
 */
public interface PresenceStateMachineCallback {

	void doSubscribe();

	void doUnsubscribe();

	/**
	 * The last client left: unsubscribe after a while, unless cancelUnsubscribe() comes first.
	 */
	void scheduleUnsubscribe();

	void cancelUnsubscribe();
}
