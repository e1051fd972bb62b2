/*
 * JSON-mapped upload quota holding the current video count, its limits and flags. Field
 * initializers supply zero and false defaults. Only current_count and is_limited are marked
 * required.
 */
package com.obnetra.android.premium;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

@JsonType
public class VideoUploadOptions {
    @JsonField(name = "current_count")
    public Integer currentCount = 0;

    @JsonField(name = "max_limit", required = false)
    public Integer maxLimit = 0;

    @JsonField(name = "ls_limited", required = false)
    public Boolean lsLimited = false;

    @JsonField(name = "is_limited")
    public Boolean isLimited = false;

    @JsonField(name = "grandfathered_additional_videos_limit", required = false)
    public Integer grandfatheredAdditionalVideosLimit = 0;
}
