/*
 * Holds a version as a build number plus a revision, written as "12+3", or as just "12" when the
 * revision is zero. fromString reads that form out of a longer string and toString writes it back.
 * compareTo orders versions by build first and revision second, which agrees with equals and
 * hashCode since all three use both fields.
 */
package com.elvovel.voidspace;

import java.util.Objects;
import java.util.regex.Pattern;

public class VoidspaceVersionNumber implements Comparable<VoidspaceVersionNumber> {

    /**
     * Matches a whole version string, meaning digits optionally followed by '+' and more digits.
     * So "12" and "12+3" match but "12+" does not; the launcher uses it to accept a -build value.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+)(?:\\+(\\d+))?");
    private final int buildNumber;
    private final int revisionNumber;

    public VoidspaceVersionNumber(int buildNumber, int revisionNumber) {
        this.buildNumber = buildNumber;
        this.revisionNumber = revisionNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VoidspaceVersionNumber that = (VoidspaceVersionNumber) o;

        return buildNumber == that.buildNumber && revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(buildNumber, revisionNumber);
    }

    public int getBuildNumber() {
        return this.buildNumber;
    }

    public int getRevisionNumber() {
        return this.revisionNumber;
    }

    @Override
    public String toString() {
        // A zero revision is left out, so "12" and "12+0" parse to equal objects that both print
        // as "12".
        if (this.revisionNumber == 0) {
            return Integer.toString(this.buildNumber);
        } else {
            return this.buildNumber + "+" + this.revisionNumber;
        }
    }

    /**
     * Skips leading non-digits, reads build digits until '+', then revision digits, and stops at
     * the first other character. Each digit is added before multiplying by ten, so the final
     * division removes one extra factor. For "v12+3-beta", build goes 10, 120 and then 12, and
     * revision goes 30 and then 3. A non-empty string with no digit throws
     * IllegalArgumentException.
     */
    public static VoidspaceVersionNumber fromString(String s) {
        int index = 0;
        while (!Character.isDigit(s.charAt(index))) {
            index++;
            if (index == s.length()) {
                throw new IllegalArgumentException("Version information not found");
            }
        }
        int buildNumber = 0;
        int revisionNumber = 0;
        boolean parsingRevision = false;
        for (int i = index; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                if (!parsingRevision) {
                    buildNumber = (buildNumber + c - '0') * 10;
                } else {
                    revisionNumber = (revisionNumber + c - '0') * 10;
                }
            } else if (c == '+') {
                parsingRevision = true;
            } else {
                break;
            }
        }

        return new VoidspaceVersionNumber(buildNumber / 10, revisionNumber / 10);
    }

    @Override
    public int compareTo(VoidspaceVersionNumber voidspaceVersionNumber) {
        int res = Integer.compare(this.buildNumber, voidspaceVersionNumber.buildNumber);
        if (res != 0) {
            return res;
        } else {
            return Integer.compare(this.revisionNumber, voidspaceVersionNumber.revisionNumber);
        }
    }
}
