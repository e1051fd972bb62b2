/*
 * Runs the camera screen from preview to upload. onCreate wires the status handler, the preview
 * surface and the record button, then starts and binds NetworkService, whose binding enables the
 * button. startRecording points a MediaRecorder at a RandomAccessFile. packetizeMediaData then
 * runs every LIVE_PERIOD on the main-looper handler: it finds the media data and hands whole
 * PACKET_SIZE slices to StreamPacketizer, tracking position and nextRefId. stopRecording stops the
 * recorder and gives the file, channel, position and next refId to StreamFinalizer. The service
 * reads the live queue, file channel and stream state through the VideoCameraCallback getters once
 * onServiceConnected registers this activity.
 */
package com.obnetra.android.record;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.obnetra.android.DeviceDependent.CameraType;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.LivePacketQueue;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.NetworkServiceBinder;
import com.obnetra.android.network.VideoCameraCallback;
import com.obnetra.android.record.location.QikLocationListener;
import com.obnetra.android.record.location.QikLocationManager;
import com.obnetra.android.record.oem.HTCDruid;
import com.obnetra.android.record.util.BoxFinder;
import com.obnetra.android.ui.AutoFocusDialog;
import com.obnetra.android.ui.controls.QikTapSurface;
import com.obnetra.android.ui.fileinfo.StreamDetails;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QSize;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * The camera screen: preview, recording into the videos folder, and the badge of the upload
 * service. While the service is online a recording goes up live: the media data is cut into
 * packets as the recorder writes it. On stop, StreamFinalizer queues the rest and the file's
 * header, and the stream's details open.
 */
