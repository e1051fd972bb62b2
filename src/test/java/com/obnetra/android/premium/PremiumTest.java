/*
 * Tests the premium flow against the stub server. It covers parsing of the capability JSON and of
 * its stored copy, and the offers page opened in PremiumScreen's WebView with a fetched token set
 * as a cookie. It also covers the buy link with tracking parameters, the unpaid result page and
 * BACK navigation. On the paid path, success shows only once refreshed capabilities lift the
 * limits. Each test starts with a new limited account created over HTTP and signed in on this
 * device. WebView callbacks are driven through Robolectric shadows, and await idles the main
 * looper between polls so that posted work runs.
 */
package com.obnetra.android.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnetra.android.GalleryTest;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.State;
import com.obnetra.stub.StubServer;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	/**
	 * Set in setUp from the stub's HTTP port and used to build localhost URLs.
	 */
	private static int httpPort;
	private String user;

	@Before
	public void setUp() throws Exception {
		httpPort = GalleryTest.useStubServer();
		// A new account, as the sign-up screen makes it: limited.
		user = "p" + System.nanoTime();
		// Posts the new account as JSON; the reply is the response body.
		String reply = http("POST", "http://localhost:" + httpPort + "/api2/users", null,
				"{\"username\":\"" + user + "\",\"password\":\"pw\",\"email\":\"" + user + "@example.com\"}");
		// The regex keeps only the hexadecimal device_id value; if it does not match, replaceAll
		// leaves the whole reply, and that is stored instead.
		QikPrefferences.setDeviceId(reply.replaceAll(".*\"device_id\"\\s*:\\s*\"([0-9a-f]+)\".*", "$1"));
		QikPrefferences.setUsername(user);
	}

	/** The reply body; a status of 400 or more gives "<status> <body>". */
	private static String http(String method, String url, String cookie, String body) throws Exception {
		// For a status of 400 or more the error stream is read, because getInputStream throws for
		// those.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		// The body is decoded as UTF-8, whatever charset the reply declares.
		String text = new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
		return status < 400 ? text : status + " " + text;
	}

	/**
	 * Polls every 20 ms for up to 20 seconds and idles the main looper after each sleep, so
	 * callbacks posted to it run while the test waits.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private PremiumScreen open() throws InterruptedException {
		// As the screens that offer the upgrade call it.
		Activity caller = Robolectric.setupActivity(Activity.class);
		// The entry point passed here is the one the buy link later carries as entry_point.
		PremiumScreen.showPremiumPage(caller, PremiumConstants.EP_COMPOSE);
		// The caller's started intent is taken and used to build the screen, since Robolectric
		// does not start the activity itself.
		Intent intent = shadowOf(caller).getNextStartedActivity();
		PremiumScreen screen = Robolectric.buildActivity(PremiumScreen.class, intent).setup().get();
		// No token yet: one is fetched, set as the cookie of the page's host, and the page loads.
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// The offers URL is the premium host, then the username, then /offers/android.
		await("offers page", () -> (Hosts.premiumUrl() + user + "/offers/android").equals(shadowOf(web).getLastLoadedUrl()));
		return screen;
	}

	@Test
	public void capabilitiesParseWithEveryMissingOptionDenied() throws Exception {
		// All flags are on, the upload options hold a count and are not limited, and one free
		// premium is marked used.
		String json = "{\"video_mail\":true,\"camera_roll_usage\":true,\"video_upload_options\":{\"current_count\":2,"
				+ "\"is_limited\":false},\"video_upload\":true,\"hd_video_recording\":true,\"free_premium_used\":{\"sprint\":1}}";
		Capabilities paid = Capabilities.build(json);
		assertTrue(paid.isVideoMailSupported() && paid.isCameraRollEnabled() && paid.isUploadingAllowed() && paid.isHDRecordingAllowed());
		assertFalse(paid.isLimited());
		assertEquals(2, paid.getCurrentCount());
		// With no maximum in the JSON, the limit reads as 0.
		assertEquals(0, paid.getMaxLimit());
		assertTrue(paid.isSprintPremiumUsed());
		assertFalse(paid.isDocomoPremiumUsed());
		// toString returns the JSON text the object was built from.
		assertEquals(json, paid.toString());

		// With only the two required keys, absent upload options read as limited and each absent
		// flag reads as denied.
		Capabilities bare = Capabilities.build("{\"video_mail\":false,\"camera_roll_usage\":false}");
		assertTrue(bare.isLimited());
		assertFalse(bare.isUploadingAllowed() || bare.isHDRecordingAllowed() || bare.isSprintPremiumUsed());
		try {
			Capabilities.build("{\"video_mail\":true}");
			fail("camera_roll_usage is required");
		} catch (JSONException expected) {
		}

		// Stored text that does not parse is no capabilities: the gates deny.
		QikApp.context().getSharedPreferences(QikApp.context().getString(R.string.file_preferences), 0).edit()
				.putString("premium", "{\"video_mail\":true}").commit();
		// load returns null for stored text that does not parse, and the compose gate then denies.
		assertNull(new PremiumStatusStorage(QikApp.context()).load());
		assertFalse(QikUtil.isComposingVideoMailAllowed());
	}

	@Test
	public void limitedUserGetsTheOffersPageByTokenAndBuyingThereEndsUnpaid() throws Exception {
		PremiumScreen screen = open();
		WebView web = (WebView) screen.findViewById(R.id.webview);
		String offers = Hosts.premiumUrl() + user + "/offers/android";
		// The token fetched while opening is stored and valid, and its value must appear in the
		// cookie for the offers URL.
		String token = QikUtil.getToken().getToken();
		assertTrue(QikUtil.getToken().isValid());
		String cookie = CookieManager.getInstance().getCookie(offers);
		assertTrue(cookie, cookie.contains("token=" + token));

		// The page is shown to the token of its user only.
		String page = http("GET", offers, cookie, null);
		assertTrue(page, page.contains("/offers/1/paypal"));
		// Without a cookie the stub returns a 403 HTML page, and with the right cookie on another
		// user's path it also refuses.
		assertTrue(http("GET", offers, null, null).startsWith("403 <html><head><title>403 Forbidden"));
		assertTrue(http("GET", Hosts.premiumUrl() + "other/offers/android", cookie, null).startsWith("403 "));

		// A refused token ("403 Forbidden" page) is replaced by a new one and the page reloads.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "403 Forbidden");
		// Waits until the stored token differs from the first one.
		await("new token", () -> !token.equals(QikUtil.getToken().getToken()));
		String newCookie = CookieManager.getInstance().getCookie(offers);
		assertFalse(http("GET", offers, newCookie, null).startsWith("403"));

		// Buying: the link carries the tracking parameters; the billing stand-in answers unpaid.
		WebViewClient client = shadowOf(web).getWebViewClient();
		String buy = "http://localhost:" + httpPort + "/embedded/" + user + "/offers/1/paypal";
		// shouldOverrideUrlLoading returns true, taking the link itself and loading it with query
		// parameters added.
		assertTrue(client.shouldOverrideUrlLoading(web, buy));
		String tracked = shadowOf(web).getLastLoadedUrl();
		assertTrue(tracked, tracked.startsWith(buy + "?entry_point=vm.compose&platform_id="));
		String billing = http("GET", tracked, newCookie, null);
		// The billing page redirects through a url= attribute; the regex cuts it out and the path
		// is joined to the local host.
		String unpaid = "http://localhost:" + httpPort + billing.replaceAll("(?s).*url=([^\"]+)\".*", "$1");
		assertTrue(unpaid, unpaid.endsWith("payment_success=false"));
		// The history is filled as a user would have moved through it: the offers page, the
		// tracked buy link, then the unpaid result.
		shadowOf(web).pushEntryToHistory(offers);
		shadowOf(web).pushEntryToHistory(tracked);
		shadowOf(web).pushEntryToHistory(unpaid);
		// Starting the unpaid URL opens PaymentResult and finishes the screen.
		client.onPageStarted(web, unpaid, null);

		Intent result = shadowOf(screen).getNextStartedActivity();
		assertEquals(PaymentResult.class.getName(), result.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		PaymentResult shown = Robolectric.buildActivity(PaymentResult.class, result).setup().get();
		// The failed title is shown and the welcome view is hidden.
		assertEquals(shown.getString(R.string.payment_result_title_failed), ((TextView) shown.findViewById(R.id.congrats)).getText().toString());
		assertEquals(View.GONE, shown.findViewById(R.id.welcome).getVisibility());

		// BACK passes the billing redirect and returns to the offers page, a page of Hosts' host.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After BACK the current history item must be the offers URL, skipping the billing pages
		// in between.
		assertEquals(offers, web.copyBackForwardList().getCurrentItem().getUrl());
	}

	@Test
	public void paidOnThePageShowsSuccessOnlyOnceTheServerLiftsTheLimits() throws Exception {
		PremiumScreen screen = open();
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// Counts capability broadcasts, so each round can wait for its own.
		final int[] received = new int[1];
		QikApp.context().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received[0]++;
			}
		}, NetworkService.CAPS_RECEIVED_FILTER, Context.RECEIVER_NOT_EXPORTED);
		// The service is built but not created; the test only calls onStartCommand on it with the
		// intent the screen sends.
		NetworkService service = Robolectric.buildService(NetworkService.class).get();
		String paid = Hosts.premiumUrl() + user + "/offers/premium?payment_success=true";

		// Round 1 finds the account still limited, and the test then lifts the limits on the stub,
		// so round 2 finds them gone.
		for (int round = 1; round <= 2; round++) {
			// A URL with payment_success=true shows a progress dialog, blanks the page and starts
			// the service with force set.
			shadowOf(web).getWebViewClient().onPageStarted(web, paid, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
			assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
			// The screen has the service fetch the capabilities from the server again.
			Intent update = shadowOf(QikApp.appContext).getNextStartedService();
			assertTrue(update.getBooleanExtra("force", false));
			service.onStartCommand(update, 0, round);
			final int expected = round;
			// Waits for the broadcast count to reach the round number, so round 2 needs a second
			// broadcast.
			await("capabilities", () -> received[0] == expected);
			if (round == 1) {
				// The billing stand-in took no payment: the server still limits the account.
				assertNull(shadowOf(screen).getNextStartedActivity());
				assertFalse(QikUtil.isComposingVideoMailAllowed() || QikUtil.isHDRecordingAllowed());
				// The new limited account has 3 uploads left, as the stub reports it.
				assertEquals(3, QikUtil.getUploadsLeft());
				// Only a test may make the account paid on the server.
				State.Account account = StubServer.get().state.account(user);
				account.videoMail = true;
				account.hdRecording = true;
				account.limited = false;
			}
		}
		// After round 2 a PaymentResult with success set to true is started, and every gate now
		// allows.
		Intent result = shadowOf(screen).getNextStartedActivity();
		assertEquals(PaymentResult.class.getName(), result.getComponent().getClassName());
		assertTrue(result.getBooleanExtra("success", false));
		assertTrue(QikUtil.isComposingVideoMailAllowed() && QikUtil.isHDRecordingAllowed() && !QikUtil.isLimited());
	}
}
