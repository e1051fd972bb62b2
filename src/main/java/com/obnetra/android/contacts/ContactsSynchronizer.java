/*
 * Matches the device's phone numbers and email addresses against a web contacts service and writes
 * the matched users back into the platform contacts provider as raw contacts of the app's account.
 * performSync(Account) drives a state machine that reads the phone book, asks the server, writes
 * the results and finishes. Each state is run by a process method whose true result advances to
 * the next state and whose false result ends the run. Other threads steer the loop by posting an
 * action through ContactsSyncSimpleActionQueue and interrupting the sync thread. Intermediate
 * results are kept in pStore under keys such as ".readingACDB", ".requestingSrv", ".writingACDB"
 * and ".pause", so later states, and later runs that find them again, can reuse them. Progress is
 * posted to a Handler that turns it into broadcasts.
 */
package com.obnetra.android.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.obnetra.android.database.DB;
import com.obnetra.android.network.contacts.IdPhonePair;
import com.obnetra.android.network.contacts.QikContact;
import com.obnetra.android.network.contacts.QikContactListMeta;
import com.obnetra.android.network.contacts.QikUser;
import com.obnetra.android.network.contacts.WebContacts;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CursorUtils;
import com.obnetra.android.utilities.NumberUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPrefferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instance fields other than the queue's volatile ones carry no synchronization. Only
 * triggerActionFromExtern is built to be called from a thread other than the one running
 * performSync.
 */
public class ContactsSynchronizer implements QikContactsConstants {

    static private final String TAG = "ContactsSync";
    
    /**
     * Hands one action at a time from outside threads to the sync thread. The writer stores the
     * action and bumps a counter. The reader compares that counter with the last value it
     * consumed, so it sees each new action once. When several actions arrive before it reads, only
     * the latest survives.
     */
    public static class ContactsSyncSimpleActionQueue
    {
        private volatile SyncAction pActionExternWriteOnly = null;
        /**
         * Counts external triggers. The reader treats any difference from its own copy as a new
         * action.
         */
        private volatile int pMagicExternWriteOnly = 0;
        /**
         * Last counter value the sync thread consumed. Only getActionFromExtern writes it, so it
         * needs no volatile.
         */
        private int pMagicInternWriteOnly = 0;
        private Thread syncThread = null;
    
        public ContactsSyncSimpleActionQueue(Thread thread) {
            syncThread =  thread;
        }
    
        /**
         * Runs on a thread other than the sync thread; the assert checks this when assertions are
         * enabled. The action is written before the counter, and the reader reads the counter
         * first, so a reader that sees the new count also sees the action. The interrupt wakes the
         * sync thread out of a sleep or an interruptible check, and it reads the action in its
         * InterruptedException handler.
         */
        public void triggerActionFromExtern (SyncAction action) {
    
            Thread myThread = Thread.currentThread();
            assert(!myThread.equals(syncThread));
    
            pActionExternWriteOnly = action;
            pMagicExternWriteOnly++;
    
            if(syncThread != null) {
                syncThread.interrupt();
            }
        }
    
        /**
         * Called on the sync thread after an interruption. Returns the pending action if the
         * counter moved since the last read, and CSA_STOP otherwise. An interrupt that did not
         * come from triggerActionFromExtern therefore sends the machine to CSS_WAITING_FOR_START.
         */
        public SyncAction getActionFromExtern () {
    
            Thread myThread = Thread.currentThread();
            assert(myThread.equals(syncThread));
    
            if(pMagicInternWriteOnly != pMagicExternWriteOnly) {
                pMagicInternWriteOnly = pMagicExternWriteOnly;
                return pActionExternWriteOnly;
    
            } else {
                return SyncAction.CSA_STOP;
            }
        }
    
    }; // end of class ContactsSyncSimpleActionQueue

    /**
     * Cache mapping each data row id to its raw contact id. getIdsRaw fills it on first use, and
     * it is kept for the life of this object.
     */
    private Map<String, String> idsRaw = null;

    /**
     * Built by the main constructor around the sync thread. It is the only path by which
     * triggerActionFromExtern reaches the running loop.
     */
    ContactsSyncSimpleActionQueue stateMachineQueue = null;
    /**
     * Carries results between states: the phones read from the book, the contacts resolved by the
     * server, the next contact index to write, and the saved pause pair.
     */
    protected PersistentStore pStore = new PersistentStore();
    protected ContentResolver contentResolver;

    /**
     * Last per-state progress passed to setProgress. The steps use values from 0 to 100.
     */
    private  int pProgressPerState = 0;
    /**
     * Overall progress derived from pState and the per-state value.
     */
    private  int pProgressOverall = 0;
    /**
     * Overall value last broadcast. It holds back broadcasts for tiny changes.
     */
    private int pProgressOverallBroadcasted = 0;
    /**
     * Current state of the machine. performSync sets it from the saved pause pair, or to
     * CSS_READING_ACDB when there is none.
     */
    private  SyncState pState = SyncState.CSS_INITIAL;
    /**
     * State to return to on CSA_CONTINUE after a pause. getNextState sets it on CSA_PAUSE, and
     * performSync restores it from the pause pair.
     */
    private SyncState pOldState = SyncState.CSS_INITIAL;
    /**
     * Account whose raw contacts are read and written. performSync sets it; otherwise getAccount
     * looks it up lazily.
     */
    private Account pAccount = null;

    /**
     * Receives each contact the user deleted in the phone book, before dropDeletedContacts removes
     * its raw rows.
     */
    private final ISynchronizationConfig syncConfig;

    /**
     * A broadcast is sent only when overall progress moves by strictly more than this many points,
     * unless it is forced. With 1, a step from 34 to 35 is held back but a step from 34 to 36 is
     * sent.
     */
    public int BROADCAST_MIN_PROGRESS_CHANGE = 1;

    /**
     * When set, processServerContactsMatch contacts the server even if the hash is unchanged or
     * resolved contacts are cached.
     */
    private boolean pForceUpdate = false;

    //here is an controversial situation, in initial state we don't know
    //anything about others
    private final Collection<String> localContacts = new HashSet<String>();

    /**
     * The Handler is created with no Looper argument, so it binds to the Looper of the
     * constructing thread, and broadcasts are sent from there. arg1 carries overall progress and
     * arg2 per-state progress. Completion at 100 goes out as a sticky broadcast, so a receiver
     * registered later still sees it. With a null intent no handler exists, and postProgress only
     * logs.
     */
    public ContactsSynchronizer(final Context context, ISynchronizationConfig config,
                                Thread thread, final String intent)
    {
        this.contentResolver = context.getContentResolver();
        this.syncConfig = config;
        if (intent != null) {
            syncThreadReporter = new Handler() {
                public void handleMessage(Message msg)
                {
                    Intent broadcastIntent = new Intent(intent);
                    broadcastIntent.putExtra("progress", msg.arg1);
                    broadcastIntent.putExtra("progressPerState", msg.arg2);

                    if (msg.arg1 == 100) {
                        context.sendStickyBroadcast(broadcastIntent);
                    } else {
                        context.sendBroadcast(broadcastIntent);
                    }
                }
            };
        } else {
            syncThreadReporter = null;
        }

        stateMachineQueue = new ContactsSyncSimpleActionQueue (thread);
    }

