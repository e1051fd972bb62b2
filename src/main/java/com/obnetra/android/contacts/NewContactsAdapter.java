/*
 * Backs a contacts ListView with two content-provider queries. The first reads IM data rows that
 * use the app's custom protocol, sorted by the mode column descending and then by lowercased name.
 * The second, run only when the qik-only flag is off, reads every contact that has a phone number.
 * List positions cover the IM rows first and then continue into the full contact cursor, whose
 * rows are matched to positions lazily so that contacts already shown as IM rows are skipped.
 * Changing either filter rebuilds the cursors at once, while the requery hooks build them into a
 * result object that applyResult swaps in.
 */
package com.obnetra.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.IContactsAdapter;
import com.obnetra.android.R;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CursorUtils;
import com.obnetra.android.utilities.ImageListUpdateHandler;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;

import java.util.HashSet;

import junit.framework.Assert;

/**
 * The full contact cursor is the inherited field cursor; it stays null whenever
 * showQikContactsOnly is true, and qikCursor is then the only data source.
 */
class NewContactsAdapter extends ContactsListAdapter implements IContactsAdapter {

	private static final String TAG = "NewContactsAdapter";
	private static final Uri ALL_URI = ContactsContract.Contacts.CONTENT_URI;
	private static final String[] ALL_CONTACTS_PROJECTION = {
		    ContactsContract.Contacts.DISPLAY_NAME,
		    ContactsContract.Contacts._ID,
		    ContactsContract.Contacts.LOOKUP_KEY,
	};
	/**
	 * Index 3 reads the "mode" column as presence and index 4 reads the IM DATA value as the qik
	 * id; the first three columns line up with ALL_CONTACTS_PROJECTION so one reader handles both
	 * cursors.
	 */
	private static final String[] QIK_CONTACTS_ONLY_PROJECTION = {
			ContactsContract.CommonDataKinds.Im.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Im.CONTACT_ID,
			ContactsContract.CommonDataKinds.Im.LOOKUP_KEY,
			"mode",
			ContactsContract.CommonDataKinds.Im.DATA
	};
	/**
	 * Marks a mapping slot whose cursor row has not been found yet.
	 */
	private static final int POS_NOT_INDEXED = -1;
	// the first three indices are shared by both projections
	private static final int DISPLAY_NAME_INDEX = 0;
	private static final int ID_INDEX = 1;
	private static final int LOOKUP_KEY_INDEX = 2;	
	// these exist only in QIK_CONTACTS_ONLY_PROJECTION
	private static final int PRESENCE_INDEX = 3;
	private static final int QIKID_INDEX = 4;
	
	/**
	 * Empty means no LIKE clause is added to either query.
	 */
	private String mFilter = "";
	private Cursor qikCursor;
	/**
	 * Lookup keys of IM rows already read through getContactData; rows of the full cursor with
	 * these keys are skipped when building the mapping.
	 */
	private HashSet<String> qikIdSet = new HashSet<String>();
	private ContactsBitmapSearcher bitmapSearcher;
	private ImageListUpdateHandler imageListUpdateHandler = new ImageListUpdateHandler(R.drawable.m2m_list_avatar);
	private Context context;
	/**
	 * Starts true, so the constructor never builds the full contact cursor and only the IM cursor
	 * is queried at creation.
	 */
	private boolean showQikContactsOnly = true;
	
	/**
	 * Every slot starts at POS_NOT_INDEXED and is filled on first access to that position.
	 */
	private int[] mapping; //mapping from list position (after the qik contacts) to cursor position
	private int currentUserContactId;

