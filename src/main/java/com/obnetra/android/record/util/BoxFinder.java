/*
 * Scans a file channel for a byte signature and returns the absolute offset where the signature
 * starts, or -1 if it is not found. The file is read in fixed-size chunks starting at a given
 * offset, and each byte is fed to a streaming matcher. The matcher keeps its partial match between
 * chunks, so a signature split across two reads is still found. An optional second scan covers the
 * region before the start offset. A separate helper reads the single byte just before an offset
 * and then restores the channel position.
 */
package com.obnetra.android.record.util;

import com.obnetra.android.utilities.QLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BoxFinder
{
	private static final String TAG = BoxFinder.class.getSimpleName();

	private int bufferCapacity = 32768;


	/**
	 * Counts how many leading header bytes match the latest input, and stops advancing once the
	 * whole header has matched.
	 */
	private static class HeaderMatcher {
		int position = 0;
		byte[] header;

		public HeaderMatcher(byte[] header) {
			this.header = header;
		}

		public boolean addByte(byte b) {
			if (position < header.length) {
				if (header[position] == b) {
					position ++;
					return true;
				}
				else {
					// The byte that breaks a partial match may end a shorter prefix of the header.
					position = fallback(position, b);
					return false;
				}
			}
			else
				return false;
		}

		public boolean isMatched() {
			return position == header.length;
		}

		/**
		 * Picks the largest k for which the first k header bytes equal the last k-1 matched bytes
		 * followed by b. For example, with header "aab", 2 bytes matched and b = 'a', k stays 2,
		 * so the input "aaab" still matches.
		 */
		private int fallback(int matched, byte b) {
			for (int k = matched; k > 0; k--) {
				if (header[k - 1] != b) continue;
				int i = 0;
				while (i < k - 1 && header[i] == header[matched - k + 1 + i]) i++;
				if (i == k - 1) return k;
			}
			return 0;
		}
	}



	public BoxFinder() {}

	public BoxFinder(int bCapacity) {
		bufferCapacity = bCapacity;
	}

	public int findBoxOffset(FileChannel fc, byte[] header) {
		return findBoxOffset(fc, header, 0, Integer.MAX_VALUE, false);
	}


	public int findBoxOffset(FileChannel fc, byte[] header, int offsetMin, int offsetMax, boolean secondPass) {
		HeaderMatcher matcher = new HeaderMatcher(header);
		ByteBuffer bb = ByteBuffer.allocate(bufferCapacity);
		int iterationCounter = 0;
		int bytesRead = 0;

		QLog.d(TAG, "Looking for box offset: " + new String(header));

		try {
			while (true) {
				QLog.d(TAG, "============ Entering the main cycle, iteration " + iterationCounter);
				bb.clear();
				int currentOffset = bufferCapacity * iterationCounter + offsetMin;
				if ( currentOffset >= offsetMax ) break;
				bytesRead = fc.read(bb, currentOffset);

				QLog.d(TAG, "Bytes read: " + bytesRead);

				byte[] arr = bb.array();
				int j;
				for ( j = 0; j < bytesRead; j ++) {
					matcher.addByte(arr[j]);
					if ( matcher.isMatched() ) {
						QLog.d(TAG, "MATCHED!");
						// Converts the index of the last header byte into the offset of the first.
						// A chunk at 32768 with j = 10 and a 4-byte header gives 32775.
						return currentOffset + j - header.length + 1;
					}
				}

				iterationCounter ++;
				// A read at or past end of file returns -1 and ends the scan.
				if ( bytesRead <= 0 ) break;
			}

			// not found in [offsetMin, offsetMax): search the part before offsetMin
			if ( offsetMin != 0 && secondPass ) {
				// Starts with a fresh matcher and passes false, so the search recurses at most
				// once.
				return findBoxOffset(fc, header, 0, offsetMin, false);
			}
		} catch (IOException ex) {
			QLog.e(TAG, "Exception", ex);
		}

		return -1;
	}


	public boolean is64Bit(FileChannel fc, int msgHdrOffset) {
		boolean is64bit = false;
		ByteBuffer b64Buffer = ByteBuffer.allocate(1);
		QLog.d(TAG, "Determining 64 bit mp4");

		try {
			long posCache = fc.position();
			fc.position(msgHdrOffset - 1); // 1 byte before msg_header_offset
			fc.read(b64Buffer);

			fc.position(posCache);

			// A read at end of file leaves the byte at 0, so the result is false, as it also is
			// after any caught exception.
			is64bit = b64Buffer.get(0) == (byte) 1;
			QLog.v(TAG, "64 bit mp4: " + is64bit);
		}
		catch (RuntimeException ex) {
			QLog.e(TAG, "Exception", ex);
		} catch (IOException ex) {
			QLog.e(TAG, "Exception", ex);
		}
		return is64bit;
	}


}