    /**
     * A synchronizer without progress broadcasts, which records the app's contacts that the user
     * deleted in the app's database.
     */
    public ContactsSynchronizer(Context context) {
        this(context, new ISynchronizationConfig() {
            public void markAsDeleted(QikName qikName) {
                DB.getInstance().markContactAs(qikName.getQikName(), true);
            }
        }, null, null);
    }

    /**
     * Asks the platform to schedule a sync on the contacts authority for the first account of the
     * app's account type. With no such account nothing is requested. The sync itself runs later,
     * outside this call.
     */
    public static void performSync(Context context) {

        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        Account[] accounts = accountManager.getAccountsByType(QikUtil.getAccountType());

        if (accounts.length > 0) {

            ContentResolver.requestSync(accounts[0], /* an account */
                    ContactsContract.AUTHORITY, /* authority */
                    new Bundle());
        }
    }

    /**
     * Finds raw contacts of this account that the provider has flagged DELETED=1, which is how a
     * deletion the user made in the phone book shows up to a sync adapter. Each one's SYNC1 name
     * goes to syncConfig.markAsDeleted. The second step deletes the same rows with
     * CALLER_IS_SYNCADAPTER set, which makes the provider remove them for good instead of flagging
     * them again. Marking must come first, because after the delete the names can no longer be
     * queried.
     */
    private void dropDeletedContacts(final Account account) {

        Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI,
                CollectionUtils.array(RawContacts.SYNC1),
                CursorUtils.where(RawContacts.DELETED).eq("1").and(RawContacts.ACCOUNT_NAME)
                .eq(account.name).and(RawContacts.ACCOUNT_TYPE)
                .eq(account.type).toString(),
                null, null);

