package PribeNex;

import java.util.Hashtable;

public class ResponseData {
    public Hashtable[] tables = null;
    public PostData params = null;

    public ResponseData() {

    }

    /**
     * Returns false when either string is null. Characters are compared after converting to upper
     * case and then to lower case, so case pairs that differ in only one direction also match.
     */
    public static boolean equalsIgnoreCase(String s1, String s2) {
        if (s1 != null && s2 != null) {
            if (s1.length() != s2.length()) {
                return false;
            } else {
                int _n = s1.length();
                char[] _s1Chars = s1.toCharArray();
                int _s1Offset = 0;
                char[] _s2Chars = s2.toCharArray();
                int _s2Offset = 0;
                // With zero offsets and equal lengths, this check always passes.
                if ((long) _s1Offset <= (long) s1.length() - (long) _n && (long) _s2Offset <= (long) s2.length() - (long) _n) {
                    while (_n-- > 0) {
                        char _char1 = _s1Chars[_s1Offset++];
                        char _char2 = _s2Chars[_s2Offset++];
                        if (_char1 != _char2) {
                            _char1 = Character.toUpperCase(_char1);
                            _char2 = Character.toUpperCase(_char2);
                            
                            if (_char1 != _char2 && Character.toLowerCase(_char1) != Character.toLowerCase(_char2)) {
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

    /**
     * Works like String.trim, removing every character up to code 32 from both ends, and returns
     * the same instance when nothing is removed.
     */
    public static String trim(String s) {
        int len = s.length();
        int start = 0;
        char[] val = s.toCharArray();

        while (start < len && val[start + 0] <= 32) {
            ++start;
        }

        while (start < len && val[len + 0 - 1] <= 32) {
            --len;
        }

        return start <= 0 && len >= s.length() ? s : s.substring(start, len);
    }

    /**
     * The flag argument is ignored.
     */
    public ResponseData(Hashtable[] tables, int flag, PostData params) {
        this.tables = null;
        this.params = null;
        this.tables = tables;
        this.params = params;
    }

}
