package com.obnetra.android.network;

import com.obnetra.android.database.LivePacketQueue;
import com.obnetra.android.record.CameraHandler;

import java.nio.channels.FileChannel;

public interface VideoCameraCallback {

    /**
     *  Returns current active CameraHandler.
     * @return active CameraHandler
     */
    CameraHandler getHandler();

    /**
     *  Output file name which is currently used during record process.
     */
    String getFilename();

    int getAudioCodec();

    int getVideoCodec();

    int getContainerType();
    
    void getCloseLive();

    LivePacketQueue getLive();

    int getCurrentStreamClientId();

    boolean isRecordingStarted();

    FileChannel getFileChannel();
    
    public void setRestoringNotificationEnabled(boolean isEnabled);
}
