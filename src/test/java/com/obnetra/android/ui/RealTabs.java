/*
 * Shadows that let Robolectric tests run the real TabHost, TabActivity and ActivityGroup, with a
 * LocalActivityManager replacement that builds each tab's activity through Robolectric. Local
 * keeps one controller per tab id, resumes it when it is first started, gives its window back to
 * the real tab code and destroys all the children when the host is destroyed.
 */
package com.obnetra.android.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Robolectric's own shadows of TabHost, TabActivity and ActivityGroup only record the tabs, and
 * the real LocalActivityManager cannot launch activities under Robolectric. These let the real
 * tab classes run and start each tab's activity as a child of the hosting activity. Use with
 * {@code @Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class,
 * RealTabs.Tabs.class, RealTabs.Local.class })}.
 */
public final class RealTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class Local {
		/**
		 * This is the hosting activity, which is set as the parent of every child activity.
		 */
		private Activity parent;
		/**
		 * LinkedHashMap keeps the tabs in the order they were started, which is also the order in
		 * which dispatchDestroy tears them down.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		/**
		 * Null until the first startActivity.
		 */
		private String current;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Starting an id again reuses its running activity instead of building a second one.
			ActivityController<? extends Activity> child = started.get(id);
			if (child == null) {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				// The parent must be set before create, so the child already sees its host during
				// onCreate.
				Shadows.shadowOf(child.get()).setParent(parent);
				// A new child is brought straight to resumed; the empty dispatch methods below
				// mean the host's later pause and resume never reach it.
				child.create().start().resume();
				started.put(id, child);
			}
			current = id;
			// TabHost shows the returned window's views as the tab's content.
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : started.get(current).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// An id that was never started gives null.
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		/**
		 * Left empty on purpose: each child is created and resumed in startActivity instead.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected void dispatchResume() {
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : started.values()) {
				child.pause().stop().destroy();
			}
			// Clearing the map means that a later startActivity builds fresh children rather than
			// handing back destroyed ones.
			started.clear();
		}
	}
}
