package com.obnetra.android.contacts;

import android.graphics.Bitmap;

/**
 * Contact data by ContactsContract lookup key, as ContactManagerProvider hands it out.
 */
public interface ContactsManager {

	Bitmap getPhoto(String lookupKey);
}
