/*
 * Frames the connection's socket bytes into Packet objects and hands each complete one to the
 * registered processor. Incoming bytes collect in _unparsed, and isReady fills it until the
 * current phase has enough. doWork then moves either a 12-byte header or a body of mToRead bytes
 * into _byteQueue and has ReturnMessageParser parse it. _readHeader switches between the two
 * phases, so init must run before isReady, and doWork only after isReady returned true.
 */
package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.utilities.QLog;
import com.obnetra.util.stat.Factor;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;

final class NetworkReader
{
	private ConnectionContext context;
	private static final String TAG = "NetworkReader";
	private ByteQueue _byteQueue = new ByteQueue();
	private byte[] _packetHeader = new byte[12];
	private boolean _readHeader = true;
	private ByteQueue _unparsed = new ByteQueue();
	/**
	 * Carries the header result into the body phase; its mToRead is the body length the next
	 * isReady waits for.
	 */
	private ParserResult _resultFromParser;
	private iNetworkReaderPacketProcessor _proc;
	public static interface iNetworkReaderPacketProcessor {
	public void onNetworkReaderPacketReady(Packet pkt);
	}

	public NetworkReader(iNetworkReaderPacketProcessor proc)
	{
		_proc = proc;
	}

	private void reset() {
		QLog.i(TAG, ("nr: reset"));
		_byteQueue = new ByteQueue();
		_unparsed = new ByteQueue();
		_readHeader = true;
		_resultFromParser = null;
	}

	public void init(ConnectionContext context) {
		QLog.i(TAG, ("nr: init"));
		this.context = context;
		this.reset();
	}

	/**
	 * Reads everything now available, and blocks for more while too little is buffered. It returns
	 * true once enough bytes are buffered for the next doWork step, false when the socket's read
	 * timeout passes first. The server closing the connection throws EOFException.
	 */
	public synchronized boolean isReady() throws IOException {
		while (true) {
			int aval = context.getSocketInput().available();
			// Bytes that have already arrived are drained without blocking; only when none are
			// available does the loop check whether enough is buffered.
			if (aval > 0) {
				byte[] data = new byte[aval];
				int actual_read = context.getSocketInput().read(data);
				Factor.edgeDataReceived.report(actual_read);
				_unparsed.write(data, 0, actual_read);
			} else {
				if (_readHeader) {
					if (_unparsed.available() >= 12) return true;
				} else {
					if (_unparsed.available() >= _resultFromParser.mToRead) return true;
				}
				// Blocking read of at most 4096 bytes. A negative count means the peer closed the
				// stream.
				byte[] data = new byte[4096];
				int actual_read;
				try {
					actual_read = context.getSocketInput().read(data);
				} catch (SocketTimeoutException e) {
					return false;
				}
				if (actual_read < 0) {
					throw new EOFException("server closed the connection");
				}
				Factor.edgeDataReceived.report(actual_read);
				_unparsed.write(data, 0, actual_read);
			}
		}
	}

	public synchronized void doWork() throws IOException {
		if (_readHeader) {
			_unparsed.read(_packetHeader, 0, _packetHeader.length);
			_unparsed.commitRead();
			_byteQueue.write(_packetHeader, 0, _packetHeader.length);
			_resultFromParser = ReturnMessageParser.parsePacket(_byteQueue);
			// 2: header parsed, body follows; 3: protocol error
			if (_resultFromParser.mResult == 2) {
				_readHeader = false;
			} else if (_resultFromParser.mResult == 3) {
				QLog.i(TAG, "ERROR: nw_reader: proto error");
				QLog.i(TAG, "ERROR: nw_reader: packet header dumped");
				throw new IOException("invalid server message");
			}
		} else {
			// Still the header result from the previous step, so the body length is known before
			// reading; the body lands after the header bytes in _byteQueue.
			byte[] data = new byte[_resultFromParser.mToRead];
			_unparsed.read(data, 0, data.length);
			_unparsed.commitRead();
			_byteQueue.write(data, 0, _resultFromParser.mToRead);
			_resultFromParser = null;
			_resultFromParser = ReturnMessageParser.parsePacket(_byteQueue);
			// 1: complete packet parsed
			if (_resultFromParser.mResult == 1) {
				_readHeader = true;
			} else {
				QLog.i(TAG, "ERROR: nw_reader: packet was not parsed");
				QLog.i(TAG, "ERROR: nw_reader: rest of packet dumped");
				throw new IOException("invalid server message");
			}
		}

		// Reached with result 1 after a body, or when a header alone parses as a complete packet.
		// In that case _readHeader stays true, so the next step reads another header.
		if (_resultFromParser.mResult == 1) {
			_proc.onNetworkReaderPacketReady(_resultFromParser.mPacket);
			_resultFromParser = null;
		}

	}

	/**
	 * Drops the context and processor; init restores a context but not the processor.
	 */
	public void close() {
		this.context = null;
		_proc = null;
	}
}
