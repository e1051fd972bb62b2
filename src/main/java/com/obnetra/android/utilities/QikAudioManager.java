/*
 * Wraps the system AudioManager for one Context. Most methods pass straight through, while
 * Bluetooth SCO start and stop, SCO off-call availability and audio focus act only when
 * QikUtil.getSDKVersion() is above 7; otherwise they do nothing or return false or 0. Audio focus
 * uses the app's own listener interface: requestAudioFocus wraps it in a holder whose
 * AudioFocusListener goes to the system, and abandonAudioFocus later hands that same stored object
 * back.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.media.AudioManager;

public class QikAudioManager {

    private static final String TAG = "QikAudioManager";
    private AudioManager am;

    /**
     * Logs when the garbage collector finalizes the instance, then defers to Object's finalize.
     */
    @Override
    protected void finalize() throws Throwable {
        QLog.d(TAG, "finalize " + this);
        super.finalize();
    }

    /**
     * Replaced by every request made on SDK above 7, and null until the first such request.
     */
    private QikAudioFocusChangeListenerHolder holder;

    /**
     * An inner, non-static class, so each holder also keeps a reference to its enclosing manager.
     */
    public class QikAudioFocusChangeListenerHolder {
        AudioFocusListener audioFocusListener;

        QikAudioFocusChangeListenerHolder(OnAudioFocusChangeListener listener) {
            // Android 2.2
            this.audioFocusListener = new AudioFocusListener(listener);
        }

    }

    /**
     * The manager is looked up once here and reused by every passthrough below.
     */
    public QikAudioManager(Context context) {
        QLog.d(TAG, "QikAudioManager");
        am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    // passthrough methods for AudioManager
    public int getVibrateSetting(int vibrateType) {
        return am.getVibrateSetting(vibrateType);
    }

    public boolean isWiredHeadsetOn() {
        return am.isWiredHeadsetOn();
    }

    public void setVibrateSetting(int vibrateType, int vibrateSetting) {
        am.setVibrateSetting(vibrateType, vibrateSetting);
    }

    public void setMode(int mode) {
        am.setMode(mode);
    }

    public int getMode() {
        return am.getMode();
    }

    public void setSpeakerphoneOn(boolean on) {
        am.setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        return am.isSpeakerphoneOn();
    }

    public void startBluetoothSco() {
        // For example, SDK 8 goes on to the direct call, while SDK 7 returns without touching SCO.
        if (QikUtil.getSDKVersion() > 7) {
            startBluetoothScoFroyo();
        }
    }

    /*
     * Start bluetooth sco output in Android 2.2
     */
    public void startBluetoothScoFroyo() {
        // No version check here, unlike startBluetoothSco, which guards this call.
        am.startBluetoothSco();
    }

    public void stopBluetoothSco() {
        if (QikUtil.getSDKVersion() > 7) {
            stopBluetoothScoFroyo();
        }
    }

    /*
     * Stop bluetooth sco output in Android 2.2
     */
    public void stopBluetoothScoFroyo() {
        // No version check here; stopBluetoothSco is the guarded entry point.
        am.stopBluetoothSco();
    }

    public void setBluetoothScoOn(boolean on) {
        am.setBluetoothScoOn(on);
    }

    public boolean isBluetoothScoOn() {
        return am.isBluetoothScoOn();
    }

    /*
     * Android 2.2 AudioManager.isBluetoothScoAvailableOffCall
     */
    public boolean isBluetoothScoAvailableOffCall() {
        // Reports false on SDK 7 and below instead of asking the system.
        if (QikUtil.getSDKVersion() > 7) {
            return isBluetoothScoAvailableOffCallFroyo();
        } else {
            return false;
        }
    }

    public boolean isBluetoothScoAvailableOffCallFroyo() {
        return am.isBluetoothScoAvailableOffCall();
    }

    public void setStreamMute(int streamType, boolean state) {
        am.setStreamMute(streamType, state);
    }

    /**
     * App-side focus callback. It reaches the system only inside the AudioFocusListener built by
     * the holder.
     */
    public static interface OnAudioFocusChangeListener {
        void onAudioFocusChange(int focusChange);
    }

    /*
     * New Audio Focus methods added in Android 2.2
     */
    public int requestAudioFocus(OnAudioFocusChangeListener listener, int streamType, int durationHint) {
        // On SDK 7 and below no request is made and 0 is returned.
        if (QikUtil.getSDKVersion() > 7) {
            return requestAudioFocusFroyo(listener, streamType, durationHint);
        }
        return 0;
    }

    private int requestAudioFocusFroyo(OnAudioFocusChangeListener listener, int streamType, int durationHint) {
        // This overwrites the previous holder, so only the latest request's wrapper can be
        // abandoned later.
        holder = new QikAudioFocusChangeListenerHolder(listener);
        QLog.d(TAG, "request Audio focus");
        return am.requestAudioFocus(holder.audioFocusListener, streamType, durationHint);
    }

    public int abandonAudioFocus(OnAudioFocusChangeListener listener) {
        // Abandons the wrapper stored by the latest request. Returns 0 when the SDK is 7 or below
        // or no request has been made yet.
        if (QikUtil.getSDKVersion() > 7 && holder != null) {
            QLog.d(TAG, "abandon Audio focus");
            return am.abandonAudioFocus(holder.audioFocusListener);
        }
        return 0;
    }

    public boolean isBluetoothA2dpOn() {
        return am.isBluetoothA2dpOn();
    }

    public boolean isMicrophoneMute() {
        return am.isMicrophoneMute();
    }

    public boolean isMusicActive() {
        return am.isMusicActive();
    }

}
