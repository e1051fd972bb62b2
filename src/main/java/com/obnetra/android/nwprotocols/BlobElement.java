/*
 * Holds a byte range (array, start offset and length) and writes it as a tagged element: a type
 * byte, a 16-bit name, a length field and then the bytes. A range over 65535 bytes uses type 145
 * with a 4-byte length. A smaller one uses type 17 with a 2-byte length.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * BlobElement is a variable-size block of data.
 */
public class BlobElement extends Element {
	protected int mPos = 0;
	protected int mDataSize;
	private byte[] mData;

	public BlobElement(int name) {
		super(17, name);
		mDataSize = 0;
	}

	public BlobElement(int name, byte[] data) {
		// 65535 is the largest length a 2-byte field can hold, so larger data needs the long form.
		super((data != null && data.length > 65535) ? 145
				: 17, name);
		mData = data;
		mDataSize = (mData != null ? mData.length : 0);
	}

	public BlobElement(int name, byte[] data, int dataSize) {
		super((data != null && dataSize > 65535) ? 145
				: 17, name);
		mData = data;
		mDataSize = (mData != null ? dataSize : 0);
	}
	
	public BlobElement(int name, byte[] data, int pos, int dataSize) {
		super((data != null && dataSize > 65535) ? 145
				: 17, name);
		mData = data;
		mDataSize = (mData != null ? dataSize : 0);
		mPos = pos;
	}

	public boolean isLong() {
		return (mData == null) ? false : (mDataSize > 65535);
	}

	/**
	 * Example: 100 bytes of data give 1+2+2+100 = 105; 70000 bytes give 1+2+4+70000 = 70007.
	 */
	@Override
	public int getPayloadSize() {
		// type byte + name short + size field (int when long, short otherwise) + data
		return (isLong() ? (1 + 2 + 4 + mDataSize)
							: 	(1 + 2 + 2 + mDataSize)
				);
	}

	@Override
	public void write(DataOutputStream oStream) throws IOException {
		// The type byte written here follows the current size through isLong, so it stays correct
		// after setData changes the length.
		if (isLong()) {
			oStream.write(145);
			oStream.writeShort(mName);
			if (mData != null) {
				oStream.writeInt(mDataSize);
				oStream.write(mData, mPos, mDataSize);
			}
		} else {
			oStream.write(17);
			oStream.writeShort(mName);
			// Null data goes out as a zero length, as getPayloadSize counts it.
			oStream.writeShort(mDataSize);
			if (mData != null) {
				oStream.write(mData, mPos, mDataSize);
			}
		}
	}

	public byte[] getData() {
		return mData;
	}
	
	public int getDataSize() {
	    return mDataSize;
	}

	public void setData(byte[] data, int pos, int dataSize) {
		// Clamps the length to what the array holds after pos. With a 10-byte array and pos 4,
		// dataSize 8 becomes 6; with pos 12 it would be -2, so it is clamped to 0.
		if (data.length < pos + dataSize) {
			if ((dataSize = data.length - pos) < 0)
				dataSize = 0;
		}
		mData = data;
		mPos = pos;
		mDataSize = dataSize;
		
	}
}