public class Viewfinder extends Activity implements VideoCameraCallback, SurfaceHolder.Callback, ServiceConnection,
        QikLocationListener, QikTapSurface.TapHandler, View.OnClickListener {

    private static final String TAG = "Viewfinder";

    /**
     * CAMERA must stay first: onRequestPermissionsResult looks only at grantResults[0] to decide
     * whether to recreate the screen.
     */
    private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * The size of the packets a recording is cut into
     */
    private static final int PACKET_SIZE = 32768;

    /**
     * How often the recording file is looked at for new media data, in ms
     */
    private static final int LIVE_PERIOD = 1000;

    /**
     * The four-byte box type that findMediaData looks for in the growing recording file.
     */
    private static final byte[] MDAT = { 'm', 'd', 'a', 't' };

    private final CameraWrapper cameraWrapper = new CameraWrapper();
    private CameraHandler handler;
    private EncoderProfiles profiles;
    private CameraType cameraType;
    private Quality quality;
    private StorageMonitor storageMonitor;
    private QikLocationManager locationManager;
    private ConnectionStatus connectionStatus;
    private Button recordButton;
    private SurfaceHolder holder;
    private NetworkServiceBinder service;

    private MediaRecorder recorder;
    /**
     * Set true only after the recorder has started, and cleared first thing in stopRecording. It
     * is read by isRecordingStarted, the 3D switch listener, surfaceChanged and onLocationChanged.
     */
    private volatile boolean recording;
    private volatile String fileName;
    private RandomAccessFile file;
    /**
     * Channel of the recorder's output file. The runnable, StreamFinalizer and getFileChannel read
     * the file through it while it grows.
     */
    private volatile FileChannel fileChannel;
    /**
     * Null when the recording is not uploaded live; getCloseLive closes it otherwise.
     */
    private volatile LivePacketQueue live;
    private StreamPacketizer packetizer;
    private int streamId;

    /**
     * Where the media data that is not cut into packets yet starts; -1 until the recorder has
     * written the 'mdat' box header
     */
    private int position;
    /**
     * The refId the next packet takes. This field and position change only on the main thread, in
     * the handler's runnable, findMediaData and stopRecording (called from onClick, onPause or the
     * runnable), so neither needs a lock.
     */
    private int nextRefId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.viewfinder);
        // Bound to the main looper, so both these messages and the packetizing runnable run on the
        // UI thread and can touch views.
        handler = new CameraHandler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case NetworkService.CONNECTION_PROGRESS:
                    connectionStatus.showConnectingState();
                    break;
                case NetworkService.CONNECTION_ONLINE:
                    connectionStatus.showOnlineState();
                    break;
                case NetworkService.CONNECTION_OFFLINE:
                    connectionStatus.showOfflineState();
                    break;
                case NetworkService.CHAT_MESSAGE:
                    ChatMessage chat = (ChatMessage) msg.obj;
                    Toast.makeText(Viewfinder.this, chat.user == null ? chat.message : chat.user + ": " + chat.message,
                            Toast.LENGTH_LONG).show();
                    break;
                }
            }
        };
        profiles = new EncoderProfiles(this);
        // The 3D camera is chosen only when the 3D switch is on and the device supports it;
        // otherwise the back camera is used.
        cameraType = HTCDruid.is3DOn(getContentResolver()) && QikUtil.is3DCameraSupported() ? CameraType.C3D : CameraType.BACK;
        quality = QikPrefferences.getRecordingQuality(cameraType);
        storageMonitor = new StorageMonitor(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
        locationManager = new QikLocationManager(this, this);

        // The preview takes the recording size of the chosen quality.
        RecordingParameters params = cameraWrapper.getRecordingParameters(quality);
        QikTapSurface preview = (QikTapSurface) findViewById(R.id.preview);
        preview.setVideoSize(params.getWidth(), params.getHeight());
        preview.addTapHandler(this);
        preview.getHolder().addCallback(this);
        connectionStatus = (ConnectionStatus) findViewById(R.id.connection_status);
        recordButton = (Button) findViewById(R.id.record);
        recordButton.setOnClickListener(this);

        HTCDruid.subscribeToCamSwitchChange(this, new HTCDruid.HTCDruid3DSwitchListener() {
            public void onHTCDruid3DSwitchChanged(boolean is3DOn) {
                // A 3D switch change is ignored while recording, since recreating the screen would
                // tear down the recorder in the middle of a file.
                if (!recording) {
                    recreate();
                }
            }
        });
        // Only the camera permission is checked here, but all five are asked for at once.
        if (!granted(Manifest.permission.CAMERA)) {
            requestPermissions(PERMISSIONS, 0);
        }
        // Started as well as bound, so that the upload goes on after this screen.
        Intent intent = new Intent(this, NetworkService.class);
        startService(intent);
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults[0] is the answer for CAMERA, the first of PERMISSIONS. Recreating runs
        // onCreate again with the camera allowed.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    private boolean granted(String permission) {
        return checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onPause() {
        // A recording never outlives the foreground: leaving the screen stops and finalizes it.
        if (recording) {
            stopRecording();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters this activity before unbinding, so the service is left with no callback to a
        // destroyed screen.
        if (service != null) {
            service.setVideoCameraCallback(null);
        }
        unbindService(this);
        connectionStatus.onDestroy();
        HTCDruid.unsubscribeFromCamSwitchChange(this);
        cameraWrapper.release();
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = (NetworkServiceBinder) binder;
        service.setVideoCameraCallback(this);
        connectionStatus.setService(service);
        // There are three states: connected shows online, online mode without a connection yet
        // shows connecting, and anything else shows offline.
        if (service.isConnected()) {
            connectionStatus.showOnlineState();
        } else if (service.isOnlineMode()) {
            connectionStatus.showConnectingState();
        } else {
            connectionStatus.showOfflineState();
        }
        // The button is enabled only here and disabled on disconnect, because startRecording uses
        // service without checking it for null.
        recordButton.setEnabled(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        connectionStatus.setService(null);
        recordButton.setEnabled(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        cameraWrapper.init(cameraType, quality, this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Camera camera = cameraWrapper.getCamera();
        // While recording, the recorder owns the preview display, so a surface change leaves the
        // camera alone.
        if (camera == null || recording) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            QLog.e(TAG, "Preview failed", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        // The camera is released whenever the surface goes; surfaceCreated opens it again.
        cameraWrapper.release();
    }

    /**
     * Focuses the camera on a tap, with the focus dialog shown meanwhile.
     */
    @Override
    public void onTapEvent(MotionEvent event) {
        Camera camera = cameraWrapper.getCamera();
        if (camera == null) {
            return;
        }
        final AutoFocusDialog dialog = AutoFocusDialog.show(this, getString(R.string.viewfinder_focusing), null);
        try {
            // The dialog is dismissed in the callback whether or not focusing succeeded.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    dialog.dismiss();
                }
            });
        } catch (RuntimeException e) {
            // no autofocus on this camera, or it is recording
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        Camera camera = cameraWrapper.getCamera();
        // Needs both an open camera and a live surface, because the recorder draws its preview on
        // that surface.
        if (camera == null || holder == null) {
            return;
        }
        if (storageMonitor.isMemoryFull()) {
            Toast.makeText(this, R.string.viewfinder_memory_full, Toast.LENGTH_LONG).show();
            return;
        }
        RecordingParameters params = cameraWrapper.getRecordingParameters(quality);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "qikvideo");
        folder.mkdirs();
        // Each recording gets a new name from the current time in ms, plus the container's
        // extension.
        fileName = new File(folder, "qikvideo_" + System.currentTimeMillis() + profiles.getExtension()).getPath();
        recorder = new MediaRecorder();
        // Reset so that the failure path closes only a file opened in this call.
        file = null;
        try {
            // The recorder writes through this file, which the upload reads while it grows.
            file = new RandomAccessFile(fileName, "rw");
            fileChannel = file.getChannel();
            // The camera must be unlocked before MediaRecorder can use it. Both the failure path
            // below and stopRecording lock it again.
            cameraWrapper.unlock();
            recorder.setCamera(camera);
            // MediaRecorder needs this order: sources, then output format, then size, rate,
            // bitrate and encoders, then output file and preview, and prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(profiles.getContainerType());
            recorder.setVideoSize(params.getWidth(), params.getHeight());
            recorder.setVideoFrameRate(params.getFramerate());
            recorder.setVideoEncodingBitRate(params.getBitrate());
            recorder.setVideoEncoder(profiles.getVideoCodec());
            recorder.setAudioEncoder(profiles.getAudioCodec());
            recorder.setOrientationHint(params.getDisplayOrientation());
            // Writing to the descriptor of the already open file lets fileChannel read the same
            // bytes as they are written.
            recorder.setOutputFile(file.getFD());
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            QLog.e(TAG, "Recording failed to start", e);
            // Undoes the setup (recorder, then file, then camera lock) and returns with recording
            // still false, so no packetizing is scheduled.
            recorder.release();
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
            cameraWrapper.lock();
            return;
        }
        // Queued for upload unless the account has used up its uploads, as from the gallery.
        boolean upload = !(QikUtil.isLimited() && QikUtil.getUploadsLeft() <= 0);
        // The recording goes live only if uploads are allowed and the service is connected right
        // now. Otherwise live is null and the packets go to DB.
        live = upload && service.isConnected() ? new LivePacketQueue() : null;
        packetizer = new StreamPacketizer(live, SystemClock.uptimeMillis());
        // Stays -1 until findMediaData locates the media data.
        position = -1;
        recording = true;
        // The id returned here names the stream in every later DB call and packet of this
        // recording.
        streamId = DB.getInstance().onCaptureStart(service.getShortIdForNewStream(), fileName, 2, live != null,
                new QSize(params.getWidth(), params.getHeight()), params.getDisplayOrientation(),
                profiles.getSignallingVideoCodec(), profiles.getSignallingAudioCodec(), params.getVideoAux(),
                params.getAudioAux(), null, null, upload);
        // The privacy preference maps to "all" when public and "self" otherwise.
        DB.getInstance().setStreamProperty(streamId, "privacy", QikPrefferences.isPublic() ? "all" : "self", false);
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager.subscribeToLocationUpdates(QikPrefferences.getPrecision());
        }
        recordButton.setText(R.string.viewfinder_stop);
        // The first look at the file comes one LIVE_PERIOD after the start.
        handler.postDelayed(packetizeMediaData, LIVE_PERIOD);
    }

    /**
     * Cuts the media data that the recorder has written into whole packets; they go up live, or
     * to DB when the recording is not live.
     */
    private final Runnable packetizeMediaData = new Runnable() {
        public void run() {
            try {
                if (position < 0) {
                    findMediaData();
                }
                // Rounds down to whole packets. For example, with 100000 bytes written and
                // position 40, (99960 / 32768) * 32768 gives 98304, so position becomes 98344 and
                // the last 1656 bytes wait.
                int length = ((int) fileChannel.size() - position) / PACKET_SIZE * PACKET_SIZE;
                // Nothing is cut while the media data is not yet found or less than one full
                // packet is new.
                if (position >= 0 && length > 0) {
                    packetizer.scheduleBuffer(position, length, streamId, nextRefId, true, true, false);
                    position += length;
                    // The packetizer has advanced the refId by the packets it made. Keeping it
                    // here lets the next run, and then StreamFinalizer, continue the numbering.
                    nextRefId = packetizer.getNextRefId();
                }
            } catch (IOException e) {
                // A read error skips only this run; the loop still goes on below.
                QLog.e(TAG, "Recording file unreadable", e);
            }
            // Low storage stops the recording instead of rescheduling. The loop therefore ends
            // either here or through removeCallbacks in stopRecording.
            if (storageMonitor.isMemoryFull()) {
                stopRecording();
            } else {
                handler.postDelayed(this, LIVE_PERIOD);
            }
        }
    };

    /**
     * Finds where the media data starts, as StreamFinalizer does; the file's header before it takes
     * the first refIds.
     */
    private void findMediaData() {
        BoxFinder finder = new BoxFinder();
        // When the box is not written yet, position stays at -1 and the next run tries again.
        int mdat = finder.findBoxOffset(fileChannel, MDAT);
        if (mdat >= 0) {
            // A 64-bit box gets 12 bytes added to the offset found; a 32-bit one gets none.
            position = finder.is64Bit(fileChannel, mdat) ? mdat + 12 : mdat;
            // Rounds up, so every packet-sized piece of the header before position gets a refId.
            // For example, position 40 gives 1, 32768 gives 1 and 32769 gives 2.
            nextRefId = (position + PACKET_SIZE - 1) / PACKET_SIZE;
        }
    }

    private void stopRecording() {
        // Cleared first so that the 3D listener, location updates and surfaceChanged stop treating
        // the screen as recording.
        recording = false;
        handler.removeCallbacks(packetizeMediaData);
        locationManager.unsubscribeFromLocationUpdates();
        try {
            // stop throws when the recorder has no data yet. This is logged, and the cleanup after
            // it still runs.
            recorder.stop();
        } catch (RuntimeException e) {
            QLog.e(TAG, "Nothing was recorded", e);
        }
        recorder.release();
        // Takes the camera back from the recorder so that preview and autofocus work again.
        cameraWrapper.lock();
        recordButton.setText(R.string.viewfinder_record);
        DB.getInstance().onCaptureStop(streamId);
        // A recording shorter than one LIVE_PERIOD may not have located its media data yet, so it
        // is looked for once more before the finalizer needs position.
        if (position < 0) {
            findMediaData();
        }
        StreamFinalizer finalizer = new StreamFinalizer(fileName, packetizer, file, fileChannel, position, streamId, 2,
                getApplicationContext(), storageMonitor, quality,
                cameraWrapper.getRecordingParameters(quality).getDisplayOrientation(),
                cameraWrapper.getCamera().getParameters());
        // Passes on the refId the next packet takes, so the finalizer's numbering follows that of
        // the packets already cut.
        finalizer.setAVPacketRefId(nextRefId);
        finalizer.start();
        // The details screen opens at once, without waiting for the finalizer.
        startActivity(new Intent(this, StreamDetails.class).putExtra(StreamDetails.STREAM_FILENAME, fileName)
                .putExtra(StreamDetails.LAUNCHED_FROM_VIEWFINDER, true));
    }

    /**
     * Geo-tags the stream being recorded.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Location updates are used only while recording. The fix time in ms becomes seconds, for
        // example 1500 ms becomes 1.
        if (recording) {
            DB.getInstance().setStreamLocation(streamId, String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()), (int) (location.getTime() / 1000),
                    locationManager.getPrecision());
        }
    }

    @Override
    public CameraHandler getHandler() {
        return handler;
    }

    @Override
    public String getFilename() {
        return fileName;
    }

    @Override
    public int getAudioCodec() {
        return profiles.getAudioCodec();
    }

    @Override
    public int getVideoCodec() {
        return profiles.getVideoCodec();
    }

    @Override
    public int getContainerType() {
        return profiles.getContainerType();
    }

    /**
     * Closes the live queue: the sender ends the live stream once it has taken what is queued.
     */
    @Override
    public void getCloseLive() {
        // Reads the volatile field once, so a change between the null check and close cannot lead
        // to a null dereference.
        LivePacketQueue queue = live;
        if (queue != null) {
            queue.close();
        }
    }

    @Override
    public LivePacketQueue getLive() {
        return live;
    }

    @Override
    public int getCurrentStreamClientId() {
        return streamId;
    }

    @Override
    public boolean isRecordingStarted() {
        return recording;
    }

    @Override
    public FileChannel getFileChannel() {
        return fileChannel;
    }

    /**
     * The viewfinder shows no notice of streams being restored, so there is none to turn off.
     */
    @Override
    public void setRestoringNotificationEnabled(boolean isEnabled) {
    }
}
