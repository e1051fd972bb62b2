package com.obnetra.android.database.model;

import android.text.format.DateUtils;

import com.obnetra.android.database.dao.MediaDatasource;

import java.text.DateFormat;
import java.util.Date;

/**
 * What the gallery screens show and change of one video: its stream row, title, privacy and
 * upload state. Read and written through {@link com.obnetra.android.database.dao.StreamMetadataDao}.
 */
public class StreamMetadataImpl {

    public enum Privacy { PUBLIC, PRIVATE }

    /**
     * The states the screens tell apart, as values of the one {@link
     * com.obnetra.android.database.model.UploadState} enum.
     */
    public interface UploadState {
        com.obnetra.android.database.model.UploadState LOCAL = com.obnetra.android.database.model.UploadState.LOCAL;
        com.obnetra.android.database.model.UploadState UPLOADING = com.obnetra.android.database.model.UploadState.UPLOADING;
        com.obnetra.android.database.model.UploadState UPLOADED = com.obnetra.android.database.model.UploadState.UPLOADED;
    }

    private final int streamId;
    private String uuid;
    private String title;
    private final String fileName;
    private final long creationDate;
    private final long size;
    private final long lastModified;
    private com.obnetra.android.database.model.UploadState uploadState;
    private Privacy privacy;

    /**
     * @param privacyProp the stream's "privacy" property; only "all" makes it public
     */
    public StreamMetadataImpl(int streamId, String uuid, String title, String streamFile, long creationDate,
                              long fileSize, long lastModified,
                              com.obnetra.android.database.model.UploadState state, String privacyProp) {
        this.streamId = streamId;
        this.uuid = uuid;
        this.title = title;
        this.fileName = streamFile;
        this.creationDate = creationDate;
        this.size = fileSize;
        this.lastModified = lastModified;
        setUploadState(state);
        this.privacy = "all".equals(privacyProp) ? Privacy.PUBLIC : Privacy.PRIVATE;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getUuid() {
        return uuid;
    }

    public void cleanUuid() {
        uuid = null;
    }

    /**
     * Never null: a stream without a title gives "".
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(Privacy privacy) {
        this.privacy = privacy;
    }

    public com.obnetra.android.database.model.UploadState getUploadState() {
        return uploadState;
    }

    public void setUploadState(com.obnetra.android.database.model.UploadState state) {
        if (state == com.obnetra.android.database.model.UploadState.UPLOAD_REQUESTED
                || state == com.obnetra.android.database.model.UploadState.UPLOAD_STARTED) {
            state = UploadState.UPLOADING;
        }
        uploadState = state;
    }

    /**
     * True when the stream's upload was reset (its request withdrawn or never made), so the upload
     * must be requested again before its shares and properties can go out.
     */
    public boolean checkAndResetUploadState() {
        return uploadState == UploadState.LOCAL;
    }

    /**
     * Length in milliseconds as the media store has it, or -1 when unknown.
     */
    public long getDuration() {
        return MediaDatasource.getInstance().getDuration(fileName);
    }

    public String getFormattedDate() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(getDate());
    }

    public String getFormattedTime() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(getDate());
    }

    public String getFormattedDuration() {
        return DateUtils.formatElapsedTime(getDuration() / 1000);
    }

    /**
     * The stream's start time, or the file's modification time when the row has none.
     */
    private Date getDate() {
        return new Date(creationDate > 0 ? creationDate : lastModified);
    }
}
