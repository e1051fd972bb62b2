/*
 * Sets up a three-tab bottom bar for inbox, compose and outbox, and switches between those
 * screens. CommonFooterView builds the row of TabButtons with fixed ids; setup later finds them by
 * those ids in the hosting activity, titles them, attaches a ClickListener to each and highlights
 * the tab of the current activity. The buttons live in static fields shared by every Footer, so
 * setup must run before requestFocus or any click, and release clears them. Clicking another tab
 * starts that activity and finishes the current one.
 */
package com.obnetra.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.ui.controls.TabButton;
import com.obnetra.android.utilities.QikUtil;

public class Footer {

	/**
	 * Ids given to the buttons by CommonFooterView; setup looks the buttons up with these same
	 * values, so the two must stay in step.
	 */
	public static final int INBOX_ID = 101;
	public static final int COMPOSE_ID = 102;
	public static final int OUTBOX_ID = 103;

	private static TabButton inboxButton;
	private static TabButton composeButton;
	private static TabButton outboxButton;

	private static final String INBOX = Inbox.class.getSimpleName();
	private static final String COMPOSE = Compose.class.getSimpleName();
	private static final String OUTBOX = Outbox.class.getSimpleName();

	public Activity currentActivity;

	public Footer() {

	}

	/**
	 * Call after the activity's layout containing a CommonFooterView is set; if an id is not
	 * found, the button is null and the first call on it throws.
	 */
	public void setup(Activity activity) {
		currentActivity = activity;

		/* init Inbox button */
		inboxButton = (TabButton) activity.findViewById(INBOX_ID);
		inboxButton.setTitle(activity.getString(R.string.footer_inbox));
		inboxButton.setBackgroundResource(R.drawable.tab_button_selector);
		inboxButton.setOnClickListener(new ClickListener(Inbox.class));

		/* init Compose button */
		composeButton = (TabButton) activity.findViewById(COMPOSE_ID);
		composeButton.setTitle(activity.getString(R.string.footer_compose));
		composeButton.setBackgroundResource(R.drawable.tab_button_selector);
		composeButton.setOnClickListener(new ClickListener(Compose.class));

		/* init Outbox button */
		outboxButton = (TabButton) activity.findViewById(OUTBOX_ID);
		outboxButton.setTitle(activity.getString(R.string.footer_outbox));
		outboxButton.setBackgroundResource(R.drawable.tab_button_selector);
		outboxButton.setOnClickListener(new ClickListener(Outbox.class));

		// Runs after every button got the default background, so the active background for the
		// current tab replaces it.
		requestFocus();

		/* adjusting icons */
		inboxButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.tab_inbox_icon);
		composeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.tab_compose_icon);
		outboxButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.tab_outbox_icon);

		// Top padding of 20 is passed through QikUtil.getPixels for this activity; the outbox gets
		// no right padding, the other two get 1.
		inboxButton.setPadding(0, (int)QikUtil.getPixels(20, activity), 1, 3);
		composeButton.setPadding(0, (int)QikUtil.getPixels(20, activity), 1, 3);
		outboxButton.setPadding(0, (int)QikUtil.getPixels(20, activity), 0, 3);

	}

	/**
	 * Drops the activity and the static button references; requestFocus or a click after this
	 * would dereference null until setup runs again.
	 */
	public void release() {
		currentActivity = null; 
		inboxButton = null; 
		composeButton = null; 
		outboxButton = null;
	}

	/**
	 * Matches by substring of the activity's local class name against the three simple class
	 * names, checked in the order inbox, compose, outbox, so only the first match is highlighted
	 * and an unmatched activity highlights no tab.
	 */
	public void requestFocus() {
		String pack = currentActivity.getLocalClassName();
		if (pack.contains(INBOX)) {
			inboxButton.setBackgroundResource(R.drawable.active_tab_button_selector);
		} else if(pack.contains(COMPOSE)) {
			composeButton.setBackgroundResource(R.drawable.active_tab_button_selector);
		} else if(pack.contains(OUTBOX)) {
			outboxButton.setBackgroundResource(R.drawable.active_tab_button_selector);
		}
	}

	public static class CommonFooterView extends TableLayout {
		public CommonFooterView(Context context, AttributeSet attrs) {
			super(context, attrs);
			TableRow row = new TableRow(context);
			TabButton inbox = new TabButton(context);
			inbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.tab_inbox_icon);
			TabButton note = new TabButton(context);
			note.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.tab_compose_icon);
			TabButton outbox = new TabButton(context);
			outbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.tab_outbox_icon);
			
			inbox.setId(INBOX_ID);
			note.setId(COMPOSE_ID);
			outbox.setId(OUTBOX_ID);
			
			row.addView(inbox, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			row.addView(note, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			row.addView(outbox, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			// All three columns stretch, so the buttons share the table's full width.
			this.setColumnStretchable(0, true);
			this.setColumnStretchable(1, true);
			this.setColumnStretchable(2, true);
			addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}	
	@SuppressWarnings("unchecked")
	private class ClickListener implements android.view.View.OnClickListener {

		private Class theClass;

		public ClickListener(Class clazz) {
			this.theClass = clazz;
		}

		@Override
		public void onClick(View v) {
			// Clicking the tab of the screen already shown does nothing.
			if (!currentActivity.getClass().equals(theClass)) {
				Intent intent = new Intent();
				// When composing is not allowed, Compose is still started first and PremiumScreen
				// is started after it with entry point vm.compose, so the premium screen opens
				// above Compose.
				if (theClass.equals(Compose.class) && !QikUtil.isComposingVideoMailAllowed()) {
					Intent requestIntent = new Intent();
					requestIntent.setClass(currentActivity, theClass);
					currentActivity.startActivity(requestIntent);
					intent.setClass(currentActivity, PremiumScreen.class);
					intent.putExtra("entry_point", "vm.compose");
				} else {
					intent.setClass(currentActivity, theClass);
				}
				currentActivity.startActivity(intent);
				// Finishing the current screen keeps tab switches from piling up activities.
				currentActivity.finish();
			}
		}
	}

}
