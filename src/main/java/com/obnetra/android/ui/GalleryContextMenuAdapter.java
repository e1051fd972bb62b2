/*
 * Supplies the four gallery context menu labels (play, more, share, delete) to a list, each drawn
 * with the share dialog row layout in its network_name text view.
 */
package com.obnetra.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.obnetra.android.R;

public class GalleryContextMenuAdapter extends ArrayAdapter<String> {

    /**
     * ArrayAdapter views this static array through Arrays.asList, so the labels written after
     * super() show up; every new instance overwrites the shared entries with its context's
     * strings.
     */
    public static final String[] items = new String[4];

    public GalleryContextMenuAdapter(Context context) {
        super(context, R.layout.share_dialog_item, R.id.network_name, items);
        
        String play = context.getString(R.string.gallery_context_play);
        String more = context.getString(R.string.gallery_context_more);
        String share = context.getString(R.string.gallery_context_share);
        String delete = context.getString(R.string.gallery_context_delete);
        
        items[0] = play;
        items[1] = more;
        items[2] = share;
        items[3] = delete;
        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast depends on the row layout's root view being a LinearLayout.
        LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
        return view;
    }

}
