package com.obnetra.android.m2m.activity;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.qikky.QikEngine;

/**
 * The call screen's view: the other party's video, a banner with their picture and name for the
 * first seconds, the headset sign and the end call button. The banner, sign and button turn with
 * the phone. Main shows it and sends its handler the screen's events.
 */
public class CameraLayout implements SurfaceHolder.Callback {

	/** arg1 1 or 0: a headset is plugged in or not. */
	static final int MSG_HEADSET = 32;
	/** arg1: the orientation the phone is now held in, 0 or 3. */
	static final int MSG_ORIENTATION = 37;
	/** The call has shown who it is with long enough: the banner goes. */
	static final int MSG_HIDE_BANNER = 38;

	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HEADSET:
				headset.setVisibility(msg.arg1 == 1 ? View.VISIBLE : View.GONE);
				break;
			case MSG_ORIENTATION:
				if (!backgroundMode && msg.arg1 != orientation) {
					startAnimatedOrientation(msg.arg1, true);
					synchronized (QikEngine.class) {
						if (QikEngine.checkInstance()) {
							QikEngine.getInstance().cameraRotate(QikUtil.getOrientationFixHorizontalTab(orientation));
						}
					}
				}
				break;
			case MSG_HIDE_BANNER:
				banner.setVisibility(View.GONE);
				break;
			}
		}
	};

	public View endCallButton;
	/** In producer mode this phone sends video; otherwise it plays the other party's. */
	public boolean isVideoOn;

	private final Main main;
	private final View root;
	private final View controls;
	private final View banner;
	private final View headset;
	private int orientation;
	private boolean animationSkipped;
	private boolean backgroundMode;
	/** Whether the engine has the video surface to play into. */
	private boolean playbackStarted;

	public CameraLayout(Main main, boolean producerMode, boolean headsetOn) {
		this.main = main;
		this.isVideoOn = producerMode;
		root = LayoutInflater.from(main).inflate(R.layout.incall, null);
		controls = root.findViewById(R.id.call_controls);
		banner = root.findViewById(R.id.call_banner);
		headset = root.findViewById(R.id.headset_indicator);
		headset.setVisibility(headsetOn ? View.VISIBLE : View.GONE);
		endCallButton = root.findViewById(R.id.btn_end_call);
		VideoCallSession session = VideoCallSession.getCurrentSession();
		if (session != null) {
			((TextView) root.findViewById(R.id.recipient)).setText(session.getDisplayName());
			if (session.avatar != null) {
				((ImageView) root.findViewById(R.id.avatarImage)).setImageBitmap(session.avatar);
			}
		}
		((SurfaceView) root.findViewById(R.id.remote_video)).getHolder().addCallback(this);
	}

	public void setAsContentView() {
		main.setContentView(root);
	}

	/**
	 * @param orientation 0 for landscape, 3 for landscape upside down
	 * @param animate whether to turn the controls smoothly, unless animation is skipped
	 */
	public void startAnimatedOrientation(int orientation, boolean animate) {
		this.orientation = orientation;
		float rotation = orientation == 3 ? 180 : 0;
		controls.animate().cancel();
		if (animate && !animationSkipped) {
			controls.animate().rotation(rotation);
		} else {
			controls.setRotation(rotation);
		}
	}

	public int getOrientation() {
		return orientation;
	}

	public void setAnimationSkipped(boolean skipped) {
		animationSkipped = skipped;
	}

	/** In the background the screen doesn't follow the phone's turns. */
	public void setBackgroundMode(boolean background) {
		backgroundMode = background;
	}

	public void onPause() {
		controls.animate().cancel();
	}

	public void onClose() {
		mHandler.removeMessages(MSG_ORIENTATION);
	}

	/** The engine has stopped playing: it gets the surface again when the screen comes back. */
	public void resetPlaybackStarted() {
		playbackStarted = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (QikEngine.class) {
			if (!playbackStarted && QikEngine.checkInstance()) {
				QikEngine.getInstance().setPlayerSurface(holder.getSurface(), width, height);
				playbackStarted = true;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (QikEngine.class) {
			if (QikEngine.checkInstance()) {
				QikEngine.getInstance().setPlayerSurface(null, 0, 0);
			}
			playbackStarted = false;
		}
	}
}
