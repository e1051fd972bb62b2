/*
 * Wraps an unsigned 16-bit value as element type 2 and always writes a fixed 5 bytes: the type,
 * the name, then the value.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ShortElement carries an unsigned 16-bit value (type 2).
 */
public class ShortElement extends Element {
	private int mValue;

	public ShortElement(int name, int value) {
		super(2, name);
		// The mask keeps the stored value in 0..65535, so getValue and toString match the two
		// bytes that writeShort sends. For example, -1 is kept as 65535 and 70000 as 4464.
		mValue = value & 0xFFFF;
	}

	public int getValue() {
		return mValue;
	}

	@Override
	public int getPayloadSize() {
		// type byte + name short + value short
		return 1 + 2 + 2;
	}

	@Override
	public void write(DataOutputStream oStream) throws IOException {
		oStream.write(getType());
		oStream.writeShort(getName());
		oStream.writeShort(mValue);
	}

	@Override
	public String toString() {
		return Integer.toString(mValue);
	}
}
