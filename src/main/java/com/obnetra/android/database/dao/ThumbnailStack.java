/*
 * Bounded queue of thumbnail requests processed on a background Timer. addTask appends a request
 * to parallel arrays, dropping the oldest entry when six are queued, and starts a timer firing
 * every 300 ms if none is running. Each tick takes the head request, produces a bitmap, posts it
 * to that request's Handler with the position as the message code, and removes the request. The
 * handler of the latest request gets -2 when a run starts and -1 when a tick finds the queue empty
 * and the timer stops. All access to the arrays and tail is synchronized on the instance.
 */
package com.obnetra.android.database.dao;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QikUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queue-processor for thumbs generation
 */
class ThumbnailStack {

    /**
     * Queue capacity; all the parallel arrays have this size, and index i in each one describes
     * the same request.
     */
    private static final int LENGTH = 6;

    /**
     * Receives the start code -2 and the finish code -1; it is replaced by every addTask call.
     */
    private Handler lastHandler;

    /**
     * timertask that takes filenames from the queue and creates thumbnails for them
     */
    private ThumbnailTimerTask processor;

    private String[] filenames = new String[LENGTH];

    private float[] iconHeights = new float[LENGTH];

    private float[] iconWidths = new float[LENGTH];

    private boolean[] densityScales = new boolean[LENGTH];

    private Handler[] handlers = new Handler[LENGTH];

    private int[] positions = new int[LENGTH];

    /**
     * Index of the last queued request; -1 means empty, so the queue holds tail + 1 entries.
     */
    private int tail = -1;

    private Timer timer;

    /**
     * True while a timer is scheduled; it keeps addTask from starting a second timer.
     */
    private boolean active = false;

    public ThumbnailStack() {
    }

    /**
     * Adds new filename to process
     *
     * @param filename filename to process
     * @param iconWidth width of icon
     * @param iconHeight height of icon
     * @param scaleByDensity whether we should multiple dimensions with screen density or not
     * @param handler handler to notify after icon generation is complete
     * @param position position in handler's message
     */
    public synchronized void addTask(String filename, Float iconWidth, Float iconHeight, boolean scaleByDensity, Handler handler, int position) {
        // A full queue (tail 5) drops its head, so a seventh request evicts the first, and the
        // evicted request's handler is never notified.
        while (tail >= LENGTH - 1) {
            removeFirst();
        }
        tail++;
        filenames[tail] = filename;
        // The Float arguments are unboxed here, so a null width or height throws
        // NullPointerException.
        iconHeights[tail] = iconHeight;
        iconWidths[tail] = iconWidth;
        densityScales[tail] = scaleByDensity;
        handlers[tail] = handler;
        positions[tail] = position;
        lastHandler = handler;
        // A new Timer is made for each run, because a cancelled java.util.Timer cannot schedule
        // again.
        if (!active) {
            notifyHandlers(-2);
            active = true;
            processor = new ThumbnailTimerTask();
            timer = new Timer();
            timer.scheduleAtFixedRate(processor, 0, 300);
        }
    }

    /**
     * Removes one filename and it's parameters from queue. Corresponds filenames to corresponding dimensions and handlers
     */
    private void removeFirst() {
        // Shifts entries 1 to tail down by one; the old last slot keeps stale values until the
        // next addTask overwrites it.
        for (int i = 0; i < tail; i++) {
            filenames[i] = filenames[i + 1];
            iconHeights[i] = iconHeights[i + 1];
            iconWidths[i] = iconWidths[i + 1];
            densityScales[i] = densityScales[i + 1];
            handlers[i] = handlers[i + 1];
            positions[i] = positions[i + 1];
        }
        tail--;
    }

    /**
     * Sends handler specified message
     *
     * @param code handler's message code
     */
    private void notifyHandlers(int code) {
        if (lastHandler != null)
            lastHandler.sendEmptyMessage(code);
    }

