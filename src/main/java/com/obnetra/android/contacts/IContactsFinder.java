/*
 * Resolves a contact key from a name, phone or qikId string.
 */
package com.obnetra.android.contacts;

public interface IContactsFinder {
	ContactKey contactKeyByName(String name);

	ContactKey contactKeyByPhone(String phone);

	ContactKey contactKeyByQikId(String qikId);
}
