package com.obnetra.android.utilities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.obnetra.android.m2m.VideoCallSession;

/**
 * Handler that shows a received bitmap in a single image view and,
 * if a session is given, stores it as the session avatar.
 */
public class SingleImageUpdateHandler extends Handler {

    private ImageView imageView;
    private VideoCallSession session;

    public SingleImageUpdateHandler(ImageView imageView) {
        this.imageView = imageView;
    }

    public SingleImageUpdateHandler(ImageView imageView, VideoCallSession session) {
        this.imageView = imageView;
        this.session = session;
    }

    @Override
    public void handleMessage(final Message msg) {
        final Bitmap image = (Bitmap) msg.obj;

        // The avatar is overwritten even with a null image, which clears any previous avatar.
        // msg.obj must be a Bitmap or null.
        if (session != null) {
            session.avatar = image;
        }

        if (image != null) {
            // Queued on this handler's looper as a separate message, so the view changes after
            // handleMessage returns.
            this.post(new Runnable() {

                @Override
                public void run() {
                    imageView.setImageBitmap(image);
                }
            });
        }
    }
}
