package com.obnetra.android.database.model;

/**
 * Upload state of a stream. DB reads LOCAL, UPLOAD_REQUESTED, UPLOAD_STARTED or UPLOADED from the
 * Streams flags; {@link StreamMetadataImpl} shows the requested and started states alike as
 * UPLOADING.
 */
public enum UploadState {
    LOCAL, UPLOAD_REQUESTED, UPLOAD_STARTED, UPLOADING, UPLOADED
}
