/*
 * Holds a four-part numeric version (major.minor.build.revision), parses it from a dotted string,
 * compares two versions and formats them back to text. getPlatform separately reads the platform
 * number from the app's qik_platform string resource and falls back to DEFAULT_PLATFORM when that
 * text is not an integer.
 */
package com.obnetra.android.utilities;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

import java.util.Vector;

public class Version {
    private final static String TAG = "QikVersion";
    private int major;

    private int minor;

    private int build;

    private int revision;

    /**
     * Platform used when the platform string can't be parsed.
     */
    private static final int DEFAULT_PLATFORM = 9;

    public Version(int major, int minor, int build, int revision) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    /**
     * @return the major
     */
    public int getMajor() {
        return major;
    }

    /**
     * @return the minor
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @return the build
     */
    public int getBuild() {
        return build;
    }

    /**
     * @return the revision
     */
    public int getRevision() {
        return revision;
    }

    /**
     * Splits on every '.', keeping empty parts, so "1..2" or "" makes parseInt throw
     * NumberFormatException; missing parts default to 0 and parts past the fourth are ignored,
     * e.g. "2.5" gives 2.5.0.0.
     */
    public static Version parseVersion(String version) throws NumberFormatException {
        if (null == version)
            throw new NullPointerException();

        Vector<String> tv = new Vector<String>();
        int tc = 0;
        StringBuffer tt = new StringBuffer();
        while (tc < version.length()) {
            char tchar = version.charAt(tc);
            if (tchar == '.') {
                tv.addElement(tt.toString());
                tt.setLength(0);
            } else
                tt.append(tchar);

            tc++;
        }
        tv.addElement(tt.toString());

        int major = tv.size() >= 1 ? Integer.parseInt((String) tv.elementAt(0)) : 0;
        int minor = tv.size() >= 2 ? Integer.parseInt((String) tv.elementAt(1)) : 0;
        int build = tv.size() >= 3 ? Integer.parseInt((String) tv.elementAt(2)) : 0;
        int revision = tv.size() >= 4 ? Integer.parseInt((String) tv.elementAt(3)) : 0;

        return new Version(major, minor, build, revision);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when all four parts match.
        if (null != obj && obj instanceof Version) {
            Version buf = (Version) obj;
            if (buf.major == major && buf.minor == minor && buf.build == build && buf.revision == revision)
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return major << (minor + 24) << (build + 16) << (revision + 8);
    }

    @Override
    public String toString() {
        String s = Integer.toString(major) + '.' + Integer.toString(minor) + '.' + Integer.toString(build)
                + (revision == 0 ? "" : ("." + Integer.toString(revision)));
        return s;
    }

    /**
     * Checks if the version passed contains a more higher version than this object.
     *
     * @param otherVersion
     *         the version to check
     * @return true if it is more higher (newer) version than this object
     */
    public boolean isOlder(Version otherVersion) {
        // Compares part by part from major down and returns true only when otherVersion is
        // strictly newer; for this 1.2.3, other 1.3.0 is true on the minor part, while an equal
        // version or null is false.
        return otherVersion != null && (otherVersion.major > major || (otherVersion.major == major && otherVersion.minor > minor)
                || (otherVersion.major == major && otherVersion.minor == minor && otherVersion.build > build) || (otherVersion.major == major
                && otherVersion.minor == minor && otherVersion.build == build && otherVersion.revision > revision));
    }

    public static int getPlatform() {
        int platform;
        String platformString = QikApp.context().getString(R.string.qik_platform);
        QLog.v(TAG, "Platform string is: " + platformString);
        try {
            platform = Integer.parseInt(platformString);
        } catch (NumberFormatException e) {
            QLog.w(TAG, "can't parse version");
            // Any platform text that is not an integer falls back to 9.
            platform = DEFAULT_PLATFORM;
        }
        QLog.v(TAG, "Platform is: " + platform);
        return platform;
    }

    public static String getPlatformString() {
        return Integer.toString(getPlatform());
    }
}