	public NewContactsAdapter(Context context) {
		super();
		this.context = context;
		// Read before any query because both createCursor and the exclusion of the user's own row
		// depend on it; it is -1 when no raw contact matches.
		currentUserContactId = getCurUserContactId(context);
		QLog.d(TAG, "Current User contact id = " + currentUserContactId);
		if(!showQikContactsOnly){
			NewContactsAdapterRequeryTaskResult requeryTaskResult = new NewContactsAdapterRequeryTaskResult();
			createCursor(context, null, requeryTaskResult);
			cursor = requeryTaskResult.cursor;
			mapping = requeryTaskResult.mapping;
		}
		initQikContacts();
		QLog.d(TAG,"Created");		
	}
	/**
	 * Fills the result's cursor and a fresh all-unmapped mapping sized to that cursor, leaving the
	 * caller to install both.
	 */
	private void createCursor(Context context, String filter, NewContactsAdapterRequeryTaskResult requeryTaskResult) {
		QLog.v(TAG, "createCursor");
		// Keeps only contacts with a phone number and drops the current user's contact id.
		StringBuilder constraintResult = new StringBuilder(
				CursorUtils.where(ContactsContract.Contacts.HAS_PHONE_NUMBER).and(
						ContactsContract.Contacts._ID).noteq(currentUserContactId).toString());
		if (! StringUtils.isBlank(filter)) {
			constraintResult.append(" AND ").append(ContactsContract.Contacts.DISPLAY_NAME)
					.append(" LIKE '%").append(StringUtils.escape(filter)).append("%'");
		}
		// Sorting by LOWER(display name) makes the order ignore letter case.
		requeryTaskResult.cursor = context.getContentResolver().query(ALL_URI,
				ALL_CONTACTS_PROJECTION, constraintResult.toString(), null,
				"LOWER(" + ContactsContract.Contacts.DISPLAY_NAME + ")");
		QLog.d(TAG,"constraintResult="+constraintResult.toString());
		QLog.d(TAG,"Number all contacts="+requeryTaskResult.cursor.getCount());
		requeryTaskResult.mapping = initMapping(requeryTaskResult.cursor);
	}
	/**
	 * Returns an array as long as the cursor with every slot set to POS_NOT_INDEXED; an empty
	 * cursor gives an empty array.
	 */
	private static int[] initMapping(Cursor cursor) {
		Assert.assertNotNull(cursor);
		int[] mapping = new int[cursor.getCount()];
		for (int i=0; i<mapping.length; i++){
			mapping[i] = POS_NOT_INDEXED;
		}
		return mapping;
	}
	private Cursor createQikCursor(Context context, String mFilter) {
        StringBuilder orderBy = new StringBuilder("mode");
        orderBy.append(" DESC, LOWER(").append(ContactsContract.CommonDataKinds.Im.DISPLAY_NAME).append(") ASC ");

		// Selects IM rows of the app's custom protocol whose handle differs from the logged-in
		// user's name, so the user never appears in the list.
		StringBuilder constraintResult = new StringBuilder(
				CursorUtils
						.where(
								ContactsContract.Data.MIMETYPE).eq(
								ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE).and(
								ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL).eq(
								"com.obnetra.android.protocol").and(
								ContactsContract.CommonDataKinds.Im.DATA).noteq(
								QikUtil.getUsername()).toString());
		if (! StringUtils.isBlank(mFilter)) {
			constraintResult.append(" AND ").append(ContactsContract.CommonDataKinds.Im.DISPLAY_NAME)
					.append(" LIKE '%").append(StringUtils.escape(mFilter)).append("%'");
		}
		Cursor newQikCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				QIK_CONTACTS_ONLY_PROJECTION, constraintResult.toString(), null, orderBy.toString());
		QLog.d(TAG,"qik constraint result="+constraintResult.toString());
		QLog.d(TAG,"Number qik contacts="+newQikCursor.getCount());
		return newQikCursor;
	}
	/**
	 * Positions below the IM row count read the IM cursor directly; later positions are turned
	 * into a full-cursor row by scanning forward from the previous mapped row. Synchronized on the
	 * same monitor as clean, and reentrant so the recursive fill below can call it again.
	 */
	private synchronized ContactPresentation getContactData(int position) {
		ContactPresentation d;
		if (position >= 0 && position < qikCursor.getCount()) {
			qikCursor.moveToPosition(position);
			d = getContactDataFromCursor(qikCursor, true);
			String lookupKey = d.getContactKey().getLookupKey();
			// Recording the key here is what lets the full-cursor scan skip this contact later.
			qikIdSet.add(lookupKey);
		}else {
			Assert.assertTrue(position < getCount());
			// Example: with 2 IM rows, position 2 becomes list slot 0 of the full cursor.
			int listPosition = position - qikCursor.getCount();
			QLog.d(TAG, "listPosition="+listPosition);
			//look for the curPosition
			int curPosition;
			if (mapping[listPosition] < 0){
				//need to find the corresponding index in the cursor
				if (listPosition > 0){
					// A mapped previous slot lets the scan start just after its row instead of
					// from the top.
					if (mapping[listPosition - 1] >= 0){
						curPosition = mapping[listPosition - 1] + 1;
					}else{
						//one of the previous contacts is not mapped. do remapping to find the latest mapped
						//it's costly
						//start from scratch and map everything that comes before, then continue from there
						for (int i=0; i<position; i++){
							// Reads every earlier position in order, including all IM rows, which
							// fills both qikIdSet and each earlier mapping slot before this one is
							// resolved.
							this.getContactData(i);
						}
						Assert.assertTrue(mapping[listPosition - 1] >= 0);
						curPosition = mapping[listPosition - 1] + 1;
					}
				}else{
					//listPosition 0
					curPosition = listPosition;
				}
				// Example: IM keys {A, C}, full cursor rows A, B, C, D. Slot 0 starts at 0, skips
				// A and stores 1; slot 1 starts at 2, skips C and stores 3.
				while(true){
					QLog.d(TAG,"curPosition="+curPosition);
					cursor.moveToPosition(curPosition);
					String lookup = cursor.getString(LOOKUP_KEY_INDEX);
					// Only IM rows already read through this method are in the set, so the skip
					// depends on those positions having been read first.
					if (!qikIdSet.contains(lookup)){
						//store the mapping
						mapping[listPosition] = curPosition;
						QLog.d(TAG,String.format("mapping[%d] = %d", listPosition, curPosition));
						break;
					}
					//qikIdSet should contain all qik contacts already
					Assert.assertTrue(qikIdSet.contains(lookup));
					curPosition++;
					// Stops the scan at the end of the cursor; the assertion after the loop then
					// fails.
					if (curPosition >= cursor.getCount()){
						//we should not get here
						break;
					}
				}
				Assert.assertTrue(curPosition < cursor.getCount());
			}else{
				//there's a mapping
				curPosition = mapping[listPosition];
				cursor.moveToPosition(curPosition);
			}
			d = getContactDataFromCursor(cursor,false);
		}
		return d;
	}
	/**
	 * Reads the three shared columns from either cursor; full-cursor rows get presence -1 and no
	 * qik id.
	 */
	private static ContactPresentation getContactDataFromCursor(Cursor cursor, Boolean isQik) {
		int id = cursor.getInt(ID_INDEX);
		ContactKey contactKey = new ContactKey(cursor.getString(LOOKUP_KEY_INDEX),
				id);
		String displayName = cursor.getString(DISPLAY_NAME_INDEX);
		int presence = isQik? cursor.getInt(PRESENCE_INDEX): -1;
		ContactPresentation d = new ContactPresentation(displayName, presence, contactKey);
		if (isQik)
			d.setQikId(cursor.getString(QIKID_INDEX));
		
		return d;
	}
	/**
	 * Item ids are contact ids taken from getContactData, so they stay with the contact and not
	 * with the position.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}
	@Override
	public Uri getUri() {
		return ALL_URI;
	}
	
	/**
	 * Rebuilds both cursors synchronously with the current mFilter and showQikContactsOnly, which
	 * resets qikIdSet and the mapping.
	 */
	private void applyFilterConstraint() {
		initQikContacts();
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		if(!showQikContactsOnly){
			NewContactsAdapterRequeryTaskResult requeryTaskResult = new NewContactsAdapterRequeryTaskResult();
			createCursor(context, mFilter, requeryTaskResult);
			cursor = requeryTaskResult.cursor;
			mapping = requeryTaskResult.mapping;
		}
		// Clears cached avatar state, because positions may now point at different contacts.
		imageListUpdateHandler.clear();
		notifyDataSetChanged();        
	}

    @Override
    public void setDisplayNameFilter(String filter) {
        // A repeated value is ignored, which avoids re-running both queries.
        if (!mFilter.equals(filter)) {
            mFilter = filter;
            applyFilterConstraint();
        }
    }
    
    @Override
	public void setCustomFilter(int customFilter) {
		// Only the value 1 selects qik-only; every other value includes all phone contacts.
		boolean showQikContactsOnly = (customFilter == 1)? true : false;
		if (showQikContactsOnly != this.showQikContactsOnly){
			this.showQikContactsOnly = showQikContactsOnly;
			applyFilterConstraint();
		}
	}        

	@Override
	public void onDestroy() {
		// The searcher is created only by getBitmapSearcher, so nothing needs closing if no avatar
		// was ever requested.
		if (bitmapSearcher != null) {
			bitmapSearcher.onDestroy();
		}
	}

	@Override
	public void setListView(ListView listView) {
		imageListUpdateHandler.setListView(listView);
	}
	
	@Override
	public int getCount() {
		// When the full cursor exists its row count is returned; the IM cursor's count is used
		// only when there is no full cursor.
		if (cursor != null) {
			return cursor.getCount();
		} else if (qikCursor != null) {
			return qikCursor.getCount();
		} else {
			return 0;
		}
	}
	
	@Override
	public Object getItem(int position) {
		// Returns a position label, not contact data; views read their contact from the tag set in
		// getView.
		return "pos:" + position;
	}

	@Override
	public long getItemId(int position) {
		return getContactData(position).getContactKey().getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		// Reuse an old view if we can, otherwise create a new one.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.contacts_item, parent, false);
		} else {
			v = convertView;
		}

		ContactPresentation contact = getContactData(position);
		TextView displayName = (TextView) v.findViewById(R.id.contactItem_displayName);
		displayName.setText(contact.displayName);

		ImageView videoChat = (ImageView) v.findViewById(R.id.contactItem_videoChat);
		// The presence icon is hidden for full-cursor rows, whose presence is -1.
		if (contact.hasPresence()) {
			videoChat.setVisibility(View.VISIBLE);
			if (contact.isOnline()) {
				videoChat.setImageResource(R.drawable.m2m_list_video_presence_icon_online);

			} else {
				videoChat.setImageResource(R.drawable.m2m_list_video_presence_icon_offline);
			}
		} else {
			videoChat.setVisibility(View.GONE);
		}

		ImageView imageView = (ImageView) v.findViewById(R.id.contactItem_avatar);
		int contactID = contact.getContactKey().getId();
		imageListUpdateHandler.updateImage(contactID, position, imageView);

		// Asks the searcher for each contact id only once; later views of the same contact rely on
		// updateImage.
		if (!imageListUpdateHandler.isRequested(contactID)) {
			getBitmapSearcher().getBitmapByContactKey(imageListUpdateHandler.getHandler(),
					contact.getContactKey(), contact.getQikId(), contactID, false);
			imageListUpdateHandler.addRequested(contactID);
		}
		v.setTag(contact);
		return v;
	}

	/**
	 * Builds a new IM cursor into the result instead of touching qikCursor, so the visible data
	 * stays unchanged until applyResult.
	 */
	@Override
	protected RequeryTaskResult createRequeryTaskResult(){
	 	NewContactsAdapterRequeryTaskResult requeryTaskResult = new NewContactsAdapterRequeryTaskResult();
	 	requeryTaskResult.qikIdSet.clear();
	 	// do qik cursor
	 	requeryTaskResult.qikCursor = createQikCursor(context, mFilter);
	 	return requeryTaskResult;
	}
	@Override
	protected void postRequeryAsync(RequeryTaskResult requeryTaskResult) {
		super.postRequeryAsync(requeryTaskResult);
		//create new mapping
		if (requeryTaskResult instanceof NewContactsAdapterRequeryTaskResult){
			NewContactsAdapterRequeryTaskResult newContactsRequeryTaskResult = (NewContactsAdapterRequeryTaskResult)requeryTaskResult;
			if (newContactsRequeryTaskResult.cursor != null) {
				newContactsRequeryTaskResult.mapping = initMapping(requeryTaskResult.cursor);
			}
		}else{
			Assert.assertTrue("result is " + requeryTaskResult, false);
		}
	}
	@Override
	public synchronized void clean(){
		QLog.d(TAG,"clean was called.");
		super.clean();
		if(qikCursor != null){
			qikCursor.close();
			qikCursor = null;
		}
	}	
	/**
	 * Replaces and closes the old IM cursor and empties qikIdSet, since the old keys belong to the
	 * old query.
	 */
	public void initQikContacts(){
		if(qikCursor!=null)
			qikCursor.close();
		qikCursor = createQikCursor(context, mFilter);
		qikIdSet.clear();
	}
	private ContactsBitmapSearcher getBitmapSearcher() {
		// created lazily on first use
		if (bitmapSearcher == null) {
			bitmapSearcher = new ContactsBitmapSearcher(context.getApplicationContext());
		}
		return bitmapSearcher;
	}
	
	
	
	/**
	 * Finds the contact id of the non-deleted raw contact whose SYNC1 equals the logged-in user
	 * name; the cursor is closed in finally even if reading fails.
	 */
	public static int getCurUserContactId(Context context){
        String sync1 = QikUtil.getUsername();
        Cursor cursor = null;
        try {
                cursor = context.getContentResolver().query(
                                ContactsContract.RawContacts.CONTENT_URI,
                                CollectionUtils.array(ContactsContract.RawContacts.CONTACT_ID),
                                CursorUtils.where(ContactsContract.RawContacts.SYNC1).eq(sync1).and(ContactsContract.RawContacts.DELETED).eq("0").toString(),
                                null, null);

                // Uses the first matching row only, and returns -1 when none match.
                return cursor.moveToFirst()? cursor.getInt(0): -1;
        } finally {
                if (cursor != null)
                        cursor.close();
        }
	}

	@Override
	public void doRequery(RequeryTaskResult requeryTaskResult) {
		if (requeryTaskResult instanceof NewContactsAdapterRequeryTaskResult) {
			NewContactsAdapterRequeryTaskResult newContactsRequeryTaskResult = (NewContactsAdapterRequeryTaskResult)requeryTaskResult;
			if(!showQikContactsOnly){
				createCursor(context, mFilter, newContactsRequeryTaskResult);
			}			
		}else{
			Assert.assertTrue("result is " + requeryTaskResult, false);
		}
	}

	@Override
	protected void applyResult(RequeryTaskResult requeryTaskResult) {
		super.applyResult(requeryTaskResult);
		if (requeryTaskResult instanceof NewContactsAdapterRequeryTaskResult) {
			NewContactsAdapterRequeryTaskResult newContactsRequeryTaskResult = (NewContactsAdapterRequeryTaskResult)requeryTaskResult;
			Cursor oldQikCursor = qikCursor;
			qikCursor = newContactsRequeryTaskResult.qikCursor;
			if(oldQikCursor != null){
				oldQikCursor.close();
			}
			mapping = newContactsRequeryTaskResult.mapping;
			qikIdSet = newContactsRequeryTaskResult.qikIdSet;
		}
	}
	/**
	 * Carries the IM cursor, mapping and key set built by one requery until applyResult adopts
	 * them.
	 */
	protected class NewContactsAdapterRequeryTaskResult extends RequeryTaskResult {
		public HashSet<String> qikIdSet = new HashSet<String>();
		public int[] mapping;
		public Cursor qikCursor;	
		protected NewContactsAdapterRequeryTaskResult(){
		}
		@Override
		public void cleanUp(){
			super.cleanUp();
			if(qikCursor != null){
				qikCursor.close();
				qikCursor = null;
			}
		}
	}
}
