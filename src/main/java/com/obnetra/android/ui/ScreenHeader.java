/*
 * A header bar showing a logo, a screen label and the signed-in user name. The constructors only
 * call the superclass, so the child views exist and the fields are set only after initHeader runs.
 * initHeader inflates the header layout into this view, applies the label if one is given, and
 * reads the stored "username" from the app's preference file into the name view.
 */
package com.obnetra.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

public class ScreenHeader extends RelativeLayout {
    public static final String TAG = "ScreenHeader";
    
    protected ImageView logo;
    private TextView label;
    private TextView userName;

    public ScreenHeader(Context context) {
        super(context);
    }

    public ScreenHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Call once, before using any of the child fields. Each call inflates another copy of the
     * header layout into this view.
     */
    public void initHeader(int headerResId) {
        getHeaderItems();
        setLabel(headerResId);
        initUserName();
    }
    
    private void getHeaderItems() {
        // The inflater comes from the app-wide context returned by QikApp.context(), not from this
        // view's own context.
        LayoutInflater inflater = (LayoutInflater) QikApp.context().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.screen_header, this);
        logo = (ImageView) findViewById(R.id.headerLogo);
        label = (TextView) findViewById(R.id.headerLabel);
        userName = (TextView) findViewById(R.id.user_name);
    }

    private void initUserName() {
        SharedPreferences preferences = QikApp.context().getSharedPreferences(
                QikApp.context().getString(R.string.file_preferences), 0);
        // A missing username yields null, which TextView shows as empty text.
        setUserName(preferences.getString("username", null));
    }
    
    private void setLabel(int label) {
        // 0 means no label, so the text set in the layout stays.
        if (label != 0) {
            this.label.setText(label);
        }
    }
    
    private void setUserName(String name) {
        this.userName.setText(name);
    }
}
