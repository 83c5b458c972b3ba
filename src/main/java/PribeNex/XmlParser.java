/*
 * Builds a tree from an XML string with a character-level state machine in parse. Open elements
 * sit on stack, and each new element node and each run of non-blank text (as a ContainerItem) is
 * added to the element on top; a closing tag pops it. An element whose name matches
 * objectTypeName, ignoring case, starts a new ItemHolder in root, which getRoot returns. Calls to
 * parse run one at a time under lock, and a call made while one is running sets parseRequested,
 * which makes the running one stop at the end of its next tag.
 */
package PribeNex;

import java.util.Stack;

public final class XmlParser {

    /**
     * Elements still open; the top is the parent of new nodes. It is emptied at the end of every
     * parse.
     */
    private Stack stack = new Stack();
    /**
     * Serves only as the monitor that keeps parse calls from overlapping.
     */
    private int[] lock = new int[0];
    /**
     * Volatile because a second caller reads parsing and sets this flag outside the lock.
     */
    private volatile boolean parseRequested = false;
    private volatile boolean parsing = false;
    private ItemList current;
    private String text = null;
    private String lastValue = null;
    private byte[] data = null;
    /**
     * Replaced each time an objectTypeName element opens, so it holds the last one; it is not
     * cleared when a parse starts.
     */
    private ItemHolder root;
    /**
     * Compared ignoring case, so "<Object>" also matches the default.
     */
    String objectTypeName = "object";

    /**
     * Returns null until some parse has opened an objectTypeName element; otherwise it returns the
     * tree built so far, which is partial if that parse was stopped or failed.
     */
    public final ItemHolder getRoot() {
        return root;
    }

    /**
     * Also clears current, so the next text or element looks up its parent from the stack again.
     */
    private void popNode() {
        synchronized (stack) {
            if (stack.size() > 0) {
                stack.pop();
            }
        }
        current = null;
    }