        CollectionUtils.doMap(new CollectionUtils.Procedure<Cursor>() {
            @Override
            public void apply(Cursor cursor) {
                // SYNC1 holds the lowercased name that prepareAddContactOperation stored.
                QikName qikName = QikName.fromString(cursor.getString(0));

                syncConfig.markAsDeleted(qikName);
            }
        }, cursor);

        Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                                    ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
       contentResolver.delete(rawContactUri,
                 CursorUtils.where(RawContacts.DELETED).eq("1")
                        .and(RawContacts.ACCOUNT_NAME).eq(account.name)
                        .and(RawContacts.ACCOUNT_TYPE).eq(account.type)
                        .toString(),
                null);
    }
    //public function to set command to the ContactsSyncronizer from outside of the sync thread
    public void triggerActionFromExtern(SyncAction action) {
        assert ( stateMachineQueue != null);
        stateMachineQueue.triggerActionFromExtern(action);
    }

    /**
     * Read by processServerContactsMatch. performSync(Account, boolean) sets it on every call, so
     * the value does not carry over between such calls.
     */
    public  void setForceUpdate( boolean aForceUpdate ) {
        pForceUpdate = aForceUpdate;
    }

    public boolean getForceUpdate() {
        return pForceUpdate;
    }

    //raw states ID to already defined states (FINITE state machine implementation)
    private SyncState getNextState(SyncAction action, SyncState currState) {

        // Maps an action and the current state to the next state. A null action yields null, which
        // performSync treats as the end of the run. CSA_PAUSE from any state records that state in
        // pOldState and moves to CSS_WAITING_FOR_RESUME, and CSA_STOP moves to
        // CSS_WAITING_FOR_START. Other actions go through the table below: CSA_START restarts at
        // reading the book, and CSA_GOTO_NEXT walks from reading to requesting, writing, finishing
        // and then waiting for start.
        boolean isStateMachineProblem = false;
        // A null current state is treated as CSS_INITIAL.
        SyncState fromState = (currState == null) ? SyncState.CSS_INITIAL : currState;
        SyncState newState = fromState;
        if(null == action) {
            newState = null;
        } else if( action.equals(SyncAction.CSA_PAUSE) ) {
            // Saves where the machine was, so CSA_CONTINUE from CSS_WAITING_FOR_RESUME can return
            // there.
            pOldState = newState;
            newState = SyncState.CSS_WAITING_FOR_RESUME;

        } else if( action.equals(SyncAction.CSA_STOP) ) {
            newState = SyncState.CSS_WAITING_FOR_START;

        } else {
            //switch case by state - almost like finite set machine implementation
            switch (fromState) {
                // From CSS_INITIAL only CSA_START leaves the state. CSA_GOTO_NEXT keeps it.
                case CSS_INITIAL:
                    switch (action) {
                        case CSA_CONTINUE:
                            //no changes in state, just continue
                            break;
                        case CSA_START:
                            newState = SyncState.CSS_READING_ACDB;
                            break;
                        case CSA_GOTO_NEXT:
                            //no changes in state, just continue
                            break;
                        default:
                            isStateMachineProblem = true;
                    }
                    break;

                // Both CSA_START and CSA_GOTO_NEXT begin a new pass at reading the book.
                case CSS_WAITING_FOR_START:
                    switch (action) {
                        case CSA_CONTINUE:
                            //no changes in state, just continue
                            break;
                        case CSA_START:
                            newState = SyncState.CSS_READING_ACDB;
                            break;
                        case CSA_GOTO_NEXT:
                            newState = SyncState.CSS_READING_ACDB;
                            break;
                        default:
                            isStateMachineProblem = true;
                    }
                    break;

                // CSA_START keeps the state here, since reading the book is already where a start
                // leads.
                case CSS_READING_ACDB:
                    switch (action) {
                        case CSA_CONTINUE:
                            //no changes in state, just continue
                            break;
                        case CSA_START:
                            //nothing to change
                            break;
                        case CSA_GOTO_NEXT:
                            newState = SyncState.CSS_REQUESTING_SRV;
                            break;
                        default:
                            isStateMachineProblem = true;
                    }
                    break;

                // CSA_CONTINUE returns to the state saved at the pause. For example, a pause taken
                // in CSS_WRITING_ACDB resumes writing, where the index in ".writingACDB" lets it
                // skip contacts already written.
                case CSS_WAITING_FOR_RESUME:
                    switch (action) {
                        case CSA_CONTINUE:

                            newState = pOldState;
                            break;
                        case CSA_START:
                            newState = SyncState.CSS_READING_ACDB;
                            break;
                        case CSA_GOTO_NEXT:
                            //no changes in state, just continue
                            break;
                        default:
                            isStateMachineProblem = true;
                    }
                    break;

                case CSS_REQUESTING_SRV:
                    switch (action) {
                        case CSA_CONTINUE:
                            //no changes in state, just continue
                            break;
                        case CSA_START:
                            newState = SyncState.CSS_READING_ACDB;
                            break;
                        case CSA_GOTO_NEXT:
                            newState = SyncState.CSS_WRITING_ACDB;
                            break;
                        default:
                            isStateMachineProblem = true;
                    }
                    break;

                case CSS_WRITING_ACDB:
                    switch (action) {
                        case CSA_CONTINUE:
                            //no changes in state, just continue
                            break;
                        case CSA_START:
                            newState = SyncState.CSS_READING_ACDB;
                            break;
                        case CSA_GOTO_NEXT:
                            newState = SyncState.CSS_FINISHING;
                            break;
                        default:
                            isStateMachineProblem = true;
                    }
                    break;

                // Finishing hands over to CSS_WAITING_FOR_START, whose step clears the store and
                // ends the run.
                case CSS_FINISHING:
                    switch (action) {
                        case CSA_CONTINUE:
                            //no changes in state, just continue
                            break;
                        case CSA_START:
                            newState = SyncState.CSS_READING_ACDB;
                            break;
                        case CSA_GOTO_NEXT:
                            newState = SyncState.CSS_WAITING_FOR_START;
                            break;
                        default:
                            isStateMachineProblem= true;
                    }
                    break;

                default:
                    //unknown state: keep it and report the problem
                    isStateMachineProblem = true;
                    break;

            } // end of mState switch for CSA_GOTO_NEXT
        } // end of action check

        // Any unlisted action for a state is logged and then fails through junit's assertTrue.
        // That call throws an AssertionFailedError whether or not Java assertions are enabled. As
        // an Error, it is not caught by the loop in performSync.
        if ( isStateMachineProblem) {
           QLog.d(TAG,"ContactsSyncStateMachine: unhandled x-mission " +
                    "in StateMachine \n\t currState[" + fromState + "] \n\t newAction[" + action + "] ");
            //reply on Assert trow to catch errors in users log
            junit.framework.Assert.assertTrue("unhandled x-mission in StateMachine", false);
        }
        return newState;
    } // end of getNextState

    /**
     * Turns per-state progress into overall progress by giving each state up to CSS_FINISHING an
     * equal slice: (ordinal*100 + progress) / (ordinal of CSS_FINISHING + 1), in integer
     * arithmetic. If CSS_FINISHING had ordinal 6, ordinal 2 at 50 would give (200+50)/7 = 35.
     * States ordered after CSS_FINISHING report 100.
     */
    public void setProgress(int progress, boolean needToSend) {

        int finalProgress;

        if( pState.ordinal() <= SyncState.CSS_FINISHING.ordinal() ) {
            finalProgress = (pState.ordinal() * 100 + progress) /
                    ( SyncState.CSS_FINISHING.ordinal() + 1 );
        } else {
            finalProgress = 100;
        }

        boolean isDelta = (Math.abs(pProgressOverallBroadcasted - finalProgress) > BROADCAST_MIN_PROGRESS_CHANGE);
        boolean needBCastBasedOnDelta = isDelta;


        //do we need to broadcast this update?
        if( needBCastBasedOnDelta || needToSend) {
            // The reference point moves only when a broadcast happens, so small steps add up until
            // their total exceeds the threshold.
            pProgressOverallBroadcasted = finalProgress;
        }

        pProgressPerState = progress;
        pProgressOverall = finalProgress;

        if( needBCastBasedOnDelta || needToSend) {
            postProgress();
        }
        QLog.d(TAG, "setProgress: perItemProgress = " + progress +   ", pState = " + pState + ", overallProgress = " + finalProgress +
                ", needBCast = " + needBCastBasedOnDelta + ", forceBCast = " + needToSend);
    }

    //sends the current progress to the reporter handler, if there is one
    private void postProgress() {
        // The message object is the current state. The handler built in the constructor reads only
        // arg1 and arg2.
        if (syncThreadReporter != null)
            syncThreadReporter.sendMessage(syncThreadReporter.obtainMessage(1, pProgressOverall, pProgressPerState, pState));
        else
        {
            QLog.e(TAG, "syncThreadReporter is null!!!");
        }
    }

    public int getProgressOverall() {
        QLog.d(TAG,"Contacts sync getProgress: " + pProgressOverall);
        return pProgressOverall;
    }

    public int getProgress() {
        QLog.d(TAG,"Contacts sync getProgress: " + pProgressPerState);
        return pProgressPerState;
    }

    /**
     * Null when the synchronizer was built without a broadcast action.
     */
    private final Handler syncThreadReporter;

    public void setState(SyncState newState) {
        setState (newState, 0);
    }

    /**
     * Does nothing when the state does not change. Otherwise it records pause information in
     * pStore, switches pState and forces a progress post. Entering CSS_WAITING_FOR_RESUME saves
     * the pair (CSS_WAITING_FOR_RESUME, pOldState), and leaving it saves (CSS_INITIAL,
     * CSS_INITIAL). performSync reads this pair back as its start state and old state. A move to
     * CSS_FINISHING never touches the pair, so the exit path keeps whatever pause record exists.
     */
    public void setState(SyncState newState, int progress) {

        boolean isStateTransaction = !newState.equals(pState);

        if (isStateTransaction) {

            //save the state of SM
            if(!SyncState.CSS_FINISHING.equals(newState)) {
                if( SyncState.CSS_WAITING_FOR_RESUME.equals(pState) ) {
                    CollectionUtils.Pair<Integer, Integer> statesSM = new CollectionUtils.Pair<Integer, Integer>(SyncState.CSS_INITIAL.ordinal(), SyncState.CSS_INITIAL.ordinal());
                    pStore.setParameter(".pause", statesSM);

                } else if( SyncState.CSS_WAITING_FOR_RESUME.equals(newState) ) {
                   CollectionUtils.Pair<Integer, Integer> statesSM = new CollectionUtils.Pair<Integer, Integer>(newState.ordinal(), pOldState.ordinal());
                   pStore.setParameter(".pause", statesSM);

                }
            }

            //new State (if state new - provide send)
            QLog.w(TAG,"Going to " + SyncState.class.getSimpleName() + "#" + newState.name());
            // pState must change before setProgress, so the overall value is computed for the new
            // state. The forced post makes every state change visible even below the delta
            // threshold.
            pState = newState;

            setProgress(progress, true);
            postProgress();
        }
    }

   protected Map<String,String> getIdsRaw() {
       return getIdsRaw(null);
   }

    /**
     * Builds the cache on the first call from a contacts cursor. A cursor passed in is read but
     * left open for its owner; when none is passed, one is opened with getContactsCursor and
     * closed here. Later calls return the cached map whatever cursor they pass, so rows added to
     * the book afterwards are not in it.
     */
    private Map<String,String> getIdsRaw(Cursor cursor0) {

        if(idsRaw == null) {

            boolean doClose = cursor0 == null;

            Cursor cursor = cursor0;

            try {
                if (doClose) {
                    cursor = getContactsCursor(contentResolver);
                }
                idsRaw = CollectionUtils.toMap(CollectionUtils.mapCursor(extractIdAndRaw).apply(cursor));
            } finally {
                if (cursor != null && doClose) {
                    cursor.close();
                }
            }
        }
        return idsRaw;
    }


    private void setAccount(Account aAccount) {
        pAccount = aAccount;
    }

    /**
     * Falls back to the account manager's lookup when performSync has not set an account.
     */
    private Account getAccount() {

        if (pAccount == null) {
            //get Qik account if it wasn't set externally
            pAccount = AuthUtil.getAccountManager().getQikAccount();
        }
        return pAccount;
    }

    /**
     * Reads one row of getContactsCursor: column 0 is the data _ID, 1 is DATA1 (number, address or
     * user name), 4 is the MIME type and 5 is DATA6, the custom protocol. Nulls become empty
     * strings. Phone and email rows are recognised by MIME type and the app's IM rows by the
     * protocol string; any other row maps to null. Thread.yield lets other threads run during long
     * cursor walks.
     */
    static private final CollectionUtils.Function<Cursor, IdPhonePair> extractIdAndPhone =
            new CollectionUtils.Function<Cursor, IdPhonePair>() {
                public IdPhonePair apply(Cursor c) {
                    Thread.yield();

                    String id = c.isNull(0) ? "" : c.getString(0);
                    String phone = c.isNull(1) ? "" : c.getString(1);

                    String mimeType = c.isNull(4) ? "" : c.getString(4);
                    String protocol = c.isNull(5) ? "" : c.getString(5);

                    if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                        return IdPhonePair.createPhoneNumber(id, phone);
                    } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                        return IdPhonePair.createEmail(id, phone);
                    } else if (protocol.equals("com.obnetra.android.protocol")) {
                        return IdPhonePair.createUserName(id, phone);
                    } else {
                        return null;
                    }
                }
            };

    /**
     * Pairs the data _ID with column 6, RAW_CONTACT_ID. This lets a server result keyed by data id
     * be tied to the raw contact that owns that number or address.
     */
    static private final CollectionUtils.Function<Cursor, CollectionUtils.StringPair> extractIdAndRaw =
        new CollectionUtils.Function<Cursor, CollectionUtils.StringPair>() {
            public CollectionUtils.StringPair apply(Cursor c) {
                Thread.yield();

                String id = c.isNull(0) ? "" : c.getString(0);
                String raw = c.isNull(6) ? "" : c.getString(6);

                return new CollectionUtils.StringPair(id, raw);
            }
        };

    /**
     * Keeps only the first pair for each value, in input order. Because getContactsCursor sorts by
     * _ID, the lowest data id wins: if ids 5 and 9 hold the same number, only id 5 remains. A
     * number shared by several contacts is thus sent and hashed once.
     */
    static private final CollectionUtils.Filter<IdPhonePair> removeDuplicatePhones =
            new CollectionUtils.Filter<IdPhonePair>() {
                public List<IdPhonePair> apply(List<IdPhonePair> input) {
                    Set<String> seenPhones = CollectionUtils.newSet();
                    List<IdPhonePair> result = CollectionUtils.newList();

                    for (IdPhonePair pair : input) {
                        String phone = pair.second();

                        if (seenPhones.contains(phone)) {
                            continue;
                        }
                        result.add(pair);
                        seenPhones.add(phone);
                    }
                    return result;
            }
    };

    /**
     * Returns (id, value) pairs for every phone, email and app IM row the cursor selects,
     * deduplicated by value. The cursor is closed in finally even if mapping throws.
     */
    public List<IdPhonePair> getPhonesFromACDB() {

        Cursor contacts = null;

        try {
            QLog.i(TAG, "Quering contacts DB for phones/emails...");
            contacts = getContactsCursor(contentResolver);
            QLog.d(TAG, "Query is successful. There are " + contacts.getCount() + " phones/emails in the DB");
            QLog.i(TAG, "Creating map of DataIds and phone numbers...");
            return CollectionUtils.mapCursor(extractIdAndPhone).then(
                    removeDuplicatePhones).apply(contacts);

        } finally {
            if (contacts != null) {
                contacts.close();
            }
        }
    }

    /**
     *gets local contacts IDs, ids are form lower case form on the server
     */
    protected boolean processReadingContactBook() throws InterruptedException, AccountLoggedOutException {

        setProgress(20, false);
        SyncUtil.checkForInterrupts();

        boolean res = false;

        Account account = getAccount();


        QLog.d(TAG, "Contacts synchronization has started. Account = " + account.toString());

        QLog.i(TAG, "Dropping deleted contacts...");
        // Deleted rows are removed first, so getLocalContacts and the phone list see only contacts
        // still present.
        dropDeletedContacts(account);

        SyncUtil.checkForInterrupts();

        setProgress(40, false);
        // Fills localContacts, which processWritingContactBook uses to choose between updating and
        // inserting.
        getLocalContacts(account);

        SyncUtil.checkForInterrupts();

        setProgress(60, false);
        List<IdPhonePair> phones = getPhonesFromACDB();
        QLog.v(TAG, "processReadingContactBook: reading phones from contact book: " + ((phones == null) ? "NULL" : "" + phones.size()));

        setProgress(80, false);
        // The store is cleared before the new list goes in, so the later states start from this
        // read rather than from values left by an earlier pass.
        pStore.clearCache();
        if( phones != null ) {
            pStore.setParameter(".readingACDB", phones);
            QLog.v(TAG, "processReadingContactBook: saving phones: " + phones.size());

        }

        setProgress(100, false);
        res = true;

        return res;
    }

    /**
     * Gets the server's matches for the phone book, reusing earlier results where possible. A hash
     * of the (id, value) map is compared with the hash saved after the last write. Cached resolved
     * contacts are reused unless a forced update is set. Without a cache, an unchanged hash skips
     * the server and returns true; otherwise the list is uploaded and the matches are fetched and
     * cached. A false result ends the run.
     */
    protected boolean processServerContactsMatch() throws InterruptedException, AccountLoggedOutException {

        QLog.d(TAG, "processServerContactsMatch()");

        boolean res = false;

        SyncUtil.checkForInterrupts();

        List<IdPhonePair> phones;
        phones = (List<IdPhonePair>)pStore.getParameter(".readingACDB");

        QLog.v(TAG, "processServerContactsMatch: restoring saved phones: " + ((phones == null) ? "NULL" : "" + phones.size()));

        // The list is reread from the book when the store has none, for example when a resumed run
        // enters this state without passing through reading.
        if(phones == null) {
            phones = getPhonesFromACDB();
        }
        Map<String, String> phonesForHash = CollectionUtils.toMap(phones);

        List<QikContact> resolvedContacts = (ArrayList<QikContact>) pStore.getParameter(".requestingSrv");
        QLog.v(TAG, "processServerContactsMatch: restoring saved resolvedContacts: " + ((resolvedContacts == null) ? "NULL" : "" + resolvedContacts.size()));

        QLog.i(TAG, "Calculating the hash code...");
        int newHashCode = mapHash(phonesForHash);
        QLog.i(TAG, "New hash code = " + newHashCode);

        int oldHashCode = QikUtil.getContactsHash();
        QLog.i(TAG, "Old hash code = " + oldHashCode);

        SyncUtil.checkForInterrupts();

        if( (resolvedContacts == null) || pForceUpdate ) {

            if (newHashCode != oldHashCode || pForceUpdate) {

                try {
                    QLog.i(TAG, "Hash code has changed, perfoming sync... (force = " + pForceUpdate + ")");
                    QLog.d(TAG, "Synchronization has started");

                    WebContacts wc = new WebContacts(Web.contacts());

                    setProgress(20, false);

                    SyncUtil.checkForInterrupts();

                    int ret = 0;

                    QikContactListMeta meta = QikContactListMeta.createEmpty();

                    // index fills meta with the server's current list. A false result means no
                    // list was found, and the run ends.
                    if(wc.index(meta)) {

                        // NumberUtils.toInt is given -1 as its default, so with that default the
                        // first upload uses version 0. A server version "7" is uploaded as 8.
                        int remoteVersion = NumberUtils.toInt(meta.version, -1);
                        QLog.i(TAG, "\tWeb Contact List id = " + remoteVersion);

                        remoteVersion += 1;
                        QLog.i(TAG, "\tNew Web Contact List id = " + remoteVersion);

                        QLog.i(TAG, "\tSending contacts to server...");
                        setProgress(40, false);

                        // A return of 0 means the upload was accepted and meta describes the new
                        // list.
                        ret = wc.create(remoteVersion, phones, meta);
                        setProgress(50, false);

                        if(ret == 0) {
                            //we are done
                        } else {
                            QLog.d(TAG, "\tWeb Contact List wasn't updated or no meta was returned ret=" + ret);

                            // A 503 ends the run and clears the cache, dropping the phone list the
                            // reading state saved.
                            if(ret == 503)   {
                                QLog.i(TAG, "\tServer not ready, stop synchronization");
                                pStore.clearCache();
                                return false;
                            }
                            //we lost - let's index again to discover what's wrong
                            if(!wc.index(meta)) {
                                QLog.i(TAG, "\tWeb Contact List not found, stop synchronization");
                                return false;
                            }
                        }

                        SyncUtil.checkForInterrupts();

                        QLog.i(TAG, "\tGetting resolved contacts...");
                        setProgress(60, false);

                        // meta.id names the list whose matches are fetched.
                        resolvedContacts =  wc.show(meta.id);
                        setProgress(85, false);

                        QLog.d(TAG, "\tFollowing contacts have been resolved:");
                        for (QikContact user : resolvedContacts) {
                            QLog.v(TAG, "\t\t" + user.user.username +
                                    " : " + user.user.id + " : " + user.clientId);
                        }

                        setProgress(95, false);

                        //to support such use case:
                        //Suppose server receive our contacts (resolvedContacts is empty),
                        //if we will close the app now there will be doubling of data
                        //because our qik contact's ids aren't stored in our ContactBook :(
                        pStore.setParameter(".requestingSrv", resolvedContacts);

                        setProgress(100, false);
                        res = true;
                    } else {
                        QLog.i(TAG, "\tWeb Contact List not found");
                        res = false;
                    }

                } catch (IOException e) {
                    QLog.e(TAG, "Contacts Synchronization failed", e);
                    res = false;
                }

            } else {
                // Hash unchanged and nothing cached: the step succeeds with resolvedContacts still
                // null. processWritingContactBook then clears the cache and returns.
                res = true;
            }
        } else {

            // Reusing the cached list avoids a second upload when the machine comes back to this
            // state, for instance after a pause.
            QLog.d(TAG, "\tFollowing contacts have already been in the pers. store: ");

            QLog.v(TAG, "\t\t# \t| user.username \t| user.id \t| clientId(phone/email/qik record id)" );
            int i = 0;
            for (QikContact contact : resolvedContacts ) {
                i++;

                QLog.v(TAG, "\t\t" + i + " \t| " + contact.user.username +
                        " \t| " + contact.user.id + " \t| " + contact.clientId);

            }
            res = true;
       }
        return res;
    }

    /**
     * Writes the server's matches into the phone book in batches. On a pass that starts at index
     * 0, it first deletes this account's raw contacts whose name the server no longer returns. It
     * then refreshes web id and thumbnail for names already present and inserts new raw contacts
     * for the others. It flushes every 20 contacts and saves the next index, so a resumed run
     * skips contacts already written. Finally it sets statuses for all web ids and stores a fresh
     * phone-book hash. It returns false only when a batch fails.
     */
    protected boolean processWritingContactBook() throws InterruptedException, AccountLoggedOutException {

        QLog.d(TAG, "processWritingContactBook()");
        SyncUtil.checkForInterrupts();

        boolean res = false;

        Account account = getAccount();

        List<IdPhonePair> phones;
        phones = (List<IdPhonePair>)pStore.getParameter(".readingACDB");
        QLog.v(TAG, "processWritingContactBook: restoring saved phones: " + ((phones == null) ? "NULL" : "" + phones.size()));

        if(phones == null) {
            phones = getPhonesFromACDB();
        }
        Map<String, String> currentContactsPhones = CollectionUtils.toMap(phones);

        List<QikContact> resolvedContacts = (ArrayList<QikContact>) pStore.getParameter(".requestingSrv");
        QLog.v(TAG, "processWritingContactBook: restoring saved resolvedContacts: " + ((resolvedContacts == null) ? "NULL" : "" + resolvedContacts.size()));

        // This is also the path taken after the server step succeeded without contacting the
        // server because the hash was unchanged.
        if(resolvedContacts == null) {
            QLog.e(TAG, "Seems that State Machine or pStore have failed - resolvedContacts is null");

            pStore.clearCache();
            return true;

        }
        // An empty result returns before the deletion pass, so local raw contacts stay and the
        // hash is not updated.
        if(resolvedContacts.isEmpty() ) {
            return true;
        }

        // Index of the first contact not yet written, set by the flushes below.
        Integer savedIndex = (Integer)pStore.getParameter(".writingACDB");

        int index = (savedIndex == null) ? 0 : savedIndex.intValue();
        QLog.v(TAG, "processWritingContactBook: restoring saved index: " + index);

        //in usual case processReadingContactBook saved it;
        QLog.v(TAG, "\tFollowing contacts are already in the phone:");
        StringUtils.print(TAG, "\t\t", localContacts);

        //collect all server IDs
        HashSet<String> webIds = CollectionUtils.newSet();

        // Process contact-delete-triggered Query
        QLog.i(TAG, "\tProcessing resolved contacts...");

        int progress=0;

        // Deletions run only on a pass that starts from the beginning. A saved index above 0
        // exists only after a flush that followed this deletion pass.
        if( index == 0 ) {

            progress = 0;
            final int maxDelta = 50;
            final int localContactsCount = localContacts.size();

            Set<String> webNames = new HashSet<String>();
            // Server user names are lowercased to compare with localContacts, which holds
            // lowercased SYNC1 values.
            for (QikContact qikUserIDPair : resolvedContacts) {

                QikUser user = qikUserIDPair.user;
                if (user != null && user.username != null) {
                    String name = user.username.toLowerCase();
                    webNames.add(name);
                }
            }

            for (String name : localContacts) {

                progress++;
                // Maps the deletion pass onto the first half of the bar: with 4 local contacts,
                // the second one gives 2*50/4 = 25. The loop body runs only when
                // localContactsCount is at least 1, so the divisor is never zero.
                setProgress((int)((double) (progress * maxDelta / localContactsCount )), false);

                if (!webNames.contains(name)) {
                    // Deletes every raw contact of this account with that name. The sync adapter
                    // flag makes the provider remove the rows outright.
                    contentResolver.delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                            ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), CursorUtils.where(RawContacts.SYNC1).eq(name)
                            .and(RawContacts.ACCOUNT_TYPE).eq(account.type)
                            .and(RawContacts.ACCOUNT_NAME).eq(account.name)
                            .toString(),null);

                    QLog.d(TAG, String.format("Qik (%s) user's records were deleted", name));

                    SyncUtil.checkForInterrupts();
                }
            }
        }

        //update existing contacts
        boolean dataChanged = false;

        // A batch holds at most 20 contacts, and a new contact adds four operations, so a batch
        // stays at or below 80 operations.
        int MAX_CONTACTS_OPERATION_COUNT = 20;

        final int maxDelta = 50;

        int count = resolvedContacts.size();
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>(
               MAX_CONTACTS_OPERATION_COUNT);


        // Data id to raw contact id. It is used to join each new raw contact with the phone-book
        // contact whose number or address the server matched.
        final Map<String,String> idsRaw = getIdsRaw();


        // The web id of every resolved contact is collected, including those skipped by a resume,
        // so setStatuses receives the full set.
        for(int j = 0; j < count; j++) {
            QikContact qikUser = resolvedContacts.get(j);
            QikUser serviceUser = qikUser.user;
            webIds.add(serviceUser.id);
            String qikName  = null;
            if(serviceUser.username != null)
            {
                qikName = serviceUser.username.toLowerCase();
            }
            if( j >= index) //skip the already written contacts
            {
                // Names already present get only their web id and thumbnail refreshed.
                if( localContacts.contains(qikName) ) {
                    prepareUpdateWebId(operationList, account, qikName, serviceUser.id, serviceUser.thumbnailUrl);
                } else {
                    // clientId is the data id the number or address was sent with. It finds both
                    // the value and, through idsRaw, the raw contact that owns it.
                    String phone = currentContactsPhones.get(qikUser.clientId);
                    prepareAddContactOperation(operationList, account, idsRaw.get(qikUser.clientId), qikName, serviceUser.thumbnailUrl,
                            phone, serviceUser.id);

                    dataChanged = true;

                    //manually add new contact to processedContacts list,
                    // so that next @changes could also be processed
                    localContacts.add(qikName);
                }

                QLog.d(TAG, "Contacts add progress: " + (j+1) + " / " + count);

                // Maps writing onto the second half of the bar: with 10 contacts, j = 4 gives
                // 4*50/10 + 50 = 70. The division is done in int before the cast.
                setProgress ((int) ((double) (j * maxDelta / count + maxDelta)), false );

                // Flushes at j = 0, 20, 40 and so on, after the current contact is fully prepared.
                // The index saved is the one after the last contact included in that flush, and a
                // resumed run starts from it.
                if((j % MAX_CONTACTS_OPERATION_COUNT) == 0) {
                    // A failed batch ends the step with false, which ends the run. The saved index
                    // still points past the last successful flush.
                    if (processPreparedOperations(operationList).length() > 0) {
                        return false;
                    }
                    pStore.setParameter( ".writingACDB", j + 1 );
                }

                SyncUtil.checkForInterrupts();
            }
        }

        //clean the rest
        if (processPreparedOperations(operationList).length() > 0) {
            return false;
        }
        pStore.setParameter(".writingACDB", resolvedContacts.size());

        QLog.i(TAG, "\tSetting statuses for the contacts...");
        SyncUtil.getInstance().setStatuses(webIds);

        int newContactsHash;
        QLog.i(TAG, "\tCalculating and storing new hash...");

        // After inserts, the book holds new phone or email rows and IM rows. The hash is therefore
        // recomputed from the provider with the same mapping and deduplication that
        // processServerContactsMatch uses. The next run then sees an unchanged hash unless the
        // book changes.
        if(dataChanged) {

            Cursor cursor=null;

            try {
                cursor = getContactsCursor(contentResolver);
                SyncUtil.checkForInterrupts();

                newContactsHash = mapHash(
                        CollectionUtils.toMap(
                                CollectionUtils.mapCursor(extractIdAndPhone).then(
                                        removeDuplicatePhones).apply(cursor)));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            QLog.d(TAG, "\t\tNo contacts where added");
            newContactsHash = mapHash(currentContactsPhones);
        }

        // Saved for the comparison in the next processServerContactsMatch.
        QikUtil.setContactsHash(newContactsHash);

        QLog.i(TAG, "Synchronization has finished");

        res = true;
        return res;
    }

    /**
     * Sleeps half a second and returns false, so the loop ends unless an external action
     * interrupts the sleep. In that case the InterruptedException brings the action into the loop.
     */
    protected boolean processFirstState() throws InterruptedException {

        QLog.d(TAG, "processFirstState(), doing nothing");

        boolean res = false;

        Thread.sleep(500);
        res = false;
        return res;
    }

    /**
     * Returning false ends the run after the cache is cleared. This is the normal end of a pass
     * after CSS_FINISHING.
     */
    protected boolean processWaitingStart() throws InterruptedException {

        QLog.d(TAG, "processWaitingStart(), clearing cache");

        boolean res = false;
        //clean all cache: it can be dangerous - that User will see that next sync run from himself
        pStore.clearCache();
        res = false;
        return res;
    }

    /**
     * Returns false, so a paused run ends here. A later performSync restores this state from the
     * pause pair, and only an interrupting CSA_CONTINUE moves it back to the saved state.
     */
    protected boolean processWaitingResume() throws InterruptedException {

        QLog.d(TAG, "processWaitingResume(), doing nothing");

        boolean res = false;
        //todo: in next states case CSA_GOTO_NEXT does nothing

        res = false;
        return res;
    }

    /**
     * Clears localContacts and forces a final 100 per cent post. Returning true sends the machine
     * on to CSS_WAITING_FOR_START.
     */
    protected boolean processFinalState() {

        QLog.d(TAG, "processFinalState() -- clean up memory'");
        boolean res = false;

        // clean the memory
        localContacts.clear();
        setProgress (100, true);

        res = true;
        return res;
    }

    /**
     * Performs a synchronization of the account's contacts; forceUpdate asks the server even when
     * the phone book has not changed.
     */
    public boolean performSync(Account account, boolean forceUpdate) {
        setForceUpdate(forceUpdate);
        return performSync(account);
    }

    /**
     * Performs a synchronization
     *
     */
    boolean performSync(Account account )  {

        //service is going to restart, read params
        CollectionUtils.Pair<Integer, Integer> statesSM = (CollectionUtils.Pair<Integer, Integer>)pStore.getParameter(".pause");
        // Without a saved pause pair the machine starts by reading the phone book.
        if( statesSM == null) {
                pState = SyncState.CSS_READING_ACDB;
                pOldState = SyncState.CSS_INITIAL;
            } else {
                // values() indexes by ordinal, so the enum order must match the order in force
                // when setState saved the pair.
                pState = SyncState.values()[statesSM.first()];//local mState - restore if needed
                pOldState = SyncState.values()[statesSM.second()];
        }
        QLog.d (TAG, "read params for StateMachine: pState = " + pState + ", oldState = " + pOldState);

        // Fixes the account for every step of this run.
        setAccount(account);

        boolean shouldGoToNextState = true;
        SyncAction triggedAction = null;

        // Each turn runs the current state's step. A true result becomes CSA_GOTO_NEXT; a false
        // result or a logged-out account becomes no action and ends the run. An interruption
        // during the turn fetches the external action instead, which can restart, pause, stop or
        // continue the machine. A typical run goes from reading to requesting, writing, finishing
        // and waiting for start, whose false result exits.
        while( true ) {

            try {

                // Lets a pending interrupt end the turn both before and after the step.
                SyncUtil.checkForInterrupts();

                //switch case by mState - almost like finite set machine implementation
                switch (pState) {
                    case CSS_INITIAL:

                        shouldGoToNextState = processFirstState();
                        break;

                    case CSS_WAITING_FOR_START:

                        shouldGoToNextState = processWaitingStart();
                        break;

                    case CSS_READING_ACDB:

                        shouldGoToNextState = processReadingContactBook();
                        break;

                    case CSS_WAITING_FOR_RESUME:

                        shouldGoToNextState = processWaitingResume();
                        break;

                    case CSS_REQUESTING_SRV:

                        shouldGoToNextState = processServerContactsMatch();
                        break;

                    case CSS_WRITING_ACDB:

                        shouldGoToNextState = processWritingContactBook();
                        break;

                    case CSS_FINISHING:

                        shouldGoToNextState = processFinalState();
                        break;

                    default:
                        //unknown state: report the problem
                        junit.framework.Assert.assertTrue("setState: unknown state to process", false);
                        QLog.d(TAG, "setState: unknown state to process: " + pState);

                } //end of mState processing

                SyncUtil.checkForInterrupts();

                triggedAction = (shouldGoToNextState) ? SyncAction.CSA_GOTO_NEXT : null;
            }
            catch (InterruptedException e) {
                 //in sync flow new trigged command arrive only through interruption
                triggedAction = stateMachineQueue.getActionFromExtern();
            }
            catch (AccountLoggedOutException exception) {
                triggedAction = null;//if something in middle of computing fails then interrupt sync flow
            }

            SyncState nextState = (triggedAction == null) ? null : getNextState(triggedAction, pState);
            // Every exit passes through CSS_FINISHING at 100 per cent and the final step, whatever
            // state the run stopped in. Because setState leaves the pause pair alone for
            // CSS_FINISHING, a run that stops while paused keeps its record for the next
            // performSync.
            if ( nextState == null ) {

                //WARNING: this is the exit point!!!
                setState(SyncState.CSS_FINISHING, 100);
                processFinalState();
                //finally state's processing is OK anyway
                break;

            }
            setState(nextState);
        }

        // The result is true on every exit through the loop; step failures are not reported to the
        // caller.
        return true;
    }

    //prepares an update of the web id and thumbnail url of an existing Qik raw contact
    private void prepareUpdateWebId(ArrayList<ContentProviderOperation> operationList, Account account,
                                    String qikName, String id, String thumbUrl) {

       QLog.d(TAG, "\t prepareUpdateWebId qikName=" + qikName +
                            "; webId=" + id);

        // Selects this account's raw rows by the lowercased name in SYNC1 and rewrites SYNC2 (web
        // id) and SYNC3 (thumbnail url), the same columns prepareAddContactOperation fills.
        operationList.add(ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI)
                .withSelection(CursorUtils.where(RawContacts.ACCOUNT_NAME).eq(account.name).
                    and(RawContacts.ACCOUNT_TYPE).eq(account.type).and(RawContacts.SYNC1).
                    eq(qikName).toString(), null)
                .withValue(RawContacts.SYNC2, id)
                .withValue(RawContacts.SYNC3, thumbUrl)
                .build());

    }

    /**
     * Appends up to four operations for one new contact. First comes a raw contact of the account
     * carrying name, web id and thumbnail in SYNC1 to SYNC3. Then come a phone or email data row
     * and an IM data row with the app's custom protocol. Last is an aggregation exception that
     * keeps the new raw contact together with raw contact name, the one the matched value came
     * from. All of these must reach applyBatch in the same batch, because the later operations
     * refer back to the raw contact by its position.
     */
    protected void prepareAddContactOperation(ArrayList<ContentProviderOperation> operationList, Account account,
                                              String name, String qikName, String thumbUrl, String phone,  String webId) {

        QLog.d(TAG, String.format("\t prepareAddContactOperation(account=%s, newcontact=%s, qikName=%s, phone=%s, webId=%s)",
                account.name, qikName, name, phone, webId));

        // Position of the raw contact insert in the batch; back references use it to get the new
        // row's id. With 3 operations already queued, the insert sits at index 3.
        int nSelfRowIndex = operationList.size();

        // A null value fails through junit's assertTrue, which throws, so no operations are added
        // for this contact.
        if(phone == null) {
            QLog.d(TAG, "prepareAddContactOperation() Error: phone is null ");
            junit.framework.Assert.assertTrue( "prepareAddContactOperation() Error: phone is null", false);

        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                    RawContacts.CONTENT_URI);

            builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
            builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
            builder.withValue(RawContacts.SYNC1, qikName); // store our key there
            builder.withValue(RawContacts.SYNC2, webId); // store the web id there
            builder.withValue(RawContacts.SYNC3, thumbUrl); // store the thumbnail url there

            operationList.add(builder.build()); // +P1 start of operation list

            // first and only, phone or email contact for now
            if (phone != null && phone.length() > 0) {
                // A value containing '@' is stored as an email, and anything else as a mobile
                // number. Phone.NUMBER is the DATA1 column, which is also where Email keeps its
                // address.
                boolean isEmail = phone.contains("@");
                ContentProviderOperation.Builder builderRaw = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI);

                builderRaw.withValueBackReference(Phone.RAW_CONTACT_ID, nSelfRowIndex);

                if (isEmail) {
                    builderRaw.withValue(Phone.MIMETYPE,
                        Email.CONTENT_ITEM_TYPE);
                    builderRaw.withValue(Phone.NUMBER, phone); /* actually Email */
                } else {
                    builderRaw.withValue(Phone.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE);
                    builderRaw.withValue(Phone.NUMBER, phone); /* actually telephone nuber */
                    builderRaw.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
                }

                operationList.add(builderRaw.build()); // +P1 phone operation

            } else {
                junit.framework.Assert.assertTrue( false);
            }

            builder = ContentProviderOperation
                    .newInsert(Data.CONTENT_URI);

            // The IM row puts the name in DATA1 and the custom protocol in DATA6, which is what
            // getContactsCursor and extractIdAndPhone later look for.
            builder.withValueBackReference(Im.RAW_CONTACT_ID, nSelfRowIndex);
            builder.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE);
            builder.withValue(Im.DATA1, qikName);
            builder.withValue(Im.TYPE, Im.TYPE_OTHER);
            builder.withValue(Data.DATA3, "Qik video chat");
            builder.withValue(Data.DATA5, Im.PROTOCOL_CUSTOM);
            builder.withValue(Data.DATA6, "com.obnetra.android.protocol");

            operationList.add(builder.build()); // +P2 operation

            builder = ContentProviderOperation
            .newUpdate(AggregationExceptions.CONTENT_URI);

            // TYPE_KEEP_TOGETHER makes the provider aggregate the new raw contact with the
            // existing one into a single contact.
            builder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, nSelfRowIndex);
            builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, name);
            builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
            operationList.add(builder.build()); // +p3
        }
    }

    protected String processPreparedOperations(ArrayList<ContentProviderOperation> operationList) {

        QLog.d(TAG, "\t processPreparedOperations, list size = " + operationList.size() );

        String result = "";

        try {
            if(operationList.size() == 0) {
                return result;
            }
            // applyBatch runs the whole list in one call, which lets back references between its
            // operations resolve. Any exception it throws is turned into its text.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        }catch (Exception ex) {
            QLog.d(TAG, "\t Something went wrong in processPreparedOperations(): ", ex);
            result = String.valueOf(ex);
        }finally {
            // The list is cleared even when the batch fails, so failed operations are not retried.
            // Callers get an empty string on success and the exception text on failure.
            operationList.clear();
        }

        return result;
    }

    /**
     * Rebuilds localContacts from the lowercased SYNC1 names of this account's raw contacts. The
     * account name and type are passed as URI query parameters, which the provider uses to
     * restrict the rows to that account. Rows with no name are skipped.
     */
    protected void getLocalContacts(Account account) {

        localContacts.clear();

        Cursor c1 = null;

        try {

            Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                    .build();

            c1 = contentResolver.query(rawContactUri,
                            new String[] { RawContacts._ID, RawContacts.SYNC1 }, null,
                            null, null);

            if (c1 != null && c1.moveToFirst()) {
                do {
                    Thread.yield();

                    String name = c1.getString(1);

                    if (name != null) {
                        localContacts.add(name.toLowerCase());
                    }

                } while (c1.moveToNext());
            }
        } finally {
            if (c1 != null) {
                c1.close();
            }
        }
    }

    /**
     * Concatenates the key and value of each entry in the map's iteration order and hashes the
     * result with String.hashCode. The value therefore depends on the order of the map
     * CollectionUtils.toMap builds.
     */
    private static int mapHash (Map<String, String> aMap) {

        StringBuilder sb = new StringBuilder();

        for(Map.Entry<String, String> e : aMap.entrySet() ) {
            sb.append(e.getKey())
                    .append(e.getValue());
        }
        return sb.toString().hashCode();
    }

    /**
     * Selects phone, email and app IM rows when contact sync is enabled in the preferences, and
     * only the app's IM rows otherwise, ordered by _ID. The projection order fixes the column
     * indexes the extractors read: 0 _ID, 1 DATA1, 4 MIMETYPE, 5 DATA6, 6 RAW_CONTACT_ID. The
     * caller closes the cursor.
     */
    static public Cursor getContactsCursor(ContentResolver resolver) {
        String where;
        if (QikPrefferences.isContactSyncEnabled()) {
            where = CursorUtils.where(Data.MIMETYPE)
                    .eq(Phone.CONTENT_ITEM_TYPE)
                    .or(Data.MIMETYPE).eq(Email.CONTENT_ITEM_TYPE)
                    .or(Data.DATA6).eq("com.obnetra.android.protocol").toString();
        } else {
            where = CursorUtils.where(Data.DATA6).eq("com.obnetra.android.protocol").toString();
        }

        Cursor contacts = resolver.query(Data.CONTENT_URI,
                CollectionUtils.array(Data._ID, Data.DATA1, Data.DATA2,
                        Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA6,
                        Data.RAW_CONTACT_ID, Data.LOOKUP_KEY),
                where,
                null, Data._ID);
        return contacts;
    }
};
