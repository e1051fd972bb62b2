/*
 * Holds a contact as a client id, a phone string and the linked QikUser, annotated for the
 * project's JSON mapper and serializable with Java serialization. Fields start as empty strings
 * and a fresh QikUser rather than null.
 */
package com.obnetra.android.network.contacts;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.io.Serializable;

@JsonType
public class QikContact implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonField(name = "client_id")
    public String clientId = "";

    public String phone = "";

    @JsonField(name = "user")
    public QikUser user = new QikUser();

    public QikContact() {}

    public QikContact(String clientId, String phone) {
        this.clientId = clientId;
        this.phone = phone;
    }

    public QikContact(String clientId, String phone, QikUser user) {
        this.clientId = clientId;
        this.phone = phone;
        this.user = user;
    }

    public static QikContact createEmpty() {
        return new QikContact();
    }

    /**
     * Only clientId decides emptiness: a contact with a phone and a user but clientId "" is empty,
     * while a null clientId is not, because "".equals(null) is false.
     */
    public boolean isEmpty() {
        return "".equals(this.clientId);
    }

    @Override
    public String toString() {
        return "Contact{" +
                "clientId='" + clientId + '\'' +
                ", phone='" + phone + '\'' +
                ", user=" + user +
                '}';
    }
}
