package com.obnetra.android.network.contacts;

import android.text.TextUtils;

import com.obnetra.android.contacts.AccountLoggedOutException;
import com.obnetra.android.contacts.SyncUtil;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.JsonUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.Web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the contact_lists resource under the secure API host. Each call checks for sync
 * interrupts once the blocking request has returned, before any parsing.
 */
public class WebContacts {

    private static final String TAG = "WebContacts";

    private final Web web;

    public WebContacts(Web web) {
        this.web = web;
    }

    private String baseUrl() {
        return Hosts.api2Secure() + "contact_lists/";
    }

    /**
     * lookup for contact list in the QIK database (server)
     *
     * @param result   data object to be filled with result data
     *
     * @return <code>true</code> if contact list found
     */
    public boolean index(QikContactListMeta result) throws IOException, InterruptedException, AccountLoggedOutException {

        boolean success;
        String url = baseUrl();

        Web.Response response = web.get(url);
        // Checked after the request returns, so a cancelled sync can stop before the reply is
        // parsed.
        SyncUtil.checkForInterrupts();

        // With a null result the GET is still sent, but the method always reports false.
        if (result != null) {
            try {
                // Only the first list in the returned array is used. Any further entries are
                // ignored.
                QikContactListMeta single = CollectionUtils.first(
                        JsonUtils.parse(QikContactListMeta.class, JsonUtils.jsonarray(response.getData())));

                result.copyFrom(single);
                success = true;
            } catch (JSONException e) {
                QLog.e(TAG, "JSON Exception in index()", e);
                success = false;
            }
        } else {
            // nothing to fill
            success = false;
        }

        QLog.d(TAG, String.valueOf(result));

        return success;
    }

    /**
     * create contact list at the QIK database (server)
     *
     * @param version
     * @param contacts
     * @param result   if not <code>null</code> will be filled with contact list metadata
     *
     * @return <code>0</code> if the returned metadata was copied into result,
     * otherwise the HTTP status code of the reply
     */
    public int create(int version, List<IdPhonePair> contacts, QikContactListMeta result)
            throws IOException, InterruptedException, AccountLoggedOutException {

        // The JSON is built by hand, with the version sent as a string. For example, version 3
        // with two contacts gives {"version" : "3", "contacts" : [{...}, {...}]}. Each element
        // comes from JSONIZE.
        String json = "{\"version\" : \"" + version + "\", \"contacts\" : [" +
                CollectionUtils.str(", ", CollectionUtils.map(JSONIZE).apply(contacts)) + "]}";

        QLog.d(TAG, "sending json to the server (" + baseUrl() + "): " + json);

        Web.Response resp = web.post(baseUrl(), "application/json", json);
        int code = resp.getStatusCode();
        SyncUtil.checkForInterrupts();

        // 0 is returned only when result is non-null and the metadata parsed. A 201 with a null
        // result still returns 201, and a parse failure keeps the status code.
        if (200 == code || 201 == code) {
            QLog.i(TAG, "Contact list created successfully");

            try {
                QikContactListMeta meta = JsonUtils.parse(QikContactListMeta.class, resp.getData());

                if (result != null) {
                    result.copyFrom(meta);
                    code = 0;
                }
            } catch (JSONException e) {
                QLog.e(TAG, "JSON Exception in create()", e);
            }

        } else if (202 == code) {
            QLog.i(TAG, "Contact list contains errors");
            QLog.d(TAG, "Received data: " + resp.getData());

            try {
                QikContactListMeta meta = JsonUtils.parse(QikContactListMeta.class, resp.getData());

                if (result != null) {
                    result.copyFrom(meta);
                    code = 0;
                }

            } catch (JSONException e) {
                QLog.e(TAG, "JSON Exception in create()", e);
            }

        } else if (304 == code) {
            QLog.i(TAG, "Contact list already exists");
        } else if (503 == code) {
            QLog.i(TAG, "Server banned user - too frequent requests");
        } else {
            QLog.e(TAG, "unexpeced response code: " + code);
        }

        return code;
    }

    /**
     * The method which resolved @listId to server returned contact's
     *
     * @param listId
     *
     * @return list of resolved contact's
     */
    public List<QikContact> show(String listId) throws IOException, InterruptedException, AccountLoggedOutException {
        // listId is appended directly as the path segment after contact_lists/.
        final Web.Response response = web.get(baseUrl() + listId);
        QLog.d(TAG, "Resolved contacts json: " + response.getData());

        // Starts empty, so a reply that fails to parse yields an empty list rather than null.
        ArrayList<QikContact> resolvedContacts = new ArrayList<QikContact>();

        SyncUtil.checkForInterrupts();

        try {
            resolvedContacts =
                    JsonUtils.parse(QikContact.class, JsonUtils.jsonarray(response.getData(), JsonUtils.jsonarray()));
        } catch (JSONException e) {
            QLog.e(TAG, "JSON Exception in show()", e);
        }

        SyncUtil.checkForInterrupts();

        try {
            resolvedContacts =
                    JsonUtils.parse(QikContact.class, JsonUtils.jsonarray(response.getData()));
        } catch (JSONException e) {
            QLog.e(TAG, "JSON Exception in show()", e);
        }

        return resolvedContacts;
    }

    /**
     * Method for removing contact list with it's contact info, only on server
     *
     * @return true if the contact list was found on the server and a delete request was sent
     */
    public boolean delete() throws IOException, InterruptedException, AccountLoggedOutException {
        boolean success;
        // index() fills this object, and its id then forms the DELETE URL.
        QikContactListMeta list = QikContactListMeta.createEmpty();

        // An empty list array finds no list, and its empty id would name the whole collection.
        if (index(list) && !TextUtils.isEmpty(list.id)) {
            String url = baseUrl() + list.id;
            Web.Response resp = web.delete(url);

            QLog.d(TAG, "Deleting contact list from server: status " + resp.getStatusCode());

            // true whatever status the DELETE returned. Only a failed lookup gives false.
            success = true;

        } else {
            success = false;
        }

        return success;
    }



    private static final CollectionUtils.Function<IdPhonePair, String> JSONIZE = new CollectionUtils.Function<IdPhonePair, String>() {
        @Override
        public String apply(IdPhonePair from) {
            String clientId = from.first();
            String accountId = from.second();

            final String jsonField;
            switch (from.getKind()) {
                case PHONE_NUMBER:
                    jsonField = "phone_number";
                    break;
                case EMAIL:
                    jsonField = "email";
                    break;
                default:
                    jsonField = "username";
            }

            return "{\"client_id\" : " + JSONObject.quote(clientId) + ", " +
                    "\"" + jsonField + "\" : " + JSONObject.quote(accountId) + "}";
        }
    };
}
