/*
 * Carries the id, version and update time of a contact list as plain strings mapped to the JSON
 * keys id, version and updated_at, all defaulting to empty strings.
 */
package com.obnetra.android.network.contacts;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

@JsonType
public class QikContactListMeta {

    @JsonField(name = "id")
    public String id = "";

    @JsonField(name = "version")
    public String version = "";

    @JsonField(name = "updated_at")
    public String updatedAt = "";

    public QikContactListMeta() {}

    public QikContactListMeta(String id, String version, String updatedAt) {
        this.id = id;
        this.version = version;
        this.updatedAt = updatedAt;
    }

    public static QikContactListMeta createEmpty() {
        return new QikContactListMeta();
    }

    @Override
    public String toString() {
        return "ContactListMeta(id: " + id + "; version: " + version + "; updatedAt: " + updatedAt + ")";
    }

    /**
     * Overwrites all three fields together, so they always come from one source; a null meta
     * leaves this object unchanged instead of failing.
     */
    public void copyFrom(QikContactListMeta meta) {
        if (meta != null) {
            this.id = meta.id;
            this.version = meta.version;
            this.updatedAt = meta.updatedAt;
        }
    }
}
