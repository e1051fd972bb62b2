/*
 * Maps the JSON status reply for a stream's files and answers the VodResponse queries from the
 * first file only. A file counts as in progress only while its status is "running". Progress and
 * estimation are reported only in that state and fall back to -1 otherwise, while url and profile
 * are returned whatever the status.
 */
package com.obnetra.android.network.vod;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.util.ArrayList;

@JsonType
public class VodApiStatusResponse extends VodResponse {
    private static final String RUNNING = "running";

    @JsonField(name = "assetId")
    public String assedId;

    @JsonField(name = "isLive")
    public Boolean isLive;

    @JsonField(name = "files")
    public ArrayList<File> files;

    @JsonType
    public static class File {
        @JsonField(name = "profileName")
        public String profile;

        @JsonField(name = "status")
        public String status;

        @JsonField(name = "url", required = false)
        public String url;

        @JsonField(name = "url_rtsp", required = false)
        public String urlRtsp;

        @JsonField(name = "duration", required = false)
        public Double duration;

        @JsonField(name = "estimation", required = false)
        public Integer estimation;

        @JsonField(name = "progress", required = false)
        public Double progress;
    }

    @Override
    public boolean isInProgress() {
        if (files != null && files.size() > 0) {
            File file = files.get(0);

            if (file != null) {
                return RUNNING.equals(file.status);
            }
        }

        return false;
    }

    @Override
    public int getProgress() {
        if (isInProgress()) {
            File file = files.get(0);
            // The double progress is truncated, so 42.7 gives 42; a missing progress while running
            // gives 2000.
            return file.progress != null ? file.progress.intValue() : 2000;
        }

        return -1;
    }

    @Override
    public int getEstimation() {
        // The estimation is multiplied by 1000, so 5 becomes 5000; -1 means either not running or
        // no estimation sent.
        return isInProgress() && files.get(0).estimation != null ? (files.get(0).estimation.intValue() * 1000) : -1;
    }

    @Override
    public String getUrl() {
        // Unlike getProgress this does not check the status, so a URL is returned for a file that
        // is still running if the reply carries one.
        return files != null && files.size() > 0 ? files.get(0).url : null;
    }

    @Override
    public String getProfile() {
        return files != null && files.size() > 0 ? files.get(0).profile : null;
    }

    @Override
    public String toString() {
        return "VodApiStatusResponse{" +
                "assedId='" + assedId + '\'' +
                ", isLive=" + isLive +
                ", files=" + files +
                '}';
    }
}
