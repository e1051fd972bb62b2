/*
 * A preference row tied to a shortcut's numeric id and lookup key. Clicking it asks for
 * confirmation, and a yes hands the row itself to a registered listener, which is left to do the
 * actual removal.
 */
package com.obnetra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

/**
 * Contains information about a shortcut.
 */
public class ShortcutPreference extends Preference {

	private int mId;
	private String mLookupKey;

	private ShortcutListener mShortcutListener = null;

	/**
	 * Called only after the user confirms the dialog, and the sender exposes the id and lookup
	 * key.
	 */
	public interface ShortcutListener {
		public void onShortcutDeleted(ShortcutPreference sender);
	}

	public ShortcutPreference(Context context, int id, String lookupKey) {
		super(context);
		mId = id;
		mLookupKey=lookupKey;

	}

	@Override
	protected void onClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.qtn_delete_contact);
		builder.setPositiveButton(R.string.r_qik_common_yes,
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no listener set, confirming does nothing.
						if (mShortcutListener != null) {
							mShortcutListener.onShortcutDeleted(ShortcutPreference.this);
						}
					}
				});
		builder.setNegativeButton(R.string.r_qik_common_no,
				(AlertDialog.OnClickListener) null);
		builder.create().show();

	}

	public ShortcutListener getShortcutListener() {
		return mShortcutListener;
	}

	public void setShortcutListener(ShortcutListener shortcutListener) {
		mShortcutListener = shortcutListener;
	}

	public int getShortcutId() {
		return mId;
	}
	public String getShortcutLookupKey(){
		return mLookupKey;
	}

}
