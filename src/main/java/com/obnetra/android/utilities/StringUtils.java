/*
 * Static string helpers: quote doubling for SQL-style text, filename and digit extraction, random
 * base-32 strings, comma joining, reading streams and files into text or lines, column padding and
 * null-aware comparisons. Every method is stateless except the random generators, which share one
 * Random seeded from the clock at class load.
 */
package com.obnetra.android.utilities;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import junit.framework.Assert;

public class StringUtils {

    public static final String EMPTY = "";
    public static final String COMMA = ",";

    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Trims first, then doubles each single and double quote, e.g. " it's " becomes "it''s"; null
     * stays null.
     */
    public static String escape(String value) {
        if (value == null) {
            return null;
        } else {
            String result = value.trim();
            if (result.contains("'")) {
                result = result.replace("'", "''");
            }
            if (result.contains("\"")) {
                result = result.replace("\"", "\"\"");
            }
            return result;
        }
    }

    public static String getShortFilename(String filename) {
        String result = EMPTY;

        if (!TextUtils.isEmpty(filename)) {
            // split drops trailing empty parts, so "a/b/" gives "b", and "/" gives an empty array,
            // which the length check turns into EMPTY.
            String[] splitted = filename.split("/");

            if (splitted.length > 0) {
                result = splitted[splitted.length - 1];
            }
        }

        return result;
    }

    public static String getRandomString(int length) {
        // Draws 5·length random bits and prints them in base 32, where each digit holds 5 bits;
        // length 4 gives 20 bits, so up to 4 characters, fewer when leading bits are zero.
        return new BigInteger(length * 10 / 2, random).toString(32);
    }

    public static String getRandomString(int lengthFrom, int lengthTo) {

        // The length falls in [lengthFrom, lengthTo); lengthTo must exceed lengthFrom, or nextInt
        // throws IllegalArgumentException.
        int desiredLengthArgument = random.nextInt(lengthTo - lengthFrom);
        int desiredLength = desiredLengthArgument + lengthFrom;

        return getRandomString(desiredLength);
    }

    public static String filterDigits(String str) {
        if (str == null)
            return StringUtils.EMPTY;

        StringBuilder sb = new StringBuilder();
        // A '+' is kept only when it is the first non-space character, so " +1 (555) 12" becomes
        // "+155512".
        if (str.trim().startsWith("+"))
            sb.append('+');

        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (Character.isDigit(c))
                sb.append(c);
        }
        return sb.toString();
    }

    public static String makeCommaSeparatedString(String[] array) {
        StringBuilder sb = new StringBuilder();

        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                sb.append(array[i]);
                if (i != array.length - 1) {
                    // Joins with ", " (comma and space), not the bare COMMA constant; a null or
                    // empty array gives "".
                    sb.append(",").append(" ");
                }
            }
        }

        return sb.toString();
    }

    public static String makeCommaSeparatedString(List<String> list) {
        return makeCommaSeparatedString(list.toArray(new String[]{}));
    }

    public static String toString(InputStream istr) throws IOException {
        String result;

        if (istr != null) {
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(istr, "UTF-8"), 200);
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is followed by "\n", so line endings are normalised and a final
                    // newline is added even if the stream had none.
                    sb.append(line).append("\n");
                }
            } finally {
                // The stream is closed even when reading fails; a null stream gives EMPTY.
                istr.close();
            }

            result = sb.toString();
        } else {
            result = EMPTY;
        }
        return result;
    }

    public static ArrayList<String> lineSplit(String filename) {
        Scanner scan = null;
        ArrayList<String> result = CollectionUtils.newList();

        try {
            File file = new File(filename);
            // A missing file yields an empty list rather than an exception.
            if (file.exists()) {
                scan = new Scanner(file);
                while (scan.hasNextLine()) {
                    String nextLine = scan.nextLine();
                    result.add(nextLine);
                }
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } finally {
            if (scan != null)
                scan.close();
        }

        return result;
    }

    public static String align(int column, String... elements) {
        Assert.assertNotNull(elements);

        StringBuilder buf = new StringBuilder();
        buf.append(elements[0]);
        for (int i = 1; i < elements.length; ++i) {
            // Pads so each element starts column characters after the start of the previous one;
            // align(5, "ab", "c") gives "ab   c", and a previous element of column or more
            // characters gets no padding.
            int leftAlign = column - elements[i - 1].length();
            for (int j = 0; j < leftAlign; ++j) {
                buf.append(" ");
            }
            buf.append(elements[i]);
        }
        return buf.toString();
    }

    public static <T> void print(String tag, String format, Collection<T> items) {
        for (T item : items) {
            QLog.d(tag, format + item);
        }
    }

    //handles null values
    public static boolean equals(String a, String b) {
        // Both null gives true; exactly one null gives false.
        return a == b ? true : a != null ? a.equals(b) : false;
    }

    public static boolean containsAll(String source, String... substrings) {
        boolean result = true;
        // With no substrings the result stays true.
        for (String s : substrings)
            result &= source.contains(s);

        return result;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static String logParameters(String... params) {
        StringBuilder buf = new StringBuilder();
        buf.append("{");
        // Reads the arguments as name/value pairs; a trailing unpaired name is dropped, so ("a",
        // "1", "b") gives "{a = 1; }".
        for (int i = 0; i < params.length - 1; i += 2) {
            buf.append(params[i]).append(" = ").append(params[i + 1]).append("; ");
        }
        buf.append("}");
        return buf.toString();
    }

    public static String prepareStringForSQLite(String text) {
        return text.replace("'", "''");
    }

}
