package com.obnetra.android.contacts;

/**
 * What the synchronization does with the app's contacts that the user deleted.
 */
public interface ISynchronizationConfig {

	void markAsDeleted(QikName qikName);
}
