/*
 * Shows and edits one recorded stream's details in a two-tab screen (info and share), with a
 * header progress bar, a title editor and buttons for upload, privacy and delete. onCreate loads
 * the stream record from the intent extras (a filename, or else an index) and finishes at once if
 * none is found; every later init step depends on that record. Network callbacks and share
 * requests arrive as messages on mainHandler, which updates the views on the UI thread. Web
 * targets (Twitter, Facebook, YouTube) first upload the stream through uploadIfNecessary. SMS and
 * e-mail go through a contact picker, onActivityResult and then shareViaSms or shareViaEmail. An
 * edited title is saved on pause and before each upload or share, and streamDao is closed in
 * onDestroy.
 */
package com.obnetra.android.ui.fileinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.Settings;
import com.obnetra.android.Status;
import com.obnetra.android.contacts.Contact;
import com.obnetra.android.contacts.Factory;
import com.obnetra.android.contacts.IContactsManager;
import com.obnetra.android.database.dao.Sharing;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.StreamMetadataImpl.Privacy;
import com.obnetra.android.database.model.StreamMetadataImpl.UploadState;
import com.obnetra.android.metrics.Events;
import com.obnetra.android.network.Connector;
import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventDispatcher;
import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.network.streams.WebStream;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.CapabilitiesListener;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.premium.PremiumStatus;
import com.obnetra.android.ui.DeleteStreamDialog;
import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.HttpClient;
import com.obnetra.android.utilities.NsBindUtil;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

/**
 * Acts as the click listener for the buttons, tabs and thumbnail, as the network listener for
 * upload progress and server text, and as the capabilities listener, whose callback does nothing.
 */
public class StreamDetails extends Activity implements View.OnClickListener, NetworkEventListener, CapabilitiesListener {

    /** path to the video file being displayed */
    public static final String STREAM_FILENAME = "streamFilename";
    /**
     * Read only when STREAM_FILENAME is missing or empty; getInt gives 0 when this key is absent
     * too.
     */
    public static final String STREAM_INDEX = "streamMetadataIndex";
    /**
     * When true, streamIsLocal ignores the stored upload state and depends on the account's upload
     * limit instead.
     */
    public static final String LAUNCHED_FROM_VIEWFINDER = "launchedFromViewfinder";
    private static final String TAG = StreamDetails.class.getSimpleName();

    /**
     * These indexes follow the order of the addTab calls in initTabContainer, so reordering those
     * calls changes which tab SHARE_TAB opens.
     */
    private static final int INFO_TAB = 0;
    private static final int SHARE_TAB = 1;
    /**
     * Dialog id for showDialog; it must stay distinct from SHARE_TO_TWITTER_ID (1),
     * PHONES_LIST_DIALOG (4) and the literal 5 used for title presets in onCreateDialog.
     */
    private static final int UPLOAD_LIMIT = 2;

    private boolean launchedFromViewfinder = false;
    private TabHost tabs;
    private ProgressBar progressBar;
    /**
     * Static, so every instance of this activity shares them; onActivityResult sets them and the
     * phone-list dialog listener and onPrepareDialog read them.
     */
    private static String[] phones;
    private static String longName;

    /**
     * Hosts the tab activities; it gets the create, pause, resume and destroy calls forwarded from
     * this activity's own lifecycle methods.
     */
    private final LocalActivityManager localActivityManager =  new LocalActivityManager(this, false);

    private StreamDetailsTitle title;
    /**
     * Message codes for mainHandler; each value picks one branch of handleMessage, so the values
     * must stay distinct.
     */
    private static final int PROGRESS_MSG = 0;
    private static final int UPLOAD_STOPPED_MSG = 1;
    private static final int SHOW_HINT_MSG = 2;
    private static final int SHOW_PRIVACY_HINT_MSG = 3;
    public static final int FILE_INFO_SHARE = 0x79;
    private static final int HIDE_PRIVACY_HINT_MSG = 4;
    private static final int SERVER_NOTIFICATION_MSG = 11;

    /**
     * MENU_SETTINGS is the options-menu item id; SETTINGS_CLOSED is the request code used when
     * opening the settings screen.
     */
    private static final int MENU_SETTINGS = Menu.FIRST + 2;
    private static final int SETTINGS_CLOSED = 0x209;
    private static final int SHARE_TO_TWITTER_ID = 1;
    private static final int PHONES_LIST_DIALOG = 4;

