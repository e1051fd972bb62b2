/*
 * Shows a stream's cached thumbnail, title and sender, all taken from the launching intent's
 * extras, and lets the user post a text reply to the API host at streams/<uuid>/comments. Tapping
 * send checks the input on the UI thread, queues REPLY_INITIATED, then runs addComment on a new
 * thread. The worker reports its outcome by sending MainHandler messages, which run on the main
 * thread and show the progress dialog and toasts. mSending is created when REPLY_INITIATED is
 * handled and dismissed on REPLY_COMPLETE, so those two messages must arrive in that order.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.database.dao.InboxThumbnailCache;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QikUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The Class ReplyWithText enables replying to a stream.
 */
public class ReplyWithText extends Activity implements DialogInterface.OnCancelListener {
	
	/** The Constant TAG. */
	private static final String TAG = "ReplyWithText";
	private Button mSendButton;
	private String mAssetId;
	private TextView mFrom;
	private TextView mTitle;
	private EditText mComment;
	private ImageView mThumbnail;
	/**
	 * Created in onCreate on the main thread, so messages sent from the worker thread are handled
	 * on the main looper.
	 */
	private MainHandler mHandler;

	/**
	 * Assigned only when REPLY_INITIATED is handled.
	 */
	ProgressDialog mSending;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Without a hardware QWERTY keyboard, the soft keyboard is asked to open with the window
        // so the user can type at once.
        if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_QWERTY) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        setContentView(R.layout.reply);
        mHandler = new MainHandler();
        
        Bundle extras = getIntent().getExtras();
        // getExtras() is dereferenced directly, so the launching intent must carry extras; a
        // missing "uuid" leaves mAssetId null, which sendComment rejects.
        mAssetId = extras.getString("uuid");
        String title = extras.getString("title");
        String from = getResources().getString(R.string.reply_from)+extras.getString("from");
        ((ScreenHeader)findViewById(R.id.header)).initHeader(R.string.inbox_contextmenu_reply);
        mThumbnail = (ImageView)findViewById(R.id.thumbnail);
        mTitle = (TextView)findViewById(R.id.title);
        mFrom = (TextView)findViewById(R.id.from);
        // Only a cached thumbnail is shown; otherwise the layout's default image stays.
        if(InboxThumbnailCache.thumbnailExists(mAssetId)) {
        	mThumbnail.setImageBitmap(InboxThumbnailCache.getThumbnail(mAssetId));
        }
        mTitle.setText(title);
        mFrom.setText(from);
        
        mComment = (EditText) findViewById(R.id.text_reply);
        mSendButton = (Button) findViewById(R.id.send_reply);
        mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendComment();
			}
		});
        mComment.requestFocus();
    }

	/**
	 * Adds a new comment to the web service.
	 * 
	 * @param assetId the asset id
	 * @param body the comment body
	 * @param deviceId the device id
	 */
	public void addComment(String assetId, String body, String deviceId) {
		HttpClient httpClient;
		Hosts hosts = new Hosts();
		String api2Host = hosts.api2();
		String uri = api2Host + "streams/" + assetId + "/comments";
		
		HttpParams params = new BasicHttpParams();
		// Connection timeout is 60*1000 = 60000 ms; the socket read timeout is 5000 ms.
		HttpConnectionParams.setConnectionTimeout(params, 60*1000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		httpClient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(uri);
		// The device id is sent as a request header, not as a form field.
		httppost.addHeader("X-Qik-Device-Id",QikUtil.getDeviceId());
		
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			
			// The form has a single field, sent as comment[body]=<text> in UTF-8.
			nameValuePairs.add(new BasicNameValuePair("comment[body]", body));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpResponse response;
		try {
			response = httpClient.execute(httppost);
			Log.i(TAG, "API2 Status:[" + response.getStatusLine().toString() + "]");
			int status = response.getStatusLine().getStatusCode();
			// Any 2xx status counts as success. For example, 201 shows the success toast and
			// finishes the activity, while 404 or 500 shows the error toast.
			if (status >= 200 && status < 300) {
				mHandler.sendEmptyMessage(MainHandler.REPLY_POSTED_SECCESFULLY);
				// The activity finishes while the success toast and REPLY_COMPLETE are still
				// queued on the handler.
				finish();
			} else {
				mHandler.sendEmptyMessage(MainHandler.REPLY_ERROR_OCCURED);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(MainHandler.REPLY_ERROR_OCCURED);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(MainHandler.REPLY_ERROR_OCCURED);
		} finally {
			// Runs on every path, so the client's connections are released even after an
			// exception.
			httpClient.getConnectionManager().shutdown();
		}
		
		// Sent after either outcome message, because both caught exceptions fall through to here;
		// this closes the progress UI whether the post succeeded or failed.
		mHandler.sendEmptyMessage(MainHandler.REPLY_COMPLETE);
	}

	/**
	 * Send the comment to the web service.
	 */
	private void sendComment() {
		// Empty text and a missing asset id are rejected with a toast, and no request is made.
		if (mComment.getText().toString().length()==0) {
			Toast.makeText(ReplyWithText.this, R.string.reply_empty_field, Toast.LENGTH_SHORT).show();
		} else if(mAssetId==null) {
			Toast.makeText(ReplyWithText.this, R.string.reply_null_asset, Toast.LENGTH_SHORT).show();
		} else {
			// Queued before the thread starts, so the dialog exists by the time the worker's later
			// REPLY_COMPLETE dismisses it.
			mHandler.sendEmptyMessage(MainHandler.REPLY_INITIATED);
			new Thread() {
				public void run() {
					addComment(mAssetId, mComment.getText().toString(), QikUtil.getDeviceId());
				}
			}.start();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	public void onCancel(DialogInterface dialog) {
		// The worker thread is not stopped here, so its result messages can still arrive after
		// this.
		mHandler.sendEmptyMessage(MainHandler.REPLY_COMPLETE);
		ReplyWithText.this.finish();
	}
	
	/**
	 * The Class MainHandler.
	 */
	private class MainHandler extends Handler {
		
		/** The Constant REPLY_INITIATED. */
		public static final int REPLY_INITIATED = 13;
		
		/** The Constant REPLY_COMPLETE. */
		public static final int REPLY_COMPLETE = 14;
		
		/** The Constant REPLY_POSTED_SECCESFULLY. */
		public static final int REPLY_POSTED_SECCESFULLY = 15;
		
		/** The Constant REPLY_ERROR_OCCURED. */
		public static final int REPLY_ERROR_OCCURED = 16;

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
        public void handleMessage(Message msg) {
        	// The dialog is cancelable and uses this activity as its cancel listener, so
        	// cancelling it routes to onCancel.
        	if (msg.what == REPLY_INITIATED) {
        		mSending = ProgressDialog.show(ReplyWithText.this, "", 
                        getString(R.string.reply_sending), true);
        		mSending.setCancelable(true);
        		mSending.setOnCancelListener(ReplyWithText.this);
        		QikUtil.showIndeterminiteProgressBar(ReplyWithText.this);
        	} else if (msg.what == REPLY_COMPLETE) {
       			QikUtil.hideIndeterminiteProgressBar(ReplyWithText.this);
        		mSending.dismiss();
        	}else if (msg.what == REPLY_POSTED_SECCESFULLY) {
        		Toast.makeText(ReplyWithText.this, ReplyWithText.this.getString(R.string.reply_posted_successfully), Toast.LENGTH_SHORT).show();
        	}else if (msg.what == REPLY_ERROR_OCCURED) {
        		Toast.makeText(ReplyWithText.this, ReplyWithText.this.getString(R.string.reply_error), Toast.LENGTH_SHORT).show();
        	}

        }
    }
	
	

}
