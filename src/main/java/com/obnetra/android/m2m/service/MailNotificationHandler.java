/*
 * Connects server commands to the inbox: on connect it asks the engine service to fetch video
 * mail, and each command carries a timeline stream that the HTTP service parses before an
 * inbox-update broadcast goes out.
 */
package com.obnetra.android.m2m.service;

import android.content.Intent;

import com.obnetra.android.network.HTTPService;
import com.obnetra.android.utilities.QLog;
import com.obnetra.proto.ServerCommandHanlder;

import org.json.JSONObject;

public class MailNotificationHandler extends ServerCommandHanlder {

	private static final String TAG = "MailNotificationHandler";
	private HTTPService httpService;
	private QikEngineService qikEngineService;
	
	public MailNotificationHandler(HTTPService httpService,QikEngineService qikEngineService) {
		this.httpService = httpService;
		this.qikEngineService = qikEngineService;
	}
	
	
	@Override
	protected void onConnected() {
		QLog.d(TAG, "onConnected");
		qikEngineService.fetchVideoMail();	
	}

	@Override
	protected void onDisconnected() {
	}

	@Override
	public void onServerCommand(JSONObject command) {
		QLog.d(TAG, "onServerCommand");
		httpService.parseTimelineStream(command);
		
		// The broadcast is sent only after parseTimelineStream returns, and it is sent even when
		// the command brought no new items.
		qikEngineService.sendBroadcast(new Intent("com.obnetra.android.intent.action.INBOX_UPDATE"));
	}

}