    private TextView privacyStatus;
    private ImageButton privacyButton, deleteButton;
    private TextView privacyLabel;
    private TextView privacyColon;
    private Button uploadButton;

    /**
     * The record is replaced, not mutated in place, after persist, togglePrivacy and the reload on
     * upload stop, so always read it through this field.
     */
    private StreamMetadataImpl stream;
    private StreamMetadataDao streamDao;

    private ImageView thumbnail;

    /**
     * Binds the network listener in onResume and unbinds it in onDestroy; it is set to null after
     * unbinding so this happens only once.
     */
    private NsBindUtil networkServiceBinder;
    /**
     * Holds the most recent toast so that onDestroy can cancel it.
     */
    private Toast hint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkServiceBinder = new NsBindUtil(this);
        // Must be read before any call to streamIsLocal, which depends on it.
        launchedFromViewfinder = getIntent().getBooleanExtra(LAUNCHED_FROM_VIEWFINDER, false);

        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_info);

        // The stream must be loaded before any view setup, since all of the init methods below
        // read it; a null stream finishes the activity and returns early.
        retrieveStreamData();
        if (exitIfStreamIsNull()) {
            return;
        }

        initHeader();
        // Must run before initInfoTab, which looks up views inside the first tab's content.
        initTabContainer(savedInstanceState);
        initInfoTab();
        initButtons();
        initStreamTitle();
        
        // Hands mainHandler to ShareTab; a FILE_INFO_SHARE message on this handler, whoever sends
        // it, ends in doShare.
        ShareTab.setUIHandler(mainHandler);
        
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        thumbnail.setOnClickListener(this);
        // The display width is passed to the thumbnail load, and the resulting bitmap or failure
        // code arrives later on thumbnailHandler.
        Display display = getWindowManager().getDefaultDisplay();
        streamDao.uploadThumbnail(stream, display.getWidth(), false, thumbnailHandler, 
                stream.getStreamId());
    }

    /**
     * Uses the stored titles as presets; the stream's own title is put in the editor only when it
     * is non-empty, so the editor's default stays otherwise.
     */
    private void initStreamTitle() {
        String[] titles = streamDao.getTitles();
        title = new StreamDetailsTitle(this, R.id.title, R.id.presets, titles);
        if (stream.getTitle().length() > 0) {
            title.setTitle(stream.getTitle());
        }
    }

    private void initButtons() {
        privacyButton = (ImageButton) findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(this);

        uploadButton = (Button) findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(this);
        
        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this);
    }

    private void initInfoTab() {
        // Child 0 of the tab content view is the content of the first tab added, which is the info
        // tab; the privacy views are looked up there.
        final View tabContentView = tabs.getTabContentView().getChildAt(0);
        privacyStatus = (TextView) tabContentView.findViewById(R.id.privacy);
        privacyLabel = (TextView) tabContentView.findViewById(R.id.privacy_label);
        privacyColon = (TextView) tabContentView.findViewById(R.id.privacy_colon);
    }

    private void initTabContainer(Bundle savedInstanceState) {
        tabs = (TabHost) this.findViewById(R.id.fileinfo_tabs);
        tabs.setOnClickListener(this);

        // The tab activities need a created LocalActivityManager, so dispatchCreate must come
        // before tabs.setup.
        localActivityManager.dispatchCreate(savedInstanceState);
        tabs.setup(localActivityManager);

        String infoTitle = getResources().getString(R.string.info);
        String shareTitle = getResources().getString(R.string.qtn_qik_share);

        addTab(FileInfoTab.class, infoTitle, R.layout.fileinfo_info_tab);
        addTab(ShareTab.class, shareTitle, R.layout.fileinfo_share_tab);

        // Opens on the share tab instead of the info tab.
        tabs.setCurrentTab(SHARE_TAB);
    }

    private void initHeader() {
        ((ScreenHeader) findViewById(R.id.header)).initHeader(R.string.fileinfo);
        progressBar = (ProgressBar) findViewById(R.id.header_progressbar);
    }

    /**
     * Calls finish when the stream was not found and reports whether it was, so onCreate can stop
     * before touching it.
     */
    private boolean exitIfStreamIsNull() {
        if (stream == null) {
            QLog.w(TAG, "Stream not found, closing activity.");
            finish();
        }
        return stream == null;
    }

    /**
     * A non-empty filename takes priority; otherwise the record is looked up by its index. Either
     * lookup may give null, which exitIfStreamIsNull then handles.
     */
    private void retrieveStreamData() {
        streamDao = new StreamMetadataDao();
        Bundle data = getIntent().getExtras();
        String filename = data.getString(STREAM_FILENAME);
        if (TextUtils.isEmpty(filename)) {
            int index = data.getInt(STREAM_INDEX);
            stream = streamDao.getEntryByIndex(index);
        } else {
            stream = streamDao.getEntryByFilename(filename);
        }
    }

    /**
     * Each tab's indicator is inflated from the given template, which must contain a shareTabText
     * view for the label. The label also serves as the tab tag, and the content is an intent
     * starting the given activity class inside the tab host.
     */
    private void addTab(Class<?> intent, String label, int template) {
        Intent infoTabIntent = new Intent().setClass(QikApp.context(), intent);
        LayoutInflater aInflater = LayoutInflater.from(QikApp.context());

        View vieww = aInflater.inflate(template, null);
        TextView txtView = (TextView) vieww.findViewById(R.id.shareTabText);
        txtView.setText(label);

        TabHost.TabSpec myTabSpec = tabs.newTabSpec(label).setIndicator(vieww).setContent(infoTabIntent);
        tabs.addTab(myTabSpec);


    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            title.enableTouchListener();
        } else if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            title.disableTouchListener();
        }

    }

    /**
     * Chooses one of three looks: local (upload offered), uploaded (privacy controls shown) or
     * otherwise uploading. The privacy icon and text are then refreshed for whichever look
     * applies.
     */
    private void updateViews() {
        if(streamIsLocal()) {
            configureLocalStreamView();
        } else {
            if(isStreamUploaded()) {
                configureNoLocalStreamView();
            } else {
                configureUploadingStreamView();
            }
        }

        updatePrivacyButton();
    }


    /**
     * Upload is possible only here; privacy controls are disabled and hidden because a stream not
     * on the server has no privacy to change.
     */
    private void configureLocalStreamView() {
        uploadButton.setText(R.string.qtn_upload_it);
        uploadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fileinfo_upload, 0);
        uploadButton.setEnabled(true);

        privacyButton.setEnabled(false);
        privacyStatus.setVisibility(View.GONE);
        privacyLabel.setVisibility(View.GONE);
        privacyColon.setVisibility(View.GONE);
    }

    /**
     * The upload button stays as a disabled "done" marker, and privacy can now be viewed and
     * toggled.
     */
    private void configureNoLocalStreamView() {
        uploadButton.setText(R.string.fileinfo_stream_uploaded);
        uploadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fileinfo_done, 0);
        uploadButton.setEnabled(false);

        privacyButton.setEnabled(true);
        privacyStatus.setVisibility(View.VISIBLE);
        privacyLabel.setVisibility(View.VISIBLE);
        privacyColon.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the upload button's icon and disables both buttons while the upload runs; the
     * PROGRESS_MSG handler also calls this on every progress step.
     */
    private void configureUploadingStreamView() {
        uploadButton.setText(R.string.gallery_stream_uploading);
        uploadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        uploadButton.setEnabled(false);
        
        privacyButton.setEnabled(false);
        privacyStatus.setVisibility(View.GONE);
        privacyLabel.setVisibility(View.GONE);
        privacyColon.setVisibility(View.GONE);
    }

    /**
     * The configure methods only enable or disable the privacy button and never change its
     * visibility, so this check depends on the visibility set in the layout.
     */
    private void updatePrivacyButton() {
        if(privacyButton.getVisibility() == View.VISIBLE) {
            if (stream.getPrivacy() == Privacy.PUBLIC) {
                privacyButton.setImageResource(R.drawable.fileinfo_public);
                privacyStatus.setText(R.string.View_Finder_Redraw_Txt_public);
            } else {
                privacyButton.setImageResource(R.drawable.fileinfo_private);
                privacyStatus.setText(R.string.View_Finder_Redraw_Txt_private);
            }
            privacyButton.refreshDrawableState();
        }
    }

    /**
     * Posts the hint through mainHandler; mIsPrivacyHintShown suppresses a second privacy hint for
     * the 2000 ms until HIDE_PRIVACY_HINT_MSG clears the flag.
     */
    private void showPrivacyHint() {
        if(privacyButton.getVisibility() == View.VISIBLE) {
            Message message;
            if (stream.getPrivacy() == Privacy.PUBLIC) {
                String hint = getResources().getString(R.string.View_Finder_Redraw_Txt_public);
                message = mainHandler.obtainMessage(SHOW_PRIVACY_HINT_MSG, hint);
            } else {
                String hint = getResources().getString(R.string.View_Finder_Redraw_Txt_private);
                message = mainHandler.obtainMessage(SHOW_PRIVACY_HINT_MSG, hint);
            }
            if (!mIsPrivacyHintShown) {
                mainHandler.sendMessage(message);
            }
        }
    }

    private boolean mIsPrivacyHintShown = false;
    /**
     * Created as a field of an activity, so it runs on the UI thread; network callbacks from other
     * threads post here so that the view changes happen on that thread.
     */
    private final Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PROGRESS_MSG) {
                progressBar.setVisibility(View.VISIBLE);
                // mProgress is written by onProgressUpload just before it sends PROGRESS_MSG.
                progressBar.setProgress(mProgress);
                configureUploadingStreamView();
            } else if (msg.what == UPLOAD_STOPPED_MSG) {
                if (stream != null && streamDao != null) {
                    QLog.v(TAG, "Uploading stopped, updating views");
                    // Reloads the record by filename to pick up the upload state stored by the
                    // upload, and persists it after the views are refreshed. The null checks skip
                    // this when the message arrives after onDestroy has cleared streamDao.
                    stream = streamDao.getEntryByFilename(stream.getFileName());
                    progressBar.setVisibility(View.GONE);
                    updateViews();
                    streamDao.persist(stream);
                }
            } else if (msg.what == SHOW_PRIVACY_HINT_MSG) {
                mIsPrivacyHintShown = true;
                showHint(msg.obj.toString());
                // The hide message only resets the flag; the toast itself ends by its own short
                // duration.
                sendEmptyMessageDelayed(HIDE_PRIVACY_HINT_MSG, 2000);
            } else if (msg.what == HIDE_PRIVACY_HINT_MSG) {
                mIsPrivacyHintShown = false;
            } else if (msg.what == SHOW_HINT_MSG) {
                showHint(msg.obj.toString());
            }
            else if (msg.what == SERVER_NOTIFICATION_MSG) {
                showHint(msg.obj.toString());
            } else if (msg.what == FILE_INFO_SHARE) {
                doShare(msg.obj.toString());
            }
        }
    };
    private int mProgress = 0;

    @Override
    public void onPause() {
        Events.register("fileinfo.back");
        
        saveStreamMetadataToDatabase();
        QLog.v(TAG, "Activity has stopped");
        localActivityManager.dispatchPause(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the views on every resume, so an upload state that changed while the screen
        // was hidden is shown.
        updateViews();
        
        // The metrics event, the capability request, the listener binding and the tab resume all
        // happen only when the startup check passes.
        if(QikUtil.checkStartupStatus(this)) {
            Events.register("fileinfo.open");
    
            PremiumStatus pm = new PremiumStatus(new Hosts(), new HttpClient());
            // The capabilities come back through onCapabilitiesUpdate, which ignores them.
            pm.capabilities(this, this);
            
            QLog.v(TAG, "Activity has resumed");
            networkServiceBinder.bindListener(); 
            localActivityManager.dispatchResume();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing streamDao makes a late UPLOAD_STOPPED_MSG skip its work, because that handler
        // branch checks for null.
        streamDao.close();
        streamDao = null;

        if (networkServiceBinder != null) {
            networkServiceBinder.unbindListener();
            networkServiceBinder = null;
        }

        if (hint != null) {
            hint.cancel();
        }
        localActivityManager.dispatchDestroy(true); 
        super.onDestroy();
    }

    /**
     * Persists only when the editor's title differs from the stored one; persist returns the
     * stored record, which replaces the stream field.
     */
    private void saveStreamMetadataToDatabase() {
        if (title.hasChanged(stream.getTitle())) {
            stream.setTitle(title.getTitle());
            stream = streamDao.persist(stream);
        } else {
            QLog.v(TAG, "Saving metadata: no changes necessary");
        }
    }

    /**
     * Saves the title first so the shared record carries it. Twitter, Facebook and YouTube need
     * the stream on the web and go through uploadIfNecessary; SMS and e-mail start a contact pick,
     * and the upload happens later in shareViaSms or shareViaEmail. Any other target string does
     * nothing, and with no connection only an error dialog is shown.
     */
    private void doShare(String message) {
        saveStreamMetadataToDatabase();
        
        if (QikUtil.isConnected()) {
            if (message.equals("twitter")) {
                if(uploadIfNecessary()) { 
                    shareToTwitter();
                }
            } else if (message.equals("facebook")) {
                if(uploadIfNecessary()) {
                    shareToFacebook();
                }
            } else if (message.equals("youtube")) {
                if(uploadIfNecessary()) {
                    shareToYouTube();
                }
            } else if (message.equals("sms")) {
                shareViaSms();
            } else if (message.equals("email")) {
                shareViaEmail();
            }
        } else {
            DialogBuilder.noNetworkError(this).show();
        }
    }

    /**
     * When the server does not have the stream and it is not uploading, the record is reset to
     * LOCAL with its uuid cleared and a new short id, so it is uploaded again. Example: a record
     * marked UPLOADED whose web copy is gone becomes LOCAL; opened outside the viewfinder,
     * streamIsLocal is then true and uploadStream decides the result. isStreamOnWeb is called
     * twice, once for the log and once for the check.
     */
    private boolean uploadIfNecessary() {
        WebStream webStream = new WebStream(new Hosts(), new HttpClient(), stream); 
        QLog.d(TAG, "webStream.isStreamOnWeb()=" + webStream.isStreamOnWeb());
        if(!webStream.isStreamOnWeb() && stream.getUploadState() != UploadState.UPLOADING) {
            stream.setUploadState(UploadState.LOCAL);
            stream.cleanUuid();
            streamDao.cleanUuid(stream);
            streamDao.regenerateShortId(stream);
        }
        return  streamIsLocal() ? uploadStream() : true;
    }

    /**
     * Shows the text-edit dialog when editing is required; otherwise it shares right away with the
     * default message.
     */
    private void shareToTwitter() {
        Events.register("fileinfo.share.tw");
        QLog.v(TAG, "Sharing to Twitter initiated. Stream ID: " + stream.getStreamId());

        if (QikUtil.needToEditTwitterText()) {
            showDialog(SHARE_TO_TWITTER_ID);
        } else {
            doShareToTwitter(QikUtil.getTwitterOptMessage());
        }
    }

    /**
     * Creates dialog in response of showDialog callback.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        if (dialogId == SHARE_TO_TWITTER_ID) {
            class ShareTwitterDialog extends Dialog {
                public ShareTwitterDialog(Context context) {
                    super(context);
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setContentView(R.layout.share_to_twitter);
                }
            }
            final ShareTwitterDialog twitterDialog = new ShareTwitterDialog(this);

            Button noText = (Button) twitterDialog.findViewById(R.id.twitter_text_button);
            noText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText text = (EditText) twitterDialog.findViewById(R.id.twitter_text);
                    String msg = text.getText().toString();

                    // An empty text falls back to the same default message used when no editing is
                    // needed.
                    if (TextUtils.isEmpty(msg)) {
                        msg = QikUtil.getTwitterOptMessage();
                    }
                    doShareToTwitter(msg);
                    twitterDialog.dismiss();
                }
            });

            dialog = twitterDialog;
        } else if (dialogId == UPLOAD_LIMIT) {
            class UploadLimitDialog extends Dialog {
                public UploadLimitDialog(Context context) {
                    super(context);
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setContentView(R.layout.limit_reached_dialog);
                }
            }
            
            final UploadLimitDialog uploadLimitDialog = new UploadLimitDialog(this);
    
            Button noText = (Button) uploadLimitDialog.findViewById(R.id.skip);
            noText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    uploadLimitDialog.dismiss();
                    // Skipping refreshes the views so the upload button shows its current state
                    // again.
                    updateViews();
                }
            });
        
            Button upgradeBtn = (Button) uploadLimitDialog.findViewById(R.id.go_premium_btn);
            upgradeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClass(QikApp.context(), PremiumScreen.class);
                    i.putExtra("entry_point", "gallery.over_limit");
                    // Opens the premium screen with request code 0, the same code used by the SMS
                    // contact picker.
                    startActivityForResult(i, 0);
                    uploadLimitDialog.dismiss();
                    updateViews();
                }
            });
    
            dialog = uploadLimitDialog;
        } else if (dialogId == PHONES_LIST_DIALOG) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                // which is the index of the tapped row in the static phones array.
                public void onClick(DialogInterface dialog, int which) {
                    shareViaSms(stream, phones[which], longName);
                }
            };

            // if dialog is cancelled the contact picker is shown again
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    shareViaSms();
                }
            };

            String title = getString(R.string.contact_phone_list_title);
            dialog = DialogBuilder.createListDialog(this, title, phones, clickListener, cancelListener);
        } else if (dialogId == 5) {
            // title presets dialog
            dialog = title.createTitlePresetsDialog();
        }

        return dialog;
    }

    /**
     * Does some additional work with dialog before it's showed to client.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of the cached dialog, so the list gets the phones of the latest
        // picked contact.
        if (id == PHONES_LIST_DIALOG) {
            // refresh the list with the current phones array
            ((AlertDialog) dialog).getListView()
                    .setAdapter(new ArrayAdapter(this,
                            android.R.layout.simple_spinner_dropdown_item, phones));
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Hands the share to Sharing and then shows a progress toast naming Twitter.
     */
    private void doShareToTwitter(String message) {
        Sharing.shareToTwitter(stream, message);
        showHint(String.format(getResources().getString(R.string.qtn_qik_share_progress),
                getResources().getString(R.string.twitter)));
    }

    private void shareToYouTube() {
        Events.register("fileinfo.share.yt");
        QLog.v(TAG, "Sharing to Youtube initiated. Stream ID: " + stream.getStreamId());

        showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(R.string.youtube)));
        Sharing.shareToYoutube(stream);
    }

    private void shareToFacebook() {
        Events.register("fileinfo.share.fb");
        QLog.v(TAG, "Sharing to Facebook initiated. Stream ID: " + stream.getStreamId());

        showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(R.string.facebook)));
        Sharing.shareToFacebook(stream);
    }

    /**
     * Starts the contact picker with request code 0; the chosen contact is handled in
     * onActivityResult, which leads to shareViaSms with a phone number.
     */
    private void shareViaSms() {
        Events.register("fileinfo.share.sms");
        QLog.v(TAG, "Sharing via SMS initiated. Stream ID: " + stream.getStreamId());

        IContactsManager mgr = Factory.newContactManager();
        Intent i = new Intent(Intent.ACTION_PICK, mgr.KContactsListContentUri());
        startActivityForResult(i, 0);
    }

    /**
     * Uses request code 1 so that onActivityResult takes the e-mail branch.
     */
    private void shareViaEmail() {
        Events.register("fileinfo.share.email");
        QLog.v(TAG, "Sharing via e-mail initiated. Stream ID: " + stream.getStreamId());

        IContactsManager mgr = Factory.newContactManager();
        Intent i = new Intent(Intent.ACTION_PICK, mgr.KContactsListContentUri());
        startActivityForResult(i, 1);
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the settings item only when the menu is enabled, but returns true either way.
        if(!QikUtil.isMenuDisabled()) {
            menu.add(0, MENU_SETTINGS, 0, R.string.r_qik_common_settings).setIcon(
                    android.R.drawable.ic_menu_preferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SETTINGS:
            switchToSettings();
            return true;
        }

        return false;
    }

    /**
     * Opens the settings screen with the SETTINGS_CLOSED request code.
     */
    private void switchToSettings() {
        Events.register("gallery.settings");
        
        Intent i = new Intent();
        i.setClass(this, Settings.class);

        startActivityForResult(i, SETTINGS_CLOSED);
    }


    // Uploading
    /**
     * Hands the stream to the upload queue, or shows the upload limit dialog
     * if the upload is refused.
     * 
     * @return true unless the upload was refused.
     */
    private boolean uploadStream() {
        // Switches the bar to determinate mode so the progress messages can fill it; the title is
        // saved before queueing so the upload carries the current title.
        progressBar.setIndeterminate(false);
        saveStreamMetadataToDatabase();
        // A refused upload shows the limit dialog and returns false, which stops the share that
        // called this.
        if(!streamDao.uploadStream(stream)) {
            showLimitIsReachedDialog();
            return false;
        }
        progressBar.setVisibility(View.VISIBLE);
        return true;
    }
    
    private void showLimitIsReachedDialog() {
        showDialog(UPLOAD_LIMIT);
    }

    /**
     * Dispatches on the clicked view: upload, privacy toggle, delete or play.
     */
    public void onClick(View view) {

        if (view == uploadButton) {
            Events.register("fileinfo.upload");
            // The upload button does something only for a local stream; when offline it tries to
            // connect and offers wireless settings on failure.
            if(streamIsLocal()) {
                if (QikUtil.isConnected()) {
                    if(!streamDao.uploadStream(stream)) {
                        showLimitIsReachedDialog(); 
                    } else {
                        progressBar.setIndeterminate(false);
                        progressBar.setVisibility(View.VISIBLE);
                        configureUploadingStreamView();
                        // Here the title is saved after the upload is queued, whereas uploadStream
                        // saves it before.
                        saveStreamMetadataToDatabase();
                    }
                    
                } else {
                    checkNetworkConnection();
                }
            }
        } else if (view == privacyButton) {
            Events.register("fileinfo.toggle_privacy");
            // Makes sure the stream is on the web before changing privacy; the toggle runs
            // whatever uploadIfNecessary returns.
            uploadIfNecessary();
            stream = streamDao.togglePrivacy(stream);
            updatePrivacyButton();
            showPrivacyHint();
        } else if (view == deleteButton) {
            // Runs after the delete dialog completes; it returns RESULT_CANCELED to the caller and
            // closes this screen.
            Runnable deleteRunnable = new Runnable() {
                @Override
                public void run() {
                    Events.register("fileinfo.delete");
                    StreamDetails.this.setResult(RESULT_CANCELED);
                    finish();
                }
            };
            DeleteStreamDialog.create(this, streamDao, stream, deleteRunnable).show();
        } else if (view == thumbnail) {
            QikUtil.playVideoFile(this, stream.getFileName());
        }

    }

    /**
     * Tries a connection through Connector; when none is returned, an alert offers the wireless
     * settings, opened with NO_HISTORY so that screen is not kept in the back stack.
     */
    private void checkNetworkConnection() {

        if (Connector.connectEdge(Status.InStageMode(), getApplicationContext()) == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string._qtn_connection_error);
            builder.setPositiveButton(R.string.id_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
                            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));

                }
            });

            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    /**
     * The codes -1 and -2 mean the load failed and leave the default image; any other code carries
     * the bitmap in msg.obj.
     */
    private final Handler thumbnailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // thumbnail loading failed
                case -1:
                case -2:
                    break;
                default:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    thumbnail.setImageBitmap(bitmap);
                    break;
            }
        }
    };

    // Network event handling
    @Override
    public void onEvent(NetworkEvent ev) {
        
        if(ev.type() == NetworkEventDispatcher.NetworkEvents.UPLOADING) {
            onProgressUpload(((NetworkEvent.Uploading)ev).uploadingStreams);
        } else if ( ev.type() == NetworkEventDispatcher.NetworkEvents.UPLOAD_FINISHED ) {
            onUploadEnd();
        } else if ( ev.type() == NetworkEventDispatcher.NetworkEvents.ACTIVATION_RESULT) {
            NetworkEvent.TextEvent textEvent = (NetworkEvent.TextEvent) ev;
            Message msg = mainHandler.obtainMessage(SHOW_HINT_MSG, textEvent.msg);
            mainHandler.sendMessage(msg);
        }
    }
    
    @Override
    public void onError(String errorMessage) {
        showHint(errorMessage);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * The pair holds a stream id and a progress value; only events for this stream count. Example:
     * a pair of (42, 60) while showing stream 42 sets mProgress to 60 and posts PROGRESS_MSG,
     * while a pair for stream 7 is ignored.
     */
    void onProgressUpload(CollectionUtils.Pair<Integer, Integer> progress) {
        if(progress != null) {
            if (progress.first() == stream.getStreamId()) {
                mProgress = progress.second(); 
                mainHandler.sendEmptyMessage(PROGRESS_MSG);
            }
        }
    }

    /**
     * Only posts a message; the reload and view update run on the UI thread in mainHandler.
     */
    void onUploadEnd() {
        mainHandler.sendEmptyMessage(UPLOAD_STOPPED_MSG);
    }

    /**
     * An empty number shows an error dialog instead of sending; otherwise the stream is uploaded
     * if needed and the SMS is sent only when that succeeds.
     */
    public void shareViaSms(StreamMetadataImpl stream, String sms, String name) {
        
        if(!QikUtil.isEmpty(sms)) {
            if(uploadIfNecessary()) {
                String str = getString(R.string.qtn_sharing_with_s);
                showHint(String.format(str, name));
                Sharing.shareViaSMS(stream, sms, name);
            }
        } else {
            String title = getString(R.string.gallery_error_dialog_title);
            String messageStr = getString(R.string.gallery_error_no_phone);
            AlertDialog message = DialogBuilder.createInfoDialog(title, messageStr, this);
            message.show();
        }

    }
    
    /**
     * Same flow as shareViaSms, with an e-mail address and its own error text.
     */
    public void shareViaEmail(StreamMetadataImpl stream, String email, String name) {

        if (!QikUtil.isEmpty(email)) {
            if(uploadIfNecessary()) {
                String str = getString(R.string.qtn_sharing_with_s);
                showHint(String.format(str, name));
                Sharing.shareViaEmail(stream, email, name);
            }
        } else {
            String title = getString(R.string.gallery_error_dialog_title);
            String messageStr = getString(R.string.gallery_error_no_email);
            AlertDialog message = DialogBuilder.createInfoDialog(title, messageStr, this);
            message.show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        
        if(resultCode == Activity.RESULT_OK) {
            Contact contact = Contact.create(data.getData(), this);

            if (contact != null) {
                longName = contact.getName();
                if (longName == null) {
                    if (requestCode == 0) {
                        // fall back to the picked contact's first phone number
                        String[] contactPhones = contact.getPhonesAsStrings();
                        longName = contactPhones.length > 0 ? contactPhones[0] : null;
                    } else {
                        longName = contact.getEmail();
                    }
                }

                // if user chooses a phone then it is set here for future usage
                if (requestCode == 0) {
                    phones = contact.getPhonesAsStrings();

                    if (phones.length == 1) {
                        shareViaSms(stream, phones[0], longName);
                    } else if (phones.length > 1) {
                        showDialog(PHONES_LIST_DIALOG);
                    } else {
                        shareViaSms(stream, "", longName);
                    }
                } else if (requestCode == 1) {
                    String email = contact.getEmail();
                    shareViaEmail(stream, email, longName);
                }

            }
        }
    }

    /**
     * Posts through mainHandler so the toast is shown on the UI thread.
     */
    public void onServerNotification(String message) {
        Message msg = new Message();
        msg.what = SERVER_NOTIFICATION_MSG;
        msg.obj = message;
        mainHandler.sendMessage(msg);
    }

    /**
     * A new toast is made on each call, and hint always keeps only the newest one.
     */
    void showHint(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                hint = Toast.makeText(StreamDetails.this, "", Toast.LENGTH_SHORT);
                hint.setText(msg);
                hint.show();
            }
        });
    }

    @Override
    public void onCapabilitiesUpdate(Capabilities caps) {
    }
    
    /**
     * Outside the viewfinder, a stream is local only when its state is LOCAL. From the viewfinder,
     * the stored state is ignored: it counts as local only on a limited account with no uploads
     * left. Example: launched from the viewfinder, limited, with 0 uploads left gives true; with 3
     * left it gives false even for a LOCAL record.
     */
    private boolean streamIsLocal() {
        return ( ( stream.getUploadState() == UploadState.LOCAL ) && (! launchedFromViewfinder) )
            || ( launchedFromViewfinder && QikUtil.isLimited() && (QikUtil.getUploadsLeft() <= 0) );
    }
    
    /**
     * Only the UPLOADED state counts; every other non-local state is shown as still uploading by
     * updateViews.
     */
    private boolean isStreamUploaded() {
        return stream.getUploadState() == UploadState.UPLOADED;
    }
}
