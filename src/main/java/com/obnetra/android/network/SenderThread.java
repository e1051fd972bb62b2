/*
 * Runs a background sender thread that pushes locally queued data to the server over the
 * connection in ConnectionContext, then closes down the session when stopped. Each pass of run()
 * waits while the state machine reports offline; once online it polls the DB monitor for a change
 * code and sends pending properties, locations, cell ids, sharings and stream packets. A stream
 * upload sends a start request before its first packet, then the packet bytes read from the stream
 * file at the offsets stored in the DB, then an end request. The boolean threaded through the send
 * methods records whether the start was sent. Every write goes through writePacket, and most
 * failures become an ERROR signal to the shared NetworkStateMachine rather than an exception. On
 * exit the thread ends the session, closes the connection and the cached stream file, and calls
 * SenderCallback.onSenderStop last.
 */
package com.obnetra.android.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.obnetra.android.GalleryTab;
import com.obnetra.android.R;
import com.obnetra.android.database.AVPacket;
import com.obnetra.android.database.CellId;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.LivePacketQueue;
import com.obnetra.android.database.Location;
import com.obnetra.android.database.Property;
import com.obnetra.android.database.Sharing;
import com.obnetra.android.database.Stream;
import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.network.sm.NetworkStateMachine;
import com.obnetra.android.network.sm.NetworkStateSignal;
import com.obnetra.android.nwmedia.MediaStreamClient;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.util.stat.Factor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * One instance serves one connection: the constructor binds it to a ConnectionContext, and
 * disconnectEdge clears that context so later writes are skipped by the null checks.
 */
public class SenderThread extends Thread implements NetworkConstants {

    /**
     * Called once at the very end of run(), on this thread, after the session end, the disconnect
     * and the file close have been done.
     */
    public interface SenderCallback {

        void onSenderStop();

    }

    /**
     * Counts loop passes in which the DB monitor reported no change. The counter is reset by
     * active listeners, any DB change code or any stream still to upload. With no active
     * listeners, the 11th consecutive idle pass (counter 11 > 10) raises DISCONNECT.
     */
    private static final int IDLE_CYCLES_LIMIT = 10;

    private VideoCameraCallback mVideoCamera;
    /**
     * Starts true, so no "upload finished" notice can appear until handlePendingStreams begins a
     * real upload and clears it. The first later pass that finds nothing to upload sets it back
     * and posts the notice exactly once.
     */
    private boolean readyNotificationSent = true;
    private NotificationManager mNotificationManager;
    private ConnectionContext mConnectionContext;
    private QoS mQos;
    /**
     * volatile because stopSender is called from another thread. It is read at the top of the
     * loop, after the DB poll, in the offline wait and before each packet.
     */
    private volatile boolean mStopSender = false;
    /**
     * Monitor supplied by the creator. The offline branch of run() waits on it in 500 ms slices,
     * so a notify wakes the sender to re-check the stop flag.
     */
    private final Object lock;
    /**
     * Name of the stream file whose channel is cached in mFileToUploadChannel; null means no file
     * is open. registerFileChannel reopens only when a stream's file name differs from this.
     */
    private String mFileNameToUpload;
    private RandomAccessFile mFileToUpload;
    private FileChannel mFileToUploadChannel;
    private DeliveryReports deliveryReports;
    private Context context;
    private MediaStreamClient mMediaStreamClient;
    private SenderCallback callback;
    private NetworkServiceInfo serviceInfo;
    private NetworkStateMachine mStateMachine;
    private NetworkEventDispatcher eventDispatcher;
    private SignallingClient mSignallingClient;

    /**
     * Static, so it is shared by every SenderThread instance; each constructor calls resetHistory,
     * which discards what an earlier sender left in it.
     */
    private static final Terminator edgeTerminator = new Terminator(20000, 20);

    /**
     * Handed to edgeTerminator for the span of each packet write. Running it raises ERROR, the
     * same signal the send paths use to trigger reconnection.
     */
    private final Runnable reconnect = new Runnable() {
        public void run() {
            mStateMachine.onEvent(NetworkStateSignal.ERROR);
        }
    };

