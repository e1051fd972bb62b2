/*
 * Drives delivery reports for uploading streams. requestFor sends a conditional close-asset packet
 * over the current connection and records a pending request keyed by stream id; the packet carries
 * an RLE of the packets still held locally. The server's answer arrives through one of the two
 * onDeliveryReport overloads, which find the stream by UUID or short id among the streams still to
 * upload and pass it to processStream. processStream marks the pending request complete, then
 * either finishes and cleans up the stream or updates it from the server's RLE. Nothing is sent
 * until setConnectionContext has supplied a connection.
 */
package com.obnetra.android.network;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Stream;
import com.obnetra.android.network.sm.NetworkStateMachine;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports about stream delivery.
 */
public class DeliveryReports {
    private static final String TAG = DeliveryReports.class.getSimpleName();

    private DB db;
    private SignallingClient signallingClient;
    /**
     * Pending requests by stream id. Newer entries replace older ones but none are ever removed,
     * so an old entry blocks a resend only until it is answered or times out.
     */
    private HashMap<Integer, DeliveryReportRequest> requests;
    private ConnectionContext connectionContext;
    private NetworkStateMachine netSM;
    /**
     * Null when the three-argument constructor is used, and then no upload event is pushed.
     */
    private NetworkEventDispatcher eventDispatcher;

    public DeliveryReports(SignallingClient signallingClient, NetworkStateMachine netSM, DB db) {
        QLog.i(TAG, "constructor()");

        this.db = db;
        this.signallingClient = signallingClient;
        this.netSM = netSM;
        requests = new HashMap<Integer, DeliveryReportRequest>();
    }

    /**
     * The dispatcher hears UPLOAD_FINISHED when the server reports a stream complete.
     */
    public DeliveryReports(SignallingClient signallingClient, NetworkStateMachine netSM, DB db,
                           NetworkEventDispatcher eventDispatcher) {
        this(signallingClient, netSM, db);
        this.eventDispatcher = eventDispatcher;
    }

    public void setConnectionContext(ConnectionContext cntx) {
        QLog.i(TAG, "Setting ConnectionContext...");
        this.connectionContext = cntx;
    }

    public boolean isOkToSendRequestFor(Stream stream) {
        // True when the stream has no recorded request, or when its last request was answered or
        // is more than five seconds old.
        return !requests.containsKey(stream.streamId) || requests.get(stream.streamId).isComplete();
    }

    public void requestFor(Stream stream) {
        QLog.i(TAG, "Delivery report requested for: " + stream);

        if (isOkToSendRequestFor(stream)) {
            QLog.v(TAG, "Requesting delivery report for " + stream);

            //actual request
            if (stream.restoreCycles >= 30) {
                QLog.v(TAG, "Maximum number of restoring cycles reached. Stream is deleted.");
                db.deleteStreamPackets(stream.streamId);
            } else {
                // With no connection set, nothing is sent or recorded, so a later call can try
                // again.
                if (connectionContext != null) {
                    QLog.v(TAG, "DR: session exists");
                    try {
                        int packetsNumber = db.getParsedPacketsCount(stream.streamId)
                                + db.getAVPacketsCount(stream.streamId);
                        QLog.v(TAG, "DR: packets number: " + packetsNumber);

                        // When both counts are zero, nothing is sent and no request is recorded.
                        if (packetsNumber != 0) {
                            ParsedRLE uploadedRLE = getRle(stream);
                            QLog.v(TAG, "DR: rle is filled");

                            Packet closeAssetConditionally = null;
                            // A known UUID identifies the stream in the packet; otherwise the
                            // stream's short id is used.
                            if (stream.streamUuid != null) {
                                QLog.v(TAG, "DR: I know this stream's UUID: " + stream.streamUuid);
                                closeAssetConditionally = signallingClient.createCloseAssetConditionallyRequest(
                                        new UuidElement(17, stream.streamUuid), uploadedRLE);
                            } else {
                                QLog.v(TAG, "DR: I don't known this stream's UUID");
                                closeAssetConditionally = signallingClient
                                        .createCloseAssetConditionallyRequest(
                                                stream.shortId, uploadedRLE);
                            }

                            closeAssetConditionally.setRefId(stream.streamId);

                            // onRestore runs before the write, so it takes effect even if the
                            // write then fails. getSocketOutput also stamps the connection's last
                            // output time.
                            db.onRestore(stream.streamId);
                            closeAssetConditionally.write(connectionContext.getSocketOutput());

                            // The request is recorded only after a successful write, so a failed
                            // send leaves the stream free to be requested again at once.
                            requests.put(stream.streamId, new DeliveryReportRequest(stream));

                            QLog.v(TAG, "DR: request has been sent with refId = " + stream.streamId);
                        } else {
                            //no packets for this stream in out db. for some reasons db record of this stream exist
                            QLog.v(TAG, "DR: no packets");
                        }
                    } catch (Exception e) {
                        System.out.println("Exception: " + e);
                        e.printStackTrace();
                        QLog.e(TAG, "Request delivery report failed: " + e);
                        // Any failure while building or writing the request is reported to the
                        // network state machine as event 4.
                        netSM.onEvent(4, null);
                    }
                }
            }
        } else {
            QLog.i(TAG, "Previous request is not complete, exiting");
        }
    }

