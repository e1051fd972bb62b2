package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.Packet;

/**
 * Outcome of ReturnMessageParser.parsePacket. mResult: 1 = mPacket parsed and its bytes consumed;
 * 2 = incomplete, nothing consumed, mToRead more bytes needed (the body length once the header is
 * in); 3 = protocol error.
 */
class ParserResult {
	int mResult;
	int mToRead;
	Packet mPacket;

	ParserResult(int result, int toRead, Packet packet) {
		mResult = result;
		mToRead = toRead;
		mPacket = packet;
	}
}
