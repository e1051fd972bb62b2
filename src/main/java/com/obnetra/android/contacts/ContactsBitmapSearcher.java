/*
 * Requests on the public methods run one at a time on a single worker thread. Each finds a
 * ContactKey, tries the phone-book photo, then the cache state for the Qik name, then the server,
 * and posts through onResult. A server answer is written to the cache even when empty, so a
 * missing avatar is not fetched again for 24 hours. BitmapResult carries the thumb id and whether
 * a cached answer counts as found. After onDestroy new requests are rejected and only logged.
 */
package com.obnetra.android.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.ImageUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds contact avatars on one background thread and posts results to a Handler, as a Message
 * whose what is the thumb id of the request and whose obj is the Bitmap (null for none). The
 * phone-book photo is tried first, then a file cached under avatarsRoot that is under 24 hours
 * old, then the server. A zero-length cache file records that no avatar was found.
 */
public class ContactsBitmapSearcher {

    private static final String TAG = "ContactsBitmapSearcher";

    /**
     * Method name sent in the JSON body of the public profile request to the engine host.
     */
    private static final String QIK_USER_PUBLIC_PROFILE = "qik.user.public_profile";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. A cache file older than this reads as NOT_CACHED and is
     * fetched again.
     */
    private static final long CACHE_INVALIDATE_PERIOD = 24 * 60 * 60 * 1000;

    private static final String PROFILE_AVATAR_KEY = "thumbnail_url";

    /**
     * Thumbnail the server reports for a user with no avatar of their own. A match yields null, so
     * the default image is not cached as the user's avatar.
     */
    private static final String DEFAULT_AVATAR_URL =
            "http://media.example/img/userpic-thumbnails/default46.png";

    /**
     * The app's cache directory, set at construction.
     */
    private final String avatarsRoot;

    /**
     * A single thread runs the queued requests in submission order, never two at once.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Created on first use by getFinder. Only worker-thread code reaches it, so one thread creates
     * it.
     */
    private ContactsFinder finder;

    private ContactsManager contactsManager;

    public ContactsBitmapSearcher(Context context) {
        avatarsRoot = context.getCacheDir() + "/avatars/";
    }

    /**
     * Uses the avatar URL SyncUtil already holds. When that URL is null or empty it returns null
     * without calling ImageUtils.
     */
    public static Bitmap fetchAvatarBitmap(String qikId) {
        Bitmap bitmap = null;
        String photoUrl = SyncUtil.getInstance().getAvatarUrl(qikId);
        if (photoUrl != null && photoUrl.length() > 0) {
            bitmap = ImageUtils.getImageBitmap(photoUrl);
        } else {
            QLog.v(TAG, "Avatar URL for " + qikId + " is not yet known");
        }
        return bitmap;
    }
    
    /**
     * Same URL test as fetchAvatarBitmap. fetchOrLoadFromCache uses it to decide whether an empty
     * cache entry is the final answer.
     */
    public static boolean hasAvatarBitmap(String qikId) {
        String photoUrl = SyncUtil.getInstance().getAvatarUrl(qikId);
        return photoUrl != null && photoUrl.length() > 0;
    }

