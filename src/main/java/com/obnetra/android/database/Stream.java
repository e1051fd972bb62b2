/*
 * Mutable record of a media stream. It holds the stream's ids and UUID, its local file, a live
 * flag, video and audio codec parameters with their auxiliary bytes, start-time fields and a
 * protocol code. The boxed Integer fields can be null; the primitive fields cannot.
 */
package com.obnetra.android.database;

public class Stream {

    public int streamId;

    public int shortId;

    public String streamUuid;

    public String streamFile;

    public boolean live;

    public int restoreCycles;

    public int videoCodec;

    public int width;

    public int height;

    public int angle;

    public byte[] videoAux;

    public int audioCodec;

    public Integer audioSampleRate;

    public Integer audioChannels;

    public byte[] audioAux;

    public long startTime;

    public Integer startTimeUTC;

    public Integer startRefId;

    public static final int PROTOCOL_CLIENT_PARSED = 1;

    public static final int PROTOCOL_SERVER_PARSED = 2;

    public static final int PROTOCOL_UPLOAD = 3;

    public static final int PROTOCOL_CLIENT_PARSED_POSTPONED = 4;

    /**
     * Holds one of the PROTOCOL_ constants above, values 1 to 4; nothing in this class enforces
     * that range.
     */
    public int protocol;

    public Stream() {
    }

    @Override
	public String toString() {
		// Lists only some of the fields; dimensions, the live flag, aux bytes, audio parameters
		// and protocol are left out.
		return "Stream{" +
                "streamId=" + streamId +
                ", shortId=" + shortId +
                ", streamUuid='" + streamUuid + '\'' +
                ", streamFile='" + streamFile + '\'' +
                ", restoreCycles=" + restoreCycles +
                ", videoCodec=" + videoCodec +
                ", audioCodec=" + audioCodec +
                ", startTime=" + startTime +
                '}';
	}

}
