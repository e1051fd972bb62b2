package com.obnetra.android.utilities;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CursorUtilsTest {

	@Test
	public void buildsClausesWithQuotedEscapedValues() {
		assertEquals("sync1 = 'O''Brien' AND deleted = '0'",
				CursorUtils.where("sync1").eq("O'Brien").and("deleted").eq("0").toString());
		assertEquals("has_phone_number AND _id != 5", CursorUtils.where("has_phone_number").and("_id").noteq(5).toString());
		assertEquals("sync2 IN ('a', 'b''c') OR deleted = 1",
				CursorUtils.where("sync2").in(Arrays.asList("a", "b'c")).or("deleted").eq(1).toString());
	}
}
