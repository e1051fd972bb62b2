package com.obnetra.android.m2m.service;

/**
 * A presence client's wish, as PresenceStateMachine keeps it.
 */
public enum PresenceState {
	UNSUBSCRIBED, SUBSCRIBED, PENDING_UNSUBSCRIPTION
}
