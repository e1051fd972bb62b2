/*
 * Fetches premium capabilities from the secure API host. Requests are throttled by a static
 * timestamp that every instance shares. Within 2000 ms of the previous attempt, the stored copy is
 * returned instead of contacting the server. The asynchronous overload runs the fetch on a new
 * thread, saves any non-null result and delivers it to the listener on the UI thread. Failures are
 * only logged, and in that case the listener is never called.
 */
package com.obnetra.android.premium;

import android.app.Activity;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.HttpClient;
import com.obnetra.android.utilities.QLog;

import java.io.IOException;

import org.json.JSONException;

public class PremiumStatus {
    private static final String TAG = "PremiumStatus";

    private Hosts hosts;
    private HttpClient httpClient;

    /**
     * The starting value of 0 makes the first call's time gap huge, so it always reaches the
     * network.
     */
    private static long lastRequestedAt = 0;
    private static final long MIN_REQUEST_INTERVAL = 2000;

    public PremiumStatus(Hosts hosts, HttpClient httpClient) {
        this.hosts = hosts;
        this.httpClient = httpClient;
    }

    private String baseUrl() {
        return hosts.api2Secure();
    }

    public Capabilities capabilities() throws IOException, JSONException {
        long timeGap = System.currentTimeMillis() - lastRequestedAt;
        // For example, an attempt at 10000 ms and a call at 11500 ms give a gap of 1500, so the
        // cached value is returned, or null if nothing was ever saved.
        if (timeGap < MIN_REQUEST_INTERVAL) {
            return new PremiumStatusStorage(QikApp.context()).load();
        }

        Capabilities result = null;
        try {
            HttpClient.Response response = httpClient.get(baseUrl() + "capabilities");
            QLog.d(TAG, "Premium capabilities received: " + response.getData());

            result = Capabilities.build(response.getData());            
        } finally {
            // The timestamp is updated even when the request or parsing throws, so retries within
            // 2 s fall back to storage.
            lastRequestedAt = System.currentTimeMillis();
        }

        return result;
    }

    /**
     * Lets the next capabilities() call bypass the throttle.
     */
    public void resetRequestTime() {
        lastRequestedAt = 0;
    }

    public void capabilities(final Activity activity, final CapabilitiesListener listener) {
        new Thread() {
            public void run() {
                try {
                    final Capabilities capabilities = capabilities();
                    // Null comes from an empty cache; in that case nothing is saved and the
                    // listener is not called.
                    if (capabilities != null) {
                        new PremiumStatusStorage(activity).save(capabilities);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.onCapabilitiesUpdate(capabilities);
                            }
                        });
                    }
                } catch (IOException ioe) {
                    QLog.e(TAG, "Capabilities fetch failed", ioe);
                } catch (JSONException e) {
                    QLog.e(TAG, "Capabilities fetch failed", e);
                }
            }
        }.start();
    }
}
