package com.obnetra.android.utilities;

public class NumberUtils {

    /**
     * @return the decimal number in text, or dflt when text is null or not a number
     */
    public static int toInt(String text, int dflt) {
        if (text == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
