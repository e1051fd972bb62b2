/*
 * Maps the JSON reply describing an asset with one archived file onto the VodResponse accessors.
 * The top-level fields hold the asset id, a live flag and the archived file, and a nested process
 * object on that file marks the job as still running.
 */
package com.obnetra.android.network.vod;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

@JsonType
public class VodApiCreateAgentResponse extends VodResponse {
    @JsonField(name = "assetId")
    public String assedId;

    @JsonField(name = "isLive")
    public Boolean isLive;

    @JsonField(name = "archived")
    public File archived;

    @JsonType
    public static class File {
        @JsonField(name = "profile")
        public String profile;

        @JsonField(name = "version", required = false)
        public Integer version;

        @JsonField(name = "url", required = false)
        public String url;

        @JsonField(name = "url_rtsp", required = false)
        public String urlRtsp;

        @JsonField(name = "size", required = false)
        public Long size;

        @JsonField(name = "duration", required = false)
        public Double duration;

        @JsonField(name = "process", required = false)
        public Process process;
    }

    @JsonType
    public static class Process {
        @JsonField(name = "version")
        public Integer version;

        @JsonField(name = "progress")
        public Integer progress;
    }

    /**
     * Counts as in progress whenever a process object is present, whatever its progress value; an
     * absent archived file or process means not in progress.
     */
    @Override
    public boolean isInProgress() {
        return archived != null && archived.process != null;
    }

    @Override
    public int getProgress() {
        // Returns -1 when not in progress, the same sentinel the other VodResponse types use.
        return isInProgress() ? archived.process.progress : -1;
    }

    @Override
    public int getEstimation() {
        // A fixed 2000 whatever the reply contains.
        return 2000;
    }

    @Override
    public String getUrl() {
        // Null when the reply carried no archived file.
        return archived != null ? archived.url : null;
    }

    @Override
    public String getProfile() {
        return archived != null ? archived.profile : null;
    }

    @Override
    public String toString() {
        return "VodApiCreateResponse{" +
                "assedId='" + assedId + '\'' +
                ", isLive=" + isLive +
                ", archived=" + archived +
                '}';
    }
}
