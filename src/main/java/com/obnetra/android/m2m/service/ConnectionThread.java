/*
 * Keeps one long-lived TCP connection to a notification server and dispatches the JSON commands
 * the server pushes. run resolves the host in init, connects, sends a connect command and the ping
 * parameters, then reads until end of stream, a timeout, an error or a server "disconnect"
 * command. Its finally block cancels the ping alarm, closes the socket and picks how the
 * ConnetctionThreadHandler should reconnect. Ping timing is handed to NotificationsManager alarms,
 * while sendPing and the presence methods write on the same socket under a lock on mSocket. abort
 * sets a flag and shuts the socket so the blocking read ends.
 */
package com.obnetra.android.m2m.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Pair;

import com.obnetra.android.HTTPResolver;
import com.obnetra.android.QikApp;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.JsonTextParser;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionThread extends Thread {

    private static final String          TAG                     = "QikEngineService";

    /**
     * Fallback port, replaced in init when HTTPResolver yields a host.
     */
    private static final int             PORT                    = 11610;
    /**
     * Created once in the constructor and closed when run ends, so each instance serves a single
     * connection.
     */
    private final Socket                 mSocket;
    private String                       mIpAddress;
    private int                          mPort;
    private ConnetctionThreadHandler     connectionThreadHandler;
    private static final String          COMMAND_KEY             = "command";

    /**
     * Ping intervals are in seconds; getPingParams pairs an interval (the minimum) with that
     * interval plus DEFAULT_PING_VARIATION (the maximum).
     */
    private final static int             DEFAULT_PING_INTERVAL   = 180;
    private final static int             TMOBILE_PING_INTERVAL   = 180;
    private final static int             SPRINT_PING_INTERVAL    = 1200;
    private final static int             DEFAULT_PING_VARIATION  = 60;
    
    private  Context                     mContext; 
    /**
     * volatile because abort sets it from another thread, and run's finally block reads it to
     * decide whether to reconnect.
     */
    private volatile boolean             mAbort                  = false;
    private NotificationsManager         mNotificationsManager;

    private final JsonTextParser         parser;
    private ConnectivityManager connectivityManager;
    
    /**
     * Returns false when there is no active network, which run uses to wait for a connectivity
     * event instead of reconnecting at once.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return (ni == null) ? false : ni.isConnected();
    }
    
    public ConnectionThread(Context context, NotificationsManager notificationsManager,
            ConnetctionThreadHandler connetctionThreadHandler) {
        this.mContext = context; 
        this.mNotificationsManager = notificationsManager;
        this.connectionThreadHandler = connetctionThreadHandler;
        // Created unconnected here; run connects it with a timeout.
        this.mSocket = new Socket();
        parser = new JsonTextParser(TAG);
        
        connectivityManager = 
            (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    /**
     * Counts pings written by sendPing; init resets it, and it only appears in ping log lines.
     */
    private int pingCount;
    
    /**
     * Starts from the first notification host and PORT, then overrides both with HTTPResolver's
     * host, trying one resolve if none is cached; if that still yields nothing, the fallback
     * address and port are used.
     */
    private void init() {
        pingCount = 0;
        mPort = PORT;
        mIpAddress = new Hosts(mContext).notification()[0]; 
        HTTPResolver.QikHost qikHost = HTTPResolver.getQikHost();
        if(qikHost == null){
            boolean resolved = HTTPResolver.getHosts();
            if(resolved){
                qikHost = HTTPResolver.getQikHost();
                QLog.d(TAG,"HTTPResolver resolve hosts properly");
            } else {
                QLog.d(TAG,"HTTPResolver don't resolve hosts");
            }
        }
        if(qikHost != null){
            mPort = qikHost.getPort();
            mIpAddress = qikHost.getIp();
            QLog.w(TAG,"NOTIFICATION: run socket thread ");
        } else {
            QLog.w(TAG,"Host can't be resolved");
        }
    }

    @Override
    public void run() {
        // Declared outside the try because the finally block uses them to choose the reconnect
        // path.
        long disconnectTimeout = 0;
        long connectionStartTime = System.currentTimeMillis();
        boolean disconnectRequested = false;

        try {
            try {
                init(); 
                // Waits at most 20 seconds for the connection; a failure raises IOException, which
                // is caught below and still runs the finally block.
                mSocket.connect(new InetSocketAddress(mIpAddress, mPort), 20000);
                Pair<Integer, Integer> pingParams = getPingParams();
                // The read timeout is twice the maximum ping interval: by default the maximum is
                // 180 + 60 = 240 s, giving 480000 ms, so a silent server ends the loop with
                // SocketTimeoutException.
                mSocket.setSoTimeout(1000 * pingParams.second * 2);
                QLog.i(TAG, "NOTIFICATION: Connection established to " + mSocket.getInetAddress()
                            + ":" + mPort + " with socket timeout set to "  + 1000 * pingParams.second * 2 + " ms");
                InputStream is = mSocket.getInputStream();
                OutputStream os = mSocket.getOutputStream();

                // send the information to the server instance
                os.write(getCommandConnect().getBytes());
                // set_ping_params follows the connect command, and the handler hears of the
                // connection only after both writes succeed.
                os.write(getCommandSetPingParams(pingParams.first, pingParams.second).getBytes());
                QLog.i(TAG, "NOTIFICATION: Set ping prarams to (min, max) secs: " + pingParams.first + ", " + pingParams.second);
                
                connectionThreadHandler.onClientConnect();

                byte[] ibuffer = new byte[1024];

                // Read until the server closes the connection or asks us to disconnect
                readLoop:
                while (true) {
                    // Blocks until data arrives; -1 means the server closed the stream or abort
                    // shut the input, and either ends the loop.
                    int bsize = is.read(ibuffer);
                    if (bsize < 0) {
                        break;
                    }
                    StringBuilder builder = new StringBuilder();
                    builder.append(new String(ibuffer, 0, bsize));

                    // Drains only bytes already buffered, so messages that arrived together are
                    // parsed as one string; the parser may return several JSON objects from it.
                    while ((is.available() > 0) && (bsize >= 0)) {
                        bsize = is.read(ibuffer);
                        if (bsize > 0) {
                            builder.append(new String(ibuffer, 0, bsize));
                        }
                    }

                    Iterable<JSONObject> commands = parser.parse(builder.toString());
                    for (JSONObject c : commands) {
                        try {

                            String command = c.getString(COMMAND_KEY);
                            QLog.w(TAG, "Command received: " + command);
                            if (command.equals("send_ping")) {
                                handlePingCommand(c);
                                continue;
                            } else if (command.equals("presence")) {
                                connectionThreadHandler.handlePresenceUpdate(c);
    
                                continue;
                            } else if (command.equals("notification")) {
                                handleIncomingCallNotification(os, c);
                                continue;
                            } else if (command.equals("disconnect")) {
                                // The server gives the timeout in seconds; 30 becomes 30000 ms,
                                // which is passed to onServerReconnect after the loop.
                                disconnectTimeout = c.getLong("timeout") * 1000;
                                disconnectRequested = true;
                                QLog.w(TAG, "NOTIFICATION: disconnect: " + disconnectTimeout);
                                break readLoop;
                            } else if (command.equals("notification_sharing")) {
                                connectionThreadHandler.onSharingNotification(c);
                            } else {
                                QLog.w(TAG, "NOTIFICATION: !!! invalid command received: " + c.toString());
                            }

                        } catch (JSONException err) {
                            // A malformed command skips only itself; the next ping is scheduled 3
                            // * 60 * 1000 = 180000 ms ahead and the loop keeps reading.
                            QLog.e(TAG, "NOTIFICATION: !!! err:", err);
                            // just reschedule the next ping
                            mNotificationsManager.pendPing(3 * 60 * 1000);
                        }
                    }

                }
                QLog.w(TAG, "NOTIFICATION: exit from loop");
                // Leaving the loop with neither abort nor a disconnect command means the peer
                // ended the stream.
                if (!mAbort && !disconnectRequested) {
                    QLog.w(TAG, "NOTIFICATION: Server closed connection unexpectedly.");
                }
            } catch (SocketTimeoutException e) {
                QLog.w(TAG, "NOTIFICATION: Socket Timeout Exception: ", e);
            } catch (IOException ex) {
                QLog.w(TAG, "NOTIFICATION: Unexpected I/O error: ", ex);
            } catch (Throwable ex) {
                QLog.w_hoptoad(TAG, "NOTIFICATION: Unexpected error: ", ex);
            }
        } finally {
            // Runs on every exit path, so no ping alarm outlives the connection.
            mNotificationsManager.stopPings();

            // Called while holding the mContext monitor, so it cannot overlap other blocks that
            // lock the same object.
            synchronized (mContext) {
                connectionThreadHandler.onConnectionLoopExit();
            }

            try {
                mSocket.close();
            } catch (Throwable t) {
                QLog.w_hoptoad(TAG, "Can't close socket:", t);
            }
            // At most one reconnect path runs: abort suppresses reconnecting, a missing network
            // defers it even after a server disconnect, a server disconnect passes its delay, and
            // any other exit passes the connection start time.
            if (mAbort) {
                QLog.w(TAG, "NOTIFICATION: Connection aborted, shutting down.");
            } else if(false == isNetworkAvailable()){
                QLog.w(TAG,"network not available, wait for connecting event..");
            } else if (disconnectRequested) {
                connectionThreadHandler.onServerReconnect(disconnectTimeout);
            } else {
                connectionThreadHandler.onClientReconnect(connectionStartTime);
            }
        }

    }
    
    /**
     * The pair is (minimum, maximum) in seconds; the 1200-second branch gives (1200, 1260) and the
     * default gives (180, 240).
     */
    private Pair<Integer, Integer> getPingParams() {
    	if (QikUtil.isTMobileVersion()) {
    		return new Pair<Integer, Integer>(TMOBILE_PING_INTERVAL, TMOBILE_PING_INTERVAL + DEFAULT_PING_VARIATION);
    	} else if (QikUtil.isSprintVersion()) {
    		return new Pair<Integer, Integer>(SPRINT_PING_INTERVAL, SPRINT_PING_INTERVAL + DEFAULT_PING_VARIATION);
    	}
    	return new Pair<Integer, Integer>(DEFAULT_PING_INTERVAL, DEFAULT_PING_INTERVAL + DEFAULT_PING_VARIATION);
    }



    /**
     * Absent fields stay null, or 0 for the port; the response is written and flushed before the
     * call session is prepared.
     */
    private void handleIncomingCallNotification(OutputStream os, JSONObject c) throws JSONException,
            IOException {
        String callerPhone=null, token=null, convClientId=null, callerFullName=null, caller = null, callerIp = null;
        int callerPort = 0;  
        
        if (c.has("caller_phone")) {
        	callerPhone = c.getString("caller_phone"); 
        }
        
        if (c.has("token")) {
        	token = c.getString("token");
        }
        
        if (c.has("conv_client_id")) {
        	convClientId = c.getString("conv_client_id");
        }
        
        if (c.has("caller_full_name")) {
        	callerFullName = c.getString("caller_full_name");
        }
        
        if (c.has("caller")) {
        	caller = c.getString("caller");
        }
        
        if (c.has("ip")) {
        	callerIp = c.getString("ip");
        }
        
        if (c.has("port")) {
        	callerPort = c.getInt("port");
        }
        
        QLog.w(TAG, "NOTIFICATION: notification: token:" + (token == null ? "(null)" : token)
                + " conv_client_id:" + (convClientId == null ? "(null)" : convClientId) + " full_name:"
                + (callerFullName == null ? "(null)" : callerFullName) + " caller:"
                + (caller == null ? "(null)" : caller) + " caller_phone:"
                + (callerPhone == null ? "(null)" : callerPhone) + " ip:"
                + (callerIp == null ? "(null)" : callerIp) + " port:" + callerPort);
        // Locks mSocket so this write cannot interleave with sendPing or the presence writes
        // coming from other threads.
        synchronized (mSocket) {
            os.write(getCommandResponse(convClientId, token).getBytes());
            os.flush();
        }

        QLog.w(TAG,
                "NOTIFICATION: send notification responce :" + getCommandResponse(convClientId, token));
        
        sendNotification(mContext, callerFullName, token, convClientId, caller, callerPhone, callerIp, callerPort);

    }

    private void handlePingCommand(JSONObject c) throws JSONException, IOException {
        // The timeout arrives in seconds, and pendPing takes milliseconds.
        long sendPingTimeout = c.getLong("timeout") * 1000;
        QLog.w(TAG, "NOTIFICATION: send_ping in " + sendPingTimeout / 1000 + " sec,  count:" + pingCount
                + " package is " + QikApp.appContext.getPackageName());
        mNotificationsManager.pendPing(sendPingTimeout);
    }

    /**
     * Builds the first message sent after connecting; flags go in at consecutive indices, and the
     * m2m-disabling flag is added only when QikUtil reports a non-M2M application. On a
     * JSONException the partly filled object is still returned.
     */
    private String getCommandConnect() {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put(COMMAND_KEY, "connect");
            jobj.put("device_id", QikUtil.getDeviceId());

            JSONArray array = new JSONArray();
            int i = 0;
            array.put(i++, "notification-response");
            array.put(i++, "resend-notifications");
            array.put(i++, "sharing-notifications");

            if (!QikUtil.isM2MApplication()) {
                array.put(i++, "disable-m2m-notifications");
            }

            jobj.put("flags", array);

            jobj.put("version", QikUtil.getQikVersion());
            jobj.put("device_model", Build.MODEL);
            jobj.put("platform_id", Version.getPlatformString());

        } catch (JSONException e) {
            QLog.e(TAG, "Can't format connect command: " + e.toString());

        }
        String result = jobj.toString();
        QLog.d(TAG, "connect command: " + result);

        return result;
    }


    private String getPresenceSubscribe() {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put(COMMAND_KEY, "presence_subscribe");
            jobj.put("interval", 20);

        } catch (JSONException e) {
            QLog.e(TAG, "Can't format subscribe presence command: " + e.toString());
        }
        return jobj.toString();
    }

    private String getPresenceUnsubscribe() {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put(COMMAND_KEY, "presence_unsubscribe");

        } catch (JSONException e) {
            QLog.e(TAG, "Can't format unsubscribe presence command: " + e.toString());
        }
        return jobj.toString();
    }

    /**
     * Built as literal text; both values are integers, so no escaping is involved.
     */
    private String getCommandSetPingParams(int minInterval, int maxInterval) {
        String result = "{\"command\" : \"set_ping_params\", " + "\"min_interval\" : " + minInterval + ", "
                + "\"max_interval\" : " + maxInterval + " }";
        return result;
    }

    private String getCommandPing() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put(COMMAND_KEY, "ping");
        } catch (JSONException e) {
            QLog.e(TAG, "Can't format ping command: " + e.toString());
        }

        return jobj.toString();

    }

    /**
     * Copies the notification's conv_client_id and token into the response text.
     */
    private String getCommandResponse(String convClientId, String token) {
        String result = "{\"command\":\"notification_response\", \"conv_client_id\":\"" + convClientId
                + "\",\"token\":\"" + token + "\"}";
        return result;
    }

    /**
     * Writes under the mSocket lock so the ping cannot mix with other writes; the counter is
     * updated after the lock is released.
     */
    public void sendPing() throws IOException {
        synchronized (mSocket) {
            OutputStream outputStream = mSocket.getOutputStream();
            outputStream.write(getCommandPing().getBytes());
        }
        QLog.w(TAG, "NOTIFICATION: ping has been sent");
        pingCount++;
    }

    public void sendPresenceSubscribe() throws IOException {
        synchronized (mSocket) {
            OutputStream outputStream = mSocket.getOutputStream();
            outputStream.write(getPresenceSubscribe().getBytes());
        }
        QLog.w(TAG, "NOTIFICATION: subscribed  to presence");
    }

    public void sendPresenceUnsubscribe() throws IOException {
        synchronized (mSocket) {
            OutputStream outputStream = mSocket.getOutputStream();
            outputStream.write(getPresenceUnsubscribe().getBytes());
        }
        QLog.w(TAG, "NOTIFICATION: unsubscribed  to presence");
    }
    /**
     * Aborts the connection thread by shutting down the socket and waiting for the thread to finish.
     */
    public void abort() {
        QLog.w(TAG, "NOTIFICATION: Connection aborting.");
        // Set before the shutdowns so run's finally block, woken by the closed input, sees the
        // abort and skips reconnecting.
        mAbort = true;

        try {
            mSocket.shutdownOutput();
        } catch (IOException e) {
            // Ignored: we're shutting down.
            e.printStackTrace();
        }

        try {
            // Shutting down input makes the blocking read in run return end of stream.
            mSocket.shutdownInput();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Waits at most 2 seconds, so the thread may still be running when abort returns.
            join(2000);
        } catch (InterruptedException e) {
            QLog.e(TAG, "abort> join", e);
        }
    }
    
    private void sendNotification(Context context,  String callerFullName, String callToken,
			                      String convClientId, String callerName, String callerNumber,
			                      String callerIp, int callerPort) {
    	VideoCallSession.prepareAndNotify(context, callerFullName, callToken, convClientId, callerName,
    		callerNumber, callerIp, callerPort);
    }

    /**
     * run calls onClientConnect after the handshake writes, onConnectionLoopExit on every exit,
     * then at most one of onServerReconnect and onClientReconnect.
     */
    interface ConnetctionThreadHandler {

        void onClientConnect();

        void onClientReconnect(long connectionStartTime);

        void onServerReconnect(long disconnectTimeout);

        void onConnectionLoopExit();

        void handlePresenceUpdate(JSONObject c);

        void onSharingNotification(JSONObject c);

    }
    enum ConnectionState {
        DISCONNECTED, CONNECTED, AUTHENTICATED
    };
    

}
