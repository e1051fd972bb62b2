/*
 * Persists capabilities in the app's private shared-preferences file under the key "premium". The
 * value stored is Capabilities.toString(), and load() expects Capabilities.build to parse that
 * same text back. load() returns null when nothing is stored or parsing fails.
 */
package com.obnetra.android.premium;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.QLog;

import org.json.JSONException;

public class PremiumStatusStorage {
    private static final String TAG = "PremiumStatusStorage";

    private Context mContext;

    public PremiumStatusStorage(Context context) {
        this.mContext = context;
    }

    public void save(Capabilities capabilities) {
        final String data = capabilities.toString();

        QLog.v(TAG, "save capabilities=" + data);

        SharedPreferences prefs = mContext.getSharedPreferences(QikApp.appContext.getString(R.string.file_preferences),
                                                                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("premium", encrypt(data));
        // commit() writes synchronously; here this runs on PremiumStatus's background thread.
        editor.commit();
    }

    public Capabilities load() {
        SharedPreferences prefs = mContext.getSharedPreferences(QikApp.appContext.getString(R.string.file_preferences),
                                                                Context.MODE_PRIVATE);
        // A missing key yields null, which decrypt passes through unchanged.
        final String str = decrypt(prefs.getString("premium", null));
        QLog.v(TAG, "load capabilities=" + str);

        if (str != null) {
            try {
                return Capabilities.build(decrypt(str));
            } catch (JSONException e) {
                // A parse failure is logged, and the method then falls through to return null.
                QLog.e(TAG, "Parsing capabilities: " + str, e);
            }
        }

        return null;
    }

    /**
     * Returns the text unchanged, so the stored value is the plain toString() output.
     */
    private String encrypt(String text) {
        return text;
    }

    private String decrypt(String text) {
        return text;
    }
}
