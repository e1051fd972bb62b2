/*
 * Reads the sent messages from the database on every resume and lists them with Inbox's row
 * adapter in sent mode, which shows the recipient instead of the sender. A delete from the context
 * menu removes the row in the database and rebuilds the list.
 */
package com.obnetra.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.obnetra.android.database.DB;
import com.obnetra.android.database.Message;

/**
 * Video mail the user sent, newest first; a long press deletes a message from the list.
 */
public class Outbox extends ListActivity {

	/**
	 * This is the only context item, so any selection deletes.
	 */
	private static final int MENU_DELETE = Menu.FIRST;

	private final Footer footer = new Footer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outbox);
		footer.setup(this);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		load();
	}

	@Override
	protected void onDestroy() {
		footer.release();
		super.onDestroy();
	}

	private void load() {
		// null when nothing was sent
		Message[] messages = DB.getInstance().getOutboxMessages();
		// An empty array keeps the adapter valid when the database returns none.
		setListAdapter(Inbox.rows(this, messages == null ? new Message[0] : messages, true));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_DELETE, 0, R.string.inbox_contextmenu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		Message message = (Message) getListAdapter().getItem(position);
		// A sent row is found by its stream id, recipient name and date together, not by the uuid
		// that the inbox uses.
		DB.getInstance().deleteMessageFromOutbox(message.streamId, message.recipientName, message.date);
		load();
		return true;
	}
}
