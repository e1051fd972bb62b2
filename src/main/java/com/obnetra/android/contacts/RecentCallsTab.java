/*
 * A contact-list tab for recent calls. Its extra menu entry clears the call log through
 * CallLogProvider and requeries the list adapter so the list updates at once. Activating the tab
 * cancels a title-bar notification.
 */
package com.obnetra.android.contacts;

import android.view.Menu;
import android.view.MenuItem;

import com.obnetra.android.CallLogProvider;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.qikky.TitleBarNotificationHelper;

public class RecentCallsTab extends AbstractContactListActivity {
  
  /**
   * Menu.FIRST keeps this id from colliding with ids that the superclass's menu might use.
   */
  private final static int MENU_CLEAR = Menu.FIRST;
  
  public RecentCallsTab() {
    super(true);
  }
  
  MenuItem clearCallHistory;
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    
    // The item keeps the letter C as its alphabetic shortcut, and its reference is held in
    // clearCallHistory.
    clearCallHistory = menu.add(
      Menu.NONE,
      MENU_CLEAR,
      Menu.NONE,
      R.string.contacts_menu_clear_history
      ).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setAlphabeticShortcut('C');
    
    return true;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case MENU_CLEAR: {
        CallLogProvider.getInstance().clean();
        // Without the requery, the list would keep showing the cleared entries until the next
        // reload.
        getContactsAdapter().requery();
        result = true;
      }
      break;
      
      default:
        // Items other than MENU_CLEAR go to the superclass, which decides their result.
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }
  
  @Override
  public void onTabActivate() {
    super.onTabActivate();
    // Cancel notification.
    TitleBarNotificationHelper.cancelNotification(QikApp.context(), 2);
  }
  
}
