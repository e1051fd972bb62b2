package com.obnetra.android.ui.controls;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.CollectionUtils;

import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Wraps a TabHost holding three tabs (contacts, call log, dialpad) that all share one content
 * factory. Each tab gets a left, centre or right background, repainted on touch and on tab change.
 */
public class ContactsTab {

  final static private String CONTACTS_TAB_TAG = "contacts";
  final static private String CALL_LOG_TAB_TAG = "calllog";
  final static private String DIALPAD_TAB_TAG = "dialpad";

  private TabHost tabHost;
  private TabWidget tabWidget;

  // List of all operations to execute when a tab is changed.
  private HashSet<CollectionUtils.Procedure<String>> onTabChange = CollectionUtils.newSet();

  public ContactsTab(TabHost host, TabHost.TabContentFactory tabsFactory) {
    this.tabHost = host;

    host.addTab(host.newTabSpec(CONTACTS_TAB_TAG).setIndicator(
        QikApp.appContext.getResources().getString(R.string.qtn_qik_contacts_contactsTab),
        QikApp.appContext.getResources().getDrawable(R.drawable.m2m_tab_contacts))
        .setContent(tabsFactory));

    host.addTab(host.newTabSpec(CALL_LOG_TAB_TAG).setIndicator(
        QikApp.appContext.getResources().getString(R.string.qtn_qik_contacts_callLogTab),
        QikApp.appContext.getResources().getDrawable(R.drawable.m2m_tab_recent))
        .setContent(tabsFactory));

    host.addTab(host.newTabSpec(DIALPAD_TAB_TAG).setIndicator(
        QikApp.appContext.getResources().getString(R.string.qtn_qik_contacts_dialpadTab),
        QikApp.appContext.getResources().getDrawable(R.drawable.m2m_tab_dialpad))
        .setContent(tabsFactory));

    // Set the first tab as the current.
    host.setCurrentTab(0);

    // Set custom backgrounds for the tabs.
    tabWidget = host.getTabWidget();
    // Child indexes 0 to 2 follow the addTab order above. The left, centre and right backgrounds
    // depend on that order.
    tabWidget.getChildTabViewAt(0).setBackgroundResource(R.drawable.tab_left_rest);
    tabWidget.getChildTabViewAt(0).setOnTouchListener(onTouchListener);
    tabWidget.getChildTabViewAt(1).setBackgroundResource(R.drawable.tab_cntr_rest);
    tabWidget.getChildTabViewAt(1).setOnTouchListener(onTouchListener);
    tabWidget.getChildTabViewAt(2).setBackgroundResource(R.drawable.tab_right_rest);
    tabWidget.getChildTabViewAt(2).setOnTouchListener(onTouchListener);

    // Disable the tab strip through reflection. The method may be
    // missing, so any failure is ignored.
    Method method;
    try {
      method = tabWidget.getClass().getDeclaredMethod("setStripEnabled", boolean.class);
      method.setAccessible(true);
      method.invoke(tabWidget, false);
    } catch (Exception e) {
    }

    // Redraw the tabs whenever a tab change happens.
    addOnTabChangeOperation(new CollectionUtils.Procedure<String>() {
      @Override
      public void apply(String tabTag) {
        redrawTabs();
      }
    });

    // Listener for tab change. Runs all registered operations
    // on tab change.
    host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabTag) {
        // Operations run in HashSet order, not in the order they were added. Other operations may
        // run before or after the redraw.
        for (CollectionUtils.Procedure<String> proc : onTabChange) {
          proc.apply(tabTag);
        }
      }
    });

    // The change listener is set after setCurrentTab(0), so that call never reaches redrawTabs().
    // This paints the first selected background.
    redrawTabs();

  }

  /**
   * @return The TabHost.
   */
  public TabHost getTabHost() {
    return tabHost;
  }

  /**
   * Add a operation to the list of operations to be executed when a tab change happens.
   * 
   * @param operation
   *          - New operation.
   */
  public void addOnTabChangeOperation(CollectionUtils.Procedure<String> operation) {
    // The set keeps an operation only once when an equal one is already present.
    onTabChange.add(operation);
  }

  // Touch listener for the tabView objects.
  // Updates the tab backgrounds.
  private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {

      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        if (v.equals(tabWidget.getChildTabViewAt(0))) {
          v.setBackgroundResource(R.drawable.tab_left_pressed);
        } else if (v.equals(tabWidget.getChildTabViewAt(1))) {
          v.setBackgroundResource(R.drawable.tab_cntr_press);
        } else if (v.equals(tabWidget.getChildTabViewAt(2))) {
          v.setBackgroundResource(R.drawable.tab_right_pressed);
        }
      }

      if (event.getAction() == MotionEvent.ACTION_UP) {
        redrawTabs();
      }

      // Returning false leaves the event unconsumed, so the tab view still handles the click and
      // switches tabs.
      return false;
    }

  };

  /**
   * Method for repainting the tabs. Called when the tab is changed. Updates the custom background of the tabWidget and the tabView.
   */
  private void redrawTabs() {
    Integer[] selectedTabResources = CollectionUtils.array(new Integer[] { R.drawable.tab_left_selected, R.drawable.tab_cntr_selected, R.drawable.tab_right_selected });

    TabWidget tabWidget = tabHost.getTabWidget();

    // Every tab is reset to its rest background first, so only the current tab ends up selected.
    tabWidget.getChildTabViewAt(0).setBackgroundResource(R.drawable.tab_left_rest);
    tabWidget.getChildTabViewAt(1).setBackgroundResource(R.drawable.tab_cntr_rest);
    tabWidget.getChildTabViewAt(2).setBackgroundResource(R.drawable.tab_right_rest);

    // getCurrentTab() indexes the array. Index 0, 1 or 2 maps to the left, centre or right image.
    tabHost.getCurrentTabView().setBackgroundResource(selectedTabResources[tabHost.getCurrentTab()]);
  }

}
