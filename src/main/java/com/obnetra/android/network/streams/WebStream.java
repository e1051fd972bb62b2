/*
 * Asks the API whether a stream still exists by sending a GET for the stream's uuid under the
 * secure API host's "streams/" path. Only a not-found status makes the answer false; any other
 * status, including server errors, counts as present.
 */
package com.obnetra.android.network.streams;

import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.HttpClient;
import com.obnetra.android.utilities.QLog;

import java.io.IOException;

public class WebStream {

    private static final String TAG = WebStream.class.getSimpleName();

    private Hosts hosts;
    private HttpClient httpClient;
    private StreamMetadataImpl meta;

    public WebStream(Hosts hosts, HttpClient httpClient, StreamMetadataImpl meta) {
        this.hosts = hosts;
        this.httpClient = httpClient;
        this.meta = meta;
    }

    private String baseUrl() {
        return hosts.api2Secure() + "streams/";
    }

    public boolean isStreamOnWeb() {
        boolean isStreamOnWeb = true;
        try {

            HttpClient.Response response = httpClient.get(baseUrl() + meta.getUuid());
            QLog.d(TAG, "isStreamOnWeb status = " + response.getStatus());
            if (response.getStatus() == HttpClient.Status.NOT_FOUND) {
                isStreamOnWeb = false;
            }

            QLog.d(TAG, "isStreamOnWeb = " + isStreamOnWeb);
        } catch (IOException e) {
            QLog.e(TAG, "IO Exception in isStreamOnWeb()", e);
            // An I/O failure is reported the same way as a not-found reply, so callers cannot tell
            // the two apart.
            isStreamOnWeb = false;
        }

        return isStreamOnWeb;
    }
}
