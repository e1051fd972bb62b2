package com.obnetra.android.nwprotocols;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A message of the edge protocol: a 12-byte header followed by the body, a run of elements.
 * Header, big-endian: u16 application protocol, u16 opcode, s32 refId, u32 body length.
 */
public class Packet {
	public static final int HEADER_SIZE = 12;

	private int mApplicationProtocol;
	private int mOpcode;
	private int mRefId;
	private List<Element> mElements = new ArrayList<Element>();

	public Packet(int applicationProtocol, int opcode, int refId) {
		mApplicationProtocol = applicationProtocol;
		mOpcode = opcode;
		mRefId = refId;
	}

	public void addElement(Element element) {
		mElements.add(element);
	}

	/**
	 * Serializes the whole packet first and hands it to the stream in one write, under the
	 * stream's lock, so packets written from several threads never interleave.
	 */
	public void write(DataOutputStream oStream) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream(getLength());
		DataOutputStream bodyStream = new DataOutputStream(body);
		for (Element element : mElements) {
			element.write(bodyStream);
		}
		ByteArrayOutputStream whole = new ByteArrayOutputStream(HEADER_SIZE + body.size());
		DataOutputStream wholeStream = new DataOutputStream(whole);
		wholeStream.writeShort(mApplicationProtocol);
		wholeStream.writeShort(mOpcode);
		wholeStream.writeInt(mRefId);
		wholeStream.writeInt(body.size());
		body.writeTo(wholeStream);
		synchronized (oStream) {
			whole.writeTo(oStream);
			oStream.flush();
		}
	}

	public int getRefId() {
		return mRefId;
	}

	public void setRefId(int refId) {
		mRefId = refId;
	}

	public int getOpcode() {
		return mOpcode;
	}

	public int getApplicationProtocol() {
		return mApplicationProtocol;
	}

	public int getParamCount() {
		return mElements.size();
	}

	public List<Element> getElements() {
		return mElements;
	}

	/**
	 * @return body length: the sum of the elements' sizes
	 */
	public int getLength() {
		int length = 0;
		for (Element element : mElements) {
			length += element.getPayloadSize();
		}
		return length;
	}
}
