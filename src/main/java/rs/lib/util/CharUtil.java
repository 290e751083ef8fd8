/*
 * Tests strings one Unicode code point at a time, so a character outside the Basic Multilingual
 * Plane counts as one character and not two halves.
 */
package rs.lib.util;

public class CharUtil {

    /** Whether the text holds at least one ideographic (CJK) character. */
    public static boolean isIdeographic(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (Character.isIdeographic(c)) {
                return true;
            }
            // Steps one or two chars, so a surrogate pair is read as a single code point.
            i += Character.charCount(c);
        }
        return false;
    }

    /** Whether every letter of the text is a Latin letter. */
    public static boolean isLatin(String s) {
        // A null text is not Latin, but an empty one is, since no letter fails the test.
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            // Only letters are checked, so digits, spaces and punctuation never make text
            // non-Latin.
            if (Character.isLetter(c) && !isLatinBlock(Character.UnicodeBlock.of(c))) {
                return false;
            }
            i += Character.charCount(c);
        }
        return true;
    }

    private static boolean isLatinBlock(Character.UnicodeBlock block) {
        // A Latin letter outside these five blocks, such as a fullwidth form, counts as non-Latin.
        return block == Character.UnicodeBlock.BASIC_LATIN
                || block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT
                || block == Character.UnicodeBlock.LATIN_EXTENDED_A
                || block == Character.UnicodeBlock.LATIN_EXTENDED_B
                || block == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL;
    }
}
