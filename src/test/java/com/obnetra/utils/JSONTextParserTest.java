package com.obnetra.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class JSONTextParserTest {

	@Test
	public void keepsAnUnfinishedObjectForTheNextChunk() throws Exception {
		JSONTextParser parser = new JSONTextParser();
		List<JSONObject> first = parser.parse("{\"command\":\"ping\"}\n{\"command\":\"presence\",\"text\":\"a } \\\" {\",");
		assertEquals(1, first.size());
		assertEquals("ping", first.get(0).getString("command"));

		List<JSONObject> second = parser.parse("\"user\":{\"id\":1}}{\"command\":\"dis");
		assertEquals(1, second.size());
		assertEquals("a } \" {", second.get(0).getString("text"));
		assertEquals(1, second.get(0).getJSONObject("user").getInt("id"));

		assertEquals("disconnect", parser.parse("connect\"}").get(0).getString("command"));
	}
}
