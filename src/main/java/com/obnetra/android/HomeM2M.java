package com.obnetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obnetra.android.database.DB;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.record.Viewfinder;
import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.ui.controls.HomeButton;
import com.obnetra.android.utilities.QikUtil;

/**
 * The home screen: one button for each area of the app once the user is signed in; sign in and
 * sign up before. It offers the newer version that the edge server announced.
 */
public class HomeM2M extends Activity implements View.OnClickListener {

	public static final String TAG = "HomeM2M";

	/**
	 * Menu item id of the sign off option
	 */
	static final int SIGN_OFF = Menu.FIRST;

	private static final int[] BUTTONS = { R.id.home_sign_in, R.id.home_sign_up, R.id.home_video_chat,
			R.id.home_video_mail, R.id.home_gallery, R.id.home_camera, R.id.home_settings };

	private static final Class<?>[] SCREENS = { SignIn.class, SignUp.class, M2MContacts.class, Inbox.class,
			GalleryTab.class, Viewfinder.class, Settings.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	/**
	 * Shows the areas and the count of unread video mails to a signed in user, sign in and sign up
	 * to the others.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		boolean signedIn = QikUtil.isSignedIn(this);
		findViewById(R.id.home_areas).setVisibility(signedIn ? View.VISIBLE : View.GONE);
		findViewById(R.id.home_signed_out).setVisibility(signedIn ? View.GONE : View.VISIBLE);
		if (signedIn) {
			((HomeButton) findViewById(R.id.home_video_mail)).setNewMessagesCount(DB.getInstance().getUnreadMessagesCount());
		}
		// the update the edge server announced is offered once
		QikApp app = (QikApp) getApplication();
		if (app.getUpdateUrl() != null) {
			DialogBuilder.createUpdateDialog(this, app.getUpdateUrl()).show();
			app.setUpdateAvailable(false, null);
		}
	}

	public void onClick(View v) {
		for (int i = 0; i < BUTTONS.length; i++) {
			if (v.getId() == BUTTONS[i]) {
				startActivity(new Intent(this, SCREENS[i]));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, SIGN_OFF, Menu.NONE, R.string.sign_off_label);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(SIGN_OFF).setVisible(QikUtil.isSignedIn(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SIGN_OFF) {
			DialogBuilder.createSignOffDialog(this).show();
		}
		return true;
	}
}
