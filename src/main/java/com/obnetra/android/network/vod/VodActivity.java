/*
 * Shows a screen that prepares a stream for video-on-demand playback and hands the ready URL to
 * the player. onCreate reads the header source, stream uuid and sharing link from the intent, and
 * onStart builds a VodClient and runs its start call on an AsyncTask. The client reports through
 * CallbackHandler, which posts messages so the status text changes on the main thread. On READY
 * the handler calls HTTPService.biVideoPlayed on a separate thread, launches playback and
 * finishes, and onStop cancels the pending task.
 */
package com.obnetra.android.network.vod;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.network.HTTPService;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.HttpClient;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

/**
 * Activity that starts a VOD client for a stream and shows its preparation status.
 */
public class VodActivity extends Activity {
    /**
     * Intent extra keys read in onCreate; SOURCE_MAIL_INBOX and SOURCE_GALLERY_FEED are the two
     * values of the SOURCE_NAME_KEY extra that pick a header title.
     */
    public static final String SHARING_LINK_KEY = "sharing_link";
    public static final String STREAM_UUID_KEY = "stream_uuid";
    public static final String SOURCE_MAIL_INBOX = "mail_inbox";
    public static final String SOURCE_NAME_KEY = "source_name";
    public static final String SOURCE_GALLERY_FEED = "gallery_feed";

    private static final String TAG = VodActivity.class.getSimpleName();
    private VodClient client;
    private String streamUuid;
    private String sharingLink;

    private TextView statusMessage;
    private CreateRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vod_activity);

        String fromSource = getIntent().getStringExtra(SOURCE_NAME_KEY);
        int headerRes = 0;
        // A source other than the two known values, or none, leaves headerRes at 0.
        if (SOURCE_MAIL_INBOX.equals(fromSource)) {
            headerRes = R.string.footer_inbox;
        } else if (SOURCE_GALLERY_FEED.equals(fromSource)){
            headerRes = R.string.home_gallery_title;
        }
        ScreenHeader screenHeader = (ScreenHeader) findViewById(R.id.header);
        screenHeader.initHeader(headerRes);
        screenHeader.setVisibility(View.VISIBLE);
        statusMessage = (TextView) findViewById(R.id.status);

        // These are read once here but used in onStart and in the callbacks, so an intent without
        // a stream uuid leaves streamUuid null and onStart shows the error text instead of
        // starting a client.
        streamUuid = getIntent().getStringExtra(STREAM_UUID_KEY);
        sharingLink = getIntent().getStringExtra(SHARING_LINK_KEY);
        QLog.d(TAG, "Created to process UUID: " + streamUuid);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back after onStop builds a fresh handler, client and
        // request rather than reusing the cancelled ones.
        if (!TextUtils.isEmpty(streamUuid)) {
            QLog.d(TAG, "Stream UUID is not empty: " + streamUuid);

            // Built here on the main thread, so the Handler binds to the main looper and the
            // messages it sends from the client's background thread are handled on the UI thread,
            // where views may be touched.
            CallbackHandler callbackHandler = new CallbackHandler();

            QLog.d(TAG, "Creating VOD client...");
            client = new VodClient(getApplicationContext(), callbackHandler, new VodFacade(new HttpClient(), new Hosts()));
            QLog.d(TAG, "VOD client created");

            request = new CreateRequest();
            QLog.d(TAG, "Executing CREATE request...");
            request.execute();
        } else {
            QLog.d(TAG, "Stream UUID is empty: " + streamUuid);

            statusMessage.setText(R.string._qtn_error);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // request stays null when onStart took the empty-uuid branch; cancel(true) lets AsyncTask
        // interrupt the thread still inside client.start.
        if (request != null) {
            request.cancel(true);
        }
    }

    /**
     * Used only for ERROR messages: it swaps the progress view for the alert view and shows the
     * message text.
     */
    private void reportError(String errorMessage) {
        statusMessage.setText(errorMessage);

        View progress = findViewById(R.id.progress);
        View alert = findViewById(R.id.alert);

        progress.setVisibility(View.GONE);
        alert.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the blocking client.start call off the main thread; results come back only through
     * CallbackHandler, never as this task's return value.
     */
    private class CreateRequest extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            QLog.d(TAG, "Starting VOD client...");
            client.start(streamUuid);
            QLog.d(TAG, "VOD client has started");
            return null;
        }
    }

    /**
     * Each callback packs its data into a Message with one of the four codes below, and
     * handleMessage unpacks it by that code.
     */
    private class CallbackHandler extends Handler implements VodClient.VodClientCallbackHandler {
        private static final int WAITING_FOR_RESPONSE = 1;
        private static final int TRANSCODING = 2;
        private static final int ERROR = 3;
        private static final int READY = 4;

        @Override
        public void waitingForResponse() {
            sendEmptyMessage(WAITING_FOR_RESPONSE);
        }

        @Override
        public void waitingForTranscoding(int estimation) {
            sendMessage(obtainMessage(TRANSCODING, estimation));
        }

        @Override
        public void error(VodClient.VodClientCallbackHandler.ErrorType error) {
            // The client error text is the starting value, so an error type matched by no case
            // below still shows that message.
            String errorMessage = getString(R.string.vod_err_client);

            switch (error) {
                case CLIENT:
                    errorMessage = getString(R.string.vod_err_client);
                    break;

                case SERVER_ERROR:
                    errorMessage = getString(R.string.vod_err_server);
                    break;

                case HTTP_EXCEPTION:
                    errorMessage = getString(R.string.vod_err_http);
                    break;

                case NOT_FOUND:
                    errorMessage = getString(R.string.vod_err_404);
                    break;
            }

            sendMessage(obtainMessage(ERROR, errorMessage));
        }

        @Override
        public void ready(String url) {
            sendMessage(obtainMessage(READY, url));
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case WAITING_FOR_RESPONSE:
                    statusMessage.setText(R.string.vod_waiting);
                    break;

                case TRANSCODING:
                    // The estimation is divided by 1000 with integer division and then raised by
                    // one, so 2000 shows 3, 1500 shows 2 and 0 still shows 1.
                    int estimation = ((Integer) msg.obj).intValue() / 1000 + 1;
                    statusMessage.setText(getString(R.string.vod_preparing, estimation));
                    break;

                case ERROR:
                    String errorMessage = msg.obj.toString();
                    reportError(errorMessage);
                    break;

                case READY:
                    statusMessage.setText(R.string.vod_starting);

                    // biVideoPlayed runs on its own thread so its network call never blocks the
                    // main thread, and playback starts without waiting for it.
                    new Thread() {
                        public void run() {
                            new HTTPService().biVideoPlayed(streamUuid, sharingLink);
                        };
                    }.start();

                    QikUtil.playVideoStream(VodActivity.this, msg.obj.toString());
                    // finish removes this screen once the player is launched, so the back key does
                    // not return to the status page.
                    finish();
                    break;
            }
        }
    }
}
