package com.obnetra.android.record.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the decoder configuration ("aux") of a recorded MP4 or 3GP file out of its 'moov' box:
 * moov/trak/mdia/minf/stbl/stsd, first sample entry of the video or sound track. That is the avcC
 * record for H.264, else the DecoderSpecificInfo of the esds box (MPEG-4 video, AAC).
 */
public class AuxDetector
{
	/**
	 * Bytes of a visual and of an audio sample entry between its box header and its child boxes
	 */
	private static final int VISUAL_ENTRY_FIELDS = 78;
	private static final int AUDIO_ENTRY_FIELDS = 28;

	/**
	 * @param moovOffset file offset of the 'moov' type, as BoxFinder finds it
	 * @return the video track's configuration, or null when there is none
	 */
	public byte[] getVideoAux(FileChannel fc, int moovOffset) throws IOException {
		return getAux(fc, moovOffset, "vide", VISUAL_ENTRY_FIELDS);
	}

	public byte[] getAudioAux(FileChannel fc, int moovOffset) throws IOException {
		return getAux(fc, moovOffset, "soun", AUDIO_ENTRY_FIELDS);
	}

	private byte[] getAux(FileChannel fc, int moovOffset, String handler, int entryFields) throws IOException {
		ByteBuffer size = ByteBuffer.allocate(4);
		fc.read(size, moovOffset - 4);
		byte[] moov = new byte[size.getInt(0)];
		fc.read(ByteBuffer.wrap(moov), moovOffset - 4);
		for (int trak = find(moov, 8, moov.length, "trak"); trak >= 0; trak = find(moov, trak + size(moov, trak), moov.length, "trak")) {
			int mdia = child(moov, trak, "mdia");
			// hdlr: box header, version and flags, pre_defined, then the handler type
			if (!handler.equals(type(moov, child(moov, mdia, "hdlr") + 16))) {
				continue;
			}
			int stsd = child(moov, child(moov, child(moov, mdia, "minf"), "stbl"), "stsd");
			// stsd: box header, version and flags, entry count, then the first sample entry
			int entry = stsd + 16;
			int end = entry + size(moov, entry);
			int avcC = find(moov, entry + 8 + entryFields, end, "avcC");
			if (avcC >= 0) {
				return Arrays.copyOfRange(moov, avcC + 8, avcC + size(moov, avcC));
			}
			int esds = find(moov, entry + 8 + entryFields, end, "esds");
			// esds: box header, version and flags, then the descriptors
			return esds < 0 ? null : decoderSpecificInfo(moov, esds + 12, esds + size(moov, esds));
		}
		return null;
	}

	/**
	 * Walks the ES_Descriptor down to its DecoderSpecificInfo (tag 5).
	 */
	private static byte[] decoderSpecificInfo(byte[] b, int pos, int end) {
		while (pos < end) {
			int tag = b[pos++];
			int length = 0;
			int next;
			do {
				next = b[pos++];
				length = (length << 7) | (next & 0x7f);
			} while ((next & 0x80) != 0);
			if (tag == 3) {
				// ES_Descriptor: ES_ID, flags, and the optional fields that the flags announce
				int flags = b[pos + 2];
				pos += 3 + ((flags & 0x80) != 0 ? 2 : 0);
				if ((flags & 0x40) != 0) {
					pos += 1 + (b[pos] & 0xff);
				}
				if ((flags & 0x20) != 0) {
					pos += 2;
				}
			} else if (tag == 4) {
				// DecoderConfigDescriptor: 13 bytes of fields, then its own descriptors
				pos += 13;
			} else if (tag == 5) {
				return Arrays.copyOfRange(b, pos, pos + length);
			} else {
				pos += length;
			}
		}
		return null;
	}

	/**
	 * @return offset of the first box of this type among the boxes in [from, to), or -1
	 */
	private static int find(byte[] b, int from, int to, String type) {
		for (int pos = from; pos + 8 <= to && size(b, pos) >= 8; pos += size(b, pos)) {
			if (type.equals(type(b, pos + 4))) {
				return pos;
			}
		}
		return -1;
	}

	private static int child(byte[] b, int box, String type) {
		return find(b, box + 8, box + size(b, box), type);
	}

	private static int size(byte[] b, int pos) {
		return ByteBuffer.wrap(b).getInt(pos);
	}

	private static String type(byte[] b, int pos) {
		return new String(b, pos, 4, StandardCharsets.US_ASCII);
	}
}