    /**
     * Timer task to poll queue for new filenames and resize their thumbnails
     */
    private class ThumbnailTimerTask extends TimerTask {

        /**
         * Screen density is read once per task instance, so once per processing run.
         */
        private final float scale = PhoneInfo.getScreenDensity();

        @Override
        public void run() {
            // Handles only the head on each tick, at most one request per 300 ms, and generates
            // the thumbnail while holding the lock, so addTask waits meanwhile.
            synchronized (ThumbnailStack.this) {
            if (tail > -1) {
                String filename = filenames[0];
                Float iconWidth = iconWidths[0];
                Float iconHeight = iconHeights[0];
                boolean densityScale = densityScales[0];
                Handler handler = handlers[0];
                int position = positions[0];
                // An empty or null filename is removed without any message to its handler.
                if (!TextUtils.isEmpty(filename)) {
                    // The cache is read only for 64x64 requests; other sizes are always generated
                    // from the video.
                    if (LocalThumbnailCache.thumbnailExists(filename) && iconWidth == 64 && iconHeight == 64) {
                        handler.sendMessage(handler.obtainMessage(position, LocalThumbnailCache.getThumbnail(filename)));
                    } else {
                        Bitmap ret = QikUtil.createVideoThumbnail(filename);
                        // When no frame could be extracted, the request is dropped without
                        // notifying its handler.
                        if (ret != null && ret.getWidth() > 0 && ret.getHeight() > 0) {
                            int w;
                            if (densityScale) {
                                // Rounds to the nearest pixel: width 64 at density 1.5 gives 96.5,
                                // which the cast makes 96.
                                w = (int) ((iconWidth * scale) + 0.5f);
                            } else {
                                w = iconWidth.intValue();
                            }
                            int h;
                            if (densityScale) {
                                h = (int) ((iconHeight * scale) + 0.5f);
                            } else {
                                h = iconHeight.intValue();
                            }
                            if (w > 0 && h > 0) {
                                float oldW = ret.getWidth();
                                float oldH = ret.getHeight();
                                // Scales so the shorter side equals the larger target side,
                                // keeping the aspect ratio, then crops the centre. A 640x480 frame
                                // with a 96x96 target gives newW = 96*640/480 = 128, a 128x96
                                // bitmap, and an x offset of (128-96)/2 = 16.
                                int max = Math.max(w, h);
                                Bitmap scaledBitmap;
                                if (oldW > oldH) {
                                    int newW = (int) (max * oldW / oldH);
                                    scaledBitmap = Bitmap.createScaledBitmap(ret, newW, max, false);
                                } else {
                                    int newH = (int) (max * oldH / oldW);
                                    scaledBitmap = Bitmap.createScaledBitmap(ret, max, newH, false);
                                }
                                Bitmap scaledAndCroppedBitmap = Bitmap.createBitmap(scaledBitmap, oldW > oldH ? (scaledBitmap.getWidth() - w) / 2 : 0, oldW > oldH ? 0 : (scaledBitmap.getHeight() - h) / 2, w, h);
                                // Both intermediate bitmaps are recycled, so only the cropped
                                // result is used from here on.
                                ret.recycle();
                                scaledBitmap.recycle();
                                ret = QikUtil.drawRect(scaledAndCroppedBitmap);
                                handler.sendMessage(handler.obtainMessage(position, ret));
                                // Only 64x64 results are cached, matching the cache read above;
                                // write failures are printed and otherwise ignored.
                                if (iconWidth == 64 && iconHeight == 64) try {
                                    LocalThumbnailCache.storeThumbnail(filename, ret);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // The head is removed whether or not a message was sent.
                removeFirst();
            } else {
                // An empty queue ends the run: the finish code goes to the last handler and the
                // timer is cancelled, so the next addTask starts a new timer.
                notifyHandlers(-1);
                active = false;
                timer.cancel();
            }
            }
        }
    }

}
