/*
 * Builds and drives a contacts or call-log list view: it inflates the layout, picks a
 * CallLogAdapter or NewContactsAdapter2, and wires a filter spinner to the adapter's custom
 * filter. Content changes and provider updates reach the adapter through requeryHandler, which
 * runs forced requeries at once and throttles observer-driven ones to one per ten seconds. A row
 * click reads the adapter's ContactPresentation tag and offers video mail, warns about the network
 * or a cellular call, or posts a call request to mainHandler. clean unregisters the observer and
 * releases the adapter.
 */
package com.obnetra.android.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.obnetra.android.CallLogProvider;
import com.obnetra.android.Compose;
import com.obnetra.android.IContactsAdapter;
import com.obnetra.android.NameValue;
import com.obnetra.android.R;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.ui.YesNoDialog;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.qikky.QikEngine;

import java.util.Collection;

public class ContactsListActivity  {
	
	public static final int SHOW_QIK_CONTACTS_ONLY = 1;
	public static int FILTER_BY_ALL = -1;
	private static final String TAG = "ContactsListActivity";

	private IContactsAdapter contactsAdapter;
	private ArrayAdapter<NameValue> spinnerAdapter;
	
	private ListView contactsList;
	private Spinner spinner;
	
	/**
	 * Handles a row tap using the ContactPresentation stored as the row's tag. A contact without
	 * video call gets a yes/no dialog unless presence is ignored, as for call-log rows. Otherwise
	 * a low network takes precedence over an ongoing cellular call, and only when neither applies
	 * is the call request sent. Any exception, including a row with no tag, is logged and the tap
	 * is dropped.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				final ContactsListAdapter.ContactPresentation cp = (ContactsListAdapter.ContactPresentation)view.getTag();
				final Collection<Phone> phones = cp.getPhones();
				if (!cp.isVideoCallAvailable() && !cp.isIgnorePresence()) {
					final boolean videoMailAllowed = QikUtil.isComposingVideoMailAllowed();
					String message;
					if (cp.isQikUser) {
						// When video mail is not allowed, the short text gets an extra upgrade
						// line.
						message = videoMailAllowed ? context.getString(R.string.userNaMsg) : context.getString(R.string.user_na) + "\n" + context.getString(R.string.user_na_upgrade);
					} else {
						message = videoMailAllowed ? context.getString(R.string.userNotQik) : context.getString(R.string.userNotQikShort) + "\n" + context.getString(R.string.user_na_upgrade);
					}
					
					// Kept in the dialog field so both button callbacks can dismiss it.
					dialog = YesNoDialog.create(((Activity) context), context.getString(R.string.notAvailable), cp.displayName + " " + message, 
						new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface di, int which) {
			            	   dialog.dismiss();
			            	   // Checked again when the user answers instead of reusing
			            	   // videoMailAllowed, so the choice reflects the state at that
			            	   // moment.
			            	   if (QikUtil.isComposingVideoMailAllowed()) {
			            		   Compose.composeMessage(context, cp.getContactKey().getId(), phones, cp.getQikId());
			            	   } else {
			            		   PremiumScreen.showPremiumPage(context, "vm.compose"); 
			            	   }
			               }
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface di, int which) {
								dialog.dismiss();
							}					
						}
					);	
					dialog.show();  
				}else{
					
					boolean lowSpeed = !QikUtil.isNetworkGoodForVideoChat();
					boolean inCellularCall = QikUtil.isInCellularCall();
					if(lowSpeed || inCellularCall){
						if (lowSpeed) {
							// -1 stands for no contact when the presentation carries no key.
							int contactId = -1;
							ContactKey contactKey = cp.getContactKey();
							if (contactKey != null) {
								contactId = contactKey.getId();
							}
							showLowNetworkDialog(contactId, phones, cp.getQikId());
						} else {
							showInCellularCallDialog();
						}
					}
					else{
						Bundle data = new Bundle();
						data.putString("contact", cp.displayName);
						data.putString("qikId", cp.getQikIdOrPhone());
						// phone is put only when a number exists, so the receiver has to treat it
						// as optional.
						if(cp.getPhones() != null && !cp.getPhones().isEmpty())
						{
							data.putString("phone", cp.getFirstPhoneNumber());
						}
						// Message 1 to mainHandler is the call request; its bundle holds the
						// contact name, the Qik id or phone, and optionally the first phone
						// number.
						Message msg = mainHandler.obtainMessage(1);
						msg.setData(data);
						
						QLog.d(TAG, "contact=" + cp.displayName + ", qikId=" + cp.getQikIdOrPhone() + ", phone=" + data.getString("phone"));
						QikEngine.getInstance().setTestMode(false);
						mainHandler.sendMessage(msg);
					}	
				}
			}
			catch(Exception ex) {
				QLog.e(TAG, "Can't make call/compose message", ex);
			}
		}
	};
	/**
	 * Provider updates always go through update(), which forces a requery past both the throttle
	 * and the paused check.
	 */
	private CallLogProvider.OnUpdateListener updateListener = new CallLogProvider.OnUpdateListener() {
		
		public void onUpdate() {
			QLog.d(TAG,"CallLog updated");
			ContactsListActivity.this.update();
			
		}
	};
	AlertDialog dialog;
	private Context context;
	Handler mainHandler;
	boolean isCallLog;
	private View root;
	/**
	 * Also used as a case label in requeryHandler, so it must differ from MSG_CLEAN.
	 */
	final int MSG_REQUERY = 1;
	
