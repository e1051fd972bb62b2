/*
 * Talks to the server over HTTP to fetch the inbox timeline and profile avatars, report played
 * videos and cancel calls, and turns fetched timeline entries into stored incoming messages and
 * status-bar notifications. init builds one client over a thread-safe connection pool, and every
 * request this class builds itself goes through it. onDestroy shuts the pool down and nulls the
 * client, so it must be the last call. Remote method calls go through doPost to the engine host as
 * a method name plus a positional params array, while REST-style calls build URLs on the api2
 * host. Timeline data flows from fetchTimeline through parseTimelineStreams and
 * internalParseTimelineStream into addIncomingMessage and spawnNotificaiton. inboxIsEmpty carries
 * the outcome of the last batch over to later single-entry parseTimelineStream calls.
 */
package com.obnetra.android.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obnetra.android.Inbox;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.contacts.SyncUtil;
import com.obnetra.android.database.DB;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.ImageUtils;
import com.obnetra.android.utilities.MemoryUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPService {

    private static final String TAG = "HTTPService";
    /**
     * Remote method name that fetchAvatarBitmapFromProfile sends to get a user's public profile.
     */
    private static final String QIK_USER_PUBLIC_PROFILE = "qik.user.public_profile";
    /**
     * Field of the profile reply that holds the avatar URL.
     */
    private static final String PROFILE_AVATAR_KEY = "thumbnail_url";
    /**
     * Reply value meaning the user has no avatar of their own; fetchAvatarBitmapFromProfile
     * returns null for it instead of downloading it.
     */
    private static final String DEFAULT_AVATAR_URL = "http://vendor.example/img/userpic-thumbnails/default46.png";
    public static final int VOD_STATUS_SUCCESS = 1;

    /**
     * Created in init and set to null by onDestroy; every request built in this class runs over
     * its pooled connections.
     */
    private DefaultHttpClient httpClient;
    private Hosts hosts;
    /**
     * Created on first use by getDateFormatter and kept for the life of this instance.
     */
    private SimpleDateFormat dateFormatter;

    /**
     * True when the last batch given to parseTimelineStreams was empty; parseTimelineStream then
     * forces notifications on. Starts false.
     */
    private boolean inboxIsEmpty = false;

    public HTTPService() {
        init();
    }

    /**
     * Builds the formatter lazily. The UTC zone lets the same pattern both format the date sent by
     * buildJson and parse created_at, so both sides use UTC wall-clock text. Example: 86400000 ms
     * formats as 1970-01-02 00:00:00.
     */
    private SimpleDateFormat getDateFormatter() {
        if (dateFormatter == null) {
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return dateFormatter;
    }

    private void init() {
        hosts = new Hosts();
        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only plain http on port 80 is registered, so the pool has a scheme only for http URLs.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        HttpParams params = new BasicHttpParams();
        // Allows 60 s to open a connection but only 5 s of socket silence while waiting for data;
        // a slow reply ends in a timeout that the callers treat as failure.
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, params);
    }

    /**
     * Releases the pooled connections. Because the client is nulled afterwards, any request method
     * called later throws NullPointerException.
     */
    public void onDestroy() {
        httpClient.getConnectionManager().shutdown();
        httpClient = null;
    }

    /**
     * Adds the device id, model and app version headers; the version is null when the package
     * lookup fails.
     */
    private void initRequest(HttpRequestBase request) {
        request.addHeader("X-Qik-Device-Id", QikUtil.getDeviceId());
        request.addHeader("X-Qik-Model", Build.MODEL);
        request.addHeader("X-Qik-Version", getClientVersion());
    }

    private HttpPost createPostRequest(String url) {
        HttpPost post = new HttpPost(url);
        initRequest(post);
        return post;
    }

    private HttpPut createPutRequest(String url) {
        HttpPut put = new HttpPut(url);
        initRequest(put);
        return put;
    }
    /**
     * Builds the qik.timeline.fetch call with positional params, whose order must stay as is:
     * user, stream id, offset 0, limit, an empty array, the included-data list, none, the start
     * date and the direction. A fromDate of 0 or less sends the string null, meaning no date
     * filter. before=true sends before, otherwise after.
     */
    private JSONObject buildJson(String streamId, int count, boolean before, long fromDate) throws JSONException {
        Date date = new Date(fromDate);
        JSONObject json = new JSONObject();
        json.put("method", "qik.timeline.fetch");
        JSONArray params = new JSONArray();
        params.put("null"); // USER_ID
        params.put(streamId); // STREAM_ID
        params.put(0); //offset
        params.put(count); //limit
        params.put(new JSONArray());
        JSONArray includeData = new JSONArray();
        includeData.put("shared");
        params.put(includeData); // include data
        params.put("none");
        if (fromDate > 0) { // if set - non-default datetime should be set
            params.put(getDateFormatter().format(date));
        } else {
            params.put("null");
        }
        if (before) {
            params.put("before");
        } else {
             params.put("after");
        }
        json.put("params", params);
        return json;
    }

    /**
     * Fetches timeline from the server
     *
     * @param failOnMissingInbox - if true, streams before the timestamp are fetched, otherwise streams after it
     * @param timestamp     - time used to filter the fetched streams,
     *                      0 means that no filtration will be performed
     * @param count         -   number of streams to fetch
     * @param timelineId    - timeline id
     * @return true if the timeline was fetched and parsed, false otherwise
     */
    public boolean fetchTimeline(boolean failOnMissingInbox, long timestamp, int count, String timelineId) {

        try {
            // failOnMissingInbox fills the before flag of buildJson: true asks for streams before
            // timestamp, false for streams after it.
            JSONObject json = buildJson(timelineId, count, failOnMissingInbox, timestamp);
            Log.i(TAG, "JSON: [" + json.toString() + "]");
            CustomHttpResponse response = doPost(json);
            // doPost returns null when sending fails or the body is empty; that case, a non-200
            // status or any exception all end in false.
            if (response != null && response.statusCode == 200) {
                Log.i(TAG, " Server reply: [" + response.data + "]");
                JSONArray params = new JSONArray(response.data);
                // The reply must be an array of exactly one element, itself the array of timeline
                // entries. A single entry that fails to parse is only logged, and the method still
                // returns true.
                if (params.length() == 1) {
                    JSONArray streams = (JSONArray) params.get(0);
                    parseTimelineStreams(streams);
                    return true;
                }
            }
        } catch (Exception e) {
            QLog.v(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Fetches avatar of the given username. If its URL is unknown Bitmap will be null.
     *
     * @param profileName - qik username of profile which should be used
     * @return loaded Bitmap
     */
    public Bitmap fetchAvatarBitmap(String profileName) {
        // Relies only on the avatar URL already known to SyncUtil. Nothing is asked of the profile
        // service here, so an unknown or empty URL gives null.
        String imageUrl = SyncUtil.getInstance().getAvatarUrl(profileName);
        Bitmap bitmap = null;
        if (imageUrl != null && imageUrl.length() > 0) {
             bitmap = ImageUtils.getImageBitmap(imageUrl);
        } else {
            QLog.v(TAG, "Avatar URL for " + profileName + " is not yet known");
        }
        return bitmap;
    }

    /**
     * Avatars can be fetched only if their url is already known,
     * this method checks whether it is
     * @param profileName - qik username of profile which should be used,
     * @return true if the avatar url is known, false otherwise
     */
    public boolean hasAvatarBitmap(String profileName) {
        // Applies the same test fetchAvatarBitmap makes before downloading, so true means that
        // method will try a download.
        String imageUrl = SyncUtil.getInstance().getAvatarUrl(profileName);
        return imageUrl != null && imageUrl.length() > 0;
    }

    /**
     * Tries to fetch avatar bitmap from profile data returned by server
     * @param username - qik username of profile which should be used
     * @return loaded Bitmap
     */
    public Bitmap fetchAvatarBitmapFromProfile(String username) {
        QLog.v(TAG, "fetchAvatarBitmapFromProfile " + username);
        // The request is written as JSON text with single quotes, which org.json's parser accepts.
        String qikParams = String.format("{'method':'%s','params':['%s']}",
                QIK_USER_PUBLIC_PROFILE, username);
        Bitmap bitmap = null;

        try {
            JSONObject json = new JSONObject(qikParams);
            CustomHttpResponse response = doPost(json);
            // Requires a 200 status and a body starting with [, so an error object or an empty
            // body is rejected before parsing.
            if (response != null && response.statusCode == 200 && response.data != null && response.data.startsWith("[")) {
                Log.i(TAG, " Server reply: [" + response.data + "]");
                JSONArray params = new JSONArray(response.data);
                // Exactly one profile object is expected; any other count, zero included, only
                // logs a warning and leaves the result null.
                if (params.length() == 1) {
                    JSONObject resultObject = params.getJSONObject(0);
                    Log.i(TAG, "JSON: [" + resultObject.toString() + "]");

                    // getString throws when the key is missing; the Throwable catch below turns
                    // that into a null result.
                    String imageUrl = resultObject.getString(PROFILE_AVATAR_KEY);
                    // The default avatar is not downloaded, so callers get null for users without
                    // their own picture; a failed download also leaves null.
                    if (!DEFAULT_AVATAR_URL.equals(imageUrl)) {
                        Bitmap imageBitmap = ImageUtils.getImageBitmap(imageUrl);
                        if (imageBitmap != null) {
                            bitmap = imageBitmap;
                        }
                    }
                } else {
                    QLog.w(TAG, "More than one profile found");
                }
            } else {
                QLog.w(TAG, "Error getting server response");
            }
        } catch (Throwable t) {
            QLog.e(TAG, "Unexpected error", t);
        }
        return bitmap;
    }



    /**
     * Posts the JSON body to the engine host with the same three headers initRequest adds. Returns
     * null when execute throws IOException or the reply has no entity; otherwise returns the body
     * text and the status code. An IOException while reading the body is not caught here and
     * reaches the caller.
     */
    private CustomHttpResponse doPost(JSONObject json) throws IOException {
        CustomHttpResponse customResponse = new CustomHttpResponse();
        HttpPost post = new HttpPost(hosts.qikEngine());
        StringEntity entity = new StringEntity(json.toString());
        post.setEntity(entity);
        post.addHeader("X-Qik-Device-Id", QikUtil.getDeviceId());
        post.addHeader("X-Qik-Model", Build.MODEL);
        post.addHeader("X-Qik-Version", getClientVersion());
        HttpResponse response = null;
        try {
            response = httpClient.execute(post);
        } catch (IOException e) {
            QLog.e(TAG, "Failed to send request to server. " + e.toString());
            return null;
        }
        Log.i(TAG, "QE Status:[" + response.getStatusLine().toString() + "]");
        HttpEntity responseEntity = response.getEntity();
        if (responseEntity != null) {
            InputStream responseInput = responseEntity.getContent();
            customResponse.data = StringUtils.toString(responseInput);
            customResponse.statusCode = response.getStatusLine().getStatusCode();
        } else {
           customResponse = null;
        }
        return customResponse;
    }

    /**
     * Returns client version name
     *
     * @return version name defined in AndroidManifests
     */
    private String getClientVersion() {
        // The result is sent as the X-Qik-Version header and is looked up again for every request.
        String version = null;
        try {
            Context c = QikApp.appContext;
            PackageManager pkgmanager = c.getPackageManager();
            PackageInfo pkginfo = pkgmanager.getPackageInfo(c.getPackageName(), 0);
            version = pkginfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            QLog.w(TAG, "getClientVersion() has thrown an exception", e);
        }
        return version;
    }

    /**
     * Body text and HTTP status of a doPost reply; both are filled whenever doPost returns a
     * non-null instance.
     */
    private class CustomHttpResponse {
        public String data;
        public int statusCode;
    }

    /**
     * Stores each entry of a fetched batch. When the last inbox update time is 0, notifications
     * are off, so the first load files everything as already seen; otherwise entries newer than
     * that time notify.
     */
    public void parseTimelineStreams(JSONArray streams) {

        Log.i(TAG, "streams length: " + streams.length());
        // if it is emtpy the main timeline was loaded first time
        inboxIsEmpty = streams.length() == 0;
        long interestLastTime = DB.getInstance().getLastInboxUpdate();
        boolean showNotification = interestLastTime != 0;
        for (int i = 0; i < streams.length(); i++) {
            try {
                // A malformed entry is logged and skipped, so the rest of the batch is still
                // stored.
                JSONObject timeline = streams.getJSONObject(i);
                internalParseTimelineStream(timeline, QikUtil.getUsername(), interestLastTime, showNotification);
            } catch (JSONException e) {
                QLog.e(TAG, "timeline fetch parsing failed", e);
            }
        }
    }

    /**
     * Handles a single entry. After an empty batch the threshold is forced to 1, which turns
     * notifications on: with a stored time of 0, an entry dated 5000 ms gives 5000 > 1, status 1
     * and a notification. Otherwise the stored update time is used, and 0 means no notification.
     */
    public void parseTimelineStream(JSONObject timeline) {
            long lastDownloadTime = DB.getInstance().getLastInboxUpdate();
            lastDownloadTime = inboxIsEmpty ? 1 : lastDownloadTime;
            boolean showNotifications = lastDownloadTime != 0;
            internalParseTimelineStream(timeline, QikUtil.getUsername(), lastDownloadTime, showNotifications);
    }

    /**
     * @param timeline - timeline entry received from the server
     * @param username - end-users name, used to check that the timeline is not from here
     * @param interestLastTime - streams from this time and older one will be shown as seen
     * @param showNotifications - whether newer streams should spawn a notification
     */
    private void internalParseTimelineStream(JSONObject timeline, String username, long interestLastTime, boolean showNotifications) {
        try {

            // stream is required; if it is missing, a JSONException is logged below and the entry
            // is dropped.
            JSONObject streamJson = timeline.getJSONObject("stream");
            JSONObject userJson = null;

            // The author comes from user, but actors[0] overrides it when both keys are present.
            if (timeline.has("user")) {
                userJson = timeline.getJSONObject("user");
            }
            if (timeline.has("actors")) {
                userJson = timeline.getJSONArray("actors").getJSONObject(0);
            }

            QLog.i(TAG, "trying to parse timeline: " + timeline.toString());

            // Each getString throws when its key is absent, so an entry missing any of these
            // fields is skipped. JSON null values come back as the text null, hence the string
            // comparisons below.
            String filename = streamJson.getString("filename");
            String title = streamJson.getString("title");
            String time = timeline.getString("created_at");
            String fullName = userJson.getString("full_name");
            String userName = userJson.getString("username");
            String country = streamJson.getString("country");
            String city = streamJson.getString("city");
            String sharingKey = null;
            // sharing_key is preferred over token; with neither, the message is stored with a null
            // key.
            if (timeline.has("sharing_key")) {
                sharingKey = timeline.getString("sharing_key");
            } else if (timeline.has("token")) {
                sharingKey = timeline.getString("token");
            }
            // Builds the location text: country null with city Paris gives Paris, France with
            // Paris gives France, Paris, and both null give an empty string.
            if (country.equals("null")) {
                country = "";
            }
            if (!city.equals("null")) {
                country += country.length() > 0 ? ", " + city : city;
            }

            // Uses the username when no full name is given.
            if (QikUtil.isEmpty(fullName) || fullName.equals("null")) {
                fullName = userName;
            }
            // created_at is read as UTC in the yyyy-MM-dd HH:mm:ss pattern; the two-argument parse
            // reports failure through pos and a null return rather than an exception.
            ParsePosition pos = new ParsePosition(0);
            Date date = getDateFormatter().parse(time, pos);

            // Entries whose author name matches the signed-in user, ignoring case, are never
            // stored.
            if (filename != null && title != null && fullName != null && !userName.equalsIgnoreCase(username)) {
                // Status 1 marks an unseen message and raises a notification. Example: with
                // threshold 1000, an entry at 2000 gets status 1, while one at 1000 or earlier
                // gets status 0 and no notification.
                if (showNotifications && date.getTime() > interestLastTime) {
                    addIncomingMessage(filename, sharingKey, title, fullName, 1, date, country);
                    spawnNotificaiton(title, fullName);
                } else {
                    addIncomingMessage(filename, sharingKey, title, fullName, 0, date, country);
                }
            }
        } catch (JSONException e) {
            QLog.e(TAG, "Parsing error", e);
        }
    }

    /**
     * Builds a notification that opens the Inbox activity when tapped. With more than one unread
     * message it shows a generic title and the unread count instead of one message's title and
     * author. It always uses id 3, so each new notification replaces the previous one.
     */
    void spawnNotificaiton(String title, String fullName) {
        Intent openServicesIntent = new Intent();
        openServicesIntent.setAction("com.obnetra.android.intent.SHOW_INBOX");
        openServicesIntent.setClass(QikApp.appContext, Inbox.class);
        PendingIntent intent = PendingIntent.getActivity(QikApp.appContext, 0, openServicesIntent, PendingIntent.FLAG_IMMUTABLE);

        int msgCount = DB.getInstance().getUnreadMessagesCount();
        String contentTitle = title;
        String contentText = fullName;
        if (msgCount > 1) {
            contentTitle = "Video Mail";
            contentText = QikApp.appContext.getResources().getString(R.string.inbox_incoming_messages) + " " + msgCount;
        }
        Notification notification = NetworkService.notificationBuilder(QikApp.appContext)
                .setSmallIcon(R.drawable.qik_status_bar_icon)
                .setTicker(QikUtil.getString(R.string.srv_new_video_message))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(intent)
                .build();
        // Auto-cancel removes it once tapped. Insistent repeats the sound until it is cancelled or
        // opened. The LED blinks 300 ms on and 1000 ms off where the device has one.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.ledARGB = 0xffff00ff;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS; // enable light indicator if available
        NotificationManager nm = (NotificationManager) QikApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(3, notification);
    }

    /**
     * Stores the message only when MemoryUtils reports enough internal memory; otherwise the user
     * is told and the entry is not stored or retried here.
     */
    private void addIncomingMessage(String streamName, String password, String title, String authorName, int status, Date time, String country) {
        if (MemoryUtils.isEnoughInternalMemory()) {
            DB.getInstance().addIncomingMessage(streamName, password, authorName, title, status, time.getTime(), country);
        } else {
            QikUtil.showNoInternalMemoryMessage();
        }
    }

    /**
     * Reports a playback by posting to streams/<id>/played on the api2 host; that host string must
     * end with a slash because the path is appended directly. A sharing link is URI-encoded and
     * added as the sharing_link query parameter. The body is consumed so the pooled connection can
     * be reused, and failures are only logged.
     */
    public void biVideoPlayed(String streamId, String sharingLink) {
        QLog.d(TAG, String.format("bi_call streamId: %s, sharingLink: %s", streamId, sharingLink));
        HttpPost httpPost = createPostRequest(String.format("%sstreams/%s/played", hosts.api2(), streamId));
        if (sharingLink != null) {
            httpPost.setURI(URI.create(httpPost.getURI() + "?sharing_link=" + Uri.encode(sharingLink)));
        }
        try {
            HttpResponse response = httpClient.execute(httpPost);
            QLog.d(TAG, "biVideoPlayed status: " + response.getStatusLine());
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            QLog.e(TAG, "can't declare stream as played", e);
        }
    }

    /**
     * Sends a PUT to participants/<id>/cancel with the numeric reason as a query parameter. As in
     * biVideoPlayed, the body is drained and failures are only logged.
     */
    public void ignoreIncommingCall(String participantId, int reason) {
        HttpPut httpPut = createPutRequest(hosts.api2() + String.format("participants/%s/cancel?reason=%d", participantId, reason));
        try {
            HttpResponse response = httpClient.execute(httpPut);
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            QLog.e(TAG, "can't ignore call", e);
        }
    }
}
