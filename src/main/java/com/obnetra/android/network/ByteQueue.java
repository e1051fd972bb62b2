package com.obnetra.android.network;

/**
 * A growing FIFO of bytes. Reads are tentative: commitRead drops what was read so far, rollback
 * hands it back for the next read.
 */
public class ByteQueue {
	private byte[] mBuffer = new byte[4096];
	/** first byte not yet committed */
	private int mStart;
	/** next byte to read */
	private int mRead;
	/** end of the written bytes */
	private int mEnd;

	public void write(byte[] data, int off, int len) {
		if (mEnd + len > mBuffer.length) {
			int kept = mEnd - mStart;
			byte[] buffer = (kept + len > mBuffer.length)
					? new byte[Math.max(2 * mBuffer.length, kept + len)] : mBuffer;
			System.arraycopy(mBuffer, mStart, buffer, 0, kept);
			mBuffer = buffer;
			mRead -= mStart;
			mEnd = kept;
			mStart = 0;
		}
		System.arraycopy(data, off, mBuffer, mEnd, len);
		mEnd += len;
	}

	/**
	 * @return number of bytes copied, at most len
	 */
	public int read(byte[] data, int off, int len) {
		int count = Math.min(len, mEnd - mRead);
		System.arraycopy(mBuffer, mRead, data, off, count);
		mRead += count;
		return count;
	}

	public void commitRead() {
		mStart = mRead;
	}

	public void rollback() {
		mRead = mStart;
	}

	/**
	 * @return bytes left to read
	 */
	public int available() {
		return mEnd - mRead;
	}
}
