/*
 * Describes a user profile as JSON-mapped, serializable fields that default to empty strings or
 * false, so a freshly built user holds no nulls in them. getFullName derives the display name from
 * these fields, falling back to the username.
 */
package com.obnetra.android.network.contacts;

import android.text.TextUtils;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.io.Serializable;

@JsonType
public class QikUser implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonField(name = "id")
    public String id = "";

    @JsonField(name = "username")
    public String username = "";

    @JsonField(name = "safelink")
    public String safelink = "";

    @JsonField(name = "first_name")
    public String firstName = "";

    @JsonField(name = "last_name")
    public String lastName = "";

    @JsonField(name ="photo_url")
    public String photoUrl = "";

    @JsonField(name = "thumbnail_url")
    public String thumbnailUrl = "";

    @JsonField(name = "m2m_capable")
    public Boolean m2mCapable = false;

    public QikUser() {}

    /**
     * Sets every profile field except id, which keeps its default empty string; the primitive
     * isM2mCapable is boxed into the Boolean field.
     */
    public QikUser(String username,
                   String safelink,
                   String firstName,
                   String lastName,
                   String photoUrl,
                   String thumbnailUrl,
                   boolean isM2mCapable) {
        this.username = username;
        this.safelink = safelink;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photoUrl = photoUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.m2mCapable = isM2mCapable;
    }

    @Override
    public String toString() {
        return "User{" +
                "username='" + username + '\'' +
                ", safelink='" + safelink + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", m2mCapable=" + m2mCapable +
                '}';
    }

    /**
     * Tests the joined first and last names, so one non-empty part is enough to use them: first
     * "Ann" with last "" gives "Ann " with a trailing space, and only when both are empty does it
     * return username.
     */
    public String getFullName() {
        return TextUtils.isEmpty(firstName + lastName) ? username : firstName + " " + lastName;
    }
}
