package com.obnetra.android.utilities;

/**
 * Names shared by the app's parts; an enum constant's name() is used as a preferences key.
 */
public class Constants {

    public enum EConstants {
        /** How many times the app has run. */
        RUN_COUNT
    }
}
