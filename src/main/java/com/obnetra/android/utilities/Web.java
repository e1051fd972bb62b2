package com.obnetra.android.utilities;

import com.obnetra.android.contacts.AccountLoggedOutException;

import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Requests to the app's web servers on behalf of the signed-in user, through HttpClient. Every
 * request throws AccountLoggedOutException once the user has signed out.
 */
public class Web {

    /** For API requests. */
    public static final Web common = new Web(new HttpClient());

    /** Its own connections, so that short engine calls don't wait behind other requests. */
    public static final Web instant = new Web(new HttpClient());

    private final HttpClient client;

    public Web(HttpClient client) {
        this.client = client;
    }

    /**
     * For a contacts sync: the server may take long to match a large contact list, so replies are
     * awaited without a time limit.
     */
    public static Web contacts() {
        return new Web(new HttpClient(HttpClient.DEFAULT_CONNECTION_TIMEOUT, HttpClient.INDEFINITE_SO_TIMEOUT));
    }

    public Response get(String url) throws IOException, AccountLoggedOutException {
        checkSignedIn();
        return new Response(client.get(url));
    }

    public Response post(String url) throws IOException, AccountLoggedOutException {
        checkSignedIn();
        return new Response(client.post(null, url, null));
    }

    public Response post(String url, JSONObject json) throws IOException, AccountLoggedOutException {
        checkSignedIn();
        return new Response(client.postJson(json.toString(), url));
    }

    public Response post(String url, String contentType, String body) throws IOException, AccountLoggedOutException {
        checkSignedIn();
        return new Response(client.post(new StringEntity(body, "UTF-8"), url, contentType));
    }

    public Response delete(String url) throws IOException, AccountLoggedOutException {
        checkSignedIn();
        return new Response(client.delete(url, QikUtil.getDeviceId()));
    }

    private static void checkSignedIn() throws AccountLoggedOutException {
        if (!QikUtil.isSignedIn()) {
            throw new AccountLoggedOutException("signed out");
        }
    }

    public static class Response {

        private final int statusCode;

        private final String data;

        Response(HttpClient.Response response) {
            statusCode = response.getStatusCode();
            data = response.getData();
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getData() {
            return data;
        }
    }
}
