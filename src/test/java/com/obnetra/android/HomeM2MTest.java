package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.TextView;

import com.obnetra.android.ui.controls.HomeButton;

@RunWith(RobolectricTestRunner.class)
public class HomeM2MTest {

	@Test
	public void launcherOpensHomeWithItsButtons() throws Exception {
		Activity home = StartApp.launch();
		assertTrue(home instanceof HomeM2M);
		assertTrue(QikApp.context() == home.getApplication());
		int[] ids = { R.id.home_video_chat, R.id.home_video_mail, R.id.home_gallery, R.id.home_camera, R.id.home_settings };
		String[] titles = { "Video chat", "Video mail", "Gallery", "Camera", "Settings" };
		for (int i = 0; i < ids.length; i++) {
			HomeButton button = (HomeButton) home.findViewById(ids[i]);
			assertEquals(titles[i], ((TextView) button.findViewById(R.id.title)).getText().toString());
		}
	}
}
