/*
 * Copies the text up to each '&', then replaces the run up to the next ';' with the named or
 * numeric character, or keeps it unchanged when it is unknown. For example "a&lt;b&#65;" gives
 * "a<bA", and "&foo;" stays "&foo;". An '&' with no later ';' ends the scan, and the rest is
 * copied raw.
 */
package PribeNex;

/**
 * Replaces the XML entities &amp; &lt; &gt; &quot; &apos; and &#N; by their characters; anything
 * else is kept as it is.
 */
final class EntityDecoder {
    private static final String[] NAMES = { "amp", "lt", "gt", "quot", "apos" };
    private static final String CHARS = "&<>\"'";

    static String decode(String text) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int amp = text.indexOf('&');
        while (amp >= 0) {
            int semi = text.indexOf(';', amp);
            if (semi < 0) {
                break;
            }
            String name = text.substring(amp + 1, semi);
            int c = -1;
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(name)) {
                    c = CHARS.charAt(i);
                }
            }
            // A negative or non-numeric number leaves c below zero, so the entity is written back
            // unchanged.
            if (c < 0 && name.startsWith("#")) {
                try {
                    c = Integer.parseInt(name.substring(1));
                } catch (NumberFormatException e) {
                }
            }
            out.append(text.substring(start, amp));
            if (c < 0) {
                out.append('&').append(name).append(';');
            } else {
                out.append((char) c);
            }
            start = semi + 1;
            amp = text.indexOf('&', start);
        }
        return out.append(text.substring(start)).toString();
    }
}
