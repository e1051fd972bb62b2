/*
 * Builds a two-tab TabHost whose tabs launch the QikGallery and SocialFeed activities, and keeps
 * the tab backgrounds in step with selection and touch. The constructor adds the tabs, gives them
 * rest backgrounds and hooks the touch listener. It then registers redrawTabs as a tab-change
 * procedure and sets a TabHost listener that runs every registered procedure with the new tab tag.
 * Touch-down shows a pressed background; touch-up or a tab change repaints the rest backgrounds
 * plus the selected one for the current tab.
 */
package com.obnetra.android.ui.controls;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.obnetra.android.QikApp;
import com.obnetra.android.QikGallery;
import com.obnetra.android.R;
import com.obnetra.android.SocialFeed;
import com.obnetra.android.utilities.CollectionUtils;

import java.lang.reflect.Method;
import java.util.HashSet;

public class GalleryTabs {
    public static final String FEED_TAB_TAG = "Feed";
    public static final String MYVIDEOS_TAB_TAG = "My videos";

    private TabHost tabHost;
    private TabWidget tabWidget;

    /**
     * Procedures run on each tab change with the new tab's tag; as a HashSet it holds a given
     * procedure object once and calls them in no fixed order.
     */
    private HashSet<CollectionUtils.Procedure<String>> onTabChange = CollectionUtils.newSet();

    public GalleryTabs(TabHost tabHost) {
        this.tabHost = tabHost;
        Intent intent;  // Reusable Intent for each tab
        
        intent = new Intent().setClass(QikApp.context(), QikGallery.class);
        tabHost.addTab(tabHost.newTabSpec(MYVIDEOS_TAB_TAG).setIndicator(
                QikApp.appContext.getResources().getString(R.string.gallery_tab_myvideos),
                QikApp.appContext.getResources().getDrawable(R.drawable.gallery_tab_myvideos)
                ).setContent(intent));

        intent = new Intent().setClass(QikApp.context(), SocialFeed.class);
        tabHost.addTab(tabHost.newTabSpec(FEED_TAB_TAG).setIndicator(
                QikApp.appContext.getResources().getString(R.string.gallery_tab_feed),
                QikApp.appContext.getResources().getDrawable(R.drawable.gallery_tab_feed)
                ).setContent(intent));
        
        // The change listener is set later, so no registered procedure runs for this initial
        // selection.
        tabHost.setCurrentTab(0);

        tabWidget = tabHost.getTabWidget();
        tabWidget.getChildTabViewAt(0).setBackgroundResource(R.drawable.tab_left_rest);
        // onTouchListener is assigned by a field initializer, which runs before the constructor
        // body, so it is already non-null here.
        tabWidget.getChildTabViewAt(0).setOnTouchListener(onTouchListener);
        tabWidget.getChildTabViewAt(1).setBackgroundResource(R.drawable.tab_cntr_rest);
        tabWidget.getChildTabViewAt(1).setOnTouchListener(onTouchListener);

        // call setStripEnabled(false) using reflection
        try {
            Method tabSetStripEnabled =
                tabWidget.getClass().getDeclaredMethod("setStripEnabled", java.lang.Boolean.TYPE);
            tabSetStripEnabled.setAccessible(true);
            // If TabWidget has no such declared method or the call fails, the exception is
            // swallowed and the widget keeps its strip.
            tabSetStripEnabled.invoke(tabWidget, false);
        } catch (Exception e) {
        }
        
        addOnTabChangeOperation(new CollectionUtils.Procedure<String>() {
            public void apply(String k) {
                redrawTabs();
            }
        });
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                for (CollectionUtils.Procedure<String> p : onTabChange) {
                    p.apply(tabId);
                }
            }});
        
        // Replaces the rest background of the current tab, tab 0, with its selected drawable.
        redrawTabs();
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v.equals(tabWidget.getChildTabViewAt(0))) {
                    v.setBackgroundResource(R.drawable.tab_left_pressed);
                } else if (v.equals(tabWidget.getChildTabViewAt(1))) {
                    v.setBackgroundResource(R.drawable.tab_cntr_press);
                }
            }
            
            if (event.getAction() == MotionEvent.ACTION_UP) {
                redrawTabs();
            }
            
            // Returning false leaves the event unconsumed, so the tab still handles it and can
            // switch.
            return false;
        }        
    };

    public TabHost getTabHost() {
        return tabHost;
    }

    
    public void addOnTabChangeOperation(CollectionUtils.Procedure<String> onChange) {
        onTabChange.add(onChange);
    }

    private void redrawTabs() {
        Integer[] selected = CollectionUtils.array(new Integer[] {
                R.drawable.tab_left_selected,
                R.drawable.tab_cntr_selected,
                R.drawable.tab_right_selected
        });
        
        TabWidget tabw = tabHost.getTabWidget();
        tabw.getChildTabViewAt(0).setBackgroundResource(R.drawable.tab_left_rest);
        tabw.getChildTabViewAt(1).setBackgroundResource(R.drawable.tab_cntr_rest);
                    
        // Both tabs are reset to rest first so the previously selected one loses its highlight;
        // the current tab's index then picks its drawable, left for tab 0 and centre for tab 1.
        tabHost.getCurrentTabView().setBackgroundResource(selected[tabHost.getCurrentTab()]);            
    }

}
