package com.obnetra.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The home screen: one button for each area of the app.
 */
public class HomeM2M extends Activity {

	public static final String TAG = "HomeM2M";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
	}
}
