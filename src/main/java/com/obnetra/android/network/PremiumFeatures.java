/*
 * Keeps the account's premium flag, precise-location permission, storage figures and payment URL.
 * It fills them from rich-object records cached in the database and requests those records over
 * the connection. The constructor reads the cache once. process() sends requests according to the
 * current state and then moves to a waiting state. onRichObjectChange() re-reads the cache while a
 * wait is pending. The state moves from unknown user id, to waiting for it, to user id present, to
 * waiting for user info and payment URL.
 */
package com.obnetra.android.network;

import com.obnetra.android.database.DB;
import com.obnetra.android.nwobject.ObjectClient;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.EsdElement;
import com.obnetra.android.nwprotocols.RichObject;
import com.obnetra.android.utilities.QLog;

import java.util.ArrayList;

public class PremiumFeatures {
	private State mState;
	private String TAG = "PremiumFeatures";
	private DB mDB;
	String mDeviceId;
	Long mUserID;
	/**
	 * These defaults stay in effect until a cached user record overrides them.
	 */
	private long mStorageLimit = 2000000000L;
	private long mStorageUsed = 0L;
	private String mPaymentUrl = "http://payments.example/";
	private boolean mbPremium = false;
	private boolean mbLocationPrecise = false;
	private enum State {
		eUSER_ID_UNKNOWN,
		eWAITING_FOR_USER_ID,
		eUSER_ID_PRESENT,
		eWAITING_FOR_USERPAYMENT_URL_CHANGING
	};
	
	public PremiumFeatures(DB db, String deviceId) {
		mDB = db;
		mState = State.eUSER_ID_UNKNOWN;
		mDeviceId = deviceId;
		getUserIDfromDB();
		getPaymentUrlfromDB();
	}
	
	public String getPaymentUrl() { return mPaymentUrl; }
	public boolean isLocationPrecise() { return mbLocationPrecise; }
	public boolean isPremiumUser() { return mbPremium; }
	public long getStorageLimit() { return mStorageLimit; }
	public long getStorageUsed() { return mStorageUsed; }
	/**
	 * Copies the stored bytes into a ByteQueue, parses them with ReturnMessageParser and wraps the
	 * first parsed element when it is an EsdElement. It returns null when there is no record or
	 * the first element is of another type.
	 */
	RichObject getRichObjectFromDB(String url) {
		byte[] record = mDB.getRichObject(url);
		if(record != null) {
			ByteQueue bq = new ByteQueue();
			bq.write(record, 0, record.length);
			ArrayList<Element> esd = new ArrayList<Element>();
			ReturnMessageParser.parsePayload(esd, bq);
			
			if(esd.get(0) instanceof EsdElement) {
				EsdElement esdElement = (EsdElement)esd.get(0);
				RichObject richObject = new RichObject(esdElement); 
				return richObject;
			}
		}
		return null;
	}
	
