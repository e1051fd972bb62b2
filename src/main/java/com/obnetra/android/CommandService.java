/*
 * Receives started-service intents that carry a command code and turns sign-in and sign-off
 * commands into notification broadcasts. onStartCommand checks the action, reads the "command"
 * extra and dispatches to doSignIn or doSignOff. Each of those builds an ACTION_QIK_NOTYFY intent
 * with a "type" extra and broadcasts it. No state is kept between calls.
 */
package com.obnetra.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obnetra.android.utilities.QLog;

/**
 * This service takes custom intents, translates them to notification
 * Intents and broadcasts them.
 */
public class CommandService extends Service
{
    public static final int CMD_SIGN_IN = 1;
    public static final int CMD_SIGN_OFF = 2;
    /**
     * These values go in the outgoing "type" extra. They reuse the numbers of the CMD values but
     * belong to different intents.
     */
    public static final int NOTIFICATION_SIGNED_IN = 1;
    public static final int NOTIFICATION_SIGNED_OUT = 2;
    /**
     * Incoming intents must carry COMMAND_ACTION to be handled. Outgoing broadcasts use
     * ACTION_QIK_NOTYFY.
     */
    public static final String COMMAND_ACTION = "qik.intent.action.SEND_COMMAND",
            ACTION_QIK_NOTYFY = "qik.intent.action.QIK_NOTIFY";
    public static final String TAG = "CommandService";

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means the service cannot be bound, so it is driven only through
        // startService intents.
        return null;
    }

    @Override
    public void onCreate()
    {
        QLog.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy()
    {
        QLog.d(TAG, "onDestroy");
    }

    public void doSignOff()
    {
        Intent intent = new Intent(ACTION_QIK_NOTYFY);
        intent.putExtra("type", NOTIFICATION_SIGNED_OUT);
        sendBroadcast(intent);
    }

    public void doSignIn(String user, String password)
    {
        Intent intent = new Intent(ACTION_QIK_NOTYFY);
        intent.putExtra("type", NOTIFICATION_SIGNED_IN);
        intent.putExtra("user", user);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && COMMAND_ACTION.equals(intent.getAction()))
        {
            // If the extra is missing, 0 comes back. It matches neither command and is logged by
            // the default branch.
            int command = intent.getIntExtra("command", 0);
            switch (command)
            {
                case CMD_SIGN_IN:
                    String user = intent.getStringExtra("user"), 
                            password = intent.getStringExtra("password");
                    
                    QLog.d(TAG, "signin command received! user: " + user);
                    
                    doSignIn(user, password);
                    break;
                    
                case CMD_SIGN_OFF:
                    QLog.d(TAG, "signoff command received");
                    doSignOff();
                    break;
                    
                default:
                    QLog.d(TAG, "unknown command:" + command);                
                    break;
            }
        }
        // With START_STICKY the system may recreate the service and pass a null intent, which the
        // check at the top skips.
        return Service.START_STICKY;
    }
}
