/*
 * Shows the details screen for one recorded video stream. It loads the stream's metadata record by
 * filename or list index and lets the user edit the title, toggle privacy, play, upload, delete or
 * share the video. A changed title is saved back through the metadata DAO on pause and before any
 * share or upload. Share buttons start a contact picker, the Twitter compose screen or a direct
 * share call, and picker and Twitter replies return through onActivityResult, told apart by
 * request and result codes. Network events arrive in onEvent and are mostly turned into messages
 * on mHandler, which moves the progress bar, reloads the record when an upload ends and shows text
 * hints.
 */
package com.obnetra.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.contacts.Contact;
import com.obnetra.android.contacts.Factory;
import com.obnetra.android.contacts.IContactsManager;
import com.obnetra.android.database.dao.Sharing;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.metrics.Events;
import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventDispatcher;
import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.ui.DeleteStreamDialog;
import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.ui.ShareToTwitter;
import com.obnetra.android.utilities.NsBindUtil;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.VirtualKeyboardAutocloseListener;

import java.util.HashMap;

/**
 * Serves as the click listener for every clickable view it sets up and as a network event
 * listener; nsBinder is built with this activity, its listener is bound in onResume and unbound in
 * onDestroy.
 */
public class FileInfo extends FlurryActivity implements View.OnClickListener, NetworkEventListener
{	
	private static final String TAG = "FileInfo";
	
	private EditText mTitle;
	private TextView mDate;
	private TextView mSize;
	private ImageView mThumbnail;
	
	private Button mShareSMS;
	private Button mShareEmail;
	private Button mShareTwitter;
	private Button mShareFacebook;
	private Button mShareYoutube;
	private Button mDone;
	
	private ImageButton mPrivacyButton;
	
	private ImageButton mUploadButton;
	private ImageButton mDeleteButton;
	
	private ImageButton mSpinnerButton;
	
    private Bundle mExtras;
	
    private StreamMetadataImpl mMeta;
    private StreamMetadataDao mMetaDao;
    /**
     * Filename from the "streamFilename" extra; when it is empty the record is looked up by the
     * "streamMetadataIndex" extra instead.
     */
    private String mMetaFilename = null;
    
    /**
     * Title choices from a string array resource, loaded at the end of onCreate and listed by the
     * presets button.
     */
    private String [] presets;
    
    private NsBindUtil nsBinder;
    
    /**
     * Compared with the hash code of the typed title on a long press of the thumbnail; a match
     * turns dev mode on and clears the title field.
     */
    public static final int DEV_CONST = "Meekness".hashCode();
    
    /**
     * Read from the intent; when true, streamIsLocal always returns false, so the upload button is
     * hidden and sharing skips the upload prompt.
     */
    private boolean launchedFromViewfinder = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        nsBinder = new NsBindUtil(this);
        
        final boolean online = getIntent().getBooleanExtra("online", false);
        launchedFromViewfinder = getIntent().getBooleanExtra("launchedFromViewfinder", false);
        
        // Window features must be requested before setContentView. The progress features are only
        // requested for online streams or when the screen was not opened from the viewfinder.
        if(online || !launchedFromViewfinder)
        {
        	requestWindowFeature(Window.FEATURE_PROGRESS);
        	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }

        setContentView(R.layout.file_info);
        
        mTitle = (EditText) findViewById(R.id.title);
        mTitle.setHint(R.string.fileinfo_title_hint);
        
  	  // Caps the title at 128 characters.
  	  InputFilter [] allowedLength = new InputFilter[1];
  	  allowedLength[0] = new InputFilter.LengthFilter(128);
  	  mTitle.setFilters(allowedLength);
        
