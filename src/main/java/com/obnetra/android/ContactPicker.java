/*
 * Turns a contact chosen from a cursor into a shortcut. execute reads the first row's id and
 * optional lookup key, asks the IContactsManager for the contact's phone and email, then either
 * warns the user or calls the caller's Action to add a shortcut and, if that succeeds, perform it.
 * The contact type passed to addShortcut is 1 for phone and 0 for email. When both are present and
 * the Selection is UNDEFINED, a dialog lets the user pick one; otherwise the Selection limits
 * which kind may be used.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.obnetra.android.contacts.ContactKey;
import com.obnetra.android.contacts.IContactsManager;

public class ContactPicker {

	private Action action;

	/**
	 * Returns a new picker on each call, bound to the given action; no instance is shared.
	 */
	public static ContactPicker getInstance(Action action) {
		return new ContactPicker(action);
	}

	/**
	 * Enables action to be performed for given contact info.
	 * @param c contact cursor
	 */
	public void execute(Intent dataIntent, Cursor c, IContactsManager manager, Activity activity) {
		execute(dataIntent, c, manager, activity, Selection.UNDEFINED);
	}

	public void execute(Intent dataIntent, Cursor c, IContactsManager manager, Activity activity, Selection selection) {

		// An empty cursor does nothing: no dialog and no Action call.
		if (c.moveToFirst()) {
			/* lookup key column is optional */
			final String lookupKey = (manager.KColumnLookupKey() != null) ? c.getString(c.getColumnIndexOrThrow(manager.KColumnLookupKey())) : null;
			final int id = c.getInt(c.getColumnIndexOrThrow(manager.KColumnId()));

			ContactKey key = new ContactKey(lookupKey, id);

			String mdn = manager.getPhone(key);
			String email = manager.getEmail(key);

			// An existing shortcut is checked first, so the duplicate warning shows even for a
			// contact with neither phone nor email.
			if(action.hasShortcut(id, lookupKey)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.qtn_shortcut_already_exists);
				builder.setPositiveButton(R.string.id_ok, null);
				builder.create().show();
			} else if (mdn == null && email == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.qtn_impossible_to_create_shortcut);
				builder.setPositiveButton(R.string.id_ok, null);
				builder.create().show();
			} else if(mdn != null && email != null && selection == Selection.UNDEFINED) {
				final String lookupKeyCopy = lookupKey; 
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.qtn_choose_shortcut_type);
				builder.setPositiveButton(R.string.qtn_qik_share_by_sms_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(action.addShortcut(id, 1, lookupKeyCopy)) {
							action.perform(id, lookupKeyCopy);
						}
					}
				});
				builder.setNeutralButton(R.string.qtn_email, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(action.addShortcut(id, 0, lookupKeyCopy)) {
							action.perform(id, lookupKeyCopy);
						}
					}
				});
				builder.create().show();
			} else if(mdn != null && (selection == Selection.SMS || selection == Selection.UNDEFINED)) {
				if(action.addShortcut(id, 1, lookupKey)) {
					action.perform(id, lookupKey);
				}
			} else if(email != null && (selection == Selection.EMAIL || selection == Selection.UNDEFINED)) {
				if(action.addShortcut(id, 0, lookupKey)) {
					action.perform(id, lookupKey);
				}
			}
		}
	}

	private ContactPicker(Action action) {
		super();
		this.action = action;
	}

	public enum Selection {
		SMS,
		EMAIL,
		UNDEFINED
	}

	public interface Action {

		/**
		 * Adds shortcut to contact when it is selected 
		 * @param id - contact id
		 * @param contactType - phone, email 
		 * @param lookupKey - lookupKey, optional
		 * @return true - if success, false - otherwise
		 */
		public boolean addShortcut(int id, int contactType, String lookupKey);

		public boolean hasShortcut(int id, String lookupKey);

		public void perform(int id, String lookupKey);

	}
}
