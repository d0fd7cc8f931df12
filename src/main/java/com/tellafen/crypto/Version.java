/*
 * Holds a two-part major.minor version number that orders numerically, prints as dotted text and
 * parses back from such text.
 */
package com.tellafen.crypto;

public class Version implements Comparable<Version>{
    private int majorVersion;
    private int minorVersion;
    /**
     * Sentinel 0.0; toString prints any version equal to it as unknown.
     */
    public final static Version UNKNOWN = new Version(0,0);


    public Version(int aMajorVersion, int aMinorVersion) {
        majorVersion = aMajorVersion;
        minorVersion = aMinorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    @Override
    public int compareTo(Version o) {
        if (majorVersion > o.majorVersion)
            return 1;
        if (majorVersion < o.majorVersion)
            return -1;
        if (minorVersion > o.minorVersion)
            return 1;
        if (minorVersion < o.minorVersion)
            return -1;
        return 0;
    }

    @Override
    public String toString() {
        if (compareTo(UNKNOWN) == 0)
            return "unknown";
        return majorVersion + "." + minorVersion;
    }

    /**
     * Only two dot-separated integers are accepted. "1.2.3" throws, and so does "1." because split
     * drops the trailing empty item and leaves one. Non-numeric parts are rethrown as
     * IllegalArgumentException, but a null argument fails at split, outside the try.
     */
    public static Version parse(String strVersion) throws IllegalArgumentException {
        String[] items = strVersion.split("\\.");
        if (items.length != 2)
            throw new IllegalArgumentException("version format error: " + strVersion);
        try {
            int majorVersion = Integer.parseInt(items[0]);
            int minorVersion = Integer.parseInt(items[1]);
            return new Version(majorVersion, minorVersion);
        } catch (Exception e) {
            throw new IllegalArgumentException("version format error: " + strVersion);
        }
    }
}
