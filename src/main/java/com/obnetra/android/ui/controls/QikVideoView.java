/*
 * Embeds video playback in a layout made of a tap-aware surface, a timeline bar and a play/pause
 * image. playVideo builds a fresh MediaPlayer for mVideoUrl and prepares it asynchronously;
 * onPrepared then either starts playback or, when mDelayPause is set, plays a short muted stretch
 * to render a paused frame. The owner must call onResume to register the surface callbacks and
 * start the once-a-second timeline ticker, and onPause to release the player and cancel pending
 * work. Taps, the button and STOP_MSG all go through togglePlayPause, and turning to landscape
 * while playing can hand the URL to a fullscreen handler.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obnetra.android.R;

import java.io.IOException;

public class QikVideoView extends RelativeLayout
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
    SurfaceHolder.Callback {
  private static final String TAG = "QikVideoView";

  /**
   * Message code that mHandler answers by toggling play/pause; onPrepared posts it as the literal
   * 0.
   */
  private static final int STOP_MSG = 0;

  // All the stuff we need for playing and showing a video
  private SurfaceHolder mHolder;
  private QikTapSurface mSurface;
  private MediaPlayer mPlayer;
  private int mWidth = 0;
  private int mHeight = 0;
  /**
   * elapsedRealtime of the last tap; zero means no tap is waiting for the inactivity check.
   */
  private long mLastActionTime = 0;
  private boolean mFirstInit = true;
  /**
   * Milliseconds of muted playback used to render a paused frame after preparing; zero means
   * onPrepared starts normal playback instead.
   */
  private int mDelayPause = 0;
  private boolean mIsPrepared = false;
  /**
   * Set when onPrepared ran before the video size was known, so the size-changed listener calls
   * onPrepared once more.
   */
  private boolean mCallPrepared = false;
  private boolean mOrientationAnim = false;
  private int mSeekWhenPrepared = 0;  // recorded the seek position while preparing to play
  String mVideoUrl = null;

  private ProgressBar mTimeline = null;
  private ImageView mButton = null;
  private FullscreenPlayHandler mFullscreen = null;

  public static interface FullscreenPlayHandler {
    void onFullscreenPlay(String url);
  }

  private final Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == STOP_MSG) {
        togglePlayPause();
      }
    }
  };

  // Runs every second: clears panels after inactivity and updates the timeline
  private Runnable onEverySecond = new Runnable() {

    public void run() {
      // Three seconds after a tap clearPanels runs and resets mLastActionTime, so this fires once
      // per tap.
      if (mLastActionTime > 0 &&
          SystemClock.elapsedRealtime() - mLastActionTime > 3000) {
        clearPanels(false);
      }
      if (mPlayer != null) {
        // Progress is in milliseconds, matching the maximum set to the duration in onPrepared.
        mTimeline.setProgress(mPlayer.getCurrentPosition());  // set time line progress
      }
      // Call this method again in a second.
      mSurface.postDelayed(onEverySecond, 1000);
    }
  };

  private Runnable onDelayedPause = new Runnable() {
    public void run() {
      mPlayer.pause();
      // Undoes the muting done in updateThumbnail once the frame has been shown.
      mPlayer.setVolume(1f, 1f);  // restore volume
    }
  };


  public QikVideoView(Context context) {
    super(context);

    init(context, null);
  }

  public QikVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context, attrs);
  }

  public QikVideoView(Context context, AttributeSet attrs,  int defaultStyle) {
    super(context, attrs, defaultStyle);

    init(context, attrs);
  }

  public void onPause() {
    release();
  }

  public void onResume() {
    mHolder = mSurface.getHolder();
    mHolder.addCallback(this);
    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    Log.v(TAG, "onResume " + mFirstInit);
    // post onEverySecond
    mSurface.postDelayed(onEverySecond, 1000);  // 1 sec interval
    // The first resume only registers the surface; later ones follow an onPause that released the
    // player, so the video is prepared again and shown paused behind the play button.
    if (mFirstInit)
      mFirstInit = false;
    else {
      // Prepare the video again and show it paused with the play button
      mDelayPause = 600;

      setVisibility(GONE);
      playVideo();
      setVisibility(VISIBLE);

      mButton.setImageResource(R.drawable.playbutton);
      mButton.setVisibility(VISIBLE);
    }
  }

  public void release() {        // call this to release player
    if (mPlayer != null) {
      mPlayer.stop();
      mPlayer.release();
      mPlayer = null;
    }
    // The fullscreen handler is dropped here, so owners must set it again after a pause if they
    // still want the landscape handoff.
    mFullscreen = null;
    // remove callback
    if (mHolder != null) {
      mHolder.removeCallback(this);
    }
    mSurface.removeCallbacks(onEverySecond);
    mSurface.removeCallbacks(onDelayedPause);
    // Clearing the ticker, the delayed pause and STOP_MSG keeps them from touching the player
    // after it is gone.
    mHandler.removeMessages(STOP_MSG);
  }

  private void init(Context context, AttributeSet attrs) {
    LayoutInflater inflater = (LayoutInflater)
      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.qik_video_view, this);
    
    mSurface = (QikTapSurface) findViewById(R.id.surface);
    mSurface.addTapHandler(onTapEvent);

    mTimeline = (ProgressBar)findViewById(R.id.timeline);
    mButton = (ImageView)findViewById(R.id.media_button);
    mButton.setOnClickListener(onMedia);
    Log.v(TAG, "init");
  }

  /*
   * When video has ended
   */
  public void onCompletion(MediaPlayer mp) {
    // Only after a successful prepare: shows the play image and rewinds so the next toggle replays
    // from the start.
    if (mIsPrepared) {
      mButton.setImageResource(R.drawable.playbutton);
      mButton.setVisibility(VISIBLE);
      mPlayer.seekTo(0);
      mSeekWhenPrepared = 0;
    }
  }

  public void onPrepared(MediaPlayer mp) {
    mWidth = mPlayer.getVideoWidth();
    mHeight = mPlayer.getVideoHeight();
    Log.v(TAG, "onPrepared " + mWidth + " " + mHeight);
    if (mWidth != 0 && mHeight != 0) {
      mHolder.setFixedSize(mWidth, mHeight);
      mTimeline.setProgress(0);
      mTimeline.setMax(mPlayer.getDuration());
      mIsPrepared = true;

      // Applies a position saved by togglePlayPause before this player was rebuilt, then clears it
      // so it is used once.
      if (mSeekWhenPrepared != 0) {
        mPlayer.seekTo(mSeekWhenPrepared);
        mSeekWhenPrepared = 0;
      }

      // If there's delay pause requested, do now
      if (mDelayPause != 0) {
        updateThumbnail(mDelayPause);

        // If orientation change was made, start rotate animation
        // on the surface view
        if (mOrientationAnim) {
          Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_back90);
          anim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
          mSurface.startAnimation(anim);
          mOrientationAnim = false;
        }
      } else {
        // Start playing
        mPlayer.start();
        // Half a second into playback STOP_MSG runs togglePlayPause, which pauses a player that is
        // still playing and shows the pause image.
        mHandler.sendEmptyMessageDelayed(0, 500);
      }
      mButton.setEnabled(true);
    } else {
      // if the width / height info is not available yet,
      // set mCallPrepared so that
      // when it is eventually received, we can do these instead
      mCallPrepared = true;
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) {
    Log.v(TAG, "surfaceChanged " + j + " " + k);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    mHolder = null;
    if (mPlayer != null) {
      // With the surface gone the player is discarded; only playVideo creates a new one.
      mPlayer.reset();
      mPlayer.release();
      mPlayer = null;
    }
    Log.v(TAG, "surfaceDestroyed");
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceholder) {
    mHolder = surfaceholder;
    if (mPlayer != null)
      mPlayer.setDisplay(mHolder);
    Log.v(TAG, "surfaceCreated");
  }

  public void setVideoUrl(String videoUrl) {
    mVideoUrl = videoUrl;
  }
  
  public void playVideo() {
    mIsPrepared = false;
    // Cancels any pending STOP_MSG so it cannot toggle the new player.
    mHandler.removeMessages(STOP_MSG);
    if (mPlayer != null) {
      mPlayer.reset();
      mPlayer.release();
      mPlayer = null;
    }

    try {
      mPlayer = new MediaPlayer();
      Log.v(TAG, "playvideo");
      mPlayer.setOnPreparedListener(this);
      mPlayer.setScreenOnWhilePlaying(true);
      mPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
      mPlayer.setOnCompletionListener(this);

      mPlayer.setDataSource(mVideoUrl);
      // mHolder may still be null here; surfaceCreated attaches the display once the surface
      // exists.
      mPlayer.setDisplay(mHolder);
      mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mPlayer.setScreenOnWhilePlaying(true);
      // Preparation completes later in onPrepared; only the two exceptions below are caught, and
      // mIsPrepared then stays false.
      mPlayer.prepareAsync();
    } catch (IOException ex) {
      Log.w(TAG, "Unable to open content: " + mVideoUrl, ex);
    } catch (IllegalArgumentException ex) {
      Log.w(TAG, "Unable to open content: " + mVideoUrl, ex);
    }
  }

  private void clearPanels(boolean userSeek) {
    mLastActionTime = 0;
  }

  // Toggles between playing and paused
  private void togglePlayPause() {
    mHandler.removeMessages(STOP_MSG);
    if (mPlayer != null) {
      if (mPlayer.isPlaying()) {
        mButton.setImageResource(R.drawable.pausebutton);
        mButton.setVisibility(VISIBLE);
        // Saving the position lets onPrepared seek back to it if the player is rebuilt while
        // paused.
        mSeekWhenPrepared = mPlayer.getCurrentPosition();
        mPlayer.pause();
      } else {
        mButton.setVisibility(GONE);
        mPlayer.start();
        mSeekWhenPrepared = 0;
      }
    }
  }

  public void onChangeOrientation(int orientation) {
    if (mPlayer != null) {
      Log.v(TAG, "onChangeOrientation " + getWidth() + " " + getHeight());
      if (mPlayer.isPlaying()) {
        // Landscape with a handler set passes the URL to fullscreen playback; the player here
        // keeps running.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && mFullscreen != null) {
          // If changed to horizontal, hand the video over to fullscreen playback
          mFullscreen.onFullscreenPlay(mVideoUrl);
        }

      } else {
        // When not playing, the player is rebuilt and, once prepared, renders a paused frame
        // through updateThumbnail and starts the rotate-back animation.
        mDelayPause = 500;  // 0.5sec
        mOrientationAnim = true;
        playVideo();
      }
    }
  }

  public void updateThumbnail(int position) {
    mDelayPause = 0;
    Log.v(TAG, "updateThumbnail " + position);
    // Steps back by the given milliseconds, clamped at 0, so playing that long ends near the
    // original spot; from 5000 ms with 600 it seeks to 4400 and plays to about 5000.
    int seekPos = mPlayer.getCurrentPosition() - position;
    if (seekPos <= 0) seekPos = 0;
    mPlayer.seekTo(seekPos);
    mPlayer.start();
    mPlayer.setVolume(0, 0);  // make it silent

    // Play silently for a moment to render a frame, then pause again
    mSurface.postDelayed(onDelayedPause, position);
  }

  public void setFullscreenPlayHandler(FullscreenPlayHandler fullscreenPlayHandler) {
    this.mFullscreen = fullscreenPlayHandler;
  }

  // A tap on the upper two thirds of the surface toggles play/pause
  private QikTapSurface.TapHandler onTapEvent = new QikTapSurface.TapHandler() {
    @Override
    public void onTapEvent(MotionEvent ev) {
      mLastActionTime = SystemClock.elapsedRealtime();
      
      // Integer division: on a 300 px surface only taps above y = 200 toggle.
      if (ev.getY() < (2 * mSurface.getHeight())/3 ) {
        togglePlayPause();
      }
    }
  };

  
  private OnClickListener onMedia = new OnClickListener() {
    public void onClick(View v) {
      togglePlayPause();
    }
  };

  MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener =
    new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
          mWidth = mp.getVideoWidth();
          mHeight = mp.getVideoHeight();
          Log.v(TAG, "onVideoSizeChanged " + width + " " + height);
          // Runs the deferred onPrepared once, now that a size is reported.
          if (mCallPrepared && mPlayer != null) {
            mCallPrepared = false;
            onPrepared(mPlayer);
          }
          if (mWidth != 0 && mHeight != 0) {
            // Zero sizes are skipped, so the surface and holder keep their last valid size.
            mSurface.setVideoSize(mWidth, mHeight);
            if (mHolder != null) mHolder.setFixedSize(mWidth, mHeight);
          }
        }
      };



}
