/*
 * Plain data holder for one message about a stream, holding stream identity, title, sender,
 * recipient, timing, read state and media links in public fields. The three-argument constructor
 * fills only stream UUID, title and sender. toString returns a fixed label and no field values.
 */
package com.obnetra.android.database;

public class Message {

    public static final int INCOMING_MESSAGE = 1;
    public static final int OUTGOING_MESSAGE = 2;

    public Message() {
    }

    @Override
	public String toString() {
		return "Message";
	}

    public Message(String uuid, String title, String sender) {
        this.streamUuid = uuid;
        this.title = title;
        this.sender = sender;
    }

    public int messageId;

    public int streamId;

    public String streamUuid;

    public String title;

    public String location;

    public String sharingLink;

    public String sender;

    public String recipientName;

    public String recipientPhone;

    public long date;

    public int isUnread;

    public String streamFile;

    public String vodUrl;

    public long lastUpdateTime;
}
