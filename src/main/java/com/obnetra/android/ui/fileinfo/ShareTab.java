package com.obnetra.android.ui.fileinfo;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.R;
import com.obnetra.android.database.dao.Sharing;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventDispatcher;
import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.utilities.NsBindUtil;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Lists share targets and forwards each click as a message to a handler registered through
 * setUIHandler.
 */
public class ShareTab extends ListActivity implements NetworkEventListener {
  public static final String EMAIL     = "email";
  private static final String TAG      = "ShareTab";
  
  private LayoutInflater mInflater;
  private Vector<ShareNetwork> mNetworks;
  /**
   * Static and weak: the handler is registered from outside this activity, and this reference does
   * not keep it alive. Access goes through the synchronized accessors.
   */
  private static WeakReference<Handler> uiHandlerRef = null;
  
  private String mMetaFilename = null;
  private StreamMetadataImpl mMeta;
  private StreamMetadataDao mMetaDao;  
  private NsBindUtil mNetworkServiceBinder;
  
  
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);    
    setContentView(R.layout.share_tab);
    
    //Initialize the networks
    mNetworks = new Vector<ShareNetwork>();
    // Available networks are added first and email last. addNetwork skips duplicates by name, so
    // email appears once even if Sharing also reports it.
    updateNetworkAvailability();
    
    //We always want to be able to email
    addNetwork( EMAIL );
    
    final ListView list = getListView();
    list.setTextFilterEnabled(true);

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        sendShareMessage(position);
      }
    });
    
    // The adapter reads mNetworks directly, so the list must be filled before this.
    initShareList();
    
    //Initialize the metadata db object
    mMetaDao = new StreamMetadataDao();
    
    // The parent activity passes us the Id in case we are covering metadata
    // for a previously recorded video
    final Bundle extras = getParent().getIntent().getExtras();

    //First try to see if filename of stream was passed to us
    mMetaFilename = extras.getString("streamFilename");
    if( TextUtils.isEmpty( mMetaFilename )) {
      //Not passed in
      int metaIndx = extras.getInt("streamMetadataIndex");
      mMeta = mMetaDao.getEntryByIndex(metaIndx);
    } else {
      mMeta = mMetaDao.getEntryByFilename( mMetaFilename );  
    }
    
    if (mMeta == null) {
      QLog.w(TAG, "Meta data not found, closing activity");
      finish();
    }    
    
    // Network availability events then refresh the list.
    mNetworkServiceBinder = new NsBindUtil(this);
    mNetworkServiceBinder.bindListener();
  }

  private void initShareList() {
    ListAdapter shareNetworksAdapter = new ShareNetworksAdapter(getApplicationContext());
    setListAdapter(shareNetworksAdapter);
  }

  private void updateNetworkAvailability() {
    for (int i = 0; i < Sharing.NETWORKS.length; i++ ) {
      String networkName = Sharing.NETWORKS[i];
      if( Sharing.isNetworkAvailable( networkName )) {
        addNetwork( networkName );
      }
    }
  }
  
  /**
   * Add a network to the list of networks we can share to
   */
  private void addNetwork( String networkName ) {
    final ShareNetwork network = new ShareNetwork( networkName, getNetworkIcon( networkName ));
    // contains relies on ShareNetwork.equals, which compares names only.
    if( !mNetworks.contains(network)) {
      mNetworks.add( network );
    }
  }
  
  /**
   * Return the drawable network icon for the given network name
   */
  private int getNetworkIcon( String networkName ) {
    // Names not matched below get 0.
    int networkIcon = 0;
    
    if( networkName.equals("facebook")) {
      networkIcon = R.drawable.fileinfo_facebook;
    }else if( networkName.equals("twitter")) {
      networkIcon = R.drawable.fileinfo_twitter;
    }else if( networkName.equals("youtube")) {
      networkIcon = R.drawable.fileinfo_youtube;
    }else if( networkName.equals("sms")) {
      networkIcon = R.drawable.fileinfo_sms;
    }else if( networkName.equals(EMAIL)) {
      networkIcon = R.drawable.fileinfo_gmail;
    }
    
    return networkIcon;
  }
  
  /**
   * Send a share request for the selected network to the UI handler
   */
  private void sendShareMessage( int position ) {
    // When offline a dialog is shown. When no handler is registered, or it has been collected, the
    // click is dropped. The receiver gets the network name as the message object.
    if( QikUtil.isConnected()) {
      final Handler uiHandler = getUiHandler();
      if (uiHandler != null) {
        uiHandler.sendMessage(uiHandler.obtainMessage(121, mNetworks.get(position).mName ));
      }
    } else {
      DialogBuilder.noNetworkError(this).show();
    }
  }
  
  private static synchronized Handler getUiHandler() {
    final Handler uiHandler = uiHandlerRef != null ? uiHandlerRef.get() : null;
    return uiHandler;
  }

  /**
   * Sets the handler for the UI
   */
  public static synchronized void setUIHandler(final Handler uiHandler) {
    // Passing null clears the registration.
    if (uiHandler != null) {
      uiHandlerRef = new WeakReference<Handler>(uiHandler);
    } else {
      uiHandlerRef = null;
    }
  }

  private class ShareNetwork {
    protected String mName;
    protected int mIcon;
    
    ShareNetwork( String name, int icon ) {
      mName = name;
      mIcon = icon;
    }

    // Networks are identified by name so the list holds each one once
    @Override
    public boolean equals(Object other) {
      if (!(other instanceof ShareNetwork)) {
        return false;
      }
      final String otherName = ((ShareNetwork) other).mName;
      return mName == null ? otherName == null : mName.equals(otherName);
    }

    @Override
    public int hashCode() {
      return mName == null ? 0 : mName.hashCode();
    }
  }
  
  public class ShareNetworksAdapter extends BaseAdapter {

    public ShareNetworksAdapter(Context context) {
      // Sets the activity's shared inflater, which getView uses.
      mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
      return mNetworks.size();
    }

    public Object getItem(int position) {
      return mNetworks.get( position );
    }

    public long getItemId(int position) {
      // The row position doubles as the item id.
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      final ShareNetwork network = mNetworks.get( position );
    
      //If the view wasnt inflated yet, do so now
      if (convertView == null) {
        view = mInflater.inflate(R.layout.share_list_item, null);
        // The holder looks up child views lazily and caches them, so recycled rows skip
        // findViewById.
        view.setTag(new ViewHolder( view ));
      } else {
        view = convertView;
      }
    
      //Get the view holder from the view object
      final ViewHolder holder = (ViewHolder) view.getTag();
    
      //Set network info into the view
      holder.getName().setText(network.mName);
      holder.getIcon().setImageResource(network.mIcon);

      //Return the updated view
      return view;
    }

    private class ViewHolder {
      private View mRow;
      private TextView name = null;
      private ImageView icon = null;

      public ViewHolder( View view ) {
        mRow = view;
      }
      public TextView getName() {
        if( name == null ) {
          name = (TextView) mRow.findViewById(R.id.network_name);
        }
        return name;
      }
      public ImageView getIcon() {
        if( icon == null ) {
          icon = (ImageView)mRow.findViewById(R.id.network_icon);
        }
        return icon;
      }
      
    }

  }

  void showHint(final String message) {
    // Posted to the UI thread so this can be called from any thread.
    runOnUiThread(new Runnable() {
      public void run() {
        final Toast toast = Toast.makeText(ShareTab.this, "", Toast.LENGTH_SHORT);
        toast.setText(message);
        toast.show();
      }

    });
  }
  
  ///////////////////////////////////////////////////////////////////////////////
  //
  // Network Event Handling
  //
  ///////////////////////////////////////////////////////////////////////////////
  
  public void onEvent(NetworkEvent ev) {
    if (ev.type() == NetworkEventDispatcher.NetworkEvents.NETWORK_AVAILABILITY) {
      final NetworkEvent.NetworkAvailability e = (NetworkEvent.NetworkAvailability) ev;
      QLog.d(TAG, "Network '" + e.networkName + "' is available: " + e.isAvailable);
      // Rescans every network. Already listed ones are skipped, and ones that became unavailable
      // stay in the list. Events come from the service's thread, so the list changes on the UI
      // thread.
      runOnUiThread(new Runnable() {
        public void run() {
          updateNetworkAvailability();
          ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
      });
    }

  }

  public void onError(String details) {
    showHint(details);
  }

  public boolean isActive() {
    // Always reports active.
    return true;
  }  
  
  @Override
  public void onDestroy() {
    mNetworkServiceBinder.unbindListener();
    //If we opened the database and did a query, we need to close it when done
    mMetaDao.close();
    mMetaDao = null;
    super.onDestroy();
  }
}
