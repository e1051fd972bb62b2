/*
 * Backs a list view of call log entries. Each requery reads the call log provider's rows newest
 * first, under a filter built from the current name and call-type filters. Every row becomes a
 * CallLogData item, optionally resolved to a contact key by Qik id and then by phone, and the list
 * is handed over in result.extra. applyResult swaps that list in, and getView binds positions to
 * it while getCount and getItemId read the cursor from the same result, so both must come from one
 * requery. Row views carry a ContactPresentation tag for click handling, and avatars are searched
 * once per entry id.
 */
package com.obnetra.android.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.CallLogProvider;
import com.obnetra.android.R;
import com.obnetra.android.utilities.ImageListUpdateHandler;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CallLogAdapter extends ContactsListAdapter {
    private static final String TAG = "CallLogAdapter";
    private CallLogProvider callLogProvider;
    private final Context context;
    private String displayNameFilter;
    /**
     * -1 means no call-type filter; any other value is matched exactly against call_type in
     * createConstraint.
     */
    private int callTypeFilter = -1;
    /**
     * Items built by the latest applied requery, in cursor order; getView indexes it by list
     * position, so it has to stay as long as the cursor getCount reports.
     */
    private List<CallLogData> callLogs = new ArrayList<CallLogData>();
    private IContactsManager contactsManager;
    private IContactsFinder contactFinder;
    private ContactsBitmapSearcher bitmapSearcher;
    private final ImageListUpdateHandler imageListUpdateHandler;
    /**
     * Column index of _id in the current cursor, refreshed by every doRequery and used by
     * getItemId.
     */
    private int idIndex;

    public CallLogAdapter(Context context, CallLogProvider.OnUpdateListener loadedListener) {
        this.context = context;
        createCallLogProvider(loadedListener);
        this.imageListUpdateHandler = new ImageListUpdateHandler(R.drawable.m2m_list_avatar);
        // supportSyncAdapter is only read when an add-contact dialog is confirmed, so assigning it
        // after the first requery is enough.
        requery();
        supportSyncAdapter = QikUtil.support20();
    }

    public final Uri getUri() {
        return CallLogProvider.CALLLOG_CONTENT_URI;
    }

    @Override
    public void doRequery(RequeryTaskResult result, boolean disableLookup) {
        // Sorting by _id DESC puts the most recently inserted entries first; the constraint always
        // excludes call_type 4.
        result.cursor = getCallLogProvider().query(getUri(), null, createConstraint(), null, "_id" + " DESC");
        idIndex = result.cursor.getColumnIndex(BaseColumns._ID);
        final List<CallLogData> data = new ArrayList<CallLogData>();
        result.extra = data;
        // An empty result leaves data as an empty list rather than null.
        if(result.cursor.moveToFirst() == true) {
            int index = 0;
            do {
                // index follows the cursor position; getCallLogData passes it to getItemId, which
                // moves to that same position, so the loop is not disturbed.
                data.add(getCallLogData(result.cursor, index++, disableLookup));
            }
            while(result.cursor.moveToNext() == true);
        }
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Only moves the shared cursor; the returned string just encodes the position and is not a
        // row object.
        cursor.moveToPosition(position);
        return "pos:" + position;
    }

    /**
     * Returns the _id at position, or -1 when the position is out of range or reading throws; the
     * cursor is left at that position.
     */
    public long getItemId(Cursor cursor, int position) {
        try {
            if(cursor.moveToPosition(position) == true){
                return cursor.getLong(idIndex);
            }
        }
        catch(Exception e) {
            QLog.e(TAG, "getItemId() has thrown an exception", e);
        }
        return -1;
    }

    /**
     * Reads the row at the cursor's current position. With lookup enabled the contact key is
     * searched by Qik id first and by phone only if that finds nothing; when both fail the key
     * stays null, which later shows the add-contact button.
     */
    private CallLogData getCallLogData(Cursor cursor, int index, boolean disableLookup) {
        CallLogData callLogData = new CallLogData();
        callLogData.setId((int)getItemId(cursor, index));        
        callLogData.setCallType(cursor.getInt(cursor.getColumnIndexOrThrow("call_type")));
        // setPhoneNumber stores the value after passing it through StringUtils.filterDigits.
        callLogData.setPhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
        callLogData.setCallStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("date_start")));
        callLogData.setContactName(cursor.getString(cursor.getColumnIndexOrThrow("cached_name")));
        callLogData.setQikId(cursor.getString(cursor.getColumnIndexOrThrow("qik_id")));

        if(!disableLookup) {
            ContactKey ck = getContactsFinder().contactKeyByQikId(callLogData.getQikUserName());
            if(ck == null) {
                ck = getContactsFinder().contactKeyByPhone(callLogData.getPhoneNumber());
            }
            callLogData.setContactKey(ck);
        }
        return callLogData;
    }

    /**
     * Binds the CallLogData at position, reusing convertView when given. The avatar is first set
     * from what the image handler holds for this entry id; a bitmap search is started only when
     * the id is not yet marked requested, and marking it stops repeat searches on later binds.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.calllog_item, parent, false);
        } else {
            view = convertView;
        }

        final CallLogData callLogData = callLogs.get(position);
        String phoneNumber = callLogData.getPhoneNumber().trim();
        // An entry with no digits, such as one known only by Qik id, shows a placeholder text
        // instead.
        if(phoneNumber.length() == 0) {
            phoneNumber = context.getString(R.string.qtn_no_phone_number);
        }

        TextView time = (TextView)view.findViewById(R.id.callLog_time);
        time.setText(callLogData.getCallStartTimeAsString());

        TextView displayName = (TextView)view.findViewById(R.id.callLog_displayName);
        displayName.setText(callLogData.getDisplayName());

        TextView phoneNumberView = (TextView)view.findViewById(R.id.callLog_phoneNumber);
        phoneNumberView.setText(phoneNumber);

        ImageView callLogType = (ImageView)view.findViewById(R.id.callLog_callType);
        callLogType.setImageResource(callLogData.getCallLogImageId());

        initAddContactButton(callLogData, view);

        ImageView callAvatar = (ImageView) view.findViewById(R.id.callLog_callAvatar);
        imageListUpdateHandler.updateImage(callLogData.getId(), position, callAvatar);
        if(!imageListUpdateHandler.isRequested(callLogData.getId())) { 
        	getBitmapSearcher().getBitmapByContactKey(imageListUpdateHandler.getHandler(), callLogData.getContactKey(), callLogData.getQikUserName(), callLogData.getId(), true);
        	imageListUpdateHandler.addRequested(callLogData.getId());
        }
        
        // ContactsListActivity's click listener reads this tag to decide whether to call, warn or
        // offer video mail.
        view.setTag(callLogData.getContactPresentation());
        return view;
    }
    
    private boolean supportSyncAdapter;
    
    /**
     * Both branches set visibility because row views are recycled: a reused row for an entry that
     * already has a contact must hide a button shown before. The button appears only for entries
     * with a phone number and no resolved contact key.
     */
    private void initAddContactButton(final CallLogData data, View view) {
        ImageView imgAdd = (ImageView) view.findViewById(R.id.callLog_addContact);
        if(data.hasPhone() && !data.isContactFound()) {
            imgAdd.setVisibility(ImageView.VISIBLE);
            imgAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    QikUtil.showConfirmationDialog(context, R.string.addContactDialog_title, context.getString(R.string.addContactDialog_text, data.getDisplayName(), data.getPhoneNumber()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
	                        // With sync-adapter support off, confirming only refreshes the list
	                        // without adding a contact.
	                        if (supportSyncAdapter) {
	                            getContactsManager().addContact(data.getDisplayName(), data.getPhoneNumber(), data.getQikUserName());
	                        }
                            // Redraws rows from the same items; their contact keys are not looked
                            // up again here, so the button stays until a later requery resolves
                            // the new contact.
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }
        else {
            imgAdd.setVisibility(ImageView.GONE);
        }
    }

    /**
     * Holder for one call log row, filled by getCallLogData and read by the adapter's view and
     * click code.
     */
    private class CallLogData {
    	
    	private int id;
        private ContactKey contactKey;
        private long callStartTime;
        private String contactName;
        private String phoneNumber;
        private String qikId;
        private int callType;
        private int presence = -1;
        
        public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
		
		public ContactKey getContactKey() {
			return contactKey;
		}

		public void setContactKey(ContactKey contactKey) {
			this.contactKey = contactKey;
		}

		public void setCallStartTime(long callStartTime) {
            this.callStartTime = callStartTime;
        }

        /**
         * Formats the start time in the default locale with a medium date style and a short time
         * style.
         */
        public String getCallStartTimeAsString() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.callStartTime);
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(calendar.getTime());
        }

        public void setContactName(String contactName) {
            this.contactName = contactName;
        }

        public void setQikId(String qikId) {
            this.qikId = qikId;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = StringUtils.filterDigits(phoneNumber);
        }

        /**
         * call_type 0 maps to the outgoing icon, 2 to missed, and every other value to incoming.
         */
        public int getCallLogImageId() {
            int id = R.drawable.m2m_recent_list_incoming_icon;
            if(callType == 0) {
                id = R.drawable.m2m_recent_list_outgoing_icon;
            }
            else if(callType == 2) {
                id = R.drawable.m2m_recent_list_missed_icon;
            }
            return id;
        }

        public void setCallType(int callType) {
            this.callType = callType;
        }

        public String getQikUserName() {
            return this.qikId;
        }

        /**
         * Falls back to the Qik id when no cached name is stored, so an entry with neither returns
         * the Qik id as it is, possibly null.
         */
        public String getDisplayName() {
            return TextUtils.isEmpty(this.contactName) ? this.qikId : this.contactName;
        }

        public boolean hasPhone() {
            return !TextUtils.isEmpty(this.phoneNumber);
        }

        public boolean isContactFound() {
            return this.contactKey != null;
        }

        /**
         * ignorePresence is always set, so the activity's click handler skips its not-available
         * dialog for call log rows and goes on to the network checks. A phone is attached whenever
         * the number is non-null, even if digit filtering left it empty.
         */
        public ContactPresentation getContactPresentation() {
            ContactPresentation cp = new ContactPresentation(contactName, qikId, presence);
            if(phoneNumber != null) {
                Phone phone = new Phone();
                phone.setNumber(phoneNumber);
                cp.setPhone(phone);
            }
            cp.setIgnorePresence(true);
            return cp;
        }

        @Override
        public String toString() {
            return this.contactName;
        }

    }

    /**
     * The provider is a shared instance, so setting its listener replaces one set earlier;
     * onDestroy detaches it again.
     */
    private CallLogProvider createCallLogProvider(final CallLogProvider.OnUpdateListener loadedListener) {
        if(callLogProvider == null) {
            callLogProvider = CallLogProvider.getInstance();
            getCallLogProvider().setListener(loadedListener);
        }
        return getCallLogProvider();
    }

    private CallLogProvider getCallLogProvider() {
        return callLogProvider;
    }

    private ContactsBitmapSearcher getBitmapSearcher() {
        if(bitmapSearcher == null) {
            bitmapSearcher = new ContactsBitmapSearcher(context.getApplicationContext());
        }
        return bitmapSearcher;
    }

    @Override
	public void setCustomFilter(int customFilter) {
        this.callTypeFilter = customFilter;
        applyFilter();
    }

    @Override
    public void setDisplayNameFilter(String customFilter) {
        this.displayNameFilter = customFilter;
        applyFilter();
    }

    /**
     * Both filter setters end here, and each change runs a full requery with the new constraint.
     */
    private synchronized void applyFilter() {
        requery();
    }

    /**
     * Builds the WHERE clause from the current filters. With name filter ann (as returned by
     * StringUtils.escape) and type 2 it yields cached_name LIKE '%ann%' AND call_type=2 AND
     * call_type!=4; with no filters it is just call_type!=4.
     */
    private String createConstraint() {
        StringBuilder sb = new StringBuilder();
        // An empty name counts as no name filter.
        boolean bName = displayNameFilter != null && !displayNameFilter.equals("");
        boolean bType = callTypeFilter != -1;
        
        if(bName) {
        	sb.append("cached_name").append(" LIKE '%").append(StringUtils.escape(displayNameFilter)).append("%'");
        }
        if(bType) {
        	if(bName) sb.append(" AND ");
        	sb.append("call_type").append("=").append(callTypeFilter);
        }
        if(bType || bName) {
        	sb.append(" AND ");
        }
        sb.append("call_type").append("!=").append(4);
        
        return sb.toString();
    }
    
    /**
     * Created on the first contact lookup and then reused.
     */
    private IContactsFinder getContactsFinder(){
        if(contactFinder == null)
        {
            contactFinder = Factory.createFinder();
        }
        return contactFinder;

    }
    private IContactsManager getContactsManager() {
        if(contactsManager == null) {
            contactsManager = Factory.newContactManager();
        }
        return contactsManager;
    }
    
    /**
     * Also clears the image handler, which holds the per-entry avatar state used by getView.
     */
    @Override
    public void clean() {
    	super.clean();
    	imageListUpdateHandler.clear();
    }
    
    /**
     * Releases the bitmap searcher only if one was ever created, and detaches the listener from
     * the shared provider before the base cleanup.
     */
    @Override
    public void onDestroy() {
        if(bitmapSearcher != null) {
            bitmapSearcher.onDestroy();
        }
        if(callLogProvider != null) {
            callLogProvider.setListener(null);
        }
        super.onDestroy();
    }

	/**
	 * The list view goes to the image handler, which also receives each row's position in getView.
	 */
	@Override
	public void setListView(ListView listView){
		imageListUpdateHandler.setListView(listView);
	}
    
    @Override
    public long getItemId(int position) {
    	return getItemId(cursor, position);
    }
    
    /**
     * The base class applies the rest of the result first; callLogs is then replaced with the list
     * doRequery built in that same result, keeping it in step with the cursor.
     */
    @Override
	protected void applyResult(RequeryTaskResult result) {
    	super.applyResult(result);
    	callLogs = (List<CallLogData>)result.extra;
	}
    
}
