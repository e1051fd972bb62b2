/*
 * Robolectric tests of the home screen. One launches the app the way the launcher does and checks
 * the five home buttons and their titles in order. The other has the StubServer announce a newer
 * version, then checks three things: the update offer appears after a resume, its positive button
 * opens the market page, and a later resume shows no new dialog.
 */
package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obnetra.android.ui.controls.HomeButton;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.stub.StubServer;

import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeM2MTest {

	@Test
	public void launcherOpensHomeWithItsButtons() throws Exception {
		Activity home = StartApp.launch();
		assertTrue(home instanceof HomeM2M);
		// QikApp must hand out the very application the launched activity runs in.
		assertTrue(QikApp.context() == home.getApplication());
		// ids and titles are paired by index, so a new button needs an entry at the same position
		// in both arrays.
		int[] ids = { R.id.home_video_chat, R.id.home_video_mail, R.id.home_gallery, R.id.home_camera, R.id.home_settings };
		String[] titles = { "Video chat", "Video mail", "Gallery", "Camera", "Settings" };
		for (int i = 0; i < ids.length; i++) {
			HomeButton button = (HomeButton) home.findViewById(ids[i]);
			assertEquals(titles[i], ((TextView) button.findViewById(R.id.title)).getText().toString());
		}
	}

	@Test
	public void anUpdateTheEdgeServerAnnouncesIsOfferedOnceAndOpensTheMarket() throws Exception {
		GalleryTest.useStubServer();
		StubServer.get().state.newestVersion = "99.0";
		try {
			QikPrefferences.setDeviceId(GalleryTest.signUp("update" + System.nanoTime()));
			ActivityController<HomeM2M> controller = Robolectric.buildActivity(HomeM2M.class).setup();
			HomeM2M home = controller.get();
			// Right after setup there is no dialog, because the server's announcement has not
			// reached the app yet.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			GalleryTest.startNetworkService(false);
			GalleryTest.goOnline();
			// Polls until QikApp holds an update URL, which shows that the announcement has
			// arrived.
			GalleryTest.await("announcement", () -> ((QikApp) home.getApplication()).getUpdateUrl() != null);
			// A pause/resume cycle lets the resumed home screen see the URL and show the offer.
			controller.pause().resume();
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(home.getString(R.string.update_available), shadowOf(offer).getMessage().toString());
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent market = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=" + home.getPackageName(), market.getDataString());

			controller.pause().resume();
			// assertSame shows that the second resume created no new offer dialog.
			assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// StubServer.get() state is shared, so it is reset here even when an assertion fails.
			StubServer.get().state.newestVersion = null;
			new GalleryTest().tearDown();
		}
	}
}
