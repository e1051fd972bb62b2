package com.obnetra.android.contacts;

import com.obnetra.android.contacts.account.M2MAccountManager;
import com.obnetra.android.contacts.account.NonM2MAccountManager;
import com.obnetra.android.contacts.account.QikAccountManager;
import com.obnetra.android.utilities.QikUtil;

/**
 * A utility class that provides the Qik account manager for the running application.
 */
public class AuthUtil {

    private static QikAccountManager accountManager;

    private static final AuthUtil INSTANCE = new AuthUtil();

    private AuthUtil() {
    }

    public static AuthUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the account of the app's type for the user, through the account manager.
     */
    public void ensureQikAccExistence(String username) {
        getAccountManager().ensureQikAccExistence(username);
    }

    /**
     * The manager is created on the first call, and the M2M or non-M2M choice is then fixed for
     * the process. This is not synchronized, so concurrent first calls could each build one.
     */
    public static QikAccountManager getAccountManager() {
        if (accountManager == null) {
            if (QikUtil.isM2MApplication()) {
                accountManager = new M2MAccountManager();
            } else {
                accountManager = new NonM2MAccountManager();
            }
        }
        return accountManager;
    }

}
