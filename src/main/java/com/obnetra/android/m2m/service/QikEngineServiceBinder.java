/*
 * Binder that hands bound clients' requests straight to the engine service, which does the work.
 */
package com.obnetra.android.m2m.service;

import android.os.Binder;

public class QikEngineServiceBinder extends Binder {
	
	private QikEngineService mService;
	
    public QikEngineServiceBinder(QikEngineService service) {
		this.mService = service;
	}

	/**
	 * Only the content bitmask is passed on; expirationInSecs has no effect.
	 */
	public void requestUpdate(int subscribedContentBitmask, int expirationInSecs){
    	mService.requestInboxUpdate(subscribedContentBitmask);
    }
    public boolean loadOlderMessages(long lastItemId, int subscribedContentBitmask){
    	return mService.fetchOlderTimeline(lastItemId, subscribedContentBitmask);
    }
    public boolean refreshTimeline(int subscribedContentBitmask){
    	return mService.refreshTimeline(subscribedContentBitmask);
    }
}
