package com.obnetra.android.ui.fileinfo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.utilities.QLog;

/**
 * Runs inside a parent activity and reads its extras from the parent's intent, so getParent() must
 * not be null.
 */
public class FileInfoTab extends Activity {
	private static final String TAG = "FileInfoTab";
  private String mMetaFilename = null;
  private StreamMetadataImpl mMeta;
  private StreamMetadataDao  mMetaDao;
  private TextView mDate;
  private TextView mSize;
  private TextView mDuration;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //Remove title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    setContentView(R.layout.info_tab);
    
    //Initialize the metadata db object
    mMetaDao = new StreamMetadataDao();
    
    // The parent activity passes us the Id in case we are covering metadata
    // for a previously recorded video
    final Bundle extras = getParent().getIntent().getExtras();

    //First try to see if filename of stream was passed to us
    mMetaFilename = extras.getString("streamFilename");
    // A non-empty filename wins. Otherwise the index is used, and Bundle.getInt returns 0 when the
    // key is absent.
    if( TextUtils.isEmpty( mMetaFilename )) {
      //Not passed in
      int metaIndx = extras.getInt("streamMetadataIndex");
      mMeta = mMetaDao.getEntryByIndex(metaIndx);
    } else {
      mMeta = mMetaDao.getEntryByFilename( mMetaFilename );  
    }
    
    // The return is needed so the binding below never dereferences a null mMeta.
    if (mMeta == null) {
      QLog.w(TAG, "Meta data not found, closing activity");
      finish();
      return;
    }

    //bind and set data
    mDate = (TextView) findViewById(R.id.date);
    mSize = (TextView) findViewById(R.id.size);
    mDuration = (TextView) findViewById(R.id.duration);
    
    mDate.setText(mMeta.getFormattedDate() + "," + mMeta.getFormattedTime());

    if (mMeta.getDuration() > 0) {
      mDuration.setText(mMeta.getFormattedDuration());
    } else {
      // Falls back to a caller-supplied duration string when the stored duration is not positive.
      mDuration.setText(extras.getString("duration"));
    }

    final long size = mMeta.getSize();
    // Bytes to megabytes, e.g. 5242880 gives "5.00Mb". The default locale may print a comma as the
    // decimal separator.
    mSize.setText(String.format("%.2fMb", (float) size / (1024f * 1024f)));
    
  }

}
