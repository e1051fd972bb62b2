/*
 * Maps the JSON reply that lists files by profile, and answers the VodResponse queries from the
 * file at mCurrentIndex. Nothing in this class assigns mCurrentIndex, so it keeps its default 0
 * and the accessors read the first file. hasCurrentIndex guards each read against a missing or
 * too-short list.
 */
package com.obnetra.android.network.vod;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.util.ArrayList;

@JsonType
public class VodApiCreateResponse extends VodResponse {

    @JsonField(name = "assetId")
    public String assedId;

    @JsonField(name = "isLive")
    public Boolean isLive;

    @JsonField(name = "files")
    public ArrayList<File> files;

    private static final String STATUS_OK = "ok";

    private int mCurrentIndex;

    @JsonType
    public static class File {

        @JsonField(name = "status", required = false)
        public String status;

        @JsonField(name = "profileName")
        public String profile;

        @JsonField(name = "url", required = false)
        public String url;
    }

    @Override
    public boolean isInProgress() {
        // Any status other than "ok", including a missing one, counts as in progress; an empty or
        // absent list counts as not in progress.
        return hasCurrentIndex() && !STATUS_OK.equals(files.get(mCurrentIndex).status);
    }

    @Override
    public int getProgress() {
        // This reply has no progress value, so -1 is returned in every case.
        return -1;
    }

    @Override
    public int getEstimation() {
        return 2000;
    }

    @Override
    public String getUrl() {
        return hasCurrentIndex() ? files.get(mCurrentIndex).url : null;
    }

    @Override
    public String getProfile() {
        return hasCurrentIndex() ? files.get(mCurrentIndex).profile : null;
    }

    private boolean hasCurrentIndex() {
        return files != null && mCurrentIndex >=0 && mCurrentIndex < files.size();
    }

}
