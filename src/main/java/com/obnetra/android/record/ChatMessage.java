package com.obnetra.android.record;

/**
 * A chat line for the camera screen: a viewer's comment, or a server message without a user.
 */
public class ChatMessage {

    /** who wrote it, or null for a message from the server */
    public final String user;
    public final String message;

    public ChatMessage(String user, String message) {
        this.user = user;
        this.message = message;
    }
}
