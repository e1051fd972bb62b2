/*
 * Shows a video chat's duration, taken from the "sessionTime" extra, and closes itself after 3
 * seconds, or sooner when paused.
 */
package com.obnetra.android.m2m.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.TimeUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays summary of Video chat session
 * 
 */
public class VideoChatSummary extends Activity {

    String sessionTime;

    private static final String START_TIME = "00:00";

    public static String TAG = VideoChatSummary.class.getSimpleName();

    /**
     * The timer is cancelled in onPause and onStop; cancelling a java.util.Timer again has no
     * effect.
     */
    Timer displayStatistics = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_chat_summary);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            Object sTime = extras.getString("sessionTime");
            sessionTime = (String) sTime;
        }

        QLog.d(TAG, sessionTime);
        String text = getApplicationContext().getString(R.string.video_chat_duration) + " : " + sessionTime;
        TextView textv = (TextView) findViewById(R.id.session_time);
        textv.setText(text);

        displayStatistics.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer thread after 3 seconds and closes the screen unless the timer
                // was cancelled first.
                synchronized (VideoChatSummary.this) {
                    QLog.d(TAG, "Timer is up");
                    finish();
                }
            }
        }, 3 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        displayStatistics.cancel();
        // Pausing closes the summary at once instead of waiting for the timer.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        displayStatistics.cancel();
    }

    /**
     * Formats the time elapsed since the session's start ticks using the current clock, and gives
     * "00:00" for a null session.
     */
    String getSessionTime(VideoCallSession session) {
        String sessionTime = START_TIME;

        if (session == null) return sessionTime;

        long duration = System.currentTimeMillis() - session.getStartTicks();

        sessionTime = TimeUtil.formatTimeHMMSS(duration);

        return sessionTime;
    }

}
