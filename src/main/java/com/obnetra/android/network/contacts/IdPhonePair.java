/*
 * Tags a pair of strings, a client id and an identifier value, with the Kind of identifier it
 * holds; the two strings go to the CollectionUtils.StringPair superclass and the kind is kept
 * here. Each factory fixes the kind, and FB_USER_ID has no factory, so only the public constructor
 * builds it.
 */
package com.obnetra.android.network.contacts;

import com.obnetra.android.utilities.CollectionUtils;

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

    public static IdPhonePair createPhoneNumber(String clientId, String phoneNumber) {
        return new IdPhonePair(clientId, phoneNumber, Kind.PHONE_NUMBER);
    }

    public static IdPhonePair createEmail(String clientId, String email) {
        return new IdPhonePair(clientId, email, Kind.EMAIL);
    }

    public static IdPhonePair createUserName(String clientId, String userName) {
        return new IdPhonePair(clientId, userName, Kind.USERNAME);
    }

    public Kind getKind() {
        return kind;
    }
}
