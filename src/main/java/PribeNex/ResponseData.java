/*
 * Pairs an array of response tables with a PostData, and supplies two static string helpers for
 * case-insensitive comparison and whitespace trimming.
 */
package PribeNex;

import java.util.Hashtable;

public class ResponseData {
    public Hashtable[] tables = null;
    public PostData params = null;

    public ResponseData() {

    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        // Either string being null gives false, as does a length mismatch.
        if (s1 != null && s2 != null) {
            if (s1.length() != s2.length()) {
                return false;
            } else {
                int remaining = s1.length();
                char[] chars1 = s1.toCharArray();
                int offset1 = 0;
                char[] chars2 = s2.toCharArray();
                int offset2 = 0;
                if (offset1 <= s1.length() - remaining && offset2 <= s2.length() - remaining) {
                    while (remaining-- > 0) {
                        char char1 = chars1[offset1++];
                        char char2 = chars2[offset2++];
                        // Mismatched chars are compared uppercased, then lowercased, so 'a' and
                        // 'A' match, and letters whose case mappings are not symmetric are still
                        // caught.
                        if (char1 != char2) {
                            char1 = Character.toUpperCase(char1);
                            char2 = Character.toUpperCase(char2);
                            
                            if (char1 != char2 && Character.toLowerCase(char1) != Character.toLowerCase(char2)) {
                                return false;
                            }
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public static String trim(String s) {
        int len = s.length();
        int start = 0;
        char[] val = s.toCharArray();

        // Every char at or below 32 (space and control chars) is stripped from both ends; e.g. "
        // ab\t" gives start 2, len 4 and "ab". An all-blank string yields "", and null throws
        // NullPointerException.
        while (start < len && val[start] <= 32) {
            ++start;
        }

        while (start < len && val[len - 1] <= 32) {
            --len;
        }

        // The same instance is returned when nothing was stripped.
        return start <= 0 && len >= s.length() ? s : s.substring(start, len);
    }

    public ResponseData(Hashtable[] tables, int flag, PostData params) {
        this.tables = null;
        this.params = null;
        this.tables = tables;
        this.params = params;
    }

}
