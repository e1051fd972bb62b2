/*
 * Defines the events that NetworkEventDispatcher hands to its listeners. Each subclass reports a
 * NetworkEvents value through type() and carries its payload in public final fields. SimpleEvent
 * and TextEvent take their type from the caller, while the other subclasses always return one
 * fixed type. SimpleEvent, TextEvent and Uploading have private constructors, so the static
 * factories are the only way to create them.
 */
package com.obnetra.android.network;

import com.obnetra.android.database.DB;
import com.obnetra.android.network.NetworkEventDispatcher.NetworkEvents;
import com.obnetra.android.utilities.CollectionUtils.Pair;

import java.util.Set;

public abstract class NetworkEvent {


    /**
     * Returns only the type name, so payload fields do not show in the text.
     */
    @Override
    public String toString() {
        return type().toString();
    }

    public static NetworkEvent createSimpleEvent(NetworkEvents type) {
        return new SimpleEvent(type);
    }

    public static NetworkEvent createTextEvent(NetworkEvents type, String msg) {
        return new TextEvent(type, msg);
    }

    public static NetworkEvent createUpdateEvent(String url, String newVersion, boolean mandatory) {
        return new UpdateAvailable(url, newVersion, mandatory);
    }

    public static NetworkEvent createUploadStartedEvent(Set<Integer> pendingStreams) {
        return new UploadStarted(pendingStreams);
    }

    /**
     * The payload is the database's upload status for streamId, read at the moment the event is
     * created.
     */
    public static NetworkEvent createUploadingEvent(int streamId, boolean uploading) {
        return new Uploading(DB.getInstance().getStreamUploadingStatus(streamId));
    }

    public static NetworkEvent createTwitterLoginEvent(boolean success, String msg) {
        return new TwitterLogin(success, msg);
    }

    public static NetworkEvent createNetworkAvailabilityEvent(String name, boolean available) {
        return new NetworkAvailability(name, available);
    }

    public abstract NetworkEvents type();

    public static class SimpleEvent extends NetworkEvent {
        private final NetworkEvents type;

        private SimpleEvent(NetworkEvents type) {
            this.type = type;
        }

        @Override
        public NetworkEvents type() {
            return type;
        }
    }

    public static class Uploading extends NetworkEvent {
        public final Pair<Integer, Integer> uploadingStreams;

        private Uploading(Pair<Integer, Integer> streams) {
            this.uploadingStreams = streams;
        }

        @Override
        public NetworkEvents type() {
            return NetworkEvents.UPLOADING;
        }
    }

    public static class UploadStarted extends NetworkEvent {
        public final Set<Integer> pendingIds;

        public UploadStarted(Set<Integer> pending) {
            this.pendingIds = pending;
        }

        @Override
        public NetworkEvents type() {
            return NetworkEvents.UPLOAD_STARTED;
        }
    }

    /**
     * The constructor is package-private so that NetworkEventDispatcher.pushUpdate can build this
     * event directly.
     */
    public static class UpdateAvailable extends NetworkEvent {
        public final String url;
        public final String version;
        public final boolean required;

        UpdateAvailable(String url, String version, boolean required) {
            this.version = version;
            this.url = url;
            this.required = required;
        }

        @Override
        public NetworkEvents type() {
            return NetworkEvents.UPDATE_AVALABLE;
        }
    }

    /**
     * Carries any NetworkEvents type chosen by the caller, together with a message string.
     */
    public static class TextEvent extends NetworkEvent {
        public final String msg;

        private final NetworkEvents type;

        private TextEvent(NetworkEvents type, String msg) {
            this.type = type;
            this.msg = msg;
        }

        @Override
        public NetworkEvents type() {
            return type;
        }
    }


    public static class TwitterLogin extends NetworkEvent {
        public final boolean success;
        public final String msg;

        public TwitterLogin(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }

        @Override
        public NetworkEvents type() {
            return NetworkEvents.TWITTER_LOGIN;
        }
    }

    public static class NetworkAvailability extends NetworkEvent {
        public final boolean isAvailable;
        public final String networkName;

        public NetworkAvailability(String name, boolean available) {
            this.isAvailable = available;
            this.networkName = name;
        }

        @Override
        public NetworkEvents type() {
            return NetworkEvents.NETWORK_AVAILABILITY;
        }
    }
}
