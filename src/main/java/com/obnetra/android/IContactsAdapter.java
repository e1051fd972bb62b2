/*
 * Declares a ListAdapter for contact lists that can be filtered by type index or display name,
 * requeried, cleaned up and tied to a ListView.
 */
package com.obnetra.android;

import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

public interface IContactsAdapter extends ListAdapter {

	public abstract void onDestroy();

	public abstract void setCustomFilter(int filterTypeIndex);

	public abstract void setDisplayNameFilter(String filterText);

	public abstract void clean();
	
	public abstract Uri getUri();

	public abstract void requery();

	public abstract void notifyDataSetChanged();

	public abstract void setListView(ListView list);

}