    public SenderThread(Context context,
                        ConnectionContext connectionContext,
                        NetworkServiceInfo serviceInfo,
                        Object lock,
                        SignallingClient signallingClient,
                        NetworkStateMachine stateMachine,
                        NetworkEventDispatcher eventDispatcher,
                        VideoCameraCallback videoCamera,
                        SenderCallback callback) {
        super(SenderThread.class.getSimpleName()); // thread name
        this.context = context;
        this.mConnectionContext = connectionContext;
        this.serviceInfo = serviceInfo;
        this.lock = lock;
        mSignallingClient = signallingClient;
        mStateMachine = stateMachine;
        this.eventDispatcher = eventDispatcher;
        this.mVideoCamera = videoCamera;
        this.callback = callback;

        // Delivery reports use the same signalling client, state machine, DB and dispatcher as the
        // sender. They receive the onDeliveryReport calls forwarded at the end of this class and
        // the requestFor calls from handlePendingStreams.
        deliveryReports = new DeliveryReports(mSignallingClient,
                                              mStateMachine, getDB(),
                                              eventDispatcher);
        deliveryReports.setConnectionContext(mConnectionContext);

        mQos = new QoS();
        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the media and data packets for stream content; control requests (start, stop,
        // share, ping) come from mSignallingClient instead.
        mMediaStreamClient = new MediaStreamClient(0);
        edgeTerminator.resetHistory();
    }

    public void setCameraCallback(VideoCameraCallback videoCamera){
        mVideoCamera = videoCamera;
    }

    private boolean isSenderStopped(){
        return mStopSender;
    }

    /**
     * Only sends when a connection context exists. Any failure, including an IOException from the
     * write, is logged and turned into an ERROR signal instead of being thrown to run().
     */
    private void requestSharingNetworks() {
        if(mConnectionContext != null){
            try {
                QLog.i("NetworkService", "Request available networks");
                QLog.d("SmiraWrath", "Polling server for available networks");
                writePacket(
                    mSignallingClient.createGenericRequest("method", "get_all_networks"),
                    false);
            } catch(Exception e) {
                QLog.e("NetworkService", "Request activation code failed: " + e);
                mStateMachine.onEvent(NetworkStateSignal.ERROR);
            }
        }
    }

    /**
     * Only sets the flag. The loop notices it at the next check point, which in the offline wait
     * is within one 500 ms slice, or sooner if the lock is notified.
     */
    public void stopSender() {
        mStopSender = true;
    }

    /**
     * Main loop. Each pass may ping, handles the offline wait, then on an online pass flushes
     * metadata, dispatches on the DB change code, and uploads any streams still pending. Shutdown
     * work runs after the loop, whether it ended by the stop flag or by an interrupt.
     */
    public void run() {
        Factor.edgeSenderDuration.startInterval();

        // True only for the first pass. Later passes take the value from checkPendingAutoSharings,
        // which returns false, so the networks request is sent once per thread.
        boolean needSharingNetworks = true;
        boolean isPreviousIterationOffline = false;
        int loopCount = 0;
        int cyclesWithNothingToDo = 0;


        QLog.v("NetworkServiceLifeCycle", "SenderThread started");
        while (!isSenderStopped()) {
            if (needSharingNetworks) {
                requestSharingNetworks();
                needSharingNetworks = false;
            }
            // Active listeners keep the idle counter at zero, so the inactivity disconnect below
            // needs more than 10 idle passes counted since listeners were last active.
            if(eventDispatcher.hasActiveListeners()) {
                cyclesWithNothingToDo = 0;
            }
            try {

                // in every second iteration we pinging Edge
                if (loopCount > 0 && loopCount % 2 == 0) {
                    pingEdge();
                }
                // Raising DISCONNECT does not end this loop. The thread keeps running, and only
                // stopSender, an interrupt in the offline wait, or the stop check after the DB
                // poll ends it.
                if (allListenersOnPause() && cyclesWithNothingToDo > IDLE_CYCLES_LIMIT) {
                    QLog.e("NetworkService", "exit on inactivity");
                    mStateMachine.onEvent(NetworkStateSignal.DISCONNECT);
                }
                if (!isConnected()) {
                    // Remembered so that the first online pass after an offline period runs
                    // handleOnlineMode before the normal work.
                    isPreviousIterationOffline = true;
                    QLog.d("NetworkService", "Offline, waiting for explicit stopSenderThread");
                    synchronized(lock) {
                        // remainTime-- > 0 is true for 10, 9, …, 1, giving at most 10 waits of 500
                        // ms (about 5 s) per offline pass. A notify only shortens the current
                        // slice, and the wait ends early only when the stop flag is set.
                        int remainTime = 10;
                        try {
                            while(!isSenderStopped() && remainTime-- > 0) {
                                lock.wait(500);
                            }
                        } catch(InterruptedException e) {
                            // interruption ends the sender loop
                            break;
                        }
                    }
                    // the loop counter is not advanced while offline
                    continue;
                } else {
                    if(isPreviousIterationOffline) {
                        // Catch-up after reconnecting: flushes all pending metadata, or resumes
                        // live and pending streams if any exist.
                        handleOnlineMode();
                    }
                    isPreviousIterationOffline = false;
                    sendPendingLogs();
                    // Sends any pending autoshare toggles for the three networks before the DB
                    // poll.
                    needSharingNetworks = checkPendingAutoSharings();
                    syncronizeLocationPrecision();
                    // Returns 0 when nothing changed, otherwise a code for the kind of change.
                    // Codes 2, 3, 4 and 6 are popped only after their handler has run, while code
                    // 1 is popped before the streams are handled.
                    int dbUpdate = DB.dbMonitor.hasDBUpdates(1000);
                    // A sender stopped while it waited leaves the update to the one that replaced it.
                    if (isSenderStopped()) {
                        break;
                    }
                    // Only a zero code counts as idle. Any non-zero code resets the counter, even
                    // one that has no case here.
                    if (dbUpdate == 0) {
                        cyclesWithNothingToDo++;
                    } else {
                        QLog.i("NetworkService", "updateDB result = " + dbUpdate);
                        switch(dbUpdate) {
                            // Popped before handling, so a NetworkException from the stream upload
                            // does not keep this code. The streams are still re-read
                            // unconditionally below on later passes.
                            case 1:
                                DB.dbMonitor.popUpdate(dbUpdate);
                                cyclesWithNothingToDo = 0;
                                Stream[] streams;
                                if ((streams = getDB().getStreamsToUpload()) != null) {
                                    handleLiveAndPendingStreams(streams);
                                }
                                break;
                            case 2:
                                checkPendingProperties();
                                DB.dbMonitor.popUpdate(dbUpdate);
                                cyclesWithNothingToDo = 0;
                                break;
                            case 3:
                                checkPendingLocations();
                                DB.dbMonitor.popUpdate(dbUpdate);
                                cyclesWithNothingToDo = 0;
                                break;
                            case 4:
                                checkPendingCellIds();
                                DB.dbMonitor.popUpdate(dbUpdate);
                                cyclesWithNothingToDo = 0;
                                break;
                            case 6:
                                checkPendingSharings();
                                DB.dbMonitor.popUpdate(dbUpdate);
                                cyclesWithNothingToDo = 0;
                                break;
                            // Unknown codes only reset the idle counter and are not popped here,
                            // so hasDBUpdates may report them again on the next pass.
                            default:
                                cyclesWithNothingToDo = 0;
                                break;
                        }
                    }
                    // Re-read on every online pass, whatever the DB code, so an interrupted upload
                    // resumes without a new DB change. A non-empty list also counts as activity.
                    Stream[] streamsToUpload = getDB().getStreamsToUpload();
                    if(streamsToUpload != null && streamsToUpload.length > 0) {
                        cyclesWithNothingToDo = 0;
                        handlePendingStreams(streamsToUpload);
                    }
                    // Turned off on every online pass, whatever the upload state.
                    if (mVideoCamera != null) {
                        mVideoCamera.setRestoringNotificationEnabled(false);
                    }
                    // Fires on the first pass whose stream list is null or empty after an upload
                    // began. For example, a pass uploading two streams clears
                    // readyNotificationSent; the next pass with no streams sets it and notifies
                    // once.
                    if (!readyNotificationSent &&
                        (streamsToUpload == null ||
                         streamsToUpload.length == 0)) {
                        readyNotificationSent = true;
                        notifyUploadFinished();
                    }
                }
            } catch (NetworkException e) {
                QLog.e("NetworkService", "Network unreachable", e);
                mStateMachine.onEvent(NetworkStateSignal.ERROR);
            }
            loopCount++;
        }

        QLog.v("NetworkServiceLifeCycle", "Exiting from NetworkService Loop");

        // The session end needs the connection still open, so stopSession must come before
        // disconnectEdge. The callback comes last, after the file handle is released.
        resetQoS();
        stopSession();
        disconnectEdge();
        mFileNameToUpload = null;
        if (mFileToUpload != null){
            try {
                mFileToUpload.close();
            } catch (Exception e) {
                QLog.w("NetworkService", "Failed to close file",e);
            }
            mFileToUpload = null;
        }
        Factor.edgeSenderDuration.stopInterval();
        callback.onSenderStop();

        QLog.e("NetworkService", "Thread is finished");
    }

    /**
     * A null stream list means nothing to upload: every kind of pending metadata is flushed, the
     * location precision setting is requested, then the thread sleeps 1 s and drops to lower
     * priority. An empty, non-null array takes the stream branch instead.
     */
    private void handleOnlineMode() throws NetworkException {
        Stream[] streams = getDB().getStreamsToUpload();
        if (streams == null) {
            checkPendingProperties();
            checkPendingLocations();
            checkPendingCellIds();
            checkPendingSharings();
            checkPendingAutoSharings();
            updateLocationPrecision();
            if (mVideoCamera != null) {
                mVideoCamera.setRestoringNotificationEnabled(false);
            }
            if (!readyNotificationSent) {
                readyNotificationSent = true;
                notifyUploadFinished();
            }
            try {
                // On interrupt this returns before the priority change, leaving the thread at its
                // current priority.
                Thread.sleep(1000);
            } catch(InterruptedException e) {
                QLog.e("NetworkService",
                       "Sender has been interrupted: " + e);
                return;
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
        } else {
            handleLiveAndPendingStreams(streams);
        }
    }

    /**
     * The live stream is drained first, and handleLiveStream blocks until its queue closes, the
     * camera stops exposing one, or the connection drops. Only then are the backlogged streams,
     * including the live one, handled.
     */
    private void handleLiveAndPendingStreams(Stream[] streams)
        throws NetworkException {
        Stream liveStream = findLiveStream(streams);
        handleLiveStream(liveStream);
        handlePendingStreams(streams);
    }

    /**
     * Returns the first stream flagged live, or null; any further live streams in the array are
     * treated as ordinary pending streams.
     */
    private Stream findLiveStream(Stream[] streams) {
        for (Stream stream : streams) {
            if (stream.live) {
                return stream;
            }
        }
        return null;
    }
    
    /**
     * Uploads streams one after another in batches of pending packets. It returns early when
     * recording blocks non-live uploads, the connection is down, or storage is not mounted. When
     * no stream has packets left, it asks for delivery reports instead of sending.
     */
    private void handlePendingStreams(Stream[] streams)
        throws NetworkException {
        // An empty or null list only sends the capabilities intent; no upload state changes.
        if(streams == null || streams.length == 0) {
            NetworkService.sendUpdateCapabilitiesIntent();
            return;
        }
        // While the camera is recording, only the live stream is uploaded. With no live stream in
        // the list, nothing is sent at all, so recording is not slowed by backlog uploads.
        if (mVideoCamera != null && mVideoCamera.isRecordingStarted()) {
            Stream liveStream = findLiveStream(streams);
            if (liveStream == null) {
                QLog.v("NetworkService",
                       "Don't handle pending streams during recording");
                return;
            }
            QLog.v("NetworkService", "Handle live streams only");
            streams = new Stream[]{liveStream};
        }

        if (!isConnected() || !QikUtil.isStorageMounted()) {
            return;
        }
        QLog.v("NetworkService", "Handling other streams: " + streams.length);
        boolean hasNoPendingAvPackets = true;
        // The first stream with unsent packets, or any live stream, means there is data to send.
        // Only when every stream has a count of zero and none is live are delivery reports
        // requested.
        for (Stream stream : streams) {
            if (getDB().getPendingAVPacketsCount(stream.streamId) > 0 ||
                stream.live) {
                hasNoPendingAvPackets = false;
                break;
            }
        }
        if (hasNoPendingAvPackets) {
            QLog.v("NetworkService",
                   "Request delivery report for streams required");
            for (Stream stream : streams) {
                deliveryReports.requestFor(stream);
            }
            return;
        }
        QLog.v("NetworkService",
               "Request delivery report for streams is not required");
        // Announced once for the whole batch of stream ids, before any packet is sent.
        eventDispatcher.pushEvent(
            NetworkEvent.createUploadStartedEvent(
                StreamMetadataDao.streamsToIds(streams)));
        if (streams.length > 0) {
            readyNotificationSent = false;
        }
        for (Stream s : streams) {
            QLog.v("NetworkService", "Handling stream " + s.streamId);
            boolean streamStarted = false;
            // Fetches pending packets batch after batch until the DB returns null, the sender
            // stops, or recording starts for a non-live stream. streamStarted is carried across
            // batches, so the start request goes out only once per stream.
            while (!isSenderStopped()) {
                QLog.v("NetworkService", "Stream handler in cycle");
                if (mVideoCamera != null && mVideoCamera.isRecordingStarted() && !s.live) {
                    break;
                }
                // Protocols 2 and 3 share this loop and differ only in how sendAVPackets builds
                // packets and startStream builds the start request. Any other protocol value is
                // left without sending.
                if (s.protocol == 2) {
                    QLog.v("NetworkService", "Handling AV stream");
                    AVPacket[] avpackets;
                    if ((avpackets =  getDB().getPendingAVPackets(s.streamId)) != null) {
                        streamStarted |= sendAVPackets(s, avpackets, streamStarted);
                        pingEdge();
                    } else {
                        break;
                    }
                } else if (s.protocol == 3) {
                    QLog.v("NetworkService", "Handling upload file");
                    AVPacket[] avpackets;
                    if ((avpackets =  getDB().getPendingAVPackets(s.streamId)) != null) {
                        streamStarted |= sendAVPackets(s, avpackets, streamStarted);
                        pingEdge();
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            // The end or file-stop request is sent only if a start went out. A stream that sent
            // nothing, such as one dropped as BAD_STREAM, gets no stop.
            if (streamStarted){
                stopStream(s);
            }
        }
    }

    /**
     * With no live stream, the thread drops to lower priority and returns. Otherwise it runs at
     * foreground priority and polls the camera's live queue: each packet is sent, and
     * handlePendingMetaData runs between packets. When the queue is empty, it pings and sleeps 1 s
     * until the queue reports done or the state machine reports disconnected.
     */
    private void handleLiveStream(Stream liveStream) throws NetworkException {
        if (liveStream == null) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
            return;
        }
        QLog.v("NetworkService", "Handling live stream");
        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
        boolean isLiveStreamOpen = false;
        boolean isQueueClosed = false;

        if (mVideoCamera != null) {
            mVideoCamera.setRestoringNotificationEnabled(false);
        }
        LivePacketQueue queue = null;
        // The camera is asked for its live queue again on each pass, so the loop also ends when
        // the camera stops exposing one or the camera callback is cleared.
        while (mVideoCamera != null && (queue = mVideoCamera.getLive()) != null) {
            if (liveStream.protocol == 2) {
                AVPacket avpacket;
                if ((avpacket = queue.getAVPacket()) != null) {
                    isLiveStreamOpen |= sendLiveAVPacket(liveStream, avpacket, isLiveStreamOpen);
                    QLog.v("NetworkService", "Live stream started: " + isLiveStreamOpen);
                    handlePendingMetaData();
                } else {
                    // Only logged; the decision to stop depends on the queue state and the
                    // disconnect state.
                    boolean isStartedStreamingCorrectly = getDB().isStreamLive(liveStream.streamId);
                    isQueueClosed = queue.isDone();
                    if (isQueueClosed || isDisconnected()) {
                        QLog.i("NetworkService", "Live stream uploading finished: " +
                               "live=" + isStartedStreamingCorrectly +
                               " nsm=" + mStateMachine.getState());
                        break;
                    }
                    QLog.v("NetworkService", "No live packets so far, waiting for more");
                    try {
                        pingEdge();
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        QLog.i("NetworkService", "Interrupted!");
                        break;
                    }
                }
            }
        }
        QLog.i("NetworkService", "Live finished honestly: " + isQueueClosed);
        QLog.i("NetworkService", "Video Camera available: " + (mVideoCamera != null));
        QLog.i("NetworkService", "LivePacketQueue nempty: " + (queue != null));

        // The end request is sent only for a stream that was opened and whose queue closed or
        // vanished. Leaving because of a disconnect or an interrupt leaves the stream without an
        // end request.
        if (isLiveStreamOpen && (isQueueClosed | (queue == null))) {
            stopStream(liveStream);
        }
    }

    /**
     * Requests the server's default location setting; the reply is handled elsewhere. Failures
     * become ERROR signals rather than exceptions.
     */
    public void updateLocationPrecision() {
        if (mConnectionContext != null) {
            try {
                QLog.v("NetworkService", "Request 'location prescision' setting from server");
                writePacket(
                    mSignallingClient.createGenericRequest(
                        "method", "get_default_user_location_setting"), false);
            } catch(Exception e) {
                QLog.e("NetworkService", "Request location prescision failed: " + e);
                mStateMachine.onEvent(NetworkStateSignal.ERROR);
            }
        }
    }
    
    /**
     * Copies the user's precision preference into serviceInfo on every online pass, so a changed
     * preference is picked up without a restart.
     */
    private void syncronizeLocationPrecision() {
        String precision = QikPrefferences.getPrecision();
        serviceInfo.setLocalPrecision(precision);
    }
    
    /**
     * Sends one live packet and returns the updated "stream open" flag. The bytes come from the
     * camera's file channel when the stream file is the one being recorded. If that channel is
     * already closed, the channel cached by registerFileChannel is used. A stream file other than
     * the camera's returns at once without sending.
     */
    private boolean sendLiveAVPacket(Stream s, AVPacket packet, boolean isStreamOpen) throws NetworkException {
        int offset = packet.offset;
        int size = packet.size;
        ByteBuffer bb = ByteBuffer.allocate(size);
        int count = 0;
        try {
            if(mVideoCamera != null && s.streamFile.equals(mVideoCamera.getFilename())) {
                FileChannel liveFileChannel = mVideoCamera.getFileChannel();
                if (!liveFileChannel.isOpen()){
                    // registerFileChannel has already deleted the stream's pending packets on
                    // failure; the FileNotFoundException lands in the catch below and only logs.
                    if(!registerFileChannel(s)) throw new FileNotFoundException(s.streamFile);
                    liveFileChannel = mFileToUploadChannel;
                }
                count = liveFileChannel.read(bb, offset);
            } else {
                return isStreamOpen;
            }
        } catch(Exception e) {
            QLog.w_hoptoad("NetworkService", "Reading live packet failed", e);
        }
        // A failed read leaves count at 0, and one read may return fewer bytes than asked, so a
        // packet is sent only when count reaches size. For example, size 4000 with 3000 bytes read
        // sends nothing and does not mark the packet sent.
        if(count >= size) {
            Packet avpacket;
            try {
                // !packet.last is passed to writePacket as the atomic flag, so every packet but
                // the stream's last is written with it set.
                avpacket = mMediaStreamClient.createAVPacket(bb.array(), 0, size, packet.refId, packet.containsAV, packet.last, packet.timestamp_offset);
                if(mConnectionContext != null) {
                    StartStreamResult startStreamResult;
                    QLog.v("AV", "#" + packet.refId);
                    if(!isStreamOpen) {
                        startStreamResult = startStream(s);
                        switch(startStreamResult) {
                            case OK:
                                isStreamOpen = true;
                                break;
                            // A stream the start request cannot describe is removed with its
                            // packets, and the packet is dropped unsent.
                            case BAD_STREAM:
                                getDB().deleteStreamPackets(s.streamId);
                                getDB().deleteStreamByFilename(s.streamFile);
                                return isStreamOpen;
                            case NO_CONNECTION:
                                throw new NetworkException();
                            default:
                                break;
                        }
                    }
                    writePacket(avpacket, !packet.last);
                }
            } catch(Exception e) {
                QLog.e("NetworkService", "Network exception", e);
                throw new NetworkException();
            }
            // Runs only after a successful write: the packet is marked sent, an uploading event
            // with the live flag set is pushed, and the camera's handler is told YOU_ARE_LIVE.
            getDB().onAVPacketSent(packet);
            eventDispatcher.pushEvent(
                NetworkEvent.createUploadingEvent(s.streamId, true));
            sendEmptyMessage(NetworkService.YOU_ARE_LIVE);
        }
        return isStreamOpen;
    }

    /**
     * Sends one batch of stored packets for a stream and returns the updated "stream open" flag.
     * The packets are read from the cached file channel into a 32768-byte buffer reused across
     * packets. The start request is sent lazily, before the first packet that could be read. A
     * stop request or a deleted stream ends the batch between packets.
     */
    private boolean sendAVPackets(Stream s, AVPacket[] packets, boolean isStreamOpen) throws NetworkException {
        // On failure the stream's packets were deleted inside registerFileChannel, so the batch
        // returns without touching the connection.
        if (!registerFileChannel(s)) {
            return isStreamOpen;
        }
        if(mConnectionContext == null) {
            throw new NetworkException();
        }
        ByteBuffer bb = ByteBuffer.allocate(32768);
        Packet avpacket;
        StartStreamResult startStreamResult;
        for(AVPacket packet : packets) {
            // Checked before every packet, so a stop request or a deletion takes effect between
            // packets instead of after the whole batch.
            if (isSenderStopped() ||
                isStreamDeleted(s)) {
                return isStreamOpen;
            }
            // Resets position and limit so each read fills the buffer from index 0, matching the 0
            // offset passed to the packet builders.
            bb.clear();
            // Packets larger than the buffer are removed instead of sent. For example, a size of
            // 40000 exceeds the 32768 capacity and the packet is deleted from the DB.
            if(packet.size > bb.capacity()) {
                QLog.v("NetworkService", "Packet #" + packet.refId + " (total: " + packets.length + " last: " + packet.last + " stream: " + s.streamFile + " offset: " + packet.offset + ") size is " + packet.size + ": discarding the packet, very big");
                getDB().deleteStreamAVPacket(s.streamId, packet.refId);
            } else {
                try {
                    mFileToUploadChannel.read(bb, packet.offset);
                } catch(Exception e) {
                    QLog.e("NetworkService", "Reading packet failed " + e);
                    getDB().deleteStreamAVPacket(s.streamId, packet.refId);
                    continue;
                }
                try {
                    avpacket = null;
                    // Protocol 2 packets carry the AV flags and timestamp offset; protocol 3
                    // packets carry only the raw bytes and ref id.
                    if (s.protocol == 2) {
                        avpacket = mMediaStreamClient.createAVPacket(bb.array(), 0, packet.size, packet.refId, packet.containsAV, packet.last, packet.timestamp_offset);
                    } else if (s.protocol == 3) {
                        avpacket = mMediaStreamClient.getDataPacket(bb.array(), 0, packet.size, packet.refId);
                    }
                    QLog.v("AV", "#" + packet.refId);
                    if(!isStreamOpen) {
                        startStreamResult = startStream(s);
                        // NO_CONNECTION ends the batch as a network error, so the start is retried
                        // after reconnecting. BAD_STREAM drops the stream and its packets and ends
                        // the batch.
                        switch(startStreamResult) {
                            case OK:
                                isStreamOpen = true;
                                break;
                            case NO_CONNECTION: throw new NetworkException();
                            case BAD_STREAM:
                                getDB().deleteStreamPackets(s.streamId);
                                getDB().deleteStreamByFilename(s.streamFile);
                                return isStreamOpen;
                        }
                    }

                    // Marked sent only after the write succeeds. An IOException leaves the packet
                    // pending to be resent after the reconnect that the NetworkException leads to.
                    writePacket(avpacket, !packet.last);
                    getDB().onAVPacketSent(packet);
                    eventDispatcher.pushEvent(
                                              NetworkEvent.createUploadingEvent(s.streamId, false));
                } catch(IOException e) {
                    QLog.e("NetworkService", "Sending packet failed " + e);
                    throw new NetworkException();
                } catch(NullPointerException ioe) {
                    QLog.e("NetworkService", "Sending packet failed", ioe);
                    throw new NetworkException();
                }
            }
        }
        return isStreamOpen;
    }

    /**
     * Reuses the open channel while consecutive calls name the same file, so the batches of one
     * stream share a single RandomAccessFile. A new name closes the old file first. An open
     * failure clears the cached name, deletes the stream's pending packets and returns false.
     */
    private boolean registerFileChannel(Stream s) {
        if(!s.streamFile.equals(mFileNameToUpload)) {
            if(mFileNameToUpload != null) {
                try {
                    mFileToUpload.close();
                } catch (IOException e) {
                    QLog.w("NetworkService", "Failed to close " + mFileNameToUpload);
                }
            }
            try {
                mFileToUpload = new RandomAccessFile(s.streamFile, "r");
                mFileToUploadChannel = mFileToUpload.getChannel();
                mFileNameToUpload = s.streamFile;
            } catch(Exception e) {
                mFileNameToUpload = null;
                QLog.e("NetworkService", "Open file failed: " + e + " " + String.valueOf(mFileToUpload));
                getDB().deleteStreamPackets(s.streamId);
                return false;
            }
        }
        return true;
    }

    /**
     * A stream counts as deleted when its DB row is gone or its "deleted" property is exactly
     * "true". In the second case its pending packets are removed as a side effect.
     */
    private boolean isStreamDeleted(Stream s) {
        boolean res = false;
        if(getDB().getStream(s.streamId) == null) {
            QLog.v("NetworkService", "Stream " + s.streamId + " is forgotten");
            res = true;
        } else {
            String deleted = getDB().getProperty(s.streamId, "deleted");
            QLog.v("NetworkService", "Stream " + s.streamId + " is deleted: " + deleted);
            res = "true".equals(deleted);
            if(res) getDB().deleteStreamPackets(s.streamId);
        }
        return res;
    }

    /**
     * Sends the start request for a stream. It returns OK after the write, BAD_STREAM when the
     * file extension is not a known container, and NO_CONNECTION when there is no connection or
     * any step throws. A missing uuid is filled from the stream metadata, and a missing
     * startTimeUTC is derived from startTime.
     */
    private StartStreamResult startStream(Stream s) {
        if (mConnectionContext == null) {
            return StartStreamResult.NO_CONNECTION;
        }

        if (s.streamUuid == null) {
            s.streamUuid = StreamMetadataDao.getEntryByFilename(s.streamFile).getUuid();
        }

        try {
            if (s.startTimeUTC == null) {
                // startTime is in milliseconds and integer division truncates to whole seconds;
                // for example, 123456789 ms becomes 123456.
                s.startTimeUTC = (int)(s.startTime/1000);
            }
            Packet startReq;

            // Whatever the property holds, the request sends "all" only when it is exactly "all";
            // a null or any other value is sent as "self".
            String privacy = getDB().getProperty(s.streamId, "privacy");
            if (privacy == null && s.live)	{ /* live streams default to private */
                privacy = "self";
            }

            /* derive the mime type from the file extension */
            String mimeType = null;
            final String filename = s.streamFile;
            if (filename != null) {
                // The match ignores case, so "CLIP.MP4" is lowercased to "clip.mp4" and gets
                // video/mp4. Any other extension is BAD_STREAM, which the callers turn into
                // deleting the stream and its packets.
                String lowercase = filename.toLowerCase();
                if ( lowercase.endsWith(".3gp") ) {
                    mimeType = "video/3gpp";
                } else if ( lowercase.endsWith(".mp4") ) {
                    mimeType = "video/mp4";
                }
            }
            if (mimeType == null) {
                QLog.w_hoptoad("NetworkService", "Video type mismatch",
                               new IOException("Unknown container type format" +
                                               " " + ((mVideoCamera != null)? String.valueOf(mVideoCamera.getContainerType()): "unknown" ) +
                                               " filename=" + filename));
                return StartStreamResult.BAD_STREAM;
            }

            // Protocol 3 always uses the file start request, with a uuid element only when one is
            // known. Other protocols use the uuid form when a uuid exists and fall back to the
            // short id otherwise.
            if (s.protocol == 3) {
                startReq =
                    mSignallingClient.createFileStartRequest(0,
                                                             s.shortId,
                                                             (s.streamUuid != null) ?
                                                             new UuidElement(17,
                                                                             s.streamUuid) : null,
                                                             mimeType,
                                                             StringUtils.getShortFilename(s.streamFile), null);
                QLog.i("NetworkService", "Stream upload shortid: " +
                       s.shortId + " file: " +
                       s.streamFile);
            } else if (s.streamUuid != null) {
                startReq =
                    mSignallingClient.createStreamStartRequest(new UuidElement(17,
                                                                               s.streamUuid),
                                                               0, s.audioCodec,
                                                               s.videoCodec,
                                                               s.width, s.height,
                                                               "all".equals(privacy)
                                                               ? "all"
                                                               : "self",
                                                               null, s.live,
                                                               s.startTimeUTC,
                                                               s.videoAux,
                                                               s.audioAux,
                                                               s.audioChannels,
                                                               s.audioSampleRate,
                                                               s.angle);
                QLog.i("NetworkService", "Stream start uuid: " +
                       s.streamUuid +
                       " width: " + s.width +
                       " height: " + s.height +
                       " acodec: " + s.audioCodec +
                       " vcodec: " + s.videoCodec +
                       " videoAux: " + (s.videoAux != null) +
                       " audioAux: " + (s.audioAux != null) +
                       " + live:" + s.live);
            } else {
                startReq =
                    mSignallingClient.createStreamStartRequest(s.shortId, 0, s.audioCodec,
                                                               s.videoCodec, s.width,
                                                               s.height,
                                                               "all".equals(privacy)
                                                               ? "all"
                                                               : "self",
                                                               null, s.live,
                                                               (int)(s.startTimeUTC),
                                                               s.videoAux, s.audioAux,
                                                               s.audioChannels,
                                                               s.audioSampleRate,
                                                               s.angle);
                QLog.i("NetworkService", "Stream start shortid: " +
                       s.shortId + " width: " + s.width +
                       " height: " + s.height + " acodec: " +
                       s.audioCodec + " vcodec: " + s.videoCodec +
                       " + live:" + s.live);
            }
            // The ref-id-to-stream mapping is stored before the write, so it already exists when
            // any reply carrying that ref id comes back.
            serviceInfo.addRefAndStreamId(startReq.getRefId(), s.streamId);
            writePacket(startReq, false);

            return StartStreamResult.OK;
        } catch(Throwable e) {
            QLog.e("NetworkService", "Stream start failed: ", e);
            mStateMachine.onEvent(NetworkStateSignal.ERROR);
        }
        return StartStreamResult.NO_CONNECTION;
    }

    /**
     * The session end is sent only on this sender's own open connection, while the state machine
     * reports connected; a replaced sender's connection is already closed.
     */
    private void stopSession() {
        if (mConnectionContext != null && !mConnectionContext.isClosed() && mStateMachine.isConnected()) {
            try {
                writePacket(mSignallingClient.createSessionEndRequest(), false);
            } catch(Exception e) {
                QLog.e("NetworkService", "Session stop failed: " + e);
                mStateMachine.onEvent(NetworkStateSignal.ERROR);
            }
        }
    }

    /**
     * Protocol 3 streams get a file stop request. Other streams are first marked capture-stopped
     * in the DB and then get a stream end carrying the current privacy property. A failed write
     * raises ERROR instead of throwing. The requested flag is cleared only for a stream that has
     * since been deleted.
     */
    private void stopStream(Stream s) {
        if (mConnectionContext != null && s != null) {
            try {
                if(s.protocol == 3) {
                    writePacket(mSignallingClient.createFileStopRequest(0), false);
                    QLog.e("NetworkService", "File stop: " + s.streamFile);
                } else {
                    DB.getInstance().onCaptureStop(s.streamId);
                    writePacket(mSignallingClient.createStreamEndRequest(0, getDB().getProperty(s.streamId, "privacy"), null), false);
                    QLog.e("NetworkService", "Stream stop uuid: " + s.streamId);
                }
            } catch(Exception e) {
                QLog.e("NetworkService", "Stop stream failed: " + e);
                mStateMachine.onEvent(NetworkStateSignal.ERROR);
            }
        }
        if(s != null && isStreamDeleted(s)) {
            DB.getInstance().setStreamRequested(s.streamId,false);
        }
    }

    /**
     * Posts the "upload finished" notification only when no listener is active; its intent opens
     * GalleryTab on the Feed tab, once. The notification id is a fixed string resource, so a later
     * notice replaces an earlier one. The capabilities intent is sent in every case.
     */
    private void notifyUploadFinished() {
        if (!eventDispatcher.hasActiveListeners()) {
            Intent notificationIntent = new Intent();
            notificationIntent.setClass(context, GalleryTab.class);
            notificationIntent.putExtra("showTab", "Feed");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = NetworkService.notificationBuilder(context)
                    .setSmallIcon(R.drawable.qik_status_bar_icon)
                    .setTicker(context.getString(R.string.qtn_upload_finished_ticker))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getString(R.string.qtn_upload_finished_ticker))
                    .setContentText(context.getString(R.string.qtn_upload_finished_text))
                    .setContentIntent(pendingIntent)
                    .build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            String deviceId = QikUtil.getDeviceId();
            if (deviceId != null) {
                mNotificationManager.notify(R.string.qtn_upload_finished_ticker, notification);
            }
        }

        NetworkService.sendUpdateCapabilitiesIntent();
    }

    /**
     * The preference key is the network name plus "Autoshare"; for example, "twitter" becomes
     * "twitterAutoshare". The pending setting is removed only after a successful write with a
     * connection present, so otherwise it is retried on a later pass.
     */
    private void checkAndSendAutosharingRequest(String network) {
        final String key = network + "Autoshare";
        if(QikPrefferences.hasPendingAutosharingSetting(key)) {
            QLog.v("NetworkService", "Need to change facebook autosharing");
            boolean autosharingEnabled = QikPrefferences.getAutosharingSetting(key);
            try {
                if(mConnectionContext != null) {
                    writePacket(mSignallingClient.createAutoshareRequest(network, autosharingEnabled), false);
                    QLog.v("NetworkService", "Autosharing enabled=" + autosharingEnabled);
                    QikPrefferences.removeAutosharingSetting(key);
                }
            } catch(Exception e) {
                QLog.e("NetworkService", "Send autosharing request failed: " + e);
                mStateMachine.onEvent(NetworkStateSignal.ERROR);
            }
        }
    }

    /**
     * Always returns false; run() stores the result in needSharingNetworks, which keeps the
     * networks request from repeating.
     */
    private boolean checkPendingAutoSharings() {
        checkAndSendAutosharingRequest("facebook");
        checkAndSendAutosharingRequest("twitter");
        checkAndSendAutosharingRequest("youtube");
        return false;
    }

    /**
     * Pings only when there is a connection and QoS allows another request. A closed socket
     * returns true without sending anything. The ping's ref id is registered before the write, so
     * a response passed to registerPing can be matched. The output is flushed so the ping is not
     * held in a buffer. The return value is not used by the callers shown.
     */
    private boolean pingEdge() {
        if (mConnectionContext != null && mQos.canMakePingRequest() ) {
            QLog.v("NetworkService", "Ping Edge");
            if (mConnectionContext.isClosed()) {
                QLog.w("NetworkService", "Socket is closed when pinging: are we reconnecting? " + mStateMachine.getStateName(mStateMachine.getState()));
                return true;
            } else {
                try {
                    Packet packet = mSignallingClient.createPingRequest();
                    mQos.registerPingRequest(packet.getRefId());
                    writePacket(packet, false);
                    mConnectionContext.getSocketOutput().flush();
                    return true;
                } catch (Exception e) {
                    mStateMachine.onEvent(NetworkStateSignal.ERROR);
                }
            }
        }
        return false;
    }

    /**
     * Processes each incomplete sharing and returns how many there were. If the stream's upload
     * state was set, the upload is retried first: a failed retry cancels the share and reports
     * failure, a successful one pushes an uploading event and goes on. SMS and email shares are
     * sent as soon as the stream has a uuid. Other networks wait while the stream still has unsent
     * packets and are retried on a later pass.
     */
    private int checkPendingSharings() {
        int result = 0;
        Sharing[] sharings = getDB().getPendingSharings();
        String network;
        if(sharings != null) {
            QLog.v("NetworkService", "Handle pending sharings: " + sharings.length);
            for(Sharing sharing : sharings) {
                if(sharing.completed) continue;
                result++;
                Stream stream = getDB().getStream(sharing.streamId);
                if(stream != null) {
                    StreamMetadataImpl streamMetadata = StreamMetadataDao.getEntryByFilename(stream.streamFile);

                    if (streamMetadata.checkAndResetUploadState()) {
                        if(!StreamMetadataDao.tryUploadStream(streamMetadata)) {
                            getDB().onStreamShareCancelled(streamMetadata.getStreamId());
                            SharingEndpoint.reportSharingFailure(context, streamMetadata.getStreamId());
                            continue;
                        } else {
                            eventDispatcher.pushEvent(
                                NetworkEvent.createUploadingEvent(stream.streamId, false));
                        }
                    }

                    if(stream.streamUuid != null) {
                        network = sharing.network;
                        Packet sharingReq = null;
                        if("sms".equals(network)) {
                            sharingReq = mSignallingClient.createShareBySMSRequest(new UuidElement(17, stream.streamUuid), getUsername(), sharing.recipients, serviceInfo.getMcc());
                        } else if("email".equals(network)) {
                            sharingReq = mSignallingClient.createShareByEmailRequest(new UuidElement(17, stream.streamUuid), getUsername(), sharing.recipients);
                        } else if(getDB().getUnsentAVPacketsCount(stream.streamId) > 0) {
                            sharingReq = null;
                        } else {
                            sharingReq = mSignallingClient.createShareRequest(new UuidElement(17, stream.streamUuid), network, sharing.optMessage);
                        }
                        QLog.v("NetworkService", "Sharing to " + sharing.network + " prepared");
                        if(sharingReq != null) {
                            try {
                                if(mConnectionContext != null) {
                                    writePacket(sharingReq, false);
                                    // The share is marked done with the request's ref id and
                                    // reported as successful only after the write succeeds.
                                    getDB().onStreamShareSuccess(sharing.shareId, sharingReq.getRefId());
                                    SharingEndpoint.reportSharingSuccess(context, sharing.streamId);
                                    QLog.v("NetworkService", "Shared to " + sharing.network);
                                }
                            } catch(Exception e) {
                                QLog.e("NetworkService", "Send sharing request failed: " + e);
                                mStateMachine.onEvent(NetworkStateSignal.ERROR);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends each incomplete property of a stream that has a uuid: "deleted" becomes a server
     * delete request, "privacy" a privacy request, and any other name a generic property request.
     * A non-delete property whose stream needs its upload restarted triggers the upload and is
     * skipped this time, staying pending in the DB.
     */
    private int checkPendingProperties() {
        int result = 0;
        Property[] properites = getDB().getPendingProperties();
        if(properites != null) {
            for(Property prop : properites) {
                if(prop.completed) continue;
                result++;
                Stream s = getDB().getStream(prop.streamId);
                if(s != null && s.streamUuid != null) {
                    boolean needUpload = true;
                    Packet propReq = null;
                    if("deleted".equals(prop.name)) {
                        propReq = mSignallingClient.createDeleteRequest(new UuidElement(17, s.streamUuid));
                        needUpload = false;
                        QLog.v("NetworkService", "Stream #" + prop.streamId + " is prepared to be deleted from server");
                    } else if("privacy".equals(prop.name)) {
                        propReq = mSignallingClient.createSetPrivacyRequest(new UuidElement(17, s.streamUuid), prop.value);
                        QLog.v("NetworkService", "Property " + prop.name + "=" + prop.value + " for stream " + prop.streamId + " prepared");
                    } else {
                        propReq = mSignallingClient.createSetPropertyRequest(new UuidElement(17, s.streamUuid), prop.name, prop.value);
                        QLog.v("NetworkService", "Property " + prop.name + "=" + prop.value + " for stream " + prop.streamId + " prepared");
                    }

                    if (needUpload) {
                        QLog.i("NetworkService", "Uploading stream.");
                        StreamMetadataImpl streamMetadata = StreamMetadataDao.getEntryByFilename(s.streamFile);

                        if (streamMetadata.checkAndResetUploadState()) {
                            StreamMetadataDao.tryUploadStream(streamMetadata);
                            continue;
                        }
                    }

                    try {
                        if(mConnectionContext != null) {
                            writePacket(propReq, false);
                            getDB().onStreamProperty(s.streamId, prop.name, propReq.getRefId());
                            QLog.v("NetworkService", "Property " + prop.name + "=" + prop.value + " for stream " + prop.streamId + " sent");
                            // After a delete is sent, the capabilities intent is refreshed; other
                            // properties do not refresh it.
                            if (!needUpload) {
                                NetworkService.sendUpdateCapabilitiesIntent();
                            }
                        }
                    } catch(Exception e) {
                        QLog.e("NetworkService", "Send property failed: " + e);
                        mStateMachine.onEvent(NetworkStateSignal.ERROR);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends each incomplete location of a stream that has a uuid, tagged with the current session
     * id, with the UTC timestamp written as a decimal string. A location whose stream has no uuid
     * yet stays pending for a later pass.
     */
    private int checkPendingLocations() {
        int result = 0;
        Location[] locations = getDB().getPendingLocations();
        if(locations != null) {
            QLog.v("NetworkService", "Handle pending locations: " + locations.length);
            for(Location location : locations) {
                if(location.completed) continue;
                result++;
                Stream s = getDB().getStream(location.streamId);
                if(s != null && s.streamUuid != null) {
                    Packet locationReq = mSignallingClient.createLocationRequest(
                            serviceInfo.getSessionId(),
                            new UuidElement(17,
                                            s.streamUuid),
                            location.lt,
                            location.lg,
                            location.precision,
                            Integer.toString(location.timestampUTC));
                    QLog.v("NetworkService", "Location ("+location.lt+","+location.lg+") prepared");
                    try {
                        if(mConnectionContext != null) {
                            writePacket(locationReq, false);
                            // Marked by the location's own id and the request ref id, so each
                            // location row is completed on its own.
                            getDB().onStreamLocation(location.id, locationReq.getRefId());
                            QLog.v("NetworkService", "Location ("+location.lt+","+location.lg+") sent");
                        }
                    } catch(Exception e) {
                        QLog.e("NetworkService", "Send location failed: " + e);
                        mStateMachine.onEvent(NetworkStateSignal.ERROR);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Every send goes through here. The reconnect runnable is pinned on the shared terminator for
     * the span of the write. On success the packet duration is recorded; on failure the failure
     * counter is bumped and the pin is released with atomic forced to false. The IOException still
     * reaches the caller. Callers check mConnectionContext first, since getSocketOutput on a null
     * context throws NullPointerException.
     */
    private void writePacket(Packet packet, boolean atomic) throws IOException {
        Terminator.Mark mark = edgeTerminator.pin(reconnect);
        boolean failed = true;
        try {
            Factor.edgePacketDuration.startInterval();
            packet.write(mConnectionContext.getSocketOutput());
            failed = false;
            Factor.edgePacketDuration.stopInterval();
        } finally {
            if (failed) {
                Factor.edgePacketsFailed.report(1L);
                atomic = false;
            }
            edgeTerminator.unpin(mark, atomic);
        }
    }

    /**
     * Sends each incomplete cell id of a stream that has a uuid. Unlike locations, the DB marks it
     * by stream id and request ref id rather than by the cell id row's own id.
     */
    private int checkPendingCellIds() {
        int result = 0;
        CellId[] cellIds = getDB().getPendingCellIds();
        if(cellIds != null) {
            for(CellId cellId : cellIds) {
                if(cellId.completed) continue;
                result++;
                Stream s = getDB().getStream(cellId.streamId);
                if(s != null && s.streamUuid != null) {
                    Packet cellIdReq = mSignallingClient.createNetworkInfoRequest(new UuidElement(17,
                                                                                                  s.streamUuid),
                                                                                  cellId.data,
                                                                                  cellId.precision);
                    QLog.v("NetworkService", "CellId ("+cellId.data+") prepared");
                    try {
                        if(mConnectionContext != null) {
                            writePacket(cellIdReq, false);
                            getDB().onStreamCellId(s.streamId, cellIdReq.getRefId());
                            QLog.v("NetworkService", "CellId ("+cellId.data+") sent");
                        }
                    } catch(Exception e) {
                        QLog.e("NetworkService", "Send CellId failed: " + e);
                        mStateMachine.onEvent(NetworkStateSignal.ERROR);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Public entry for sending a log line; it is skipped without a connection, and a failed write
     * raises ERROR rather than throwing.
     */
    public void sendLogString(String log) {
        if (mConnectionContext != null) {
            try {
                writePacket(mSignallingClient.createLogPacket(log), false);
            } catch(Exception e) {
                mStateMachine.onEvent(NetworkStateSignal.ERROR);
            }
        }
    }

    private void sendPendingLogs() {

    }

    /**
     * Called between live packets to handle metadata without leaving the live loop. It handles the
     * same codes as run() except stream code 1, which is left unpopped for the main loop. Unknown
     * codes are not popped either.
     */
    private void handlePendingMetaData() {
        int dbUpdate = DB.dbMonitor.hasDBUpdates(0);
        if (dbUpdate == 0) {
            return;
        }
        QLog.v("NetworkService", "updateDB result = " + dbUpdate);
        switch(dbUpdate) {
        case 2:
            checkPendingProperties();
            DB.dbMonitor.popUpdate(dbUpdate);
            break;
        case 3:
            checkPendingLocations();
            DB.dbMonitor.popUpdate(dbUpdate);
            break;
        case 4:
            checkPendingCellIds();
            DB.dbMonitor.popUpdate(dbUpdate);
            break;
        case 6:
            checkPendingSharings();
            DB.dbMonitor.popUpdate(dbUpdate);
            break;
        default: ;
        }
    }

    private String getUsername() {
        return QikPrefferences.getUsername();
    }

    /**
     * Connection state comes only from the state machine; the socket itself is checked separately
     * in pingEdge and stopSession.
     */
    public boolean isConnected() {
        return mStateMachine.isConnected();
    }

    public boolean isReconnecting(){
        return mStateMachine.isReconnecting();
    }

    private boolean isDisconnected() {
        return mStateMachine.isDisconnected();
    }

    /**
     * Messages are dropped when no camera callback or no handler is present.
     */
    private void sendEmptyMessage(int msgId) {
        if(mVideoCamera != null && mVideoCamera.getHandler() != null) {
            mVideoCamera.getHandler().sendEmptyMessage(msgId);
        }
    }

    private void resetQoS() {
        mQos.clear();
    }

    /**
     * Forwards the ref id of a ping response so QoS can pair it with the request registered in
     * pingEdge.
     */
    public void registerPing(int id){
        mQos.registerPingResponse(id);
    }
    
    /**
     * Closes and clears the connection, so every later send path sees a null context and skips.
     * CONNECTION_OFFLINE is sent to the camera handler even when the context was already null.
     */
    public void disconnectEdge() {
        if (mConnectionContext != null) {
            mConnectionContext.close();
            mConnectionContext = null;
            QLog.d("NetworkService", "DISCONNECTION DONE");
        }
        sendEmptyMessage(NetworkService.CONNECTION_OFFLINE);
    }

    private boolean allListenersOnPause(){
        return !eventDispatcher.hasActiveListeners();
    }

    /**
     * Delivery reports arrive keyed either by numeric stream id or by stream uuid; both overloads
     * forward unchanged to DeliveryReports.
     */
    public void onDeliveryReport(int streamId, int code, byte[] md5) {
        deliveryReports.onDeliveryReport(streamId, code, md5);
    }

    public void onDeliveryReport(String streamUuid, int code, byte[] md5) {
        deliveryReports.onDeliveryReport(streamUuid, code, md5);
    }

    
    /**
     * Fetched on every call instead of cached, so each DB access goes through DB.getInstance().
     */
    private DB getDB() {
        return DB.getInstance();
    }

}
