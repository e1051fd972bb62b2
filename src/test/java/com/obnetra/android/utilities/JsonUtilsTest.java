package com.obnetra.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;

import com.obnetra.android.network.contacts.QikContact;
import com.obnetra.android.premium.VideoUploadOptions;

public class JsonUtilsTest {

	private static final String USER = "\"user\": {\"id\": \"7\", \"username\": \"ann\", \"safelink\": \"s\", \"first_name\": \"Ann\","
			+ " \"last_name\": \"Lee\", \"photo_url\": \"p\", \"thumbnail_url\": \"t\", \"m2m_capable\": true}";

	@Test
	public void bindsNestedObjectsInAnArray() throws JSONException {
		List<QikContact> contacts = JsonUtils.parse(QikContact.class,
				JsonUtils.jsonarray("[{\"client_id\": \"12\", " + USER + "}]"));
		assertEquals(1, contacts.size());
		assertEquals("12", contacts.get(0).clientId);
		assertEquals("Ann Lee", contacts.get(0).user.getFullName());
		assertTrue(contacts.get(0).user.m2mCapable);
	}

	@Test
	public void optionalFieldsMayBeMissingRequiredOnesMayNot() throws JSONException {
		VideoUploadOptions options = JsonUtils.parse(VideoUploadOptions.class, "{\"current_count\": 3, \"is_limited\": true}");
		assertEquals(Integer.valueOf(3), options.currentCount);
		assertEquals(Integer.valueOf(0), options.maxLimit);
		try {
			JsonUtils.parse(VideoUploadOptions.class, "{\"current_count\": 3, \"max_limit\": 10}");
			fail("is_limited is required");
		} catch (JSONException expected) {
		}
		try {
			JsonUtils.parse(QikContact.class, "{\"client_id\": \"12\", " + USER.replace("\"username\"", "\"name\"") + "}");
			fail("a nested object's required field is required too");
		} catch (JSONException expected) {
		}
	}
}