	/**
	 * Read by the content observer's onChange, which may run on another thread; volatile makes the
	 * writes from onPause and onResume visible there.
	 */
	private volatile boolean mPaused;
	
	
	/**
	 * Field initializers, including cs and requeryHandler, run before this body, so requeryHandler
	 * is bound to the constructing thread's looper. getContactsList creates the adapter and
	 * registers the observer, then getSpinner attaches the filter spinner.
	 */
	public ContactsListActivity(Context ctx, Boolean isCallLog, Handler mainHandler){
		root = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contacts_list, null);
		context = ctx;
		this.mainHandler = mainHandler;
		this.isCallLog = isCallLog;
		getContactsList();
		getSpinner();
	}

	private void showInCellularCallDialog() {
		QikUtil.showMessageBox(context.getString(R.string.in_cellular_call_title), context.getString(R.string.in_cellular_call_message), context, null);		
	}

	/**
	 * arg1 = 1 marks the request as forced, so requeryHandler requeries at once regardless of the
	 * ten-second throttle.
	 */
	public void update() {
		Message msg = requeryHandler.obtainMessage();
		msg.what = MSG_REQUERY;
		msg.arg1 = 1;
		requeryHandler.sendMessage(msg);		
	}
	
	final int MSG_CLEAN = 2;
	/**
	 * Stops further observer callbacks, drops pending requeries and any earlier clean, then queues
	 * a single clean; the adapter's onDestroy runs right away, before that queued clean is
	 * handled.
	 */
	public void clean(Context context) {
		context.getContentResolver().unregisterContentObserver(cs);
		requeryHandler.removeMessages(MSG_REQUERY);
		requeryHandler.removeMessages(MSG_CLEAN);
		requeryHandler.sendEmptyMessage(MSG_CLEAN);
		getContactsAdapter().onDestroy();
	}
	
	/**
	 * Sends unforced requests (arg1 0) that requeryHandler throttles; changes arriving while
	 * paused are dropped, not deferred.
	 */
	ContentObserver cs = new ContentObserver(mainHandler) {
		public void onChange(boolean selfChange) {
			if(!mPaused) {
				QLog.d(TAG,"Contact changed! "+selfChange);
				requeryHandler.sendEmptyMessage(MSG_REQUERY);
			}
		};
	};
	
	/**
	 * Runs requeries one at a time on the looper it was created on. With the ten-second period:
	 * after a requery at 0 s, a change at 3 s is postponed to a forced requery at 13 s, a change
	 * at 5 s is ignored since 5 < 13, and the delayed forced message requeries at 13 s.
	 */
	Handler requeryHandler =  new  Handler() {
		
		long lastRequeryAt = 0;
		long forceRequeryAt = 0;
		final long REQUERY_PERIOD = 10000;
		
		private void requery(long currentTimeMillis){
			getContactsAdapter().requery();
			lastRequeryAt = currentTimeMillis;
		}
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			case MSG_REQUERY:
				final long currentTimeMillis = System.currentTimeMillis();
				QLog.v(TAG,"MSG_REQUERY received at="+currentTimeMillis+ " diff="+(currentTimeMillis-lastRequeryAt));
				if(msg.arg1 != 0){
					QLog.v(TAG,"Force requery");
					requery(currentTimeMillis);
					break;
				}
				// Requeries immediately only if the last requery is more than ten seconds old and
				// no postponed requery is still due.
				if(currentTimeMillis-lastRequeryAt > REQUERY_PERIOD && currentTimeMillis > forceRequeryAt){
					QLog.v(TAG,"Requery by schedule");
					requery(currentTimeMillis);
				}else if(currentTimeMillis > forceRequeryAt){
					QLog.v(TAG,"Postpone requery");
					forceRequeryAt = currentTimeMillis+REQUERY_PERIOD;
					Message m = new Message();
					m.what=MSG_REQUERY;
					m.arg1=1;
					requeryHandler.sendMessageDelayed(m, REQUERY_PERIOD);
					
				}else{
					QLog.v(TAG,"Ignore requery");
				}
				break;
			case MSG_CLEAN:
				// Queued only by clean(Context), so it runs after the adapter's onDestroy.
				getContactsAdapter().clean();
				break;
				
			}
		};
		
	};


	/**
	 * Call-log mode observes the contact manager's contacts URI, so contact changes also trigger a
	 * call-log requery; contacts mode observes the adapter's own URI. Both register the same
	 * observer cs, which clean unregisters.
	 */
	private IContactsAdapter createAdapter() {
		if(contactsAdapter == null)
		{
			if(isCallLog)
			{
				contactsAdapter = new CallLogAdapter(context, updateListener);
				context.getContentResolver().registerContentObserver(Factory.newContactManager().KContactsListContentUri(), true, cs);
			}
			else
			{
			contactsAdapter = new NewContactsAdapter2(context);
			context.getContentResolver().registerContentObserver(contactsAdapter.getUri(), true, cs);
			}
		}
		return contactsAdapter;
	}

	/**
	 * contactsList is assigned before setAdapter, so the nested getContactsList call made from
	 * getContactsAdapter returns this same view instead of recursing.
	 */
	private ListView getContactsList() {
		if(contactsList == null) {
			contactsList = (ListView)root.findViewById(R.id.contactList_list);
			contactsList.setOnItemClickListener(itemClickListener);
			contactsList.setSelector(R.drawable.contact_over);
			contactsList.setAdapter(getContactsAdapter());
		}
		return contactsList;
	}
	

	private IContactsAdapter getContactsAdapter() {
		if(contactsAdapter == null) {
			contactsAdapter = createAdapter();
			contactsAdapter.setListView(getContactsList());
		}
		return contactsAdapter;
	}
	
	/**
	 * Selecting an entry passes its value to the adapter's custom filter, which for call logs is
	 * the call type to match or -1 for all.
	 */
	private Spinner getSpinner() {
		if(spinner == null) {
			spinner = (Spinner)getView().findViewById(R.id.contactList_contactsFilter);
			spinner.setAdapter(getSpinnerAdapter());
			final AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					final ArrayAdapter<NameValue> adapter = getSpinnerAdapter();
					final NameValue nv = adapter.getItem(position);
					getContactsAdapter().setCustomFilter(nv.getValue());
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			spinner.setOnItemSelectedListener(selectionListener);
			
			// When the first requery finds the contacts list empty and there are at least two
			// filters, the second one is preselected. This fires onItemSelected and applies that
			// filter.
			if (isCallLog == false && spinner.getCount() > 1) {
				// One-shot observer: it unregisters on the first data change, so only the first
				// requery's result can switch the filter.
				getContactsAdapter().registerDataSetObserver(new DataSetObserver() {
					public void onChanged() {
						getContactsAdapter().unregisterDataSetObserver(this);
						if (getContactsAdapter().getCount() == 0) {
							spinner.setSelection(1);
						}
					}
				});
			}
		}
		return spinner;
	}
	/**
	 * Names and values come from parallel resource arrays, picked by list mode.
	 */
	private ArrayAdapter<NameValue> getSpinnerAdapter() {
		if(spinnerAdapter == null) {
			final Context ctx = getView().getContext();
			final NameValue[] data = isCallLog ? NameValue.loadNameValues(ctx, R.array.callLog_filterNames, R.array.callLog_filterValues) : NameValue.loadNameValues(ctx, R.array.contacts_filterNames, R.array.contacts_filterValues);
			spinnerAdapter = new ArrayAdapter<NameValue>(ctx, android.R.layout.simple_spinner_item, data);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		return spinnerAdapter;
	}
	
	/**
	 * Each change requeries the adapter with the new name filter.
	 */
	public void setDisplayNameFilter(String name) {
		getContactsAdapter().setDisplayNameFilter(name);
	}

	public View getView() {
		return root;
	}

	
	/**
	 * The warning text depends on whether 3G is allowed. Yes opens video mail composition or the
	 * premium page, as in the not-available dialog, and no just closes the dialog.
	 */
	private void showLowNetworkDialog(final int id, final Collection<Phone> phones, final String qikUserId) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (QikUtil.isAllowed3G()) { 
			builder.setMessage(R.string.low_network);
		} else {
			builder.setMessage(R.string.qik_wifi_only_warning);
		}
		builder.setPositiveButton(R.string.r_qik_common_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (QikUtil.isComposingVideoMailAllowed()) {
					Compose.composeMessage(context, id, phones, qikUserId);
				} else {
					PremiumScreen.showPremiumPage(context, "vm.compose"); 
				}
				
			}
		});
		builder.setNegativeButton(R.string.r_qik_common_no, null);
		
		final AlertDialog	dlg = builder.create();
		dlg.show();		
	}

	
	/**
	 * Only pauses observer-driven requeries; forced requests from update() still run.
	 */
	public void onPause() {
		mPaused = true;
	}
	public void onResume() {
		mPaused = false;
	}
}
