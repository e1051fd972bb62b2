package com.obnetra.android.nwprotocols;

import com.obnetra.android.utilities.QLog;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * StringElement is a variable length string encoded in UTF-8 format.
 */
public class StringElement extends Element {
	private String mValue;

	public StringElement(int name, String value) {
		// The type is chosen by the byte count that writeUTF would write (16 or 144).
		super((((value != null) && (utfLength(value) > 65535)) ? 144
				: 16), name);
		// null is stored as "", so the size and write paths never see null.
		mValue = (value != null ? value : "");
	}

	public boolean isLong() {
		return utfLength(mValue) > 65535;
	}

	/** Bytes of writeUTF's modified UTF-8: 1 for U+0001..U+007F, 2 up to U+07FF and for U+0000, else 3. */
	private static int utfLength(String s) {
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
		}
		return length;
	}

	@Override
	public String str() {
		return '\'' + mValue + '\'';
	}
	
	public String getValue() {
		return mValue;
	}

	@Override
	public int getPayloadSize() {
		try {
			// type byte + name short + length field (int when long, short otherwise) + UTF-8 bytes
			return (isLong() ? 1 + 2
					+ 4
					+ mValue.getBytes("UTF-8").length : 1 + 2
					+ 2 + utfLength(mValue));
		} catch (Exception e) {
			QLog.w("StringElement", "getPayloadSize() has thrown an exception", e);
		}
		// -1 signals that encoding failed.
		return -1;
	}
	
	@Override
	public void write(DataOutputStream oStream) throws IOException {
		oStream.write(getType());
		oStream.writeShort(getName());
		if (!isLong()) { // Short string
			// writeUTF emits a 2-byte length and then modified UTF-8, which fits in 65535 bytes here.
			oStream.writeUTF(mValue);
		} else { // Long string
			// writeUTF cannot encode more than 65535 bytes
			final byte[] utf = mValue.getBytes("UTF-8");
			final int len = utf.length;
			oStream.writeInt(len);
			oStream.write(utf, 0, len);
		}
	}
}