        // Selecting the whole title on focus lets the first keystroke replace it.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus )
					mTitle.selectAll();
			}
        });
        
        VirtualKeyboardAutocloseListener.setupListener(this, mTitle);
        
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        mDate = (TextView) findViewById(R.id.date);
        mSize = (TextView) findViewById(R.id.size);
        mThumbnail = (ImageView) findViewById(R.id.thumbnail);
        mThumbnail.setOnClickListener(this);
        mThumbnail.setOnLongClickListener(new View.OnLongClickListener()
        {
			public boolean onLongClick(View v) 
			{
				if(mTitle.getText().toString().hashCode() == DEV_CONST)
				{	
					Toast.makeText(FileInfo.this, "DevMode enabled", Toast.LENGTH_SHORT).show();
					QikUtil.enableDev();
					mTitle.setText("");
					return true;
				}
				
				return false;
			}
		});

        // In touch mode, a view that is focusable in touch mode takes focus on the first tap
        // instead of clicking. Taking focus here keeps it off the title field at start.
        mThumbnail.setFocusableInTouchMode(true);
        mThumbnail.requestFocus();
        
        // Registered after requestFocus, so the initial focus does not start playback. Later, a
        // tap that only gives the thumbnail focus is turned into a click, so one tap still plays
        // the video.
        mThumbnail.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {	
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(hasFocus && v.isInTouchMode())
					mThumbnail.performClick();					
			}
		});
        
        
        mShareSMS = (Button) findViewById(R.id.shareSMS);
        mShareSMS.setOnClickListener(this);
        
        mShareEmail = (Button) findViewById(R.id.shareEmail);
        mShareEmail.setOnClickListener(this);
        
        mShareTwitter = (Button) findViewById(R.id.shareTwitter);
        mShareTwitter.setOnClickListener(this);
        
        mShareFacebook = (Button) findViewById(R.id.shareFacebook);
        mShareFacebook.setOnClickListener(this);
        
        mShareYoutube = (Button) findViewById(R.id.shareYoutube);
        mShareYoutube.setOnClickListener(this);
        
        // Twitter, Facebook and YouTube buttons are enabled only for networks Sharing reports
        // available; SMS and e-mail stay enabled. This runs again on each network availability
        // event.
        updateNetworkAvailability();
        
        mDone = (Button) findViewById(R.id.done);
        mDone.setOnClickListener(this);

        mPrivacyButton = (ImageButton) findViewById(R.id.privacyButton);
        mPrivacyButton.setOnClickListener(this);

        mSpinnerButton = (ImageButton) findViewById(R.id.presets);
        mSpinnerButton.setOnClickListener(this);
        
        mMetaDao = new StreamMetadataDao();
        
        mUploadButton = (ImageButton) findViewById(R.id.uploadButton);
        mUploadButton.setOnClickListener(this);
        
        mDeleteButton = (ImageButton) findViewById(R.id.delete);
        mDeleteButton.setOnClickListener(this);
        
        mExtras = getIntent().getExtras();
        
                
        mMetaFilename = mExtras.getString("streamFilename");
        
        
        // With no filename the index extra is used; getInt yields 0 when that extra is missing
        // too.
        if (TextUtils.isEmpty(mMetaFilename))
        {
            int index = mExtras.getInt("streamMetadataIndex");
            mMeta = mMetaDao.getEntryByIndex(index);            
        }
        else
        {
            mMeta = mMetaDao.getEntryByFilename(mMetaFilename);            
        }
        
        // The rest of the screen reads mMeta, so the activity finishes when no record matches.
        if (mMeta == null)
        {                              
            QLog.w(TAG, "Meta data not found, closing activity");                                
            finish();
            return;
        }
        
        updateViews();
        
        // Loads the thumbnail at 128 asynchronously and answers on this handler, created on the
        // main thread in onCreate, so setImageBitmap runs there.
        mMetaDao.uploadThumbnail(mMeta, 128.0f, new Handler()
        {

            public void handleMessage(Message msg)
            {           
                // -1 and -2 signal a failed thumbnail load
                if ((msg.what != -1) 
                        && (msg.what != -2))
                {
                    Bitmap thumb = (Bitmap) msg.obj;

                    // Adds the border and play overlay, which may replace the bitmap with a
                    // mutable copy.
                    thumb = paint(thumb);

                    mThumbnail.setImageBitmap(thumb);
                }

            }

        }, 0);
        
        
        // Load title presets
        presets = getResources().getStringArray(R.array.video_title_presets);
    }
    
    private void updateNetworkAvailability()
    {
    	mShareTwitter.setEnabled(Sharing.isNetworkAvailable("twitter"));
    	mShareFacebook.setEnabled(Sharing.isNetworkAvailable("facebook"));
    	mShareYoutube.setEnabled(Sharing.isNetworkAvailable("youtube"));    	
    }
    
    private void updateViews()
    {
    	// Fills the title only when the field is empty, so a refresh after an upload ends keeps an
    	// unsaved edit.
    	if(TextUtils.isEmpty(mTitle.getText().toString()))
    		mTitle.setText(mMeta.getTitle());
        
        mDate.setText(mMeta.getFormattedDate());
        long sizeMb = mMeta.getSize(); 
        // Byte count shown in units of 1024 × 1024 with two decimals: 3145728 bytes gives
        // "3.00Mb".
        mSize.setText(String.format("%.2fMb", (float)sizeMb / (1024 * 1024)));
        
        // This method only hides the upload button and never shows it again.
        if(!streamIsLocal())
        	mUploadButton.setVisibility(android.view.View.GONE);
        
        
        updatePrivacyButton();
    }
    
    private void updatePrivacyButton()
    {
        if (mMeta.getPrivacy() == StreamMetadataImpl.Privacy.PUBLIC)
            mPrivacyButton.setImageResource(R.drawable.fileinfo_public);
        else
            mPrivacyButton.setImageResource(R.drawable.fileinfo_private);

        mPrivacyButton.refreshDrawableState();
    }
    
    @Override
    public void onPause() 
    {    	
        // Any way of leaving the screen records this event and saves the title; the Done button
        // also records it before finishing.
        Events.register("fileinfo.back");
        
        saveStreamMetadataToDatabase();
        
        QLog.v(TAG, "Activity has stopped");        
        super.onPause();
    }
    
    
    /**
     * Called whenever activity is resumed i.e. when on top of the back stack.  
     */
    @Override
    public void onResume()
    {        
    	super.onResume();
    	
    	// If the startup status check fails, the method returns before logging the open event and
    	// binding the network listener.
    	if (!QikUtil.checkStartupStatus(this)) return;
    	
        Events.register("fileinfo.open");
        
        QLog.v(TAG, "Activity has resumed");
                
        nsBinder.bindListener();
    }
    
    @Override
    public void onDestroy()
    {
    	// Nulling mMetaDao makes message 1 on mHandler skip its reload if it arrives after this
    	// point.
    	mMetaDao.close();
    	mMetaDao = null;
    	if(nsBinder != null)
    	{
    		nsBinder.unbindListener();
    		nsBinder = null;
    	}
    	super.onDestroy();
    }
    
    
    private void saveStreamMetadataToDatabase()
    {
        // Compares with the stored title so the DAO is written only on a change; persist returns
        // the stored record, which then replaces mMeta.
        String title = mTitle.getText().toString();
        
        // Save the title to the metadata only if it's changed        
        if (!title.equals(mMeta.getTitle()))
        {
            mMeta.setTitle(title);
            mMeta = mMetaDao.persist(mMeta);
        }
        else
        {
            QLog.v(TAG, "Saving metadata: no changes necessary");
        }        
    }

    
        
    /**
     * Draws a border and the playback overlay onto the thumbnail; returns the bitmap that was drawn on.
     */
    private Bitmap paint(Bitmap thumbnail)
    {
    	if(thumbnail != null)
    	{
    		// A Canvas needs a mutable bitmap, so an immutable one is copied first; callers must
    		// use the returned bitmap rather than the one they passed in.
    		if(!thumbnail.isMutable())
    			thumbnail = thumbnail.copy(thumbnail.getConfig(), true);					
	    	Canvas canvas = new Canvas(thumbnail);
	    	
	    	Paint p = new Paint();
	    	p.setStrokeWidth(1);
	    	p.setColor(Color.WHITE);
	    	
	    	// Outer white frame on the edge pixels, then an inner black frame one pixel further
	    	// in.
	    	canvas.drawLine(0, 0, canvas.getWidth()-1, 0, p);
	    	canvas.drawLine(0, 0, 0, canvas.getHeight()-1, p);
	    	canvas.drawLine(canvas.getWidth()-1, 0, canvas.getWidth()-1, canvas.getHeight()-1, p);
	    	canvas.drawLine(0, canvas.getHeight()-1, canvas.getWidth(), canvas.getHeight()-1, p);

	    	p.setColor(Color.BLACK);
	    	
	    	canvas.drawLine(1, 1, canvas.getWidth()-2, 1, p);
	    	canvas.drawLine(1, 1, 1, canvas.getHeight()-2, p);
	    	canvas.drawLine(canvas.getWidth()-2, 1, canvas.getWidth()-2, canvas.getHeight()-2, p);
	    	canvas.drawLine(1, canvas.getHeight()-2, canvas.getWidth()-2, canvas.getHeight()-2, p);
	    	
	    	// Overlay drawn at its own size and centred: a 128-pixel-wide thumbnail with a
	    	// 48-pixel overlay gives left = (128 - 48) / 2 = 40. An overlay larger than the
	    	// thumbnail gets negative offsets and is clipped.
	    	Bitmap bmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.playback_overlay)).getBitmap();
	    	
	    	Rect src = new Rect();
	    	src.set(0, 0, bmp.getWidth(), bmp.getHeight());
	    	
	    	Rect dst = new Rect();
	    	int left = (thumbnail.getWidth() - bmp.getWidth())/2;
	    	int top = (thumbnail.getHeight() - bmp.getHeight())/2;
	    	
	    	dst.set(left, top, left + bmp.getWidth(), top + bmp.getHeight());
	    	
	    	canvas.drawBitmap(bmp, src, dst, p);				    	
    	}
    	
    	return thumbnail;
    }
    
    /**
     * True for the five share buttons, which onClick handles together before any other view.
     */
    private boolean shareButtonClicked(View v)
    {
    	return v == mShareTwitter || v == mShareYoutube || v == mShareSMS || v == mShareEmail || v == mShareFacebook;
    }
    
    private void doShare(View v)
    {
    	if(v == mShareTwitter)
    	{
            Events.register("fileinfo.share.tw");            
            QLog.v(TAG, "Sharing to Twitter initiated. Stream ID: " + mMeta.getStreamId());            
            
            Intent i = new Intent();
            i.setClass(this, ShareToTwitter.class);
            // Uses request code 0, like the SMS picker; onActivityResult tells the Twitter reply
            // apart by its result code 77.
            startActivityForResult(i, 0);
    	}
		else if(v == mShareYoutube) 
		{
		    Events.register("fileinfo.share.yt");
		    
	        QLog.v(TAG, "Sharing to Youtube initiated. Stream ID: " + mMeta.getStreamId());
		    
	        // Display short notification about starting the upload
            showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(R.string.youtube)));

            // YouTube and Facebook shares start at once, with no picker and no result to wait for.
            Sharing.shareToYoutube(mMeta);
		} 
		else if (v == mShareSMS) 
		{
		    Events.register("fileinfo.share.sms");
		    
	        QLog.v(TAG, "Sharing via SMS initiated. Stream ID: " + mMeta.getStreamId());
		    
	        IContactsManager manager = Factory.newContactManager();
	        // Request code 0 marks an SMS pick and 1 an e-mail pick; onActivityResult reads the
	        // contact's phone or e-mail according to this code.
	        Intent getPhoneNumberIntent = new Intent(Intent.ACTION_PICK, manager.KContactsListContentUri());
	        startActivityForResult(getPhoneNumberIntent, 0);
		} 
		else if (v == mShareEmail) 
		{
		    Events.register("fileinfo.share.email");
		    
	        QLog.v(TAG, "Sharing via e-mail initiated. Stream ID: " + mMeta.getStreamId());
		    
	        IContactsManager manager = Factory.newContactManager();
	        Intent getEmailIntent = new Intent(Intent.ACTION_PICK, manager.KContactsListContentUri());
	        startActivityForResult(getEmailIntent, 1);
		}
		else if (v == mShareFacebook) 
		{
		    Events.register("fileinfo.share.fb");
		    
	        QLog.v(TAG, "Sharing to Facebook initiated. Stream ID: " + mMeta.getStreamId());
		    
	        // Display short notification about starting the upload
            showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(R.string.facebook)));
            
            Sharing.shareToFacebook(mMeta);
		}
    }
    
    /**
     * Handle button clicks.
     */
    public void onClick(final View v)
    {
    	if(shareButtonClicked(v))
    	{
	   		// Saves first so the share carries the edited title.
	   		saveStreamMetadataToDatabase();
	   		
	   		if(QikUtil.isConnected())
    		{
    			//first upload the file
    			if(streamIsLocal())
    			{
    				// A local stream is uploaded before it is shared. The dialog asks first, and
    				// on confirm it starts the upload and then the share with the same button,
    				// which is why v is final.
    				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setMessage(getString(R.string.fileinfo_local_video_warning));        
			        builder.setPositiveButton(getString(R.string.fileinfo_upload_button), new DialogInterface.OnClickListener() 
			        {
			        	public void onClick(DialogInterface dialog, int which) 
				    	{
			        		setProgressBarVisibility(true);
			        		saveStreamMetadataToDatabase();
			        		mMetaDao.uploadStream(mMeta);
			        		doShare(v);
				    	}
				    });
			        builder.setNegativeButton(getString(R.string.fileinfo_cancel_button), new DialogInterface.OnClickListener() {
			        	 public void onClick(DialogInterface dialog, int whichButton) 
			        	 {
			        		  dialog.cancel();
			             }
			         });	
			        AlertDialog dialog = builder.create();     
			        dialog.show();
    			}
    			else
    			{
    				doShare(v);
    			}
    		}
    		else
    		{
    			DialogBuilder.noNetworkError(this).show();
    		}
    	}
        else if (v == mUploadButton)         
        {
        	Events.register("fileinfo.upload");
        	
        	// For a stream that is not local nothing happens; updateViews has hidden this button
        	// in that case.
        	if(streamIsLocal())
		    {
		    	if(QikUtil.isConnected())
		    	{
		            // The button stays hidden and the bars stay shown until the upload-finished
		            // event reaches mHandler, which reloads the record and calls updateViews.
		            QikUtil.showIndeterminiteProgressBar(this);
		            
		            mUploadButton.setVisibility(View.GONE);
		            
		            setProgressBarVisibility(true);		            
		            
		    		saveStreamMetadataToDatabase();
		    		mMetaDao.uploadStream(mMeta);   		
		    	}				
		        else
		        {
		        	DialogBuilder.noNetworkError(this).show();
		        }
		    }
        }
        else if (v == mPrivacyButton)
        {
            Events.register("fileinfo.toggle_privacy");
            
            // togglePrivacy returns the updated record, which replaces mMeta before the icon is
            // redrawn.
            mMeta = mMetaDao.togglePrivacy(mMeta);
            
            updatePrivacyButton();            
        }        
        else if (v == mDeleteButton)
        {
            // Creating a runnable which is executed when stream is deleted
            final Runnable onDeleted = new Runnable()
            {
                public void run()
                {
                    // Log event and close this activity
                    Events.register("fileinfo.delete");

                    // The result is set before finish so the starting activity receives it.
                    setResult(RESULT_CANCELED);
                    FileInfo.this.finish();
                }
            };            
            
            // Deleting a stream on delete button being clicked.
            DeleteStreamDialog.create(this, mMetaDao, mMeta, onDeleted).show();
        }
        else if(v == mThumbnail)
        {        	
        	Events.register("fileinfo.click_thumbnail");
        	QikUtil.playVideoFile(this, mMeta.getFileName());
        }
        else if (v == mDone)
        {            
            Events.register("fileinfo.back");
            
            finish();
        }
        else
        {
           Events.register("fileinfo.open_title_presets");
           final AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setTitle(getResources().getString(R.string.title_presets_dialog)); 
           builder.setItems(presets, new DialogInterface.OnClickListener() 
           {
        	   public void onClick(DialogInterface dialog, int item) 
        	   {
        		   // Picking a preset only fills the field; it is saved like a typed title on
        		   // pause or share.
        		   mTitle.setText(presets[item]);
           	   }
           });
           AlertDialog dialog = builder.create();     
           dialog.show();
        }        
    }
    
    /**
     * Progress, upload end and activation text are routed through mHandler; availability changes
     * update the share buttons directly.
     */
    public void onEvent(NetworkEvent event)
    {
        if (event.type() == NetworkEventDispatcher.NetworkEvents.UPLOADING)
        {
            NetworkEvent.Uploading obj = (NetworkEvent.Uploading) event;
            onProgressUpload(obj.uploadingStreams);
        }
        else if (event.type() == NetworkEventDispatcher.NetworkEvents.UPLOAD_FINISHED)
        {
            onUploadEnd();
        }
        else if (event.type() == NetworkEventDispatcher.NetworkEvents.ACTIVATION_RESULT)
        {
        	NetworkEvent.TextEvent result = (NetworkEvent.TextEvent)event;
        	Message msg = mHandler.obtainMessage(2, result.msg);
        	mHandler.sendMessage(msg);        	
        }
        else if(event.type() == NetworkEventDispatcher.NetworkEvents.NETWORK_AVAILABILITY)
        {
        	NetworkEvent.NetworkAvailability netAvail = (NetworkEvent.NetworkAvailability)event;
        	QLog.d(TAG, "Network '" + netAvail.networkName + "' is available: " + netAvail.isAvailable);
        	
        	updateNetworkAvailability();
        }
    }
    
    public void onError(String errorText)
    {
        showHint(errorText);
    }

    /**
     * Always reports true.
     */
    public boolean isActive()
    {
        return true;
    }
    
    /**
     * Latest upload progress for this stream, written by onProgressUpload and read when message 0
     * is handled.
     */
    private int mProgress = 0;
    /**
     * Created along with the activity, which Android constructs on the main thread, so
     * handleMessage runs there. Codes: 0 is progress, 1 is upload finished, 2 is activation result
     * text and 11 is a server notification.
     */
    private final Handler mHandler = new Handler()
    {              
        
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                setProgressBarVisibility(true);
                // Window progress runs from 0 to 10000, so the stored value is multiplied by 100;
                // a stored 50 becomes 5000, half the bar.
                getWindow().setFeatureInt(Window.FEATURE_PROGRESS, mProgress * 100);
            }
            else if (msg.what == 1)
            {
                if (mMeta != null && mMetaDao != null)
                {
                    QLog.v(TAG, "Uploading stopped, updating views");
                    
                    // Reloads by filename to pick up the new upload state, so updateViews can hide
                    // the upload button once the stream is no longer local.
                    mMeta = mMetaDao.getEntryByFilename(mMeta.getFileName());
                    
                    setProgressBarVisibility(false);
                    
                    QikUtil.hideIndeterminiteProgressBar(FileInfo.this);
                    
                    FileInfo.this.updateViews();
                    
                    mMetaDao.persist(mMeta);
                }                
            }
            else if (msg.what == 2)
            {
            	String text = msg.obj.toString();
            	showHint(text);
            }
            else if(msg.what == 11) //server notification
            {
            	String text = msg.obj.toString();
            	showHint(text);
            }
        }
    };

    void onProgressUpload(HashMap<Integer, Integer> uploadingStreams)
    {
        // Keys are stream IDs and values their progress; entries for other streams are ignored.
        if ((uploadingStreams != null) && (uploadingStreams.keySet().contains(mMeta.getStreamId())))
        {
            mProgress = uploadingStreams.get(mMeta.getStreamId());
            mHandler.sendEmptyMessage(0);
        }
    }

    void onUploadEnd()
    {        
        mHandler.sendEmptyMessage(1);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Contact picker replies come with RESULT_OK; the Twitter screen's reply is checked only
        // under result code 77.
        if (resultCode == RESULT_OK)
        {
        	Contact contact = Contact.create(data.getData(), this);
        	
        	if(contact != null){
            	String toWhom = contact.getName();
            	
            	// With no contact name, the hint shows the phone number for an SMS pick or the
            	// e-mail address for an e-mail pick.
            	if(toWhom == null)
            	{
            		if(requestCode == 0)
            			toWhom = contact.getPhone();
            		else
            			toWhom = contact.getEmail();
            	}
            	

                if (requestCode == 0)
                {                            
                    String phone = contact.getPhone();
                    // A contact without a phone number gets an info dialog instead of a share.
                    if (!QikUtil.isEmpty(phone))
                    {
                    	showHint(String.format(getString(R.string.qtn_sharing_with_s), toWhom));
                        Sharing.shareViaSMS(mMeta, phone, toWhom);                            
                    }
                    else
                    {
        	            DialogBuilder.createInfoDialog(
        	                    getString(R.string.gallery_error_dialog_title), 
        	                    getString(R.string.gallery_error_no_phone), 
        	                    this).show();
                    }
                }
                else if (requestCode == 1) 
                {
                    String email = contact.getEmail();
                    // A contact without an e-mail address gets an info dialog instead of a share.
                    if (!QikUtil.isEmpty(email))
                    {
                    	showHint(String.format(getString(R.string.qtn_sharing_with_s), toWhom));
                        Sharing.shareViaEmail(mMeta, email, toWhom);                          
                    }
                    else
                    {
        	            DialogBuilder.createInfoDialog(
        	                    getString(R.string.gallery_error_dialog_title), 
        	                    getString(R.string.gallery_error_no_email), 
        	                    this).show();                        
                    }
                }        
        	}
        	
        }
        else
        if(resultCode == 77) // result code returned by ShareToTwitter
        {
        	Bundle extras = data.getExtras();
        	// Missing extras give an empty message, and an empty message is replaced by the
        	// default Twitter text.
        	String optionalMessage = extras == null ? "" : extras.getString("text");
        	
        	if(TextUtils.isEmpty(optionalMessage))
        		optionalMessage = QikUtil.getTwitterOptMessage();
        	
        	Sharing.shareToTwitter(mMeta, optionalMessage);
        	
        	//display short notification about starting upload
        	showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(R.string.twitter)));
        }
    }

    /**
     * Passes the text to mHandler as message 11, so it is shown as a hint on the main thread.
     */
    public void onServerNotification(String text)
	{
    	Message msg = new Message();
    	msg.what = 11;
    	msg.obj = text;
    	mHandler.sendMessage(msg);
	}
	
    /**
     * Posts the toast with runOnUiThread so callers on any thread can use it.
     */
    void showHint(final String text)
    {
    	runOnUiThread(new Runnable() { public void run() 
    	{
    		Toast hint = Toast.makeText(FileInfo.this, "", Toast.LENGTH_SHORT);
    		hint.setText(text);
    		hint.show();
    	}});    	
    }   
    
    /**
     * Local means the upload state is LOCAL and the screen was not opened from the viewfinder.
     */
    private boolean streamIsLocal()
    {
    	return (mMeta.getUploadState() == StreamMetadataImpl.UploadState.LOCAL) && !launchedFromViewfinder;
    }
}
