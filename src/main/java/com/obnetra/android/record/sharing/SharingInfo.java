/*
 * Holds the fixed settings for one sharing destination: a database name, a display name, resource
 * IDs for its icon, hint, button drawable and button text, and a preference key. Only
 * getOptMessage does any work: it looks up the user's stored message under that key in the app's
 * private preferences file.
 */
package com.obnetra.android.record.sharing;

import android.content.Context;

import com.obnetra.android.R;

public class SharingInfo {
    private final String databaseName;
    private final String name;
    private final int resourceId;
    /**
     * A preference key, not a resource ID: getOptMessage uses it to look up a stored string.
     */
    private final String optTextResource;
    private final int textHintResId;
    private final int buttonText;
    private final int buttonDrawable;

    /**
     * The parameters take buttonDrawable before buttonText, the reverse of the field order, so
     * callers must pass them in this order.
     */
    public SharingInfo(String databaseName, String name, int resourceId, String optTextResource, int textHintResId,
            int buttonDrawable, int buttonText) {
        this.databaseName = databaseName;
        this.name = name;
        this.resourceId = resourceId;
        this.optTextResource = optTextResource;
        this.textHintResId = textHintResId;
        this.buttonDrawable = buttonDrawable;
        this.buttonText = buttonText;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getName() {
        return name;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getTextHintResourceId() {
        return textHintResId;
    }

    public int getButtonText() {
        return buttonText;
    }
    
    public int getButtonDrawable() {
        return buttonDrawable;
    }

    /**
     * Returns null when nothing is stored under the key in the preferences file named by
     * R.string.file_preferences.
     */
    public String getOptMessage(Context context) {
        return context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE).getString(
                optTextResource, null);
    }
}
