package com.obnetra.android.m2m.activity;

import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;

/**
 * Tells the call screen's handler which way up the phone is held, as the landscape orientation 0
 * or its reverse 3, each time it turns over.
 */
public class OrientationListener extends OrientationEventListener {

	private final Handler handler;
	private int orientation = -1;

	public OrientationListener(Context context, Handler handler) {
		super(context);
		this.handler = handler;
	}

	@Override
	public void onOrientationChanged(int degrees) {
		int turned = degrees >= 225 && degrees < 315 ? 0 : degrees >= 45 && degrees < 135 ? 3 : -1;
		if (turned >= 0 && turned != orientation) {
			orientation = turned;
			handler.sendMessage(handler.obtainMessage(CameraLayout.MSG_ORIENTATION, turned, 0));
		}
	}
}
