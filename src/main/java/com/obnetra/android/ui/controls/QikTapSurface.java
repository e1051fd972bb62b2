/*
 * Shows video, passes each finger lift to the registered tap handlers, and sizes itself to the
 * video's aspect ratio. setVideoSize stores the dimensions and requests layout, so onMeasure fits
 * them into the space on offer.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A surface that hands each tap to its handlers and keeps the aspect ratio of the video it shows
 * within the space it is given.
 */
public class QikTapSurface extends SurfaceView {

    public interface TapHandler {
        void onTapEvent(MotionEvent event);
    }

    private final List<TapHandler> tapHandlers = new ArrayList<TapHandler>();
    private int videoWidth;
    private int videoHeight;

    public QikTapSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTapHandler(TapHandler handler) {
        tapHandlers.add(handler);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift ends a tap; other actions are consumed without being passed on.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (TapHandler handler : tapHandlers) {
                handler.onTapEvent(event);
            }
        }
        // Returning true for the down event keeps the rest of the gesture, including the up event,
        // coming to this view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the offered size, or the video size when the parent leaves it
        // unspecified.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Example: a 320x240 video in 800x480 gives 640x480.
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares the two aspect ratios without division; a video wider
            // than the space keeps the width and shrinks the height, otherwise the height stays
            // and the width shrinks.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
