package com.obnetra.android.contacts;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.obnetra.android.IContactsAdapter;
import com.obnetra.android.utilities.QLog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class for an adapter that loads contacts presentation. 
 */
public abstract class ContactsListAdapter extends BaseAdapter implements IContactsAdapter {
	
	protected Cursor cursor;
	
	/** Set once the adapter is destroyed; no new requery task is started after that */
	private boolean mDestroyed;
	
	/**
	 * Closes cursor, object isn't usable after clean()
	 *
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void clean() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
	
	/**
	 * Runs requery operation in a background. 
	 */
	@Override
	public synchronized void requery() {
		// With no task pending a short requery starts. Otherwise the pending task is cancelled and
		// replaced by a long one, so repeated calls keep only the latest task in the field.
		if (requeryAsyncTask == null) {
			startShortRequeryAsyncTask();
		} else {
			//requery task is already scheduled, don't need to do it anymore, but need to switch it to long mode
			requeryAsyncTask.cancel(false);
			startLongRequeryAsyncTask();
		}
	}

	private RequeryAsyncTask requeryAsyncTask;
	
	/**
	 * After onDestroy no task is created, so requeryAsyncTask keeps its last value.
	 */
	private void startShortRequeryAsyncTask() {
		if (mDestroyed) return;
		// true makes doRequery run the short pass; the long variant below passes false.
		requeryAsyncTask = new RequeryAsyncTask(true);
		requeryAsyncTask.execute((Void)null);
	}
	
	private void startLongRequeryAsyncTask() {
		if (mDestroyed) return;
		requeryAsyncTask = new RequeryAsyncTask(false);
		requeryAsyncTask.execute((Void)null);
	}
	
	/** Creates task result specific to each adapter realization. */
	protected RequeryTaskResult createRequeryTaskResult() {
		return new RequeryTaskResult();
	}
	
	/** 
	 * This method might do cursor refactoring or 
	 * preloading in background thread to speed up application. 
	 * */
	protected void postRequeryAsync(RequeryTaskResult task) {
		// default implementation does nothing
	}
	
	/** Async task to do a requery in a background */
	private class RequeryAsyncTask extends AsyncTask<Void, Void, RequeryTaskResult> {
		private boolean shortTask;
		
		public RequeryAsyncTask(boolean shortTask){
			super();
			this.shortTask = shortTask;
		}

		@Override
		protected RequeryTaskResult doInBackground(Void... voids) {
			// Runs on the background thread; the subclass hook decides what the result object
			// holds.
			RequeryTaskResult task = createRequeryTaskResult();
			doRequery(task, shortTask);
			
			postRequeryAsync(task);
			
			// A task cancelled while it worked closes its own cursor and clears it, so a later
			// discardResult finds it null.
			if (isCancelled()) {
				task.cleanUp();
			}
			return task;
		}
		
		@Override
		protected void onPostExecute(RequeryTaskResult task) {
			super.onPostExecute(task);
			// Runs on the UI thread; only a task that was not cancelled replaces the adapter's
			// data.
			if (!isCancelled()) {
				// Copy members values from task to the corresponding activity members
				applyResult(task);
				notifyDataSetChanged();
			} else {
				discardResult(task);
			}
			
			
			synchronized (ContactsListAdapter.this) {
				if (requeryAsyncTask == this) {
					requeryAsyncTask = null;
				}
			}
			
			//long requery was not started before, need to start it because its usually long situation and short version was not enought 
			if (shortTask) {
				// Every short pass that reaches this point is followed by a long pass.
				startLongRequeryAsyncTask();
			}
		}
		
		@Override
		protected void onCancelled(RequeryTaskResult task) {
			if (task != null) {
				discardResult(task);
			}
		}
	}

	/** Do one multicursor requery operation */
	public abstract void doRequery(RequeryTaskResult task, boolean shortTask);
	
	
	@Override
	public synchronized void onDestroy(){
		if (requeryAsyncTask != null) {
			boolean cancel = requeryAsyncTask.cancel(false);	// Try to cancel requery task if it's running.
			QLog.v("ContactListAdapter", "Attempting to cancel requery task onDestroy: " + cancel);
		}
		mDestroyed = true;
	}
	
