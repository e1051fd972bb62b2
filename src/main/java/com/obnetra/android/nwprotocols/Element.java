package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One typed, named value of a packet body. On the wire it is a u8 type, a u16 name and the value;
 * bit 0x80 of the type marks a 32-bit length field instead of a 16-bit one.
 */
public abstract class Element {
	protected int mType;
	protected int mName;

	public Element(int type, int name) {
		mType = type;
		mName = name;
	}

	public int getType() {
		return mType;
	}

	public int getName() {
		return mName;
	}

	/**
	 * @return bytes the element takes on the wire: type, name, length field and value
	 */
	public abstract int getPayloadSize();

	public abstract void write(DataOutputStream oStream) throws IOException;

	/**
	 * Value text for logs.
	 */
	public String str() {
		return toString();
	}

	@Override
	public int hashCode() {
		return 31 * mType + mName;
	}
}
