/*
 * Home-screen button that inflates its own layout into itself and shows an icon, a title, a
 * description and a new-message count badge. Title, description and icon come from the HomeButton
 * styleable attributes in XML or from the setters. In landscape the icon and text block get fixed
 * left margins, and in either orientation the title is compressed horizontally on screens narrower
 * than the tuned size.
 */
package com.obnetra.android.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.utilities.QLog;

public class HomeButton extends RelativeLayout {

    /**
     * Reference screen size in pixels; scaleTitleFont divides the actual width by the width in
     * portrait and by the height in landscape.
     */
    private static final int TUNED_SCREEN_WIDTH = 320;
    private static final int TUNED_SCREEN_HEIGHT = 480;

    private ImageView icon;
    private TextView title;
    private TextView desc;
    private TextView indicator;
    private LinearLayout text_layout;

    private static final String TAG = "HomeButton";

    public HomeButton(Context context) {
        super(context);
        init(context, null);
    }

    public HomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HomeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must be attached to this view before the findViewById calls below, which look
        // up its children.
        inflater.inflate(R.layout.home_button, this);
        icon = ((ImageView) findViewById(R.id.icon));
        title = ((TextView) findViewById(R.id.title));
        text_layout = ((LinearLayout) findViewById(R.id.text_layout));
        desc = ((TextView) findViewById(R.id.desc));
        indicator = ((TextView) findViewById(R.id.indicator));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HomeButton, 0, 0);
        // Indices 0, 1 and 2 are read as title, description and icon, so they must follow the
        // attribute order of the HomeButton styleable.
        String title_t = a.getString(0);
        title.setText(title_t);
        String desc_t = a.getString(1);
        desc.setText(desc_t);
        Drawable drawable = a.getDrawable(2);
        
        icon.setImageDrawable(drawable);

        // The TypedArray is recycled only after all three values have been read from it.
        a.recycle();

        int orientation = context.getResources().getConfiguration().orientation;

        // Landscape mode issue solving
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            RelativeLayout.LayoutParams icon_layout = (RelativeLayout.LayoutParams) icon
                    .getLayoutParams();
            // Margins are given in dp and converted by getPixels; at density 1.5 the icon gets 7
            // px (7.5 truncated) and the text block 90 px.
            icon_layout.setMargins((int) getPixels(5), 0, 0, 0);
            icon.setLayoutParams(icon_layout);

            RelativeLayout.LayoutParams text_layout_params = (RelativeLayout.LayoutParams) text_layout
                    .getLayoutParams();
            text_layout_params.setMargins((int) getPixels(60), 0, 0, 0);
            text_layout.setLayoutParams(text_layout_params);
        }

        // scaleTitleFont requires getContext() to be an Activity because it reads the display from
        // that Activity's window manager.
        scaleTitleFont(title, orientation);
    }


    public void setIcon(int res) {
        icon.setImageResource(res);
    }

    public void setTitle(int res) {
        title.setText(res);
    }

    public void setDesc(int res) {
        desc.setText(res);
    }

    /**
     * Zero or negative hides the badge, 1 to 99 show the number, and 100 or more are shown capped
     * as 99.
     */
    public void setNewMessagesCount(int count) {
        if (count <= 0) {
            indicator.setVisibility(View.GONE);
        } else if (1 <= count && count < 100) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setText(String.valueOf(count));
        } else {
            indicator.setVisibility(View.VISIBLE);
            indicator.setText("99");
        }
    }

    /**
     * Compresses the title horizontally only when the screen is smaller than the 320x480 tuning;
     * text is never stretched. Portrait at 240 px wide gives 240/320 = 0.75. Landscape on a
     * 480x320 screen gives 480/480 = 1, so no compression.
     */
    private void scaleTitleFont(TextView title, int orientation) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scaleX;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scaleX = ((float) metrics.widthPixels) / TUNED_SCREEN_HEIGHT;
        } else {
            scaleX = ((float) metrics.widthPixels) / TUNED_SCREEN_WIDTH;
        }

        if (scaleX < 1) {
            QLog.d("HomeButton", "scaling title font by " + scaleX + " for orientation "
                            + orientation);
            title.setTextScaleX(scaleX);
        }
    }

    /**
     * This method is used to convert dpi to pixels depending on device's resolution.
     */
    private float getPixels(int dpi) {
        // Multiplies the value by the display density, e.g. 60 at density 2.0 gives 120 px;
        // callers truncate the result to int.
        return getContext().getResources().getDisplayMetrics().density * dpi;
    }
}