    /**
     * Protocol 2 builds the RLE from the stored AV packet ref ids and protocol 3 from the stream's
     * size. Any other protocol sends an empty RLE.
     */
    private ParsedRLE getRle(Stream stream) throws IOException {
        ParsedRLE rle = ParsedRLE.getEmpty();
        QLog.v(TAG, "DR: filling up RLE");
        switch (stream.protocol) {
            case 2:
                QLog.v(TAG, "DR: getting av refids");
                rle = ParsedRLE.fromIntArray(db.getAVPacketsRefIds(stream.streamId));
                break;
            case 3:
                QLog.v(TAG, "DR: getting av refids");
                rle = ParsedRLE.fromOffsets(db.getStreamSize(stream.streamId));
                break;
        }
        return rle;
    }

    public void processStream(Stream stream, int approvalResult, byte[] signature) {
        // A report may come with no recorded request, e.g. one asked for before a reconnect.
        DeliveryReportRequest request = requests.get(stream.streamId);
        if (request != null) {
            request.complete();
        }

        QLog.d(TAG, "Request for " + stream + " is marked as complete");

        // Result 0 finishes the stream and result 1 applies the server's RLE taken from the
        // signature. Any other value only completes the request.
        switch (approvalResult) {
            case 0:
                db.deleteStreamPackets(stream.streamId);
                // Ends the upload, so the stream leaves getStreamsToUpload.
                db.setStreamUploaded(stream.streamId);
                if (eventDispatcher != null) {
                    eventDispatcher.pushEvent(NetworkEvent.createSimpleEvent(NetworkEventDispatcher.NetworkEvents.UPLOAD_FINISHED));
                }

                //for sharing refresh
                QLog.d("NetworkService", "Initializing sharing refresh timer...");
                // A one-shot timer fires 6 seconds later to push DB monitor update 6, then cancels
                // itself so its thread ends.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        QLog.d("NetworkService", "Updating DBMonitor (sharing refresh)...");
                        DB.dbMonitor.pushUpdate(6);
                        t.cancel();
                    }
                }, WAIT_FOR_THUMBNAIL_TO_BE_CREATED_ON_WEB);

                deleteFileOnComplete(stream.streamFile);
                break;
            case 1:
                ParsedRLE rle = ParsedRLE.parse(signature);
                // The stream is not marked uploaded here, so it stays among the streams to upload
                // and can be requested again.
                db.onAVPacketReport(stream.streamId, rle);
                break;
        }
    }

    public void onDeliveryReport(String streamUuid, int approvalResult, byte[] signature) {
        QLog.i(TAG, "Delivery report for stream " + streamUuid + " has arrived");

        // Only streams still to upload are searched, and only the first one with a matching UUID
        // is processed; a report for any other stream is ignored. streamUuid must not be null,
        // since equals is called on it.
        Stream[] streams = db.getStreamsToUpload();
        if (streams != null) {
            for (Stream stream : streams) {
                if (streamUuid.equals(stream.streamUuid)) {
                    processStream(stream, approvalResult, signature);
                    break;
                }
            }
        }
    }

    /**
     * Delay in milliseconds before the sharing refresh update that follows a finished stream.
     */
    private static final int WAIT_FOR_THUMBNAIL_TO_BE_CREATED_ON_WEB = 6 * 1000;

    public void onDeliveryReport(int streamShortId, int approvalResult, byte[] signature) {
        QLog.i(TAG, "Delivery report for stream " + streamShortId + " has arrived");

        Stream[] streams = db.getStreamsToUpload();
        if (streams != null) {
            for (Stream stream : streams) {
                // Same lookup as the UUID overload, but matched on the short id.
                if (streamShortId == stream.shortId) {
                    processStream(stream, approvalResult, signature);
                    break;
                }
            }
        }
    }

    private void deleteFileOnComplete(String filePath) {
        if (!StringUtils.isBlank(filePath)) {
            boolean isOkToKeep = QikApp.context().getSharedPreferences(
                    QikApp.context().getString(R.string.file_preferences), 0)
                    .getBoolean("keep_files", true);

            if (!isOkToKeep) {
                new File(filePath).delete();
            }
        }
    }
}
