/*
 * Wraps a signed 32-bit value as element type 3 and always writes a fixed 7 bytes: the type, the
 * name, then the big-endian int.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IntegerElement carries a signed 32-bit value (type 3).
 */
public class IntegerElement extends Element {
	private int mValue;

	public IntegerElement(int name, int value) {
		super(3, name);
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	@Override
	public int getPayloadSize() {
		// type byte + name short + value int
		return 1 + 2 + 4;
	}

	@Override
	public void write(DataOutputStream oStream) throws IOException {
		// DataOutputStream.write keeps only the low 8 bits, so the type has to fit in one byte.
		oStream.write(getType());
		oStream.writeShort(getName());
		oStream.writeInt(mValue);
	}

	@Override
	public String toString() {
		return Integer.toString(mValue);
	}
}
