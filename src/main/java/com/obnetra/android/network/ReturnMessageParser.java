/*
 * Parsing runs in two layers around the queue's tentative read cursor. parsePacket reads the
 * header (unsigned-short protocol, unsigned-short opcode, int refId, int length) and waits until
 * the whole body is queued. Only then does it commit the read, so an incomplete packet stays
 * queued and the next call starts again at its header. parseElements decodes a body by calling
 * readElement until no bytes remain, and readBytes bounds each length-prefixed value by what is
 * left.
 */
package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.utilities.QLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Cuts edge packets out of a ByteQueue and turns their bodies back into elements.
 */
public class ReturnMessageParser {
	private static final String TAG = "ReturnMessageParser";
	/** highest application protocol (8, mobile query) */
	private static final int MAX_PROTOCOL = 8;
	private static final int MAX_BODY_LENGTH = 16 * 1024 * 1024;

	/**
	 * Parses one packet from the head of the queue. Only a complete packet is consumed; an
	 * incomplete one is left in the queue and mToRead says how many bytes are still missing.
	 */
	public static ParserResult parsePacket(ByteQueue queue) {
		byte[] header = new byte[Packet.HEADER_SIZE];
		int count = queue.read(header, 0, header.length);
		if (count < header.length) {
			// Hands back the partial header, so it is read again whole once more bytes arrive.
			queue.rollback();
			return new ParserResult(2, header.length - count, null);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
		try {
			int protocol = in.readUnsignedShort();
			int opcode = in.readUnsignedShort();
			int refId = in.readInt();
			int length = in.readInt();
			// The length cap keeps a corrupt header from allocating a huge body array.
			if (protocol > MAX_PROTOCOL || length < 0 || length > MAX_BODY_LENGTH) {
				QLog.w(TAG, "bad header: protocol " + protocol + ", length " + length);
				return new ParserResult(3, 0, null);
			}
			// After the header read, available() counts only bytes past the header: length 100
			// with 60 queued gives mToRead 40, and the header is rolled back.
			if (queue.available() < length) {
				int missing = length - queue.available();
				queue.rollback();
				return new ParserResult(2, missing, null);
			}
			byte[] body = new byte[length];
			queue.read(body, 0, length);
			// Drops header and body together; the body is consumed even if its elements then fail
			// to parse.
			queue.commitRead();
			Packet packet = new Packet(protocol, opcode, refId);
			if (!parseElements(packet.getElements(), body)) {
				return new ParserResult(3, 0, null);
			}
			return new ParserResult(1, 0, packet);
		} catch (IOException e) {
			return new ParserResult(3, 0, null);
		}
	}

	/**
	 * Parses elements from all that is left in the queue, which is consumed.
	 *
	 * @return false if the bytes do not form whole elements
	 */
	public static boolean parsePayload(List<Element> elements, ByteQueue queue) {
		// Takes every remaining byte, so the caller must queue exactly one payload.
		byte[] payload = new byte[queue.available()];
		queue.read(payload, 0, payload.length);
		queue.commitRead();
		return parseElements(elements, payload);
	}

	private static boolean parseElements(List<Element> elements, byte[] bytes) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			while (in.available() > 0) {
				elements.add(readElement(in));
			}
			return true;
		} catch (IOException e) {
			QLog.w(TAG, "malformed payload: " + e);
			return false;
		}
	}

	/**
	 * Type 16 uses a 2-byte length and modified UTF-8, while 144 uses an int length and standard
	 * UTF-8. Type 17 blobs have a 2-byte length and 145 blobs an int length. A map (32) reads its
	 * key and then its value recursively.
	 */
	private static Element readElement(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		int name = in.readUnsignedShort();
		switch (type) {
			case 2:
				return new ShortElement(name, in.readUnsignedShort());
			case 3:
				return new IntegerElement(name, in.readInt());
			case 5:
				return new UuidElement(name, in.readLong(), in.readLong());
			case 16:
				return new StringElement(name, in.readUTF());
			case 144:
				return new StringElement(name, new String(readBytes(in, in.readInt()), "UTF-8"));
			case 17:
				return new BlobElement(name, readBytes(in, in.readUnsignedShort()));
			case 145:
				return new BlobElement(name, readBytes(in, in.readInt()));
			case 32:
				return new MapElement(name, readElement(in), readElement(in));
			default:
				throw new IOException("unknown element type " + type);
		}
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		// On a byte-array stream, available() is exactly the bytes left, so a negative or
		// oversized length fails before allocating.
		if (length < 0 || length > in.available()) {
			throw new IOException("element length " + length + " exceeds the body");
		}
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}
}