	/**
	 * Copy members values from task to the corresponding activity members.
	 * Closes previous cursor.
	 */
	protected void applyResult(RequeryTaskResult task){
		
		// The old cursor is closed only after the field points at the new one, so the field never
		// holds a closed cursor.
		Cursor oldCursor = this.cursor;
		this.cursor = task.cursor;
		if (oldCursor != null){
			oldCursor.close();
		}
	}
	
	/**
	 * Cleanup task members in case if task cancelled. 
	 * */
	protected void discardResult(RequeryTaskResult task) {
		
		if (task.cursor != null){
			task.cursor.close();
		}
	}
	
	
	/** Here we can put any data fetched by the doRequery */
	protected class RequeryTaskResult {
		public Cursor cursor;
		
		public Object extra;
		
		public void cleanUp() {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
	/**
	 * Item in a list of contacts
	 */
	public static class ContactPresentation {
		String displayName;
		int presence;
		final boolean isQikUser;	// Is it a qik user or just a phone contact
		
		boolean ignorePresence;		// For special cases, to flag some ContactPresentations as out of the presence importance
		private ContactKey contactKey;
		
		/** 
		 * Collection of phones.
		 * 
		 * Only initial phone may be set or initially it may be set with contactKey and 
		 * fetched on calling getPhones 
		 */
		private Collection<Phone> phones;
		
		private String qikId;
		
		// In case of qik user there's only initial phone
		ContactPresentation(String displayName, String phone, int presence) {
			super();
			this.displayName = displayName;
			this.qikId = phone;
			this.presence = presence;
			
			isQikUser = !TextUtils.isEmpty(qikId);
		}
		
		// Creates contact presentation bound to a contact key, -1 presence means a phone only contact
		public ContactPresentation(String displayName, int presence, ContactKey contactKey) {
			super();
			this.displayName = displayName;
			this.presence = presence;
			this.contactKey = contactKey;
			
			// A presence of -1 marks a phone-only contact here and in hasPresence().
			isQikUser = presence != -1;
		}

		
		public boolean hasPresence(){
			return presence != -1;
		}
		
		public void setIgnorePresence(boolean ignorePresence) {
			this.ignorePresence = ignorePresence;
		}
		
		public boolean isIgnorePresence() {
			return ignorePresence;
		}
		
		public boolean isOnline() {
			return presence == Presence.AVAILABLE;
		}
		
		public boolean isVideoCallAvailable(){
			return hasPresence() && isOnline();
		}
		
		public ContactKey getContactKey() {
			return contactKey;
		}
		
		public void setPhone(Phone phone) {
			if (phones == null) {
				phones = new ArrayList<Phone>();
			} else {
				phones.clear();
			}
			// Any earlier phones are dropped, so the list always holds exactly this one phone.
			phones.add(phone);
		}
		
		/**
		 * Get all this contact phone numbers, fetches contact from DB if it's not chached  
		 */
		public Collection<Phone> getPhones(){
			// Phones are loaded lazily and then kept. With neither phones nor a key this returns
			// null.
			if (phones == null && contactKey != null) {
				// Fetch phones by contactKey if phones was not set 
				phones = Factory.newContactManager().getPhones(contactKey);
			}
			return phones;
		}
		
		public String getFirstPhoneNumber() {
			// Throws if getPhones() returns null or an empty collection.
			return getPhones().iterator().next().getNumber();
		}
				
		public void setQikId(String qikId) {
			this.qikId = qikId;
		}
		
		/**
		 * Qik address only
		 */
		public String getQikId(){
			return this.qikId;
		}
		
		/**
		 * Qik address or phones comma separated.  
		 */
		public String getQikIdOrPhone() {
			// The comma-separated phone list is stored into qikId, so later getQikId() calls
			// return it too.
			if (this.qikId == null && getPhones() != null) {
				this.qikId = Phone.makeCommaSeparatedPhonesList(getPhones());
			}
			return qikId;
		}
	}
}
