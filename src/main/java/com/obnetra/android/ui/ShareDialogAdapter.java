/*
 * Supplies five share target labels to a list, each drawn with the share dialog row layout in its
 * network_name text view, and records the email and SMS labels in a static set.
 */
package com.obnetra.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.obnetra.android.R;

import java.util.HashSet;

public class ShareDialogAdapter extends ArrayAdapter<String> {

    /**
     * Filled after super() but still shown, because ArrayAdapter views the array through
     * Arrays.asList; the static array is overwritten by each new instance.
     */
    public static final String[] items = new String[5];
    
    /**
     * Static and a set, so repeated construction adds no duplicates, although labels resolved in
     * another locale are added alongside the earlier ones.
     */
    private static HashSet<String> alwaysAvailable = new HashSet<String>();

    public ShareDialogAdapter(Context context) {
        super(context, R.layout.share_dialog_item, R.id.network_name, items);
        
        String youtube = context.getString(R.string.youtube);
        String fbook = context.getString(R.string.facebook);
        String twitter = context.getString(R.string.twitter);
        String email = context.getString(R.string.email);
        
        String sms = context.getString(R.string.sms);
        
        items[0] = youtube;
        items[1] = fbook;
        items[2] = twitter;
        items[3] = email;
        items[4] = sms;
        
        alwaysAvailable.add(email);
        alwaysAvailable.add(sms);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast depends on the row layout's root view being a LinearLayout.
        LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
        return view;
    }
    
}
