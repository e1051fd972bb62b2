package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MapElement is one key/value pair (type 32). Its value is two complete elements, the key and then
 * the value, each named 0.
 */
public class MapElement extends Element {
	private Element mKey;
	private Element mValue;

	public MapElement(int name, Element key, Element value) {
		super(32, name);
		mKey = key;
		mValue = value;
	}

	public MapElement(int name, String key, String value) {
		this(name, new StringElement(0, key), new StringElement(0, value));
	}

	public Element getKey() {
		return mKey;
	}

	public Element getValue() {
		return mValue;
	}

	@Override
	public int getPayloadSize() {
		// type byte + name short + both inner elements
		return 1 + 2 + mKey.getPayloadSize() + mValue.getPayloadSize();
	}

	@Override
	public void write(DataOutputStream oStream) throws IOException {
		oStream.write(getType());
		oStream.writeShort(getName());
		mKey.write(oStream);
		mValue.write(oStream);
	}

	@Override
	public String toString() {
		return mKey.str() + "=" + mValue.str();
	}
}
