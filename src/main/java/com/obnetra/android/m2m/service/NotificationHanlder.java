/*
 * Handles an incoming call notification from the server. It reads the caller and connection fields
 * from the command and logs them. It confirms the call back to the server, then prepares the local
 * video call session and its notification. Connect and disconnect events need no action here.
 */
package com.obnetra.android.m2m.service;

import com.obnetra.android.QikApp;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.utilities.QLog;
import com.obnetra.proto.ServerCommandHanlder;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHanlder extends ServerCommandHanlder {

	private static final String TAG = "NotificationHanlder";

	@Override
	public void onServerCommand(JSONObject command) {
		try {
			// Every field is optional: a missing key gives null, or port 0, and those values are
			// passed on unchanged to confirmCall and prepareAndNotify.
			String callerPhone = command.has("caller_phone")?command.getString("caller_phone"):null;
			String token = command.has("token")?command.getString("token"):null;
			String convClientId =command.has("conv_client_id")?command.getString("conv_client_id"):null;
			String callerFullName =command.has("caller_full_name")?command.getString("caller_full_name"):null;
			String caller =command.has("caller")?command.getString("caller"):null;
			String ip = command.has("ip")?command.getString("ip"):null;
			int  port=command.has("port")?command.getInt("port"):0;
			// the call token is not written to the log
			QLog.w(TAG, "NOTIFICATION: notification: " 
					+ "token:" + (token==null?"(null)":"(hidden)") 
					+ " conv_client_id:" + (convClientId==null?"(null)":convClientId)
					+ " full_name:" + (callerFullName==null?"(null)":callerFullName)
					+ " caller:" + (caller==null?"(null)":caller)  
					+ " caller_phone:" + (callerPhone==null?"(null)":callerPhone)
					+ " ip:" + (ip==null?"(null)":ip)
					+ " port:" + port );
			// The call is confirmed to the server before the local session is prepared, using the
			// same conversation id and token.
			getCommandSender().confirmCall(convClientId, token);
			VideoCallSession.prepareAndNotify(QikApp.appContext, callerFullName, token, convClientId, caller, callerPhone, ip, port);
			
		} catch (JSONException e) {
			// A present value that can't be read, such as a non-numeric port, lands here, so
			// neither the confirmation nor the session happens for that command.
			QLog.e(TAG, "Failed to parse  notification", e);
		}
	}

	@Override
	protected void onConnected() {
	}

	@Override
	protected void onDisconnected() {
	}

}
