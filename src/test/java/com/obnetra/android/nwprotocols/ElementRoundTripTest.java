/*
 * Checks that each element type written with Element.write parses back through
 * ReturnMessageParser.parsePayload with the same type, name and value. roundTrip also requires
 * getPayloadSize to add up to the bytes write produced, so the size an element reports agrees with
 * what it sends. A second test has long strings and blobs come back with other type numbers, while
 * a short string written after them still parses.
 */
package com.obnetra.android.nwprotocols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnetra.android.network.ByteQueue;
import com.obnetra.android.network.ReturnMessageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ElementRoundTripTest {

	/** Writes the elements, checks the written size against getPayloadSize, parses them back. */
	private static List<Element> roundTrip(Element... elements) throws Exception {
		// An element whose reported size differs from its written bytes fails the size assertion,
		// before any parsing is tried.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int size = 0;
		for (Element element : elements) {
			element.write(out);
			size += element.getPayloadSize();
		}
		assertEquals(size, bytes.size());
		ByteQueue queue = new ByteQueue();
		queue.write(bytes.toByteArray(), 0, bytes.size());
		List<Element> parsed = new ArrayList<Element>();
		// parsePayload must read the whole queue as elements and return true.
		assertTrue(ReturnMessageParser.parsePayload(parsed, queue));
		assertEquals(elements.length, parsed.size());
		for (int i = 0; i < elements.length; i++) {
			assertEquals(elements[i].getType(), parsed.get(i).getType());
			assertEquals(elements[i].getName(), parsed.get(i).getName());
		}
		return parsed;
	}

	@Test
	public void everyElementTypeComesBackAsWritten() throws Exception {
		UUID uuid = UUID.randomUUID();
		byte[] slice = { 9, 1, 2, 3, 9 };
		// Covers each element class once, including a blob slice, a null blob and a map with
		// string key and value.
		List<Element> parsed = roundTrip(
				new ShortElement(27, 65535),
				new IntegerElement(18, -5),
				new UuidElement(17, uuid),
				new StringElement(3, "v1 \u00e9\u4e2d"),
				new BlobElement(24, slice, 1, 3),
				// Null data is an empty blob, not a missing length.
				new BlobElement(24, null),
				new MapElement(6, new StringElement(0, "method"), new StringElement(0, "get_user_info")));
		// 65535 must come back as 65535, so the value is read unsigned.
		assertEquals(65535, ((ShortElement) parsed.get(0)).getValue());
		assertEquals(-5, ((IntegerElement) parsed.get(1)).getValue());
		assertEquals(uuid, ((UuidElement) parsed.get(2)).getValue());
		assertEquals("v1 \u00e9\u4e2d", ((StringElement) parsed.get(3)).getValue());
		// Offset 1 and length 3 write only bytes 1, 2 and 3 of the slice, dropping the 9 at each
		// end.
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((BlobElement) parsed.get(4)).getData());
		assertEquals(0, ((BlobElement) parsed.get(5)).getDataSize());
		MapElement map = (MapElement) parsed.get(6);
		assertEquals("method", ((StringElement) map.getKey()).getValue());
		assertEquals("get_user_info", ((StringElement) map.getValue()).getValue());
	}

	@Test
	public void longStringsAndBlobsTakeTheThirtyTwoBitLength() throws Exception {
		char[] chars = new char[70000];
		Arrays.fill(chars, 'x');
		String text = new String(chars);
		byte[] data = new byte[70000];
		// Setting the last byte catches a blob that is cut short or padded with zeros.
		data[69999] = 7;
		List<Element> parsed = roundTrip(new StringElement(1, text), new BlobElement(0, data),
				new StringElement(2, "short"));
		// The long string and the blob report types 144 and 145; roundTrip has already checked
		// that these match the elements before writing.
		assertEquals(144, parsed.get(0).getType());
		assertEquals(text, ((StringElement) parsed.get(0)).getValue());
		assertEquals(145, parsed.get(1).getType());
		assertArrayEquals(data, ((BlobElement) parsed.get(1)).getData());
		assertEquals("short", ((StringElement) parsed.get(2)).getValue());
	}
}
