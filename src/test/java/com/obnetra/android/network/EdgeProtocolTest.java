/*
 * Exercises the wire format and the reader of the network layer without a server. Packets are
 * written with Packet.write and read back through a ByteQueue and ReturnMessageParser.parsePacket.
 * The tests cover a conditional close-asset request and its incomplete reply as
 * ServerPacketHandler dispatches it, a long non-Latin string, and the parser's rejection of
 * malformed bytes. A last test has NetworkMonitor reassemble packets split across socket reads and
 * report the closed connection to its state machine.
 */
package com.obnetra.android.network;

import static org.junit.Assert.assertEquals;

import com.obnetra.android.network.sm.NetworkState;
import com.obnetra.android.network.sm.NetworkStateMachine;
import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EdgeProtocolTest {
	private static final String UUID = "0123456789abcdef00000000ffffffff";

	/**
	 * Serializes a packet into a byte array, as it would go onto the socket.
	 */
	private static byte[] bytes(Packet packet) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		packet.write(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	/**
	 * Feeds the whole array to a fresh queue at once, so parsePacket sees a complete buffer; the
	 * result carries the packet and a result code.
	 */
	private static ParserResult parse(byte[] bytes) {
		ByteQueue queue = new ByteQueue();
		queue.write(bytes, 0, bytes.length);
		return ReturnMessageParser.parsePacket(queue);
	}

	@Test
	public void deliveryReportRequestAndReplyCarryTheRle() throws Exception {
		// As the assertion below shows, the RLE built from 5, 0, 2, 1 comes back as the ranges 0
		// to 2 and 5 to 5, lowest first.
		Packet request = new SignallingClient().createCloseAssetConditionallyRequest(
				new UuidElement(17, UUID), ParsedRLE.fromIntArray(new int[] { 5, 0, 2, 1 }));
		request.setRefId(42);
		// The request is parsed back from its bytes, so the assertions check what goes on the wire
		// rather than the object as built.
		Packet sent = parse(bytes(request)).mPacket;
		assertEquals(5, sent.getApplicationProtocol());
		assertEquals(0x12, sent.getOpcode());
		assertEquals(42, sent.getRefId());
		assertEquals(UUID, sent.getElements().get(0).toString());
		assertEquals("Ref_Id BETWEEN 0 AND 2 OR Ref_Id BETWEEN 5 AND 5", ParsedRLE.parse(
				((BlobElement) sent.getElements().get(1)).getData()).getSQLCondition("Ref_Id"));

		// The server has refIds 0 and 1 only: ASSET_INCOMPLETE with its RLE.
		Packet reply = new Packet(5, 0x800C, 42);
		reply.addElement(new UuidElement(17, UUID));
		reply.addElement(new BlobElement(24, ParsedRLE.fromIntArray(new int[] { 0, 1 }).toBytes()));
		final List<String> calls = new ArrayList<String>();
		// A dynamic proxy implements every handler method by logging its name and arguments, so
		// the test sees exactly which callbacks the reply triggers and in what order.
		ServerPacketHandler.INetworkEventsHandler handler = (ServerPacketHandler.INetworkEventsHandler)
				Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { ServerPacketHandler.INetworkEventsHandler.class },
						(proxy, method, args) -> {
							// Arrays.deepToString prints a byte array argument as a list of
							// numbers, which is how the expected strings spell it.
							calls.add(method.getName() + Arrays.deepToString(args));
							return null;
						});
		new ServerPacketHandler(handler).onNetworkReaderPacketReady(parse(bytes(reply)).mPacket);
		// The reply yields one delivery report for the UUID, with 1 and the RLE bytes as the
		// handler receives them, followed by a success for refId 42.
		assertEquals(Arrays.asList("onDeliveryReport[" + UUID + ", 1, [0, 0, 0, 0, 0, 0, 0, 2]]",
				"onResOk[42]"), calls);
	}

	@Test
	public void aLongTextInANonLatinScriptIsSentWhole() throws Exception {
		// The text is 30000 copies of one non-Latin character, and it must come back equal after
		// write and parse.
		char[] text = new char[30000];
		Arrays.fill(text, '\u4E2D');
		Packet packet = new Packet(5, 0x8000, 3);
		packet.addElement(new StringElement(4, new String(text)));
		assertEquals(new String(text), ((StringElement) parse(bytes(packet)).mPacket.getElements().get(0)).getValue());
	}

	/**
	 * Both arrays must give result code 3 from parsePacket, so a bad header and a bad body are
	 * refused with the same code.
	 */
	@Test
	public void parserRejectsBadHeadersAndBodies() {
		// application protocol 9
		assertEquals(3, parse(new byte[] { 0, 9, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 }).mResult);
		// a string element whose length runs past the body
		assertEquals(3, parse(new byte[] { 0, 5, 0, 0, 0, 0, 0, 1, 0, 0, 0, 6, 16, 0, 3, 0, 9, 65 }).mResult);
	}

	@Test
	public void monitorReassemblesSplitPacketsAndReportsTheServerClosing() throws Exception {
		// A loopback server socket on a free port with backlog 1 gives a real connected pair: the
		// monitor reads from socket and the test writes to peer.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		Socket peer = server.accept();
		final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<Packet>();
		final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		// The state machine is overridden to record each event number, so no real state changes
		// run.
		NetworkStateMachine stateMachine = new NetworkStateMachine(null) {
			@Override
			public synchronized void onEvent(int evt, Object data) {
				events.add(evt);
			}
		};
		// The monitor reads on its own thread, passes each complete packet to packets.add, and
		// reports events to the state machine.
		new NetworkMonitor(new ConnectionContext(socket, new DataInputStream(socket.getInputStream()),
				new DataOutputStream(socket.getOutputStream())), packets::add, stateMachine).start();

		Packet big = new Packet(5, 0x8000, 7);
		big.addElement(new MapElement(6, "location_setting", "city"));
		// A 70000-byte blob makes the packet far longer than the 30000-byte middle write, so its
		// body has to be assembled from several reads.
		big.addElement(new BlobElement(24, new byte[70000]));
		byte[] first = bytes(big);
		OutputStream out = peer.getOutputStream();
		// header cut short, then the body in two parts, the second with the next packet
		out.write(first, 0, 5);
		out.flush();
		// The pauses give the monitor time to read each part on its own, so it really sees a
		// partial header and then a partial body.
		Thread.sleep(100);
		out.write(first, 5, 30000);
		out.flush();
		Thread.sleep(100);
		// The rest of the first packet and the whole second packet go in one write, so a single
		// read may end one packet and start the next.
		out.write(first, 30005, first.length - 30005);
		out.write(bytes(new Packet(5, 0x8000, 8)));
		out.flush();
		// Closing the peer ends the stream, which the monitor must report after it has delivered
		// both packets.
		peer.close();

		Packet packet = packets.poll(5, TimeUnit.SECONDS);
		assertEquals(7, packet.getRefId());
		assertEquals("city", ((StringElement) ((MapElement) packet.getElements().get(0)).getValue()).getValue());
		assertEquals(70000, ((BlobElement) packet.getElements().get(1)).getDataSize());
		assertEquals(8, packets.poll(5, TimeUnit.SECONDS).getRefId());
		// NetworkState.ERROR is the event expected once the server side has closed.
		assertEquals(Integer.valueOf(NetworkState.ERROR), events.poll(5, TimeUnit.SECONDS));
		socket.close();
		server.close();
	}
}
