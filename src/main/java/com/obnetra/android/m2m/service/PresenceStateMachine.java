/*
 * Tracks one presence subscription shared by several clients, keyed by integer id, and turns their
 * subscribe and unsubscribe calls into callback actions. The subscription counts as active while
 * any client is SUBSCRIBED. When the last one leaves, an unsubscribe is only scheduled, so a later
 * subscribe can cancel it instead of subscribing again. setCallback must come before any method
 * that reaches the callback.
 */
package com.obnetra.android.m2m.service;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.util.HashMap;
import java.util.Map;

public class PresenceStateMachine {
	
	private static final String TAG = "PresenceStateMachine";
	public static String EXTRA_CLIENT_ID= "presence_client_id";
	public static int ALL_CLIENTS = -1;
	public static int DEFAULT_PRESENCE_CLIENT_ID = 0;
	public static int QIK_PRESENCE_CLIENT_ID = 1;
	
	private PresenceStateMachineCallback callback;

	private Map<Integer, PresenceState> clientStates = new HashMap<Integer, PresenceState>();

	public void setCallback(PresenceStateMachineCallback callback) {
		this.callback = callback;
	}
	
	public synchronized boolean isSubscribed(){
		for (Integer clientId:clientStates.keySet()){
			if (clientStates.get(clientId) == PresenceState.SUBSCRIBED){
				return true;
			}
		}
		return false;
	}
	
	public synchronized boolean isUnsubscriptionPending(){
		boolean result = false;
		for (Integer clientId:clientStates.keySet()){
			result = result || (clientStates.get(clientId) == PresenceState.PENDING_UNSUBSCRIPTION);
		}
		return result;
	}
	
	private synchronized void printSubscribersStates(String prefix) {
		if (QikUtil.isDev()) {
			StringBuilder builder = new StringBuilder(prefix).append(": ");
			for (Integer clientId:clientStates.keySet()){
				builder.append(clientId).append(" : ").append(clientStates.get(clientId));
			}
			QLog.v(TAG, builder.toString());
		}
	}

	public void onReconnect() {
		printSubscribersStates("onReconnect");
		if (isSubscribed()) {
			callback.doSubscribe();
		}
	}

	public void resubscribe() {
		printSubscribersStates("resubscribe");
		if (isSubscribed()) {
			callback.doUnsubscribe();
			callback.doSubscribe();
		}
	}

	private PresenceState getClientState(int clientId){
		PresenceState state = clientStates.get(clientId);
		if (state==null){
			state = PresenceState.UNSUBSCRIBED;
			setClientState(clientId, state);
		}
		return state; 
	}
	
	private synchronized void setClientState(int clientId, PresenceState state){
		clientStates.put(clientId, state);
	}
	
	/**
	 * Example: client 1 subscribes, then unsubscribes, leaving it PENDING_UNSUBSCRIPTION with an
	 * unsubscribe scheduled. subscribe(0) then calls cancelUnsubscribe and skips doSubscribe,
	 * while client 1 stays pending.
	 */
	public void subscribe(int clientId) {
		printSubscribersStates("subscribe "+clientId);
		if (isUnsubscriptionPending()) {
			callback.cancelUnsubscribe();
		} else {
			if (!isSubscribed()) {
				callback.doSubscribe();
			}
		}
		PresenceState state = getClientState(clientId);
		if (!PresenceState.SUBSCRIBED.equals(state)) {
			setClientState(clientId,PresenceState.SUBSCRIBED);
		}
	}

	/**
	 * scheduleUnsubscribe runs whenever no client is left SUBSCRIBED. So unsubscribing an unknown
	 * id with no subscribers still schedules one, and it records that id as UNSUBSCRIBED.
	 */
	public void unsubscribe(int clientId) {
		printSubscribersStates("unsubscribe "+clientId);
		if (getClientState(clientId) == PresenceState.SUBSCRIBED) {
			setClientState(clientId, PresenceState.PENDING_UNSUBSCRIPTION);
		}
		if (!isSubscribed()){
			callback.scheduleUnsubscribe();
		}
	}
	
	/**
	 * Emptying the map makes both isSubscribed and isUnsubscriptionPending false until the next
	 * subscribe.
	 */
	public synchronized void onUnsubscribe() {
		clientStates.clear();
	}
	
	public void reset(){
		clientStates.clear();
		callback.cancelUnsubscribe();
	}
}
