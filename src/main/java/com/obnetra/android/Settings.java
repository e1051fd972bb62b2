/*
 * Builds the settings screen from the settings resource, stored in the app's named preferences
 * file. It drops the developer entry outside developer builds and fills the shortcuts category
 * from the database. The add entry starts a contact pick. Its result is read through a cursor and
 * handed to ContactPicker with mAddShortcut, whose callbacks store the shortcut in DB and call
 * fillShortcuts to rebuild the list. Deleting a ShortcutPreference removes both its row and its
 * entry.
 */
package com.obnetra.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.obnetra.android.contacts.ContactKey;
import com.obnetra.android.contacts.Factory;
import com.obnetra.android.contacts.IContactsManager;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Shortcut;
import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.utilities.QikUtil;

/**
 * The main settings screen. The sharing, privacy, connection and phone verification entries open
 * their screens through the intents of settings.xml; the developer entries show only in developer
 * builds. It also lists the share shortcuts, adds one for a picked contact, and offers About and
 * sign-off.
 */
public class Settings extends PreferenceActivity implements ShortcutPreference.ShortcutListener {

	private static final String SHORTCUTS = "shortcuts";
	private static final String ADD_SHORTCUT = "add_shortcut";
	private static final String DEVELOPER = "developer";
	private static final String ABOUT = "about";
	private static final String SIGN_OFF = "sign_off";

	/**
	 * Request code that onActivityResult checks to tell the contact pick apart from other results.
	 */
	private static final int PICK_CONTACT = 1;

	/**
	 * Holds the add entry plus one ShortcutPreference per stored shortcut; it is set in onCreate,
	 * so fillShortcuts and onShortcutDeleted rely on onCreate having run.
	 */
	private PreferenceCategory mShortcuts;

	/**
	 * Keeps the picked contact as a shortcut and lists it.
	 */
	private final ContactPicker.Action mAddShortcut = new ContactPicker.Action() {
		public boolean addShortcut(int id, int contactType, String lookupKey) {
			DB.getInstance().addShortcut(contactType, lookupKey);
			return true;
		}

		// A lookup key already stored counts as an existing shortcut; the id is ignored here.
		public boolean hasShortcut(int id, String lookupKey) {
			return DB.getInstance().getShortcut(lookupKey) != null;
		}

		// Rebuilds the whole list instead of appending, so the new entry carries the id the
		// database gave it.
		public void perform(int id, String lookupKey) {
			fillShortcuts();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the recording quality is kept where QikPrefferences reads it
		getPreferenceManager().setSharedPreferencesName(getString(R.string.file_preferences));
		addPreferencesFromResource(R.xml.settings);
		mShortcuts = (PreferenceCategory) findPreference(SHORTCUTS);
		if (!QikUtil.isDev()) {
			getPreferenceScreen().removePreference(findPreference(DEVELOPER));
		}
		fillShortcuts();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		if (ADD_SHORTCUT.equals(key)) {
			// The chosen contact returns to onActivityResult under PICK_CONTACT.
			startActivityForResult(new Intent(Intent.ACTION_PICK, Factory.newContactManager().KContactsListContentUri()), PICK_CONTACT);
			return true;
		} else if (ABOUT.equals(key)) {
			DialogBuilder.createAboutDialog(this).show();
			return true;
		} else if (SIGN_OFF.equals(key)) {
			DialogBuilder.createSignOffDialog(this).show();
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one without a data URI, changes nothing.
		if (requestCode == PICK_CONTACT && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Cursor c = getContentResolver().query(data.getData(), null, null, null, null);
			if (c != null) {
				try {
					// The cursor is closed as soon as execute returns, so execute must finish
					// reading it before returning.
					ContactPicker.getInstance(mAddShortcut).execute(data, c, Factory.newContactManager(), this);
				} finally {
					c.close();
				}
			}
		}
	}

	public void onShortcutDeleted(ShortcutPreference sender) {
		// The database row goes first, then the sender's entry is taken off the list.
		DB.getInstance().deleteShortcut(sender.getShortcutId());
		mShortcuts.removePreference(sender);
	}

	/**
	 * Lists the stored shortcuts after the "add" entry: the contact's name, and SMS or e-mail.
	 */
	private void fillShortcuts() {
		// Walks backwards so a removal does not shift the indexes still to visit; only
		// ShortcutPreference entries are removed, so the add entry stays.
		for (int i = mShortcuts.getPreferenceCount() - 1; i >= 0; i--) {
			Preference p = mShortcuts.getPreference(i);
			if (p instanceof ShortcutPreference) {
				mShortcuts.removePreference(p);
			}
		}
		Shortcut[] shortcuts = DB.getInstance().getShortcuts();
		// With no stored shortcuts the category keeps only the add entry.
		if (shortcuts == null) {
			return;
		}
		IContactsManager manager = Factory.newContactManager();
		for (Shortcut s : shortcuts) {
			ShortcutPreference p = new ShortcutPreference(this, s.shortcutId, s.lookupKey);
			// The key holds id 0, so the name is looked up by lookup key alone; with no name
			// found, the lookup key itself becomes the title.
			String name = manager.getName(new ContactKey(s.lookupKey, 0));
			p.setTitle(name != null ? name : s.lookupKey);
			// Type 1 shows the SMS label; any other type, for example 2, shows the e-mail label.
			p.setSummary(s.shortcutType == 1 ? R.string.qtn_qik_share_by_sms_label : R.string.qtn_email);
			p.setShortcutListener(this);
			mShortcuts.addPreference(p);
		}
	}
}
