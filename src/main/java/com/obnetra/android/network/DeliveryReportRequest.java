/*
 * Tracks one outstanding delivery report request for a stream. The request counts as finished once
 * it is answered, or once five seconds by the shared Clock have passed since it was created.
 */
package com.obnetra.android.network;

import com.obnetra.android.database.Stream;
import com.obnetra.android.utilities.Clock;

/**
 * Represents a delivery report request.
 */
public class DeliveryReportRequest {

    private boolean isComplete;
    public static final int REQUEST_TIMEOUT = 5 * 1000;

    public DeliveryReportRequest(Stream stream) {
        this.stream = stream;
        startTime = Clock.getInstance().currentTimeMillis();
    }

    private Stream stream;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeliveryReportRequest that = (DeliveryReportRequest) o;

        // Equality and hash depend only on the stream, so two requests for the same stream match
        // whatever their start time or state.
        if (stream != null ? !stream.equals(that.stream) : that.stream != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return stream != null ? stream.hashCode() : 0;
    }

    private long startTime;

    public void complete() {
        isComplete = true;
    }

    public boolean isComplete() {
        long now = Clock.getInstance().currentTimeMillis();
        long elapsedTime = now - startTime;

        // Example: a request started at 1000 ms is still pending at 6000, where elapsed is exactly
        // 5000. At 6001 it counts as complete.
        return isComplete || elapsedTime > REQUEST_TIMEOUT;
    }
}
