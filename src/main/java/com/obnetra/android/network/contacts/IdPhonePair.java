package com.obnetra.android.network.contacts;

import com.obnetra.android.utilities.CollectionUtils;

/**
 * A client id and user id held as a string pair, tagged with the Kind of identifier it is.
 */
public class IdPhonePair extends CollectionUtils.StringPair {

    public enum Kind {
        PHONE_NUMBER,
        EMAIL,
        USERNAME,
        FB_USER_ID
    }

    private Kind kind;

    public IdPhonePair(String _clientId, String _userId, Kind kind) {
        super(_clientId, _userId);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }
}
