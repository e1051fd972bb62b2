/*
 * Wraps one email address as a ContactData item, with equality and hashing by address and a
 * localized display string.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

/**
 * Email item.
 */
public class Email implements ContactData 
{
	private String email;

	/**
	 * Creates an email item for the given address.
	 */
	public Email(String email) 
	{
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Email email1 = (Email) o;

		// Two items with null addresses count as equal, which matches hashCode returning 0 for
		// null.
		if (email != null ? !email.equals(email1.email) : email1.email != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return email != null ? email.hashCode() : 0;
	}

	public String format() 
	{
		// Builds the localized email label followed by the address in parentheses.
		return QikApp.context().getString(R.string.email) +
		" (" + email + ")";
	}

	public String data() 
	{
		return email;
	}
}
