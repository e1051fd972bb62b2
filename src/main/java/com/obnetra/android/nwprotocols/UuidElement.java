/*
 * Wraps a 128-bit UUID as a fixed-size element and writes it as a type byte, a 16-bit name and the
 * two 64-bit halves, most significant first. The value can come from a UUID, two longs, 16
 * big-endian bytes or 32 hex digits. toString returns the same 32-digit form that the string
 * constructor accepts. Equality compares type, name and value.
 */
package com.obnetra.android.nwprotocols;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * UuidElement carries a 128-bit UUID value.
 */
public class UuidElement extends Element {

	@Override
	public int getPayloadSize() {
		// type byte + name short + 16 bytes of UUID
		return 1 + 2 + 16;
	}

	protected UUID mValue;

	public UuidElement(int name, UUID value) {
		super(5, name);
		mValue = value;
	}

	public UuidElement(int name, long mostSigBits, long leastSigBits) {
		super(5, name);
		mValue = new UUID(mostSigBits, leastSigBits);
	}

	public UuidElement(int name, byte[] value) {
		super(5, name);
		long mostSigBits = 0;
		// Bytes are read big-endian: value[0] becomes the top byte of the high half and value[7]
		// its lowest. The array needs at least 16 bytes, or indexing throws.
		mostSigBits = ((((long)value[0])&0xFF) << 56) | ((((long)value[1])&0xFF) << 48) | ((((long)value[2])&0xFF) << 40) | ((((long)value[3])&0xFF) << 32) |
								((((long)value[4])&0xFF) << 24) | ((((long)value[5])&0xFF) << 16) | ((((long)value[6])&0xFF) << 8) | (((long)value[7])&0xFF);
		
		long leastisgBits = 0;
		leastisgBits = ((((long)value[8])&0xFF) << 56) | ((((long)value[9])&0xFF) << 48) | ((((long)value[10])&0xFF) << 40) | ((((long)value[11])&0xFF) << 32) |
								((((long)value[12])&0xFF) << 24) | ((((long)value[13])&0xFF) << 16) | ((((long)value[14])&0xFF) << 8) | (((long)value[15])&0xFF);
		
		mValue = new UUID(mostSigBits, leastisgBits);
	}

	/**
	 * @param name
	 * @param value 32 contiguous hex digits
	 */
	public UuidElement(int name, String value) throws IllegalArgumentException {
		super(5, name);
		
		if (value.length() != 32) {
			throw new IllegalArgumentException("Invalid UuidElement string: " + value);
		}
		
		try {
			// Each 8-digit chunk is at most 0xFFFFFFFF, so it decodes to a non-negative long.
			// Shifting the first chunk of each pair left by 32 rebuilds the 64-bit half.
			long mostSigBits1 = Long.decode("0x"+value.substring(0, 8));
			long mostSigBits2 = Long.decode("0x"+value.substring(8, 16));
			long leastisgBits1 = Long.decode("0x"+value.substring(16, 24));
			long leastisgBits2 = Long.decode("0x"+value.substring(24, 32));
	
			mValue = new UUID((mostSigBits1<<32) | mostSigBits2, (leastisgBits1<<32) | leastisgBits2);
		} catch(NumberFormatException nfe) {
			// Non-hex digits surface as IllegalArgumentException, the same exception the length
			// check throws.
			throw new IllegalArgumentException("Invalid UidElement string: " + value, nfe);
		}
	}

	public UUID getValue() {
		return mValue;
	}


	@Override
	public void write(DataOutputStream oStream) throws IOException {
		oStream.write(getType());
		oStream.writeShort(getName());
		oStream.writeLong(mValue.getMostSignificantBits());
		oStream.writeLong(mValue.getLeastSignificantBits());
	}


	@Override
	public String toString() {

		// The unsigned shift keeps sign bits out of the top part, so every part lies in
		// 0..0xFFFFFFFF. OR-ing with 0x100000000 adds a ninth hex digit that substring(1) then
		// drops, which keeps leading zeros: 0xAB becomes 1000000ab and then 000000ab.
		long mostSigBits1 = mValue.getMostSignificantBits() >>> 32;
		long mostSigBits2 = mValue.getMostSignificantBits() & 0xFFFFFFFFL;
		long leastisgBits1 = mValue.getLeastSignificantBits() >>> 32;
		long leastisgBits2 = mValue.getLeastSignificantBits() & 0xFFFFFFFFL;

		// each 32-bit part as exactly 8 zero-padded hex digits
		return 	Long.toHexString(0x100000000L|mostSigBits1).substring(1) +
		Long.toHexString(0x100000000L|mostSigBits2).substring(1) +
		Long.toHexString(0x100000000L|leastisgBits1).substring(1) +
		Long.toHexString(0x100000000L|leastisgBits2).substring(1);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// super.hashCode() contributes only when mValue is non-null; a null value hashes to 31.
		result = prime * result
		+ ((mValue == null) ? 0 : mValue.hashCode()+ super.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final UuidElement other = (UuidElement) obj;

		if (mType != other.mType) 
			return false;
		if (mName != other.mName) 
			return false;
		if (mValue == null) {
			if (other.mValue != null)
				return false;
		} else if (!mValue.equals(other.mValue))
			return false;

		return true;

	}
	
	public static void main(String[] args) {
		// Prints the standard hyphenated form next to this class's 32-digit form of the same UUID.
		UUID u = UUID.randomUUID();
		System.out.println("uuid="+u.toString());
		UuidElement e = new UuidElement(1, u);
		System.out.println("value="+e.toString());
	}

}
