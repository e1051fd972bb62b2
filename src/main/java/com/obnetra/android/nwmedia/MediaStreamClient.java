package com.obnetra.android.nwmedia;

import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.ShortElement;

/**
 * Builds the media packets (application protocol 7) of one started stream or file. The packet's
 * refId is the slice's refId; the server puts the slices together in refId order.
 */
public class MediaStreamClient {
	public static final int PROTOCOL_MOBILE_MEDIA = 7;
	public static final int OPCODE_AV_DATA = 0x01;
	public static final int OPCODE_FILE_DATA = 0x02;

	public static final int ELEMENT_PAYLOAD = 0x00;
	public static final int ELEMENT_TIMESTAMP_OFFSET = 0x01;
	public static final int ELEMENT_FLAGS = 0x02;
	public static final int ELEMENT_STREAM_ID = 0x10;

	public static final int FLAG_CONTAINS_AV = 0x01;
	public static final int FLAG_LAST = 0x02;

	private final int mStreamClientId;

	public MediaStreamClient(int streamClientId) {
		mStreamClientId = streamClientId;
	}

	/**
	 * A slice of a server-parsed (protocol 2) stream.
	 */
	public Packet createAVPacket(byte[] data, int offset, int size, int refId, boolean containsAV,
	                             boolean last, int timestampOffset) {
		Packet packet = getPacket(OPCODE_AV_DATA, data, offset, size, refId);
		packet.addElement(new IntegerElement(ELEMENT_TIMESTAMP_OFFSET, timestampOffset));
		packet.addElement(new ShortElement(ELEMENT_FLAGS,
				(containsAV ? FLAG_CONTAINS_AV : 0) | (last ? FLAG_LAST : 0)));
		return packet;
	}

	/**
	 * A slice of an uploaded file (protocol 3).
	 */
	public Packet getDataPacket(byte[] data, int offset, int size, int refId) {
		return getPacket(OPCODE_FILE_DATA, data, offset, size, refId);
	}

	private Packet getPacket(int opcode, byte[] data, int offset, int size, int refId) {
		Packet packet = new Packet(PROTOCOL_MOBILE_MEDIA, opcode, refId);
		packet.addElement(new ShortElement(ELEMENT_STREAM_ID, mStreamClientId));
		packet.addElement(new BlobElement(ELEMENT_PAYLOAD, data, offset, size));
		return packet;
	}
}
