package org.welrano.util;

import java.util.ArrayList;

/**
 * String helpers.
 */
public class TextUtilities {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Two lower-case hex digits, e.g. "0f" or "ff". */
    public static String byteToHex(byte b) {
        // The mask is applied after the shift because the byte sign-extends. For b = -16, b >> 4
        // is -1, and & 0xf gives 15, so the result is "f0".
        return "" + HEX[(b >> 4) & 0xf] + HEX[b & 0xf];
    }

    /**
     * Splits at every separator, keeping empty pieces; null gives an empty array.
     */
    public static String[] split(String s, char separator) {
        if (s == null)
            return new String[0];
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        // The search resumes after each separator, so "a,,b" gives "a", "", "b", and "," gives "",
        // "".
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        // The last piece is always added, so "" gives one empty piece and a string with no
        // separator gives itself.
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /** The items between open and close, separated by separator. */
    public static String toString(String open, String separator, String close, Object[] items) {
        StringBuilder sb = new StringBuilder(open);
        for (int i = 0; i < items.length; i++)
            sb.append(i == 0 ? "" : separator).append(items[i]);
        return sb.append(close).toString();
    }

    /** How often c stands in s. */
    public static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == c)
                n++;
        return n;
    }
}
