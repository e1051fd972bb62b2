/*
 * Builds the contact rows for a ListView from the contacts provider's Data table. A base-class
 * requery runs doRequery in the background. It first reads IM rows for the app protocol, leaving
 * out the user's own address. Unless showQikContactsOnly is set, it then reads phone rows for
 * contacts not already seen. The new list goes into task.extra, and applyResult swaps it in on the
 * UI thread. getView draws each ContactPresentation with a presence icon and an avatar that is
 * requested once per contact id. Changing either filter starts a new requery.
 */
package com.obnetra.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.IContactsAdapter;
import com.obnetra.android.R;
import com.obnetra.android.utilities.ImageListUpdateHandler;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NewContactsAdapter2 extends ContactsListAdapter implements IContactsAdapter {

	private static final String TAG = "NewContactsAdapter2";
	
	/** Is used to show only contacts which have presence setted */
	private boolean showQikContactsOnly = true;
	
	/** Contacts currently shown in the list. */
	private ArrayList<ContactPresentation> contacts;
	private Context context;
	/** Filter on the contact name */
	private String displayNameFilter;
	private ImageListUpdateHandler imageListUpdateHandler = new ImageListUpdateHandler(R.drawable.m2m_list_avatar);
	private ContactsBitmapSearcher bitmapSearcher;
	
	public NewContactsAdapter2(Context context){
		super();
		this.context = context;
		contacts = new ArrayList<ContactPresentation>();
		// The list starts empty, so getCount returns 0 until the first requery result is applied.
		requery();
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		// The row's ContactPresentation is not returned here; callers read it from the row view's
		// tag, which getView sets.
		return "pos:" + position;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.contacts_item, parent, false);
		}
		
		// The position indexes the list that applyResult last swapped in, which is the same list
		// getCount measures.
		ContactPresentation flatContact = contacts.get(position);
		
		TextView text = (TextView)view.findViewById(R.id.contactItem_displayName);
		text.setText(flatContact.displayName);
		
		ImageView videoCallView = (ImageView)view.findViewById(R.id.contactItem_videoChat);
		if (flatContact.hasPresence()) {
			videoCallView.setVisibility(View.VISIBLE);
			
			if (flatContact.isOnline()) {
				videoCallView.setImageResource(R.drawable.m2m_list_video_presence_icon_online);
			} else {
				videoCallView.setImageResource(R.drawable.m2m_list_video_presence_icon_offline);
			}
		} else {
			videoCallView.setVisibility(View.GONE);
		}
		
		//avatar define
		ImageView avatarView = (ImageView)view.findViewById(R.id.contactItem_avatar);
		// doRequery builds every entry with the ContactKey constructor, so the key is present
		// here; its id serves as the avatar cache key.
		int uid = flatContact.getContactKey().getId();
		imageListUpdateHandler.updateImage(uid, position, avatarView);
		
		//request this contact image only once
		if (!imageListUpdateHandler.isRequested(uid)) {
			getBitmapSearcher().getBitmapByContactKey(imageListUpdateHandler.getHandler(), flatContact.getContactKey(), flatContact.getQikId(), uid, false);
			imageListUpdateHandler.addRequested(uid);
		}
		
		view.setTag(flatContact);
		
		return view;
	}
	
	@Override
	public Uri getUri() {
		return ContactsContract.Data.CONTENT_URI;
	}
	
	@Override
	public void setDisplayNameFilter(String filter) {
		if (!StringUtils.equals(filter, displayNameFilter)) {
			// A filter that is only whitespace is stored as null, which means no filter: "  "
			// becomes null. Any other text is kept untrimmed, so " ann" still matches with its
			// leading space.
			displayNameFilter = filter == null || filter.trim().length() != 0 ? filter : null;
			requery();
		}
		
	}
	
	@Override
	public void setCustomFilter(int filter) {
		// Only the value 1 limits the list to Qik contacts; any other value also lists phone
		// contacts.
		boolean newValue = (filter == 1);
		if (newValue != showQikContactsOnly) {
			showQikContactsOnly = newValue;
			requery();
		}
	}
	
	@Override
	public void setListView(ListView listView) {
		imageListUpdateHandler.setListView(listView);
	}
	
	private static final String[] PROJECTION = new String[] {
		Data.CONTACT_ID,
		Contacts.DISPLAY_NAME,
		Contacts.LOOKUP_KEY,
		Data.PRESENCE,
		Data.DATA1
	};
	
	private Cursor getQikContactsCursor() {
		// Rows with higher presence come first; rows with equal presence are sorted by name,
		// ignoring case.
		String sortOrder = Data.PRESENCE + " DESC, " + "LOWER(" + Contacts.DISPLAY_NAME + ")";
		String querySelection = Data.MIMETYPE + " = \"vnd.android.cursor.item/im\"" 
		+ " AND " + Data.DATA6 + " = \"com.obnetra.android.protocol\"";
		// Leaves out rows whose IM address equals the current username. String.valueOf turns a
		// null username into the text "null".
		querySelection += " AND " + Data.DATA1 + " <> ?";
		String[] selectionArgs;
		if (displayNameFilter != null) {
			querySelection += " AND " + Contacts.DISPLAY_NAME + " LIKE ?";
			// The filter is a substring match, so "ann" becomes "%ann%". Any % or _ typed into the
			// filter acts as a LIKE wildcard.
			selectionArgs = new String[] {String.valueOf(QikUtil.getUsername()), "%" + displayNameFilter + "%"};
		} else {
			selectionArgs = new String[] {String.valueOf(QikUtil.getUsername())};
		}
		return context.getContentResolver().query(getUri(), PROJECTION, querySelection, selectionArgs, sortOrder);		
	}
	
	private Cursor getPhoneContactsCursor() {
		String phoneQuerySelection;
		String[] selectionArgs;
		if (displayNameFilter != null) {
			phoneQuerySelection = Data.MIMETYPE + " = \"vnd.android.cursor.item/phone_v2\" AND " + Contacts.DISPLAY_NAME + " LIKE ?";
			selectionArgs = new String[] {"%" + displayNameFilter + "%"};
		} else {
			phoneQuerySelection = Data.MIMETYPE + " = \"vnd.android.cursor.item/phone_v2\"";
			selectionArgs = null;
		}
		return context.getContentResolver().query(getUri(), PROJECTION, phoneQuerySelection, selectionArgs, "LOWER(" + Contacts.DISPLAY_NAME + ")");
	}
	
	@Override
	public void doRequery(RequeryTaskResult task, boolean shortTask) {
		
		long start = System.currentTimeMillis();
		QLog.v(TAG, "doRequery()");
		Cursor qikContactsCursor = getQikContactsCursor();
		// Holds the lookup keys already added. A contact with an IM row is therefore not added
		// again from the phone query, and a contact with several phone rows is added only once.
		Set<String> contactsLookupSet = new HashSet<String>();
		ArrayList<ContactPresentation> contactsTemp = new ArrayList<ContactPresentation>();
		
		if (qikContactsCursor.moveToFirst()) {
			do {
				int id = qikContactsCursor.getInt(qikContactsCursor.getColumnIndex(Data.CONTACT_ID));
				String displayName = qikContactsCursor.getString(qikContactsCursor.getColumnIndex(Contacts.DISPLAY_NAME));
				String lookup = qikContactsCursor.getString(qikContactsCursor.getColumnIndex(Contacts.LOOKUP_KEY));
				String phoneNumber = qikContactsCursor.getString(qikContactsCursor.getColumnIndex(Data.DATA1));
				int presence = qikContactsCursor.getInt(qikContactsCursor.getColumnIndex(Data.PRESENCE));
				ContactKey contactKey = new ContactKey(lookup, id);
				ContactPresentation flatContact = new ContactPresentation(displayName, presence, contactKey);
				// The IM address becomes the qikId, so getQikIdOrPhone returns it without loading
				// the contact's phones.
				flatContact.setQikId(phoneNumber);
				contactsTemp.add(flatContact);
				contactsLookupSet.add(lookup);
			} while (qikContactsCursor.moveToNext());
		}
		qikContactsCursor.close();
		
		if (!showQikContactsOnly) {
			Cursor phoneContactsCursor = getPhoneContactsCursor();
			if (phoneContactsCursor.moveToFirst()) {
				do {
					String lookup = phoneContactsCursor.getString(phoneContactsCursor.getColumnIndex(Contacts.LOOKUP_KEY));
					if (!contactsLookupSet.contains(lookup)) {
						int idTmp = phoneContactsCursor.getInt(phoneContactsCursor.getColumnIndex(Data.CONTACT_ID));
						String displayName = phoneContactsCursor.getString(phoneContactsCursor.getColumnIndex(Contacts.DISPLAY_NAME));
						// A presence of -1 marks a phone-only contact: hasPresence returns false,
						// so getView hides the video icon.
						ContactPresentation contact = new ContactPresentation(displayName, -1, new ContactKey(lookup, idTmp));
						contactsTemp.add(contact);
						contactsLookupSet.add(lookup);
					}	
				} while (phoneContactsCursor.moveToNext());
			}
			phoneContactsCursor.close();
		}
		
		// The result travels only in extra. Because cursor is null, the base applyResult closes
		// the previous cursor and stores null, and discardResult has nothing to close.
		task.cursor = null;
		task.extra = contactsTemp;
		
		long end = System.currentTimeMillis();
		QLog.v(TAG, "doRequery() " + (end - start));
	}
	
	@Override
	protected void applyResult(RequeryTaskResult task){ // it is called in a gui handler
		super.applyResult(task);
		// This unchecked cast relies on extra holding an ArrayList<ContactPresentation>, which
		// both createRequeryTaskResult and doRequery ensure.
		contacts = (ArrayList<ContactPresentation>) task.extra;
		
		//start to show already downloaded image
		imageListUpdateHandler.onListViewUpdate();
	}
	
	private ContactsBitmapSearcher getBitmapSearcher() {		
		if (bitmapSearcher == null) {
			// Created on the first avatar request, using the application context.
			bitmapSearcher = new ContactsBitmapSearcher(context.getApplicationContext());
		}
		return bitmapSearcher;
	}
	
	@Override
	protected RequeryTaskResult createRequeryTaskResult() {
		RequeryTaskResult task = super.createRequeryTaskResult();
		// extra holds an empty list from the start; doRequery replaces it with the list it builds.
		task.extra = new ArrayList<ContactPresentation>();
		return task;
	}

	@Override
	public void onDestroy(){
		// The base class cancels any pending requery first; the searcher is released only if
		// getView ever created it.
		super.onDestroy();
		if (bitmapSearcher != null) {
			bitmapSearcher.onDestroy();
		}
	}
	
}
