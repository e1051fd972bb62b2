/*
 * Loads rows from the local message database into a list, and two paths lead to a reload. The
 * engine service fetch starts once the binding connects and again from the options menu. The
 * INBOX_UPDATE broadcast reloads from the database. The receiver is registered only from onResume
 * to onPause, and onResume reloads anyway, so nothing sent while the screen is hidden is left
 * unshown. The binding lasts from onCreate to onDestroy, and engine is null before the service
 * connects and after it disconnects, which is why refresh tests it. The static rows adapter also
 * serves Outbox.
 */
package com.obnetra.android;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.database.DB;
import com.obnetra.android.database.Message;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.m2m.service.QikEngineServiceBinder;
import com.obnetra.android.network.vod.VodActivity;

/**
 * Video mail shared with the user, newest first. What the inbox shows is marked read; a tap plays
 * a message through VodActivity and a long press offers Reply and Delete. The push client tells of
 * new mail with INBOX_UPDATE; on opening and from the Refresh menu item the inbox asks
 * QikEngineService to fetch the timeline.
 */
public class Inbox extends ListActivity {

	/**
	 * Only broadcasts whose action equals this string reach updateReceiver.
	 */
	private static final String INBOX_UPDATE = "com.obnetra.android.intent.action.INBOX_UPDATE";

	/**
	 * onContextItemSelected treats any id other than MENU_REPLY as Delete, and
	 * onOptionsItemSelected refreshes for any item.
	 */
	private static final int MENU_REPLY = Menu.FIRST;
	private static final int MENU_DELETE = Menu.FIRST + 1;
	private static final int MENU_REFRESH = Menu.FIRST + 2;

	private final Footer footer = new Footer();
	private QikEngineServiceBinder engine;

	/**
	 * Registered without a handler, so onReceive runs on the main thread and load may replace the
	 * adapter directly.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			load();
		}
	};

	private final ServiceConnection engineConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Any other binder is ignored, which leaves engine null and refresh doing nothing.
			if (service instanceof QikEngineServiceBinder) {
				engine = (QikEngineServiceBinder) service;
				// The first fetch happens here rather than in onCreate, since the binder only
				// exists once the connection is made.
				refresh();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			engine = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox);
		footer.setup(this);
		registerForContextMenu(getListView());
		// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is called
		// later.
		bindService(new Intent(this, QikEngineService.class), engineConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(INBOX_UPDATE);
		// RECEIVER_NOT_EXPORTED, which can be passed from API 33, keeps other apps from sending
		// INBOX_UPDATE to this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(updateReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateReceiver, filter);
		}
		// Runs after registering, so anything that arrived while paused is listed.
		load();
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume; every resume registers once, so every pause
		// unregisters once.
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(engineConnection);
		footer.release();
		super.onDestroy();
	}

	/**
	 * Lists the messages and marks the unread ones read; they stay bold until the next load.
	 */
	private void load() {
		Message[] messages = DB.getInstance().getInboxMessages(0);
		for (Message message : messages) {
			// isUnread is an int flag, and only the value 1 counts as unread.
			if (message.isUnread == 1) {
				DB.getInstance().markAsRead(message.streamUuid);
			}
		}
		// The adapter is rebuilt on every load, so the positions the click handlers receive always
		// index this array.
		setListAdapter(rows(this, messages, false));
	}

	/**
	 * Asks the engine service for newer mail; it sends INBOX_UPDATE when it has fetched it.
	 */
	private void refresh() {
		if (engine != null) {
			engine.requestUpdate(0, 0);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Message message = (Message) getListAdapter().getItem(position);
		Intent play = new Intent(this, VodActivity.class);
		play.putExtra(VodActivity.STREAM_UUID_KEY, message.streamUuid);
		play.putExtra(VodActivity.SHARING_LINK_KEY, message.sharingLink);
		// Tells VodActivity that the stream was opened from the inbox.
		play.putExtra(VodActivity.SOURCE_NAME_KEY, VodActivity.SOURCE_MAIL_INBOX);
		startActivity(play);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_REPLY, 0, R.string.inbox_contextmenu_reply);
		menu.add(0, MENU_DELETE, 0, R.string.inbox_contextmenu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info is an AdapterContextMenuInfo because the context menu was registered on
		// the ListView.
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		Message message = (Message) getListAdapter().getItem(position);
		if (item.getItemId() == MENU_REPLY) {
			Intent reply = new Intent(this, ReplyWithText.class);
			reply.putExtra("uuid", message.streamUuid);
			reply.putExtra("title", message.title);
			reply.putExtra("from", message.sender);
			startActivity(reply);
		} else {
			// The row is removed by its stream uuid, and the list is then rebuilt from the
			// database.
			DB.getInstance().deleteMessageFromInbox(message.streamUuid);
			load();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, R.string.inbox_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		refresh();
		return true;
	}

	/**
	 * Rows of the inbox and the outbox: the title, bold while unread, over the sender or the
	 * recipient and the time.
	 */
	static ArrayAdapter<Message> rows(final Context context, Message[] messages, final boolean sent) {
		// ArrayAdapter fills text1 from toString, and getView overwrites it with the title right
		// after.
		return new ArrayAdapter<Message>(context, android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Message message = getItem(position);
				TextView title = (TextView) view.findViewById(android.R.id.text1);
				title.setText(message.title);
				// The typeface is set in both cases because rows are recycled; a reused bold row
				// would otherwise stay bold for a read message.
				title.setTypeface(null, message.isUnread == 1 ? Typeface.BOLD : Typeface.NORMAL);
				// date is read as milliseconds since the epoch, as formatDateTime expects.
				String when = DateUtils.formatDateTime(context, message.date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
				((TextView) view.findViewById(android.R.id.text2)).setText(context.getString(
						sent ? R.string.outbox_item : R.string.inbox_item, sent ? message.recipientName : message.sender, when));
				return view;
			}
		};
	}
}