    public final void parse(String xml) {
        // States: 0 text, 1 after '<', 2 tag name, 3 between attributes, 4 attribute name, 5 after
        // '=', 6 quoted value, 7 end of tag, 8 inside "<?", 9 inside "<!", 10 inside a comment.
        int xmlState = 0;
        AttributeTable attrs = new AttributeTable();
        // Index of the last attribute row added; -1 means none yet in this tag.
        short attrNum = -1;
        char quote = '\"';
        // Set once an unquoted value has started; after that a quote is kept as text and
        // whitespace ends the value.
        boolean valueSpace = false;
        String tagName = null;
        // bit 1: opening tag, bit 2: closing tag
        int charFlag = 1;
        // True while only "--" may still follow "<!", so only "<!--" opens a comment.
        boolean initFlag = true;
        if (xml == null) {
            return;
        }
        char[] cb = xml.toCharArray();
        String sb = "";
        // Collects the current text run, tag name, attribute name or value, and is replaced with a
        // new buffer after each one is taken.
        StringBuffer sb1 = new StringBuffer();

        // a parse already running is asked to stop
        if (parsing) { parseRequested = true; }
        // The flag is set before waiting here, so the running call sees it at its next end of tag
        // and returns, which frees the lock for this one.
        synchronized (lock) {
            try {
                parsing = true;
                for (int i = 0; i < cb.length; ++i) {
                    switch (xmlState) {
                        case 0:
                            switch (cb[i]) {
                                case '<':
                                    xmlState = 1;
                                    if (sb1.length() > 0) {
                                        // Text is entity-decoded and then trimmed, and
                                        // whitespace-only runs are dropped. Text before the first
                                        // element is dropped because the stack is empty, and text
                                        // with no '<' after it is never added.
                                        String content = ResponseData.trim(EntityDecoder.decode(sb1.toString()));
                                        if (content.length() != 0) {
                                            if (!stack.empty()) {
                                                current = (ItemList) stack
                                                        .peek();
                                                if (current != null) {
                                                    ContainerItem container = new ContainerItem();
                                                    container.setType(218);
                                                    container.text = content;
                                                    current.add(container);
                                                }
                                            }
                                        }
                                        sb1 = new StringBuffer();
                                    }
                                    break;
                                default:
                                    sb1.append(cb[i]);
                                    break;
                            }
                            break;
                        case 1:
                            // A character that may start a name is pushed back with --i so that
                            // state 2 reads it as part of the name; whitespace and other
                            // characters after '<' are skipped.
                            if ((cb[i] >= 'a' && cb[i] <= 'z')
                                    || (cb[i] >= 'A' && cb[i] <= 'Z')
                                    || (cb[i] == ':')
                                    || (cb[i] == '_')
                                    || (cb[i] >= 0xc0 && cb[i] <= 0xd6)
                                    || (cb[i] >= 0xd8 && cb[i] <= 0xf6)
                                    || (cb[i] >= 0xf8 && cb[i] <= 0xff)
                                    || (cb[i] >= 0x370 && cb[i] <= 0x37d)
                                    || (cb[i] >= 0x37f && cb[i] <= 0x1fff)
                                    || (cb[i] >= 0x200c && cb[i] <= 0x200d)
                                    || (cb[i] >= 0x2070 && cb[i] <= 0x218f)
                                    || (cb[i] >= 0x2c00 && cb[i] <= 0x2fef)
                                    || (cb[i] >= 0x3001 && cb[i] <= 0xd7ff)
                                    || (cb[i] >= 0xf900 && cb[i] <= 0xfdcf)
                                    || (cb[i] >= 0xfdf0 && cb[i] <= 0xfffd)) {
                                xmlState = 2;
                                --i;
                            } else if (cb[i] == '/') {
                                // A closing tag such as "</a>"; its name is read as usual but is
                                // not checked against the open element.
                                charFlag = 2;
                            } else if (cb[i] == '?') {
                                xmlState = 8;
                            } else if (cb[i] == '!') {
                                xmlState = 9;
                            } else if (cb[i] == '>') {
                                xmlState = 7;
                                --i;
                            }
                            break;
                        case 2:
                            if (cb[i] == ' ' || cb[i] == '\t' || cb[i] == '\r'
                                    || cb[i] == '\n') {
                                xmlState = 3;
                                tagName = sb1.toString();
                                sb1 = new StringBuffer();
                            } else if (cb[i] == '>') {
                                xmlState = 7;
                                tagName = sb1.toString();
                                sb1 = new StringBuffer();
                                --i;
                            } else if (cb[i] == '/' && cb.length > i + 1 && cb[i + 1] == '>') {
                                charFlag = 3;
                            } else {
                                sb1.append(cb[i]);
                            }
                            break;
                        case 3:
                            if ((cb[i] >= 'a' && cb[i] <= 'z')
                                    || (cb[i] >= 'A' && cb[i] <= 'Z')
                                    || (cb[i] == ':')
                                    || (cb[i] == '_')
                                    || (cb[i] >= 0xc0 && cb[i] <= 0xd6)
                                    || (cb[i] >= 0xd8 && cb[i] <= 0xf6)
                                    || (cb[i] >= 0xf8 && cb[i] <= 0xff)
                                    || (cb[i] >= 0x370 && cb[i] <= 0x37d)
                                    || (cb[i] >= 0x37f && cb[i] <= 0x1fff)
                                    || (cb[i] >= 0x200c && cb[i] <= 0x200d)
                                    || (cb[i] >= 0x2070 && cb[i] <= 0x218f)
                                    || (cb[i] >= 0x2c00 && cb[i] <= 0x2fef)
                                    || (cb[i] >= 0x3001 && cb[i] <= 0xd7ff)
                                    || (cb[i] >= 0xf900 && cb[i] <= 0xfdcf)
                                    || (cb[i] >= 0xfdf0 && cb[i] <= 0xfffd)) {
                                xmlState = 4;
                                --i;
                            } else if (cb[i] == '/' && cb.length > i + 1 && cb[i + 1] == '>') {
                                charFlag = 3;
                            } else if (cb[i] == '>') {
                                xmlState = 7;
                                --i;
                            }
                            break;
                        case 4:
                            if (cb[i] == '=') {
                                xmlState = 5;
                                valueSpace = false;
                                sb = sb1.toString();
                                if (sb != null && sb.length() > 0) {
                                    // One row per named attribute; its value is later stored in
                                    // row attrNum through setCell.
                                    ++attrNum;
                                    attrs.add("", sb, "", "", "");
                                }
                                sb1 = new StringBuffer();
                            } else if (cb[i] == ' ' || cb[i] == '\t'
                                    || cb[i] == '\r' || cb[i] == '\n') {
                            } else {
                                sb1.append(cb[i]);
                            }
                            break;
                        case 5:
                            // A quote starts a quoted value only if no unquoted character came
                            // first; whitespace before the value is skipped.
                            if ((cb[i] == '\'' || cb[i] == '"') && !valueSpace) {
                                quote = cb[i];
                                xmlState = 6;
                            } else if (cb[i] == '>') {
                                xmlState = 7;
                                sb = sb1.toString();
                                if (sb != null && sb.length() > 0) {
                                    attrs.setCell(attrNum, sb);
                                } else {
                                    attrs.setCell(attrNum,
                                            "");
                                }
                                sb1 = new StringBuffer();
                                --i;
                            } else if (cb[i] == '/' && cb.length > i + 1 && cb[i + 1] == '>') {
                                charFlag = 3;
                            } else {
                                if (cb[i] == ' ' || cb[i] == '\t'
                                        || cb[i] == '\r' || cb[i] == '\n') {
                                    // Whitespace ends an unquoted value and returns to state 3;
                                    // unquoted values are stored without entity decoding.
                                    if (valueSpace) {
                                        xmlState = 3;
                                        sb = sb1.toString();
                                        if (sb != null && sb.length() > 0) {
                                            attrs.setCell(attrNum, sb);
                                        } else {
                                            attrs.setCell(attrNum, "");
                                        }
                                        sb1 = new StringBuffer();
                                        valueSpace = false;
                                    }
                                } else {
                                    valueSpace = true;
                                    sb1.append(cb[i]);
                                }
                            }
                            break;
                        case 6:
                            // Only the same quote character ends the value, so a value in single
                            // quotes may hold double quotes; the value is entity-decoded.
                            if (cb[i] == quote) {
                                xmlState = 3;
                                sb = EntityDecoder.decode(sb1.toString());
                                if (sb != null && sb.length() > 0) {
                                    attrs.setCell(attrNum, sb);
                                } else {
                                    attrs.setCell(attrNum,
                                            "");
                                }
                                sb1 = new StringBuffer();
                            } else {
                                sb1.append(cb[i]);
                            }
                            break;
                        case 7:
                            // With [object] on the stack, "<a x='1'>" adds node a to the object
                            // node, pushes it and makes it current.
                            if ((charFlag & 1) > 0) {
                                if (!stack.empty()) {
                                    current = (ItemList) stack.peek();
                                }
                                if (ResponseData.equalsIgnoreCase(tagName,
                                        objectTypeName)) {
                                    // An objectTypeName element starts a new root. Its node gets
                                    // no name or attributes, yet it is still added to the open
                                    // element, if there is one.
                                    root = null;
                                    System.gc();
                                    root = new ItemHolder();
                                    XmlNode node = new XmlNode();
                                    node.setType(0);
                                    root.view = node;
                                    if (current != null) {
                                        current.add(node);
                                    }
                                    stack.push(node);
                                } else {
                                    XmlNode node = new XmlNode();
                                    node.setType(0);
                                    node.name = tagName;
                                    node.attributes = attrs;
                                    if (current != null) {
                                        current.add(node);
                                    }
                                    current = node;
                                    stack.push(node);
                                }
                            }
                            if ((charFlag & 2) > 0) {
                                synchronized (stack) {
                                    // Pops the top whatever its name, but never the bottom entry;
                                    // a closing objectTypeName tag then pops once more through
                                    // popNode. With only the object node on the stack, "</object>"
                                    // skips this pop, and popNode empties the stack.
                                    if (stack.size() > 1) {
                                        stack.pop();
                                    }
                                }
                                if (ResponseData.equalsIgnoreCase(tagName,
                                        objectTypeName)) {
                                    popNode();
                                }
                            }
                            // Resets the per-tag state with a fresh AttributeTable, since the node
                            // just built keeps the old one.
                            tagName = null;
                            xmlState = 0;
                            charFlag = 1;
                            attrs = new AttributeTable();
                            attrNum = -1;

                            // Checked only here, at the end of a tag; returning still runs the
                            // finally block, and root keeps the tree built so far.
                            if (parseRequested) {
                                stack.removeAllElements();
                                System.gc();
                                parsing = false;
                                parseRequested = false;
                                return;
                            }
                            break;
                        case 8:
                            // "<?...?>" is skipped up to the first '>'.
                            if (cb[i] == '>') {
                                xmlState = 0;
                            }
                            break;
                        case 9:
                            if (cb[i] == '>') {
                                xmlState = 0;
                                initFlag = true;
                            } else if (cb[i] == '-' && cb.length > i + 1 && cb[i + 1] == '-' && initFlag) {
                                xmlState = 10;
                                initFlag = true;
                                ++i;
                            } else {
                                initFlag = false;
                            }
                            break;
                        case 10:
                            if (cb[i] == '-' && cb.length > i + 2 && cb[i + 1] == '-' && cb[i + 2] == '>') {
                                xmlState = 0;
                                // Steps over the rest of "-->" so scanning resumes after it.
                                i += 2;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // Any exception ends the parse; the stack is emptied and current cleared, while
                // root keeps what was built.
                stack.removeAllElements();
                System.gc();
                popNode();
            } finally {
                // Runs on every exit, so each parse starts with an empty stack and the tree can be
                // reached only through root.
                stack.removeAllElements();
                System.gc();
                parsing = false;
                parseRequested = false;
            }
        }
    }

}