    /**
     * Posts {"method": QIK_USER_PUBLIC_PROFILE, "params": [qikId]} to the engine host. A bitmap
     * comes back only for status 200, a body that is an array of exactly one profile, and a
     * thumbnail other than the default. Any exception is logged and gives null.
     */
    public static Bitmap fetchAvatarBitmapFromProfile(final String qikId) {
        QLog.v(TAG, "fetchAvatarBitmapFromProfile " + qikId);
        Bitmap bitmap = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("method", QIK_USER_PUBLIC_PROFILE);
            payload.put("params", new JSONArray().put(qikId));
            Web.Response response = Web.instant.post(Hosts.qikEngine(),
                    payload);

            String responseData = response.getData();

            if (response.getStatusCode() == 200
                    && responseData != null
                    && responseData.startsWith("[")) {
                // poor man's json check
                QLog.d(TAG, " Server reply: [" + responseData + "]");
                JSONArray jsonArray = new JSONArray(responseData);

                // exactly one profile is expected
                if (jsonArray.length() == 1) {
                    JSONObject json = jsonArray.getJSONObject(0);
                    QLog.d(TAG, "JSON: [" + json.toString() + "]");

                    // getString throws when the profile lacks the key; the catch below turns that
                    // into a null result.
                    String photoUrl = json.getString(PROFILE_AVATAR_KEY);

                    // default avatar is not what we need
                    if (!DEFAULT_AVATAR_URL.equals(photoUrl)) {
                        Bitmap tempBitmap = ImageUtils.getImageBitmap(photoUrl);
                        if (tempBitmap != null) {
                            // image fetched
                            bitmap = tempBitmap;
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
     * NOT_CACHED means no file or a file older than 24 hours. CACHED_EMPTY means a fresh
     * zero-length file. CACHED means a fresh file with data.
     */
    private enum CacheState {
        NOT_CACHED, CACHED_EMPTY, CACHED
    }

    private ContactsFinder getFinder() {
        if (finder == null) {
            finder = ContactManagerProvider.createFinder();
        }
        return finder;
    }

    private ContactsManager getContactsManager() {
        if (contactsManager == null) {
            contactsManager = ContactManagerProvider.getContactManager();
        }
        return contactsManager;
    }

    /**
     * Carries a request's answer to onResult. The thumb id becomes the Message what and the lookup
     * key identifies the contact.
     */
    public static class BitmapResult {

        final String lookupKey;

        final int thumbId;

        private Bitmap bitmap;

        private boolean cached;

        public BitmapResult(String lookupKey, int thumbId) {
            this.lookupKey = lookupKey;
            this.thumbId = thumbId;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void setCached(boolean cached) {
            this.cached = cached;
        }

        /**
         * Also true when an answer came from the cache with no bitmap. For example, cached true
         * with a null bitmap still posts a Message whose obj is null.
         */
        public boolean hasBitmap() {
            return bitmap != null || cached;
        }

        public String getLookupKey() {
            return lookupKey;
        }
    }

    public void getBitmapByPhoneOrDisplayName(
            final Handler handler,
            final String phone,
            final String displayName,
            final String qikName,
            final boolean isBitmapFetchingEnabled) {
        // Same lookup with thumb id 0.
        this.getBitmapByPhoneOrDisplayName(
                handler, phone, displayName, qikName, 0, isBitmapFetchingEnabled);
    }

    /**
     * Tries the phone number first and the exact display name only when the phone gives no key. If
     * the executor is shut down the request is dropped after a log line and the handler gets
     * nothing.
     */
    public void getBitmapByPhoneOrDisplayName(
            final Handler handler,
            final String phone,
            final String displayName,
            final String qikName,
            final int thumbId,
            final boolean isBitmapFetchingEnabled) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ContactKey contactKey = getFinder().contactKeyByPhone(phone);
                    if (contactKey == null) {
                        contactKey = getFinder().contactKeyByName(displayName);
                    }
                    getBitmapByContactKeyInternal(
                            handler, contactKey, qikName, thumbId, isBitmapFetchingEnabled);
                }
            });
        } catch (RejectedExecutionException ex) {
            QLog.w(TAG, "Execution rejected");
        }
    }

    /**
     * Skips the phone and name lookup; a null contactKey goes straight to the Qik name cache and
     * server steps.
     */
    public void getBitmapByContactKey(
            final Handler handler,
            final ContactKey contactKey,
            final String qikName,
            final int thumbId,
            final boolean isBitmapFetchingEnabled) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    getBitmapByContactKeyInternal(
                            handler, contactKey, qikName, thumbId, isBitmapFetchingEnabled);
                }
            });
        } catch (RejectedExecutionException ex) {
            QLog.w(TAG, "Execution rejected");
        }
    }

    private void getBitmapByContactKeyInternal(
            final Handler handler,
            final ContactKey contactKey,
            final String qikName, final int thumbId, final boolean isBitmapFetchingEnabled) {
        // The worker thread is reused, so its minimum priority holds for every later request too.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String lookupKey = contactKey == null ? null : contactKey.getLookupKey();
        BitmapResult result = new BitmapResult(lookupKey, thumbId);
        // A phone-book photo is posted at once. The cache and server steps still run and may post
        // a second Message with the same thumb id.
        if (lookupKey != null) {
            Bitmap bitmap = getContactsManager().getPhoto(lookupKey);
            if (bitmap != null) {
                result.setBitmap(bitmap);
                onResult(handler, result);
            }
        }
        fetchOrLoadFromCache(handler, result, qikName,
                isBitmapFetchingEnabled);
    }

    private void fetchOrLoadFromCache(
            final Handler handler, final BitmapResult result,
            String qikName, final boolean isBitmapFetchingEnabled) {

        boolean hasQikName = !TextUtils.isEmpty(qikName);
        
        CacheState cacheState = getCacheState(qikName);
        if (cacheState == CacheState.NOT_CACHED) {
            // A phone-book photo already posted or an empty Qik name ends the request here. With
            // no name and no photo nothing is posted at all.
            if (!result.hasBitmap() && hasQikName) {
                fetchBitmap(handler, result, qikName, isBitmapFetchingEnabled);
            }
        } else if (cacheState == CacheState.CACHED) {
            // A failed load keeps any phone-book photo, and onResult then posts that photo again.
            Bitmap bitmap = ImageUtils.loadBitmap(createAvatarPath(qikName));
            if (bitmap != null) {
                result.setBitmap(bitmap);
                result.setCached(true);
            }
            onResult(handler, result);
        } else {
            // Setting cached makes onResult post even with no bitmap, so the handler gets a null
            // obj or the phone-book photo again.
            if (!hasQikName || !hasAvatarBitmap(qikName)) {
                // no QikName or no known avatar URL: the empty cached avatar
                // is the result, no server call is made
                result.setCached(true);
                onResult(handler, result);                
            } else {
                // With an avatar URL known and no phone-book photo, the server is asked again
                // despite the empty entry. With a photo nothing more is posted.
                if (!result.hasBitmap() && hasQikName) {
                    fetchBitmap(
                        handler, result, qikName, isBitmapFetchingEnabled);
                }
            }
        }
    }

    /**
     * The flag selects the profile request (true) or the URL held by SyncUtil (false). The result
     * is saved even when null, which leaves a zero-length file read as CACHED_EMPTY. It is posted
     * only when a bitmap came back.
     */
    private void fetchBitmap(
            final Handler handler, final BitmapResult result,
            String qikName, final boolean isBitmapFetchingEnabled) {
        QLog.v(TAG, String.format("Fetching avatar for user %s from server", qikName));
        if (isBitmapFetchingEnabled) {
            result.setBitmap(fetchAvatarBitmapFromProfile(qikName));
        } else {
            result.setBitmap(fetchAvatarBitmap(qikName));
        }
        saveBitmap(qikName, result.getBitmap());
        onResult(handler, result);
    }

    /**
     * Replaces each listed character with '_', e.g. "john doe/1" becomes "john_doe_1", so a Qik
     * name becomes one file name inside avatarsRoot.
     */
    private static class FileNameNormalizer {

        private static HashSet<Character> set = new HashSet<Character>();
        private static char[] disalowedSymbols = new char[]{'|', ';', ',', '!', '@', '#', '$', '(', ')', '<', '>', '/', '\\', '\"', '\'', '`', '~', '{', '}', '[', ']', '=', '+', '&', '^', ' ', '\t',};

        static {
            for (char c : disalowedSymbols) {
                set.add(c);
            }
        }

        /**
         * Callers pass only non-null names: getCacheState checks for null, and the save and load
         * paths run only after a name passed that check.
         */
        public static String normalizeFileName(String fileName) {
            StringBuilder result = new StringBuilder();

            for (int i = 0; i < fileName.length(); i++) {
                char c = fileName.charAt(i);
                if (!set.contains(c)) {
                    result.append(c);
                } else {
                    result.append('_');
                }

            }

            return result.toString();
        }
    }

    /**
     * avatarsRoot plus the normalized name, e.g. "<cache dir>/avatars/john_doe".
     */
    private String createAvatarPath(String qikName) {
        return new StringBuilder(avatarsRoot).
                append(FileNameNormalizer.normalizeFileName(qikName)).
                toString();
    }

    private CacheState getCacheState(String qikName) {
        CacheState result = CacheState.NOT_CACHED;
        if (qikName != null) {
            // Age is now minus lastModified. A file written 23 hours ago counts as fresh; one
            // written 25 hours ago reads as NOT_CACHED.
            File avatarFile = new File(createAvatarPath(qikName));

            // file exists and it was not written too long ago
            if (avatarFile.exists()
                    && (System.currentTimeMillis() - avatarFile.lastModified()) < CACHE_INVALIDATE_PERIOD) {
                if (avatarFile.length() == 0) {
                    result = CacheState.CACHED_EMPTY;
                } else {
                    result = CacheState.CACHED;
                }
            }
        }
        return result;
    }

    /**
     * Does nothing when QikUtil.isStorageMounted is false, so the next request for the name
     * fetches from the server again.
     */
    private void saveBitmap(String qikName, Bitmap bitmap) {
        if (QikUtil.isStorageMounted()) {
            FileOutputStream out = null;
            try {
                out = null;

                File avatarRoot = new File(avatarsRoot);
                boolean ok = avatarRoot.exists();
                if (!ok) {
                    ok = avatarRoot.mkdirs();
                }

                if (ok) {
                    // Opening the stream creates or truncates the file. A null bitmap therefore
                    // leaves a zero-length file that marks "no avatar".
                    out = new FileOutputStream(createAvatarPath(qikName));
                    if (bitmap != null) {
                        // PNG is lossless, so the quality value 90 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    }
                }

            } catch (Exception e) {
                QLog.e(TAG, "bitmap save failed", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        QLog.w(TAG, "Can't close file", e);
                    }
                }
            }
        }
    }

    /**
     * Only answers that hasBitmap accepts are posted, with what set to the thumb id and obj set to
     * the bitmap, which may be null.
     */
    private void onResult(Handler handler, BitmapResult result) {
        if (result.hasBitmap()) {
            handler.sendMessage(handler.obtainMessage(result.thumbId, result.getBitmap()));
        }
    }

    public void onDestroy() {
        // Interrupts the running request and drops the queued ones. Later requests are rejected in
        // execute and only logged.
        executor.shutdownNow();
    }
}
