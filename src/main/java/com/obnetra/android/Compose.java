package com.obnetra.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.contacts.Phone;
import com.obnetra.android.database.dao.MediaDatasource;
import com.obnetra.android.database.dao.Sharing;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.record.Viewfinder;
import com.obnetra.android.utilities.QikUtil;

import java.util.Collection;

/**
 * Sends one of the user's videos as video mail. The recipient, a user name or a phone number, comes
 * from the caller or is typed in; a tap on a video, picked from the list or just recorded with the
 * viewfinder, shares it with them. The network service uploads the video when need be and sends
 * the share, and the message is listed in the Outbox.
 */
public class Compose extends ListActivity {

	private static final String EXTRA_RECIPIENT = "recipient";

	private final StreamMetadataDao streamDao = new StreamMetadataDao();
	private final Footer footer = new Footer();
	private EditText recipient;

	/**
	 * From the contact list and the dialpad: to the contact's user name, or else to its first
	 * phone number.
	 */
	public static void composeMessage(Context context, int contactId, Collection<Phone> phones, String qikId) {
		String to = qikId;
		if (QikUtil.isEmpty(to) && phones != null && !phones.isEmpty()) {
			to = phones.iterator().next().getNumber();
		}
		context.startActivity(new Intent(context, Compose.class).putExtra(EXTRA_RECIPIENT, to));
	}

	/**
	 * From UserNotAvailableActivity: to the user who did not answer, by user name or else by phone.
	 */
	public static void composeMessage(Context context, String phone, String qikName, String displayName) {
		composeMessage(context, 0, null, QikUtil.isEmpty(qikName) ? phone : qikName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose);
		footer.setup(this);
		recipient = (EditText) findViewById(R.id.recipient);
		recipient.setText(getIntent().getStringExtra(EXTRA_RECIPIENT));
		findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Compose.this, Viewfinder.class));
			}
		});
		setListAdapter(new VideosAdapter());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Videos may have been recorded, with the viewfinder too, or deleted meanwhile.
		MediaDatasource.getInstance().hardResetCursor();
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		streamDao.close();
		footer.release();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		StreamMetadataImpl meta = streamDao.getEntryByIndex(position);
		String to = recipient.getText().toString().trim();
		if (meta == null) {
			return;
		}
		if (to.length() == 0) {
			Toast.makeText(this, R.string.compose_no_recipient, Toast.LENGTH_SHORT).show();
		} else if (!QikUtil.isComposingVideoMailAllowed()) {
			PremiumScreen.showPremiumPage(this, "vm.compose");
		} else {
			Sharing.shareViaSMS(meta, to);
			startService(new Intent(this, NetworkService.class));
			startActivity(new Intent(this, Outbox.class));
			finish();
		}
	}

	private class VideosAdapter extends BaseAdapter {

		public int getCount() {
			return MediaDatasource.getInstance().getCount();
		}

		public Object getItem(int position) {
			return streamDao.getEntryByIndex(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: LayoutInflater.from(Compose.this).inflate(android.R.layout.simple_list_item_1, parent, false);
			StreamMetadataImpl meta = streamDao.getEntryByIndex(position);
			if (meta != null) {
				String title = meta.getTitle();
				((TextView) view).setText(title.length() > 0 ? title : MediaDatasource.getInstance().getName());
			}
			return view;
		}
	}
}