	/**
	 * Reads the record keyed by this device's path. Finding a user_id moves the state to
	 * USER_ID_PRESENT; otherwise the state is unchanged.
	 */
	void getUserIDfromDB() {
		RichObject richObject = getRichObjectFromDB("/api2/devices/" + mDeviceId);
		if(richObject != null) {
			richObject.log();
			mUserID = richObject.getLongValue("user_id");
			if(mUserID != null) {
				setState(State.eUSER_ID_PRESENT);
			}
		}
	}
	/**
	 * Reads only when a user id is known and the state is exactly USER_ID_PRESENT, so the
	 * constructor must call getUserIDfromDB first. The premium and precise-location flags are true
	 * for any nonzero value and keep their current value when the field is absent.
	 */
	void getPaymentUrlfromDB() {
		if(mUserID != null && mState == State.eUSER_ID_PRESENT) {
			RichObject richObject = getRichObjectFromDB("/api2/users/" + mUserID.intValue());
			if(richObject != null) {
				richObject.log();
				
				Long storageUsed = richObject.getLongValue("storage_used");
				mStorageUsed = storageUsed;
				Long storageLimit = richObject.getLongValue("storage_limit");
				mStorageLimit = storageLimit;
				
				Long premium = richObject.getLongValue("premium");
				if(premium != null) {
					mbPremium = (premium.intValue() != 0) ? true : false;
				}
				Long can_do_precise_location = richObject.getLongValue("can_do_precise_location");
				if(can_do_precise_location!= null) {
					mbLocationPrecise = (can_do_precise_location.intValue() != 0) ? true : false;
				}
			}
		}
		
		// The payment URL is in a separate record. Its "url" replaces the current one only when
		// present.
		if(mUserID != null && mState == State.eUSER_ID_PRESENT) {
			RichObject richObject = getRichObjectFromDB("/api2/users/" + mUserID.intValue() + "/payment_url");
			if(richObject != null) {
				richObject.log();
				String paymentUrl = richObject.getStringValue("url");
				if(paymentUrl != null) {
					mPaymentUrl = paymentUrl;
				}
			}
		}
   	}
	/**
	 * Only the two waiting states react to a cache change; every other state ignores it.
	 */
	public void onRichObjectChange() {
		switch(mState) {
		case eWAITING_FOR_USER_ID:
			getUserIDfromDB();
			break;
		case eWAITING_FOR_USERPAYMENT_URL_CHANGING:
			getPaymentUrlfromDB();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The state advances even when context is null and no request was written. A later call in a
	 * waiting state does nothing.
	 */
	public void process(ObjectClient objectClient, ConnectionContext context) {
		switch(mState) {
		case eUSER_ID_UNKNOWN:
			requestUserID(objectClient, context);
			setState(State.eWAITING_FOR_USER_ID);
			break;
		case eUSER_ID_PRESENT:
			requestUserInfoAndPaymentUrl(objectClient, context);
			setState(State.eWAITING_FOR_USERPAYMENT_URL_CHANGING);
			break;
		default:
			break;
		}
	}
	private void requestUserID(ObjectClient objectClient, ConnectionContext context) {
		try {
			if(context != null) {
				QLog.e(TAG, "Request User ID");
				RequestMessage requestMessage = objectClient.
					createRequest("/api2/devices/" + mDeviceId);
				requestMessage.write(context.getSocketOutput());
			}
		} catch(Exception ex) {
			QLog.e(TAG, "Request User ID: " + ex);
		}
	}

	/**
	 * Writes both requests one after the other on the same socket output. An exception from either
	 * request is logged and swallowed, so the second may never be sent.
	 */
	private void requestUserInfoAndPaymentUrl(ObjectClient objectClient,
			ConnectionContext context) {
		try {
			if(context != null) {
				QLog.e(TAG, "Request payment and user info");
				RequestMessage requestMessage;
				
				requestMessage = objectClient.
				createRequest("/api2/users/" + mUserID);
			requestMessage.write(context.getSocketOutput());
				
			requestMessage = objectClient.
				createRequest("/api2/users/" + mUserID + "/payment_url");
			requestMessage.write(context.getSocketOutput());
			}
		} catch(Exception ex) {
			QLog.e(TAG, "payment_url: " + ex);
		}
		
	}
	String stateToStr(State st) {
		String ret = "eUNKNOWN";
		switch(st) {
		case eUSER_ID_UNKNOWN:
			ret = "eUSER_ID_UNKNOWN";
			break;
		case eWAITING_FOR_USER_ID:
			ret = "eWAITING_FOR_USER_ID";
			break;
		case eUSER_ID_PRESENT:
			ret = "eUSER_ID_PRESENT";
			break;
		case eWAITING_FOR_USERPAYMENT_URL_CHANGING:
			ret = "eWAITING_FOR_USERPAYMENT_URL_CHANGING";
			break;
		}
		return ret;
	}
	/**
	 * Logs only real transitions, but always assigns.
	 */
	private void setState(State state) {
		if(mState != state) {
			QLog.i(TAG, "[" + stateToStr(mState) + "] -> [" + stateToStr(state) + "]");
		}
		mState = state;
	}
}
