package com.obnetra.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;

import com.obnetra.android.QikApp;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumStatusStorage;

@RunWith(RobolectricTestRunner.class)
public class QikUtilTest {

	@Test
	public void premiumGatesDenyWhenNothingIsStored() {
		assertFalse(QikUtil.isComposingVideoMailAllowed());
		assertTrue(QikUtil.isLimited());
		assertEquals(0, QikUtil.getUploadsLeft());
		assertFalse(QikUtil.isHDRecordingAllowed());
		assertFalse(QikUtil.isCameraRollUsageAllowed());
	}

	@Test
	public void premiumGatesFollowTheStoredCapabilities() throws Exception {
		new PremiumStatusStorage(QikApp.context()).save(Capabilities.build("{\"video_mail\":true,\"camera_roll_usage\":false,"
				+ "\"video_upload_options\":{\"current_count\":3,\"is_limited\":true,\"max_limit\":5}}"));
		assertTrue(QikUtil.isComposingVideoMailAllowed());
		assertFalse(QikUtil.isCameraRollUsageAllowed());
		assertTrue(QikUtil.isLimited());
		assertEquals(2, QikUtil.getUploadsLeft());
		assertEquals(3, QikUtil.getUploadsCurrentCount());
	}

	@Test
	public void signedInFollowsTheDeviceId() {
		assertFalse(QikUtil.isSignedIn());
		assertEquals("", QikUtil.getUsername());
		QikPrefferences.setDeviceId("device-1");
		assertTrue(QikUtil.isSignedIn(QikApp.context()));
		QikUtil.dropDeviceId();
		assertFalse(QikUtil.isSignedIn());
	}

	@Test
	public void sharedPreferencesAreTheFileThePreferenceScreensWrite() {
		Context context = QikApp.context();
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putString("traceduration", "30").commit();
		assertEquals("30", QikUtil.getSharedPreferences().getString("traceduration", null));
		QikUtil.clearSharedPreferences();
		assertFalse(QikUtil.getSharedPreferences().contains("traceduration"));
	}
}
