package com.obnetra.android.database.dao;

import android.os.Handler;
import android.os.SystemClock;

import com.obnetra.android.database.DB;
import com.obnetra.android.database.Stream;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.StreamMetadataImpl.Privacy;
import com.obnetra.android.database.model.StreamMetadataImpl.UploadState;
import com.obnetra.android.record.StreamPacketizer;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * DAO for the gallery's videos: the media store gives the files, DB keeps their stream rows,
 * properties and upload flags.
 */
public class StreamMetadataDao {

    /**
     * Packet size of a file upload, as StreamPacketizer cuts and Streams.chunk_size records it.
     */
    private static final int CHUNK_SIZE = 32768;

    private static ThumbnailStack thumbnails;

    /**
     * The video at this position of the gallery list, or null when there is none.
     */
    public StreamMetadataImpl getEntryByIndex(int index) {
        MediaDatasource media = MediaDatasource.getInstance();
        if (!media.moveTo(index)) {
            return null;
        }
        return DB.getInstance().getOrCreateStream(media.getFilename(), media.getDate());
    }

    public static StreamMetadataImpl getEntryByFilename(String filename) {
        return DB.getInstance().getOrCreateStream(filename, new File(filename).lastModified());
    }

    /**
     * Stores a changed title as the stream's "title" property, which the sender then sends.
     */
    public StreamMetadataImpl persist(StreamMetadataImpl meta) {
        String stored = DB.getInstance().getProperty(meta.getStreamId(), "title");
        if (!meta.getTitle().equals(stored == null ? "" : stored)) {
            DB.getInstance().setStreamProperty(meta.getStreamId(), "title", meta.getTitle(), false);
        }
        return meta;
    }

    /**
     * Public ("all") becomes private ("self") and back.
     */
    public StreamMetadataImpl togglePrivacy(StreamMetadataImpl meta) {
        Privacy privacy = meta.getPrivacy() == Privacy.PUBLIC ? Privacy.PRIVATE : Privacy.PUBLIC;
        DB.getInstance().setStreamProperty(meta.getStreamId(), "privacy", privacy == Privacy.PUBLIC ? "all" : "self", false);
        meta.setPrivacy(privacy);
        return meta;
    }

    /**
     * Queues the stream for upload. Returns false, queuing nothing, when the account's upload
     * limit is used up or the file is 2 GB or more.
     */
    public boolean uploadStream(StreamMetadataImpl meta) {
        return tryUploadStream(meta);
    }

    public static boolean tryUploadStream(StreamMetadataImpl meta) {
        if (QikUtil.isLimited() && QikUtil.getUploadsLeft() <= 0) {
            return false;
        }
        DB db = DB.getInstance();
        // Packet offsets are ints, so a file of 2 GB or more cannot be cut and is not queued.
        long length = new File(meta.getFileName()).length();
        if (length > Integer.MAX_VALUE) {
            return false;
        }
        // A gallery file has no packets yet: cut it into chunks with ref ids from 0, the last
        // chunk flagged last.
        int size = (int) length;
        if (size > 0 && db.getAVPacketsCount(meta.getStreamId()) == 0) {
            int lastStart = (size - 1) / CHUNK_SIZE * CHUNK_SIZE;
            StreamPacketizer packetizer = new StreamPacketizer(null, SystemClock.uptimeMillis());
            packetizer.scheduleBuffer(0, lastStart, meta.getStreamId(), 0, false, true, false);
            packetizer.scheduleBuffer(lastStart, size - lastStart, meta.getStreamId(), packetizer.getNextRefId(), false, true, true);
        }
        // The first upload takes the privacy setting, as a new recording does.
        if (db.getProperty(meta.getStreamId(), "privacy") == null) {
            boolean isPublic = QikPrefferences.isPublic();
            db.setStreamProperty(meta.getStreamId(), "privacy", isPublic ? "all" : "self", false);
            meta.setPrivacy(isPublic ? Privacy.PUBLIC : Privacy.PRIVATE);
        }
        db.setStreamRequested(meta.getStreamId(), true);
        meta.setUploadState(UploadState.UPLOADING);
        return true;
    }

    /**
     * Deletes the file and its packets. With checkOnServer the stream row stays, marked
     * "deleted", so the sender also deletes the uploaded copy; otherwise the row goes too.
     */
    public void deleteStream(StreamMetadataImpl meta, boolean checkOnServer) {
        DB db = DB.getInstance();
        MediaDatasource.getInstance().deleteEntry(meta.getFileName());
        new File(meta.getFileName()).delete();
        db.deleteStreamPackets(meta.getStreamId());
        if (checkOnServer) {
            db.setStreamProperty(meta.getStreamId(), "deleted", "true", false);
        } else {
            db.deleteStreamByFilename(meta.getFileName());
        }
    }

    public void cleanUuid(StreamMetadataImpl meta) {
        DB.getInstance().setStreamAvailable(meta.getStreamId(), null);
    }

    public void regenerateShortId(StreamMetadataImpl meta) {
        DB.getInstance().regenerateShortId(meta.getStreamId());
    }

    public String[] getTitles() {
        return DB.getInstance().getTitles();
    }

    /**
     * Makes a size x size thumbnail of the video and hands it to the handler as message
     * position.
     */
    public void uploadThumbnail(StreamMetadataImpl meta, float size, Handler handler, int position) {
        getThumbnails().addTask(meta.getFileName(), size, size, true, handler, position);
    }

    public void uploadThumbnail(StreamMetadataImpl meta, int width, boolean scaleByDensity, Handler handler, int position) {
        getThumbnails().addTask(meta.getFileName(), (float) width, (float) width, scaleByDensity, handler, position);
    }

    private static synchronized ThumbnailStack getThumbnails() {
        if (thumbnails == null) {
            thumbnails = new ThumbnailStack();
        }
        return thumbnails;
    }

    public void close() {
        DB.getInstance().closeCursors();
    }

    public static Set<Integer> streamsToIds(Stream[] streams) {
        Set<Integer> ids = new HashSet<Integer>();
        for (Stream stream : streams) {
            ids.add(stream.streamId);
        }
        return ids;
    }

    /**
     * Withdraws every upload that has not finished, as at sign-off.
     */
    public static void cleanupRequestedUploads() {
        DB.getInstance().clearUploadingStreams();
    }
}
