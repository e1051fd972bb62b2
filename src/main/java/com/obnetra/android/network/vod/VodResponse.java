package com.obnetra.android.network.vod;

import com.obnetra.android.utilities.json.JsonType;

/**
 * An answer of the VOD server, bound from its JSON by JsonUtils. The state tells how the request
 * went; the rest reads the answer itself.
 */
@JsonType
public abstract class VodResponse {

    public enum State { OK, NOT_FOUND, SERVER_ERROR, HTTP_EXCEPTION, BAD_JSON, BAD_UUID }

    private State state;

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    /**
     * @return true while the server still transcodes the asset
     */
    public abstract boolean isInProgress();

    public abstract int getProgress();

    /**
     * @return the time in milliseconds the server expects the transcoding still to take
     */
    public abstract int getEstimation();

    /**
     * @return where the transcoded video plays from, once it is ready
     */
    public abstract String getUrl();

    public abstract String getProfile();
}
