/*
 * Fetches a page of timeline entries from the server, keeps those addressed to the current user as
 * inbox messages, and raises a status-bar notification for the new ones. fetchTimeline posts a
 * positional JSON request built by buildJson and passes the single inner array of the reply to
 * parseTimelineStreams. That method records whether the page was empty in inboxIsEmpty, and
 * parseTimelineStream, which handles one entry on its own, later reads that flag. A notification
 * fires only in update mode, meaning the DB already has a last inbox update, and only when the
 * entry is newer than that update.
 */
package com.obnetra.android.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.obnetra.android.Inbox;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.MemoryUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Web;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Timeline {
    private static final String TAG = "Timeline";
    /**
     * Set by the last page fetch on this instance. When that page was empty, parseTimelineStream
     * treats lastUpdate as 1, so any entry dated after the epoch will notify.
     */
    boolean inboxIsEmpty = false; 

    /**
     * SimpleDateFormat keeps mutable parse state, so each caller gets its own instance; parsing
     * and formatting both use UTC.
     */
    static final SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat(/* SQLite compatible timestamp */"yyyy-MM-dd HH:mm:ss") {
            {
                setTimeZone(TimeZone.getTimeZone("UTC"));
            }
        };
    }

    /**
     * Queries server and adds fetched metadata of notifications to the offline
     * db.
     * 
     * @param postProcess true to fetch entries before the given time and store the fetch time
     * @param pageSizeMillis time of reference in ms, or 0 for none
     * @param perPage the page size
     * @param timestamp the user name sent with the query
     * @return true if query was fine, false otherwise.
     */
    public boolean fetchTimeline(boolean postProcess, long pageSizeMillis, int perPage, String timestamp) {
        // Any failure from network, JSON or casting is logged at verbose level and yields false.
        try {
            JSONObject postData = buildJson(timestamp, perPage, postProcess, pageSizeMillis);
            QLog.d(TAG, "JSON: [" + postData.toString() + "]");

            Web.Response resp = Web.instant.post(Hosts.qikEngine(), postData);
            if (resp != null && resp.getStatusCode() == 200) {
                QLog.d(TAG, " Server reply: [" + resp.getData() + "]");

                JSONArray jsonResponse = new JSONArray(resp.getData());
                // Only an outer array with exactly one element is accepted, and that element must
                // itself be an array; any other shape returns false before the DB is touched.
                if (jsonResponse.length() == 1) {// array with one argument
                    parseTimelineStreams((JSONArray) jsonResponse.get(0));
                    // The fetch time is stored only when postProcess is set, and only after every
                    // entry has been parsed.
                    if (postProcess) {
                        QikPrefferences.setLastTimelineFetch(System.currentTimeMillis());
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            QLog.v(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    public void parseTimelineStream(JSONObject jsonObject) {
        long lastUpdate = DB.getInstance().getLastInboxUpdate();
        if(inboxIsEmpty) {
            lastUpdate = 1;
        }

        // A zero last update means no earlier inbox update, so entries are stored but nothing
        // notifies.
        boolean isActiveUpdateMode = (lastUpdate != 0);
        internalParseTimelineStream(jsonObject, QikUtil.getUsername(), lastUpdate, isActiveUpdateMode);
    }

    /**
     * Any missing required key, whether stream, filename, title, created_at, full_name, username,
     * country or city, throws JSONException, and the entry is dropped by the catch below. When
     * there is neither a "user" nor an "actors" key, the empty object used in their place has no
     * full_name, so that entry is dropped too.
     */
    static private void internalParseTimelineStream(JSONObject stream, String me, long lastInboxUpdate,
            boolean isActiveUpdateMode) {
        try {
            JSONObject jsStream = stream.getJSONObject("stream");
            JSONObject jsUser;
            if (stream.has("user")) {
                jsUser = stream.getJSONObject("user");
            } else if (stream.has("actors")) {
                jsUser = stream.getJSONArray("actors").getJSONObject(0);
            } else {
                jsUser = new JSONObject();
            }

            QLog.d(TAG, "trying to parse timeline: " + stream.toString());

            String filename = jsStream.getString("filename");
            String filenameProd = null;
            String title = jsStream.getString("title");
            String created_at = stream.getString("created_at");
            String full_name = jsUser.getString("full_name");
            String username = jsUser.getString("username");
            String country = jsStream.getString("country");
            String city = jsStream.getString("city");
            // sharing_key wins over token; when neither is present, the message is stored with a
            // null secret.
            if (stream.has("sharing_key")) {
                filenameProd = stream.getString("sharing_key");
            } else if (stream.has("token")) {
                filenameProd = stream.getString("token");
            }

            boolean isUnreadVideo = false;
            // An entry with no view_count counts as unread, as does one with zero or fewer views.
            if (stream.has("view_count")) {
                isUnreadVideo = stream.getInt("view_count") <= 0;
            } else {
                isUnreadVideo = true;
            }

            // The string "null" stands for no value. With country "null" and city "Paris" the
            // location becomes "Paris".
            if (country.equals("null")) {
                country = "";
            }
            // With country "France" and city "Paris", the location becomes "France, Paris".
            if (!city.equals("null")) {
                country += country.length() > 0 ? ", " + city : city;
            }
            // The full name replaces the username as the stored sender; the recipient check below
            // compares against me, not this value.
            if (!QikUtil.isEmpty(full_name) && !full_name.equals("null")) {
                username = full_name;
            }
            ParsePosition pos = new ParsePosition(0);
            // Parsing with a ParsePosition returns null instead of throwing when created_at does
            // not match the pattern, and the check below then drops the entry.
            Date date = createDateFormat().parse(created_at, pos);

            if (filename == null || title == null || username == null || date == null) {
                return;
            }

            boolean comesForMe = false;            // Checking is it a sharing command
            // A notification_sharing command counts as addressed to the user without checking any
            // recipients.
            if (stream.has("command") && "notification_sharing".equals(stream.getString("command"))) {
                comesForMe = true;
            }
            QLog.i(TAG, "Sharing notification detected");
            
            // Otherwise the entry is kept only if some subject user's username equals me, ignoring
            // case, and the loop stops at the first match.
            if(!comesForMe && stream.has("subject_users")) { // Checking if is sent for me               
            	final JSONArray subjectUsers;
            	if((subjectUsers = stream.getJSONArray("subject_users"))	== null) return;
            	 for (int i = 0; i < subjectUsers.length() && !comesForMe; i++) {
					JSONObject user = (JSONObject) subjectUsers.get(i);
					comesForMe = user.getString("username").equalsIgnoreCase(me);
					if (comesForMe) {
						QLog.i(TAG, "/me, " + me + ", in recipients detected");
					}
				}
            }

            // Entries not addressed to the user are neither stored nor notified.
            if (comesForMe) {
            	QLog.i(TAG, "Notification: " + title);
            	addIncomingMessage(filename, filenameProd, title, username, isUnreadVideo ? 1 : 0, date, country);
            	
                // lastInboxUpdate is compared in milliseconds against the entry's UTC creation
                // time.
                if (isActiveUpdateMode && date.getTime() > lastInboxUpdate) {// update mode and message not old
                    spawnNotification(title, username);
                }
            }

        } catch (JSONException e) {
            QLog.e(TAG, "Parsing error", e);
        }
    }

    /**
     * lastUpdate is read once before the loop, so entries stored during this page do not move the
     * notification threshold. A bad element is logged and skipped without stopping the rest of the
     * page.
     */
    private void parseTimelineStreams(JSONArray streams) {
        int count = streams.length();
        QLog.d(TAG, "streams length: " + streams.length());
        
        inboxIsEmpty = count == 0;
        long lastUpdate = DB.getInstance().getLastInboxUpdate();
        boolean isActiveUpdateMode = (lastUpdate != 0);

        for (int i = 0; i < count; i++) {
            try {
                internalParseTimelineStream(streams.getJSONObject(i), QikUtil.getUsername(), lastUpdate, isActiveUpdateMode);
            } catch (JSONException e) {
                QLog.e(TAG, "timeline fetch parsing failed", e);
            }
        }
    }

    /**
     * @param username user name sent with the query
     * @param perPage the page size
     * @param postProcess true for "before", false for "after" the reference time
     * @param pageSizeMillis reference time in ms, or 0 for none
     * @return
     * @throws JSONException
     */
    private static JSONObject buildJson(String username, int perPage, boolean postProcess, long pageSizeMillis) throws JSONException {
        // The server reads these parameters by position, so their order must be kept. For example,
        // pageSizeMillis 0 with postProcess false sends "none" as the reference time and "after"
        // as the direction.
        JSONArray fields = new JSONArray().put("shared");
        JSONArray params = new JSONArray()
                .put("null")
                .put(username)
                .put(0)
                .put(perPage)
                .put(new JSONArray())
                .put(fields)
                .put("none")
                .put(pageSizeMillis>0 ? createDateFormat().format(new Date(pageSizeMillis)) : "none")
                .put(postProcess ? "before" : "after");
        return new JSONObject()
                .put("method", "qik.timeline.fetch")
                .put("params", params);
    }

    /**
     * With more than one unread message, the title becomes "Video Mail" and the text becomes the
     * inbox string followed by the count, for example 3.
     */
    private static void spawnNotification(String title, String user) {
        Intent intent = new Intent();
        intent.setAction("com.obnetra.android.intent.SHOW_INBOX");
        intent.setClass(QikApp.context(), Inbox.class);
        
        // Request code 0 and only FLAG_IMMUTABLE, so every call gets the same PendingIntent target.
        PendingIntent launchIntent = PendingIntent.getActivity(QikApp.context(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        
        CharSequence contentTitle = title; //content title
        CharSequence contentName = user; //content text
        
        //count Unread Messages and show corresponding info to Notification bar
        int incomingMessagesCount = DB.getInstance().getUnreadMessagesCount();
        
        if (incomingMessagesCount > 1) {
            contentName = QikApp.context().getResources().getString(R.string.inbox_incoming_messages) + " " + incomingMessagesCount;
            contentTitle = "Video Mail";
        }        
        
        Notification notification = NetworkService.notificationBuilder(QikApp.context())
                .setSmallIcon(R.drawable.qik_status_bar_icon) //icon
                .setTicker(QikUtil.getString(R.string.srv_new_video_message)) //ticker string
                .setWhen(System.currentTimeMillis()) //when
                .setContentTitle(contentTitle)
                .setContentText(contentName)
                .setContentIntent(launchIntent)
                .build();
        
        // Auto-cancel removes the notification when it is tapped, and insistent makes its alert
        // repeat until the user responds.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.ledARGB = Color.MAGENTA;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;

        // The LED colour and its 300 ms on, 1000 ms off timing take effect only with this flag
        // set.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;       
        
        NotificationManager notificationManager = (NotificationManager) QikApp.context().getSystemService(QikApp.context().NOTIFICATION_SERVICE);
        // The fixed id 3 makes each new notification replace the previous one.
        notificationManager.notify(3, notification);
           
    }
 
    
    /**
     * The DB call takes username before title, which is the reverse of this method's own order.
     * When internal memory is low, the message is not stored, yet the caller still raises its
     * notification.
     */
    private static void addIncomingMessage(String autokey, String secret, String title, String username, int viewCount, Date date, String location) {
    	if(MemoryUtils.isEnoughInternalMemory()){
    		DB.getInstance().addIncomingMessage(
                autokey, 
                secret, 
                username, 
                title, 
                viewCount, 
                date.getTime(), 
                location);
    	}else{
    	   QikUtil.showNoInternalMemoryMessage();		
    	}
    }
    
}
