/*
 * Contact list screen that adds a refresh item to the options menu, which starts a contacts sync
 * through ContactsSyncAdapterService, and hands search requests to its parent activity. Other menu
 * items go to the superclass, which is built with false.
 */
package com.obnetra.android.contacts;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.obnetra.android.R;

public class ContactListTab extends AbstractContactListActivity {

    private static final int MENU_SYNC = Menu.FIRST + 1;

    MenuItem forceSync;

    public ContactListTab() {
        super(false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Drawable syncIcon = this.getResources().getDrawable(
                android.R.drawable.ic_popup_sync);
        syncIcon.setLevel(10000);
        // The item's id MENU_SYNC is what onOptionsItemSelected matches to start the sync.
        forceSync = menu.add(0, MENU_SYNC, 0, R.string.contacts_menu_refresh).
            setIcon(R.drawable.refresh_icon).setAlphabeticShortcut('S');
        // Returning true makes Android show the menu built here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the item is the refresh item, telling Android the selection was handled
        // here.
        boolean superMethodResult = true;
        if (item.getItemId() == MENU_SYNC) {
            ContactsSyncAdapterService.actionStartSync(this, true);
        } else {
            superMethodResult = super.onOptionsItemSelected(item);
        }
        return superMethodResult;
    }

    @Override
    public boolean onSearchRequested() {
        // Search is run by the activity that embeds this one, and its answer is returned as this
        // screen's answer.
        return getParent().onSearchRequested();
    }
}
