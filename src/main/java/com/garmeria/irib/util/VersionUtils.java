/*
 * Parses dotted version names into integer arrays and compares two of them numerically, part by
 * part, to tell whether one is newer.
 */
package com.garmeria.irib.util;

public class VersionUtils {

    /**
     * Splits a dotted version name into numbers: "1.10.2" gives 1, 10, 2. Only the leading digits
     * of each part count, so "2-beta" reads as 2 and a part without digits as 0.
     */
    public static Version parse(String versionName) {
        // The dot is escaped because split takes a regular expression. An empty name gives one
        // part, which reads as 0.
        String[] parts = versionName.trim().split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int end = 0;
            while (end < parts[i].length() && Character.isDigit(parts[i].charAt(end))) end++;
            // A digit run too long for an int makes parseInt throw NumberFormatException.
            numbers[i] = end == 0 ? 0 : Integer.parseInt(parts[i].substring(0, end));
        }
        return new Version(numbers);
    }

    public static class Version {
        private final int[] numbers;

        Version(int[] numbers) {
            this.numbers = numbers;
        }

        /**
         * Compares part by part as numbers, a missing part counting as 0: 1.10 is newer than 1.9,
         * and 1.2 equals 1.2.0, so neither is newer.
         */
        public boolean isNewerThan(Version other) {
            int length = Math.max(numbers.length, other.numbers.length);
            for (int i = 0; i < length; i++) {
                int mine = i < numbers.length ? numbers[i] : 0;
                int theirs = i < other.numbers.length ? other.numbers[i] : 0;
                // The first differing part decides. For 1.10 against 1.9, part 1 is 10 against 9,
                // so the result is true.
                if (mine != theirs) return mine > theirs;
            }
            return false;
        }
    }
}
