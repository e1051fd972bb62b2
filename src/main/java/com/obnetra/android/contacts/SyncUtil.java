/*
 * Writes contact presence into the Android contacts provider for the raw contacts of the signed-in
 * account. The singleton holds two maps. webIdPresence is keyed by the web id in column sync2 and
 * filled by registerNewStatuses. presenceMap is keyed by contact_id and holds the statuses last
 * committed. Each public update queries raw contacts and hands the cursor to a PresenceLogic
 * through CollectionUtils.doMap. apply queues StatusUpdates inserts for each row's IM data rows,
 * and postProcess applies them as one batch and then copies the pending statuses into presenceMap.
 * Exceptions in the public methods are caught and logged.
 */
package com.obnetra.android.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Presence;
import android.util.SparseIntArray;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CursorUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SyncUtil implements QikContactsConstants {
  public static final String TAG = "PresenceSync";

  /**
   * Written only in postProcess after a batch succeeds, so it reflects committed statuses.
   */
  private SparseIntArray presenceMap = new SparseIntArray(100);

  /**
   * AVAILABLE for web ids reported online and 0 for those reported offline. It is emptied by
   * setAllOffline.
   */
  private HashMap<String, Integer> webIdPresence = new HashMap<String, Integer>();

  /**
   * The holder class is initialized by the JVM on the first getInstance call, which creates the
   * single instance once.
   */
  private static class InstanceHolder {
    private static final SyncUtil INSTANCE = new SyncUtil();
  }

  private SyncUtil() {
  }

  public static SyncUtil getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Restricts the query to rows of the current account type and username, and throws when no
   * username is set.
   */
  public static Uri getContactsUri() throws AccountLoggedOutException {
    String username = QikUtil.getUsername();
    if (QikUtil.isEmpty(username))
      throw new AccountLoggedOutException("username");

    String accountType = QikUtil.getAccountType();
    Uri contactsUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("account_type", accountType)
        .appendQueryParameter("account_name", username).build();
    return contactsUri;
  }

  public static void checkForInterrupts() throws InterruptedException,
      AccountLoggedOutException {
    // A zero-length sleep does not pause, but it throws InterruptedException if the thread has
    // been interrupted, so it serves as an interrupt check.
    Thread.sleep(0L);
    if (!QikUtil.isSignedIn())
      throw new AccountLoggedOutException("deviceId");
  }

  /**
   * Queries with no selection, so every row of the account, deleted ones included, gets status 0.
   * Clearing webIdPresence afterwards makes later SetActualStatus runs default to 0.
   */
  public void setAllOffline() {
    QLog.i(TAG, "Sending all contacts offline...");
    try {
      Cursor cursor = QikApp.context()
          .getContentResolver()
          .query(getContactsUri(), CollectionUtils.array(new String[] { "_id", "contact_id", "sync1", "sync2" }),
              null, null, null);

      QLog.d(TAG, "\t" + cursor.getCount() + " users will be sent offline");
      CollectionUtils.doMap(new SendOffline(), cursor);
      webIdPresence.clear();

    } catch (Throwable e) {
      QLog.e(TAG, "Unhandled exception", e);
    }
  }

  /**
   * Matches rows by sync1, but the status applied is looked up by the row's sync2 value in
   * webIdPresence.
   */
  public void setStatus(String qikId) {
    QLog.d(TAG, "Setting status for QikId=" + qikId);
    try {

      Cursor cursor = QikApp.context()
          .getContentResolver()
          .query(getContactsUri(),
              CollectionUtils.array(new String[] { "_id", "contact_id", "sync1", "sync2" }),
              CursorUtils.where("sync1").eq(qikId).and("deleted").eq("0").toString(), null,
              null);

      CollectionUtils.doMap(new SetActualStatus(), cursor);

    } catch (Throwable e) {
      QLog.e(TAG, "Unhandled exception", e);
    }
  }

  /**
   * Returns the sync3 column of the first matching non-deleted row, or null when there is no such
   * row or the query fails. The cursor is closed in every case.
   */
  public String getAvatarUrl(String qikId) {
    Cursor cursor = null;
    try {
      cursor = QikApp.context()
          .getContentResolver()
          .query(getContactsUri(),
              CollectionUtils.array(new String[] { "_id", "contact_id", "sync1", "sync2", "sync3" }),
              CursorUtils.where("sync1").eq(qikId).and("deleted").eq("0").toString(), null,
              null);
      if (cursor.moveToFirst()) {
        String url = cursor.getString(cursor.getColumnIndexOrThrow("sync3"));
        QLog.v(TAG, "Avatar URL for " + qikId + " is " + url);
        return url;
      }
      return null;
    } catch (Throwable e) {
      QLog.e(TAG, "Unhandled exception", e);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return null;
  }

  /**
   * The loop only logs the current presence map. The update itself covers the non-deleted rows
   * whose sync2 is in webIds.
   */
  public void setStatuses(HashSet<String> webIds) {
    try {
      QLog.d(TAG, "Setting statuses for webIds [" + CollectionUtils.str(", ", webIds) + "]");
      QLog
          .d(TAG,
              "\tPresence map contains info for the following contacts: ");
      for (String webId : webIdPresence.keySet()) {
        QLog.d(TAG, "\t\t" + webId + " : "
            + webIdPresence.get(webId));
      }

      Cursor cursor = QikApp
          .context()
          .getContentResolver()
          .query(getContactsUri(),
              CollectionUtils.array(new String[] { "_id", "contact_id", "sync1", "sync2" }),
              CursorUtils.where("sync2").in(webIds).and("deleted").eq("0").toString(),
              null, null);

      QLog.d(TAG, "\t" + cursor.getCount()
          + " contacts will be updated");
      CollectionUtils.doMap(new SetActualStatus(), cursor);
    } catch (Throwable e) {
      QLog.e(TAG, "Unhandled exception", e);
    }
  }

  public void registerNewStatuses(final HashSet<String> online,
      final HashSet<String> offline) {
    try {
      QLog.v(TAG, "Registering new statuses...");

      final ContentResolver resolver = QikApp.context()
          .getContentResolver();

      QLog.v(TAG, "\tWent online:");
      for (String user : online) {
        // A web id present in both sets ends up as 0, because the offline loop runs second.
        webIdPresence.put(user, Presence.AVAILABLE);
        QLog.d(TAG, "\t\t" + user);
      }
      if (online.isEmpty()) {
        QLog.i(TAG, "\t\tNone");
      }

      QLog.v(TAG, "\tWent offline:");
      for (String user : offline) {
        webIdPresence.put(user, 0);
        QLog.v(TAG, "\t\t" + user);
      }
      if (offline.isEmpty()) {
        QLog.v(TAG, "\t\tNone");
      }

      Cursor cursor = resolver.query(getContactsUri(),
          CollectionUtils.array(new String[] { "_id", "contact_id", "sync1", "sync2" }), CursorUtils.where("deleted")
              .eq("0").toString(), null, null);

      QLog.d(TAG, "\tThere are " + cursor.getCount()
          + " Qik accounts");

      CollectionUtils.doMap(new PresenceLogic() {
        public void apply(Cursor cursor) {
          // Column 3 is sync2 and column 1 is contact_id, following the projection order _id,
          // contact_id, sync1, sync2.
          String userId = cursor.getString(3);
          int rawId = cursor.getInt(1);
          int status = -1;

          // The same precedence as the map holds here: offline is checked last, so a user in both
          // sets gets 0.
          if (online.contains(userId))
            status = Presence.AVAILABLE;
          if (offline.contains(userId))
            status = 0;

          // Rows whose web id is in neither set keep -1 and are left untouched.
          if (status > -1) {
            QLog.d(TAG, "\tUpdating status for WebId="
                + userId + " : " + status);
            updateContactStatus(cursor.getLong(0), rawId,
                status);
          }
        }
      }, cursor);
    } catch (Throwable e) {
      QLog.e(TAG, "Unhandled exception", e);
    }
  }

  /**
   * SparseIntArray.get returns 0 for a missing key, so a contact that was never updated reads as
   * 0, the same as offline.
   */
  public Integer getPresence(int contactId) {
    return presenceMap.get(contactId);
  }

  /**
   * Marks every row it sees as status 0, without consulting webIdPresence.
   */
  private class SendOffline extends PresenceLogic {

    @Override
    public void apply(Cursor cursor) {
      Long rawId = cursor.getLong(0);
      int contactId = cursor.getInt(1);
      updateContactStatus(rawId, contactId, 0);
    }

  }

  private class SetActualStatus extends PresenceLogic {
    @Override
    public void apply(Cursor cursor) {
      Long rawId = cursor.getLong(0);
      int contactId = cursor.getInt(1);
      String userId = cursor.getString(3);
      int status = 0;
      // Web ids without an entry get 0, so they are shown offline.
      if (webIdPresence.containsKey(userId)) {
        status = webIdPresence.get(userId);
      }

      QLog.v(TAG, "setStatuses() | Setting statuses for contactId ["
          + userId + "]: " + status);
      updateContactStatus(rawId, contactId, status);
    }
  }

  /**
   * Each instance owns its own operation list and pending map, so every public call builds a fresh
   * instance and one batch.
   */
  private abstract class PresenceLogic extends CollectionUtils.Procedure<Cursor> {
    ContentResolver contentResolver = QikApp.context()
        .getContentResolver();

    ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

    SparseIntArray pendingPresence = new SparseIntArray();

    /**
     * Records the status as pending for contactId, and queues insert operations keyed by the raw
     * contact id statusUpdateId.
     */
    public void updateContactStatus(long statusUpdateId, int contactId,
        int status) {
      pendingPresence.put(contactId, status);
      updateContactStatus(operationList, statusUpdateId, status);
    }

    private void updateContactStatus(
        ArrayList<ContentProviderOperation> operationList, long statusUpdateId,
        int status) {

      ContentResolver resolver = QikApp.context()
          .getContentResolver();

      // The entity path of a raw contact returns its data rows joined to it, which is what
      // provides data_id and mimetype.
      Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(
          ContactsContract.RawContacts.CONTENT_URI, statusUpdateId),
          "entity");

      Cursor c = null;
      try {
        c = resolver.query(
            uri,
            new String[] { "sourceid", "data_id", "mimetype", "data1" },
            null, null, null);

        if (c.moveToFirst()) {
          do {
            String mimeType = c.getString(2);

            // Only IM data rows with a data id get a StatusUpdates insert. A raw contact with no
            // IM row changes nothing in the provider, but its status is still recorded as pending.
            if (!c.isNull(1)
                && mimeType.equals("vnd.android.cursor.item/im")) {
              ContentProviderOperation.Builder op = ContentProviderOperation
                  .newInsert(ContactsContract.StatusUpdates.CONTENT_URI);
              op.withValue("presence_data_id", c.getLong(1));
              op.withValue("mode", status);
              op
                  .withValue("protocol", -1)
                  .withValue("custom_protocol",
                      "com.obnetra.android.protocol")
                  .withValue("im_handle", c.getString(3))
                  .withValue("status_res_package",
                      QikApp.context().getPackageName())
                  .withYieldAllowed(true);
              operationList.add(op.build());
            }

          } while (c.moveToNext());
        }

      } finally {
        if (c != null)
          c.close();
      }
    }

    @Override
    public abstract void apply(Cursor cursor);

    public void postProcess() {
      QLog.d(TAG, "Executing update batch. It contains "
          + operationList.size() + " items");
      // An empty batch skips applyBatch, and the pending statuses are still copied into
      // presenceMap.
      if (!operationList.isEmpty()) {
        try {
          contentResolver.applyBatch(ContactsContract.AUTHORITY,
              operationList);
        } catch (RemoteException e) {
          e.printStackTrace();
          // Returning here skips the copy below, so presenceMap keeps its previous values when the
          // batch fails.
          return;
        } catch (OperationApplicationException e) {
          e.printStackTrace();
          return;
        }
      }
      // For example, a batch with pending entries 42→AVAILABLE and 57→0 leaves presenceMap
      // returning those values for contacts 42 and 57.
      for (int i = 0; i < pendingPresence.size(); i++) {
        presenceMap.put(pendingPresence.keyAt(i), pendingPresence.valueAt(i));
      }
    }
  }
}
