/*
 * Sends forum requests and shows their answers as a scrollable page. The entry methods call
 * open(), and send() adds the game, channel and agent values and the cookie before queueing the
 * HttpRequest on one SendQueue that every instance shares. Its thread calls handleResponse. That
 * puts a downloaded image into the waiting items, or parks the parsed records in answer. update()
 * turns them into items and page history on the UI side. layout() keeps ImageStore.positions in
 * step with the items for paint() and handleKey(). The methods that touch the page state lock on
 * this against the network thread.
 */
package PribeNex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * The page engine: sends the forum requests, turns the TML answers into view items, paints the
 * page between the title and menu bars and handles the keys.
 */
public final class ParseOptions implements ResponseCallback, CommandListener {
    /** 1 home, 2 gold bean pay, 3 QB pay, 4 upload, 5 load without showing, 6 scores. */
    static int pageMode;
    /** The next page starts a fresh page history. */
    static boolean newPage;
    /** A page request is out. */
    static boolean submitting;
    /**
     * Set by open() unless pageMode is 5, and cleared when back() leaves the first page.
     */
    static boolean inForumBBS;
    static boolean touchSupported;
    static int screenWidth;
    static int screenHeight;
    static int frameCount;
    static boolean hasText = true;
    /**
     * Both bars are the font height plus 6 pixels, and the content area is what remains between
     * them.
     */
    static int titleBarHeight = ForumUtil.font.getHeight() + 6;
    static int bottomBarHeight = ForumUtil.font.getHeight() + 6;

    private static final int MARGIN = 4;
    private static InfoListener listener;
    /**
     * Created by the first send() and kept in a static, so all instances and pages share one queue
     * and its single thread.
     */
    private static SendQueue queue;
    /** Image src to its 1-based place in ImageStore.images. */
    private static Hashtable imageIds = new Hashtable();

    int lineHeight = ForumUtil.font.getHeight() + 2;
    /**
     * Cleared by each open() and set when a "result" record arrives, alongside
     * AppMidlet.payResult.
     */
    boolean resultReady = false;

    private Display display;
    /**
     * HttpRequest to its target: a PostData for a page, or the src String for an image;
     * handleResponse tells the two apart by type.
     */
    private Hashtable waiting = new Hashtable();
    /** Image src to the items that wait for it. */
    private Hashtable imageWaiters = new Hashtable();
    /**
     * Written by the network thread and taken by update(), both under the lock on this; a second
     * page arriving before update() replaces the first.
     */
    private ResponseData answer;
    /**
     * ResponseData of the pages shown, the last one being the current page; back() rebuilds from
     * it without a new request.
     */
    Vector history = new Vector();
    private String title = "";
    private Vector items = new Vector();
    /**
     * Every input record adds one entry here and one to fields, in the same order, so an index in
     * fields finds the form value of that field.
     */
    private Vector buttonData = new Vector();
    private Vector fields = new Vector();
    /**
     * The first item of each selectable element, in page order; focus indexes this list.
     */
    Vector focusItems = new Vector();
    /**
     * Element id to what FIRE activates: a PostData for links and buttons, the InputField itself
     * for inputs.
     */
    private Hashtable targets = new Hashtable();
    int focus = -1;
    /**
     * Pixels of content scrolled above the top of the content area.
     */
    int scroll = 0;
    private InputField editing;
    private TextBox editor;
    Command okCommand = new Command("OK", Command.OK, 1);

    /**
     * The listener is reset here, so setListener has to be called after the constructor for it to
     * stay set.
     */
    ParseOptions(int width, int height, Display display) {
        screenWidth = width;
        screenHeight = height;
        this.display = display;
        listener = null;
    }

    static void setListener(InfoListener infoListener) {
        listener = infoListener;
    }

    void loadHome() {
        open("home", null, false);
    }

    void loadRank() {
        open("rank", null, false);
    }

    void loadScorePage() {
        open("score", null, false);
    }

    void payByGoldBeans(String taocan, String order) {
        open("pay/bean", payParams(taocan, order), false);
    }

    void payByQb(String taocan, String order) {
        open("pay/qb", payParams(taocan, order), false);
    }

    /**
     * Same path as payByQb, with price and count added as extra parameters.
     */
    void qbPay(String taocan, String order, int price, int count) {
        Hashtable params = payParams(taocan, order);
        params.put("price", String.valueOf(price));
        params.put("count", String.valueOf(count));
        open("pay/qb", params, false);
    }

    /**
     * Uploads are the only calls sent as POST, with their values in the request body.
     */
    void uploadUserData(String userId, String gameKey, String name, String content) {
        open("upload/data", userParams(userId, gameKey, name, content), true);
    }

    void uploadScore(String userId, String gameKey, String name, String content, int gate, int score) {
        Hashtable params = userParams(userId, gameKey, name, content);
        params.put("gate", String.valueOf(gate));
        params.put("score", String.valueOf(score));
        open("upload/score", params, true);
    }

    /**
     * The url already holds a '?', so send() joins the common query with '&', as in
     * "top?type=1&page=2&gid=...".
     */
    void loadPage(int type, int page) {
        open("top?type=" + type + "&page=" + page, null, false);
    }

    void loadPageDirect(int type, int page) {
        loadPage(type, page);
    }

    private static Hashtable payParams(String taocan, String order) {
        Hashtable params = new Hashtable();
        params.put("taocan", taocan);
        params.put("order", order);
        return params;
    }

    private static Hashtable userParams(String userId, String gameKey, String name, String content) {
        Hashtable params = new Hashtable();
        params.put("uid", userId);
        params.put("gkey", gameKey);
        params.put("name", name);
        params.put("content", content);
        return params;
    }

    /** Starts an entry call: no result yet, then the first request. */
    private void open(String url, Hashtable params, boolean post) {
        // A fresh empty payResult means a caller never reads the result of an earlier call while
        // this one is out.
        AppMidlet.payResult = new Hashtable();
        this.resultReady = false;
        // Mode 5 loads without showing, so it leaves inForumBBS false.
        inForumBBS = pageMode != 5;
        PostData request = new PostData();
        request.url = url;
        request.params = params;
        request.isPost = post;
        // The request is its own target, which marks the answer as a page rather than an image.
        send(request, request);
    }

    /**
     * Queues the request of a page (target is its PostData) or of an image (target is its src),
     * with the game, channel and agent values and the cookie.
     */
    private void send(PostData request, Object target) {
        // The query always starts with these five values; only akey, the parameter names and the
        // parameter values go through encode().
        StringBuffer query = new StringBuffer("gid=").append(AppMidlet.gameId)
                .append("&cid=").append(AppMidlet.channelId)
                .append("&aid=").append(AppMidlet.agentId)
                .append("&atype=").append(AppMidlet.agentType)
                .append("&akey=").append(encode(AppMidlet.agentKey));
        if (request.params != null) {
            Enumeration keys = request.params.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                query.append('&').append(encode(key)).append('=').append(encode((String) request.params.get(key)));
            }
        }
        // The relative url, or an image src, is appended to the PribeNex-Server application
        // property.
        String url = AppMidlet.midlet.getAppProperty("PribeNex-Server") + request.url;
        HttpRequest http;
        // For POST the whole query is the body; for GET it is appended after '?' or after '&' when
        // the url already has a query.
        if (request.isPost) {
            http = new HttpRequest(url, ForumUtil.encodeText(query.toString()), this);
            http.setMethod("POST");
            http.setContentType("application/x-www-form-urlencoded");
        } else {
            http = new HttpRequest(url + (request.url.indexOf('?') < 0 ? '?' : '&') + query, null, this);
        }
        http.setCookie((String) AppMidlet.cache.get("cookie"));
        this.waiting.put(http, target);
        // Only page requests set submitting; images load in the background and do not block keys
        // or trigger "Loading...".
        if (target == request) {
            submitting = true;
        }
        if (queue == null) {
            queue = new SendQueue();
        }
        queue.add(http);
    }

    /** URL-encodes the UTF-8 bytes of a value; null is sent as empty. */
    private static String encode(String value) {
        // Bytes are masked to 0..255 so that b >> 4 and b & 15 index the hex digits; for example a
        // space (0x20) becomes "%20" and is never turned into '+'.
        byte[] bytes = ForumUtil.encodeText(value == null ? "" : value);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /**
     * Called by the SendThread: an image is put in the items that wait for it; a page's records are kept for
     * update, and its result reaches AppMidlet.payResult and the listener.
     */
    public void handleResponse(HttpRequest request, byte[] data) {
        // Removing the entry keeps the map from growing; a String target means an image answer.
        Object target = this.waiting.remove(request);
        if (target instanceof String) {
            synchronized (this) {
                try {
                    // The image's index is the store's size after adding, so it is 1-based. If the
                    // data is not an image, no id is stored, index stays null and the waiting
                    // items keep their 40x40 box.
                    ImageStore.images.addElement(Image.createImage(data, 0, data.length));
                    imageIds.put(target, new Integer(ImageStore.images.size()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // All items waiting for this src get the image. The waiting list is dropped, so a
                // later page asks for the src again only if it still has no id.
                Vector waiters = (Vector) this.imageWaiters.remove(target);
                Integer index = (Integer) imageIds.get(target);
                for (int i = 0; i < waiters.size() && index != null; i++) {
                    showImage((ImageItem) waiters.elementAt(i), index.intValue());
                }
                // The image changes its item's height, so the row tops are computed again.
                layout();
            }
            return;
        }
        // A failed request (null data) or unparsable data becomes a one-record page reading
        // "Request failed", and the listener hears false.
        Hashtable[] records = data == null ? null : ForumUtil.parseXmlRecords(data);
        if (records == null) {
            Hashtable failed = new Hashtable();
            failed.put("tpp", "text");
            failed.put("text", "Request failed");
            records = new Hashtable[] { failed };
            notifyListener(false);
        }
        for (int i = 0; i < records.length; i++) {
            // Each "result" record replaces payResult and notifies the listener, true only when
            // respCode is "0"; with several result records the last one stays in payResult.
            if ("result".equals(records[i].get("tpp"))) {
                AppMidlet.payResult = records[i];
                this.resultReady = true;
                notifyListener("0".equals(records[i].get("respCode")));
            }
        }
        synchronized (this) {
            // The status code and the PostData are kept with the records for the page history.
            this.answer = new ResponseData(records, request.statusCode, (PostData) target);
            submitting = false;
        }
    }

    private static void notifyListener(boolean ok) {
        if (listener != null) {
            listener.notifyInfo(ok);
        }
    }

    /** Shows the page that has arrived since the last frame. */
    synchronized void update() {
        if (this.answer == null) {
            return;
        }
        // newPage clears the history, so Back from this page leaves the forum instead of returning
        // to older pages.
        if (newPage) {
            this.history.removeAllElements();
            newPage = false;
        }
        build(this.answer);
        this.history.addElement(this.answer);
        this.answer = null;
    }

    void repaint() {
        if (AppMidlet.currentView != null) {
            AppMidlet.currentView.repaint();
        }
    }

    /** Makes the view items of a page, each on its own row. */
    private void build(ResponseData page) {
        // Every page starts with fresh item, form, focus and target collections, so nothing of the
        // previous page survives.
        this.title = "";
        this.items = new Vector();
        this.buttonData = new Vector();
        this.fields = new Vector();
        this.focusItems = new Vector();
        this.targets = new Hashtable();
        // Text wraps to the screen width minus the margin on both sides.
        int width = screenWidth - 2 * MARGIN;
        for (int id = 0; id < page.tables.length; id++) {
            Hashtable record = page.tables[id];
            String tpp = (String) record.get("tpp");
            String text = (String) record.get("text");
            // An href gives the record a link request, which makes its items selectable.
            PostData link = null;
            if (record.get("href") != null) {
                link = new PostData();
                link.url = (String) record.get("href");
            }
            if ("title".equals(tpp)) {
                this.title = text;
            } else if ("text".equals(tpp) || "result".equals(tpp)) {
                // A result record shows its msg instead of its text. Each wrapped line becomes its
                // own item with the same record id, so the lines form one selectable element.
                String[] lines = ForumUtil.wrapText("text".equals(tpp) ? text : (String) record.get("msg"), ForumUtil.font, width);
                for (int i = 0; i < lines.length; i++) {
                    TextItem2 line = new TextItem2(lines[i], link != null, id, this.items.size(), 0, this);
                    line.fontStyle = intValue(record, "style", -1);
                    line.fontSize = intValue(record, "size", -1);
                    // The absent colour 0xFF000000 is the same value as the -16777216 given to the
                    // divider.
                    line.color = intValue(record, "color", 0xFF000000);
                    add(line, link);
                }
            } else if ("hr".equals(tpp)) {
                TextItem divider = new TextItem(false, id, this.items.size(), 0, (byte) 3);
                divider.setTextLayout(text, MARGIN, this.lineHeight, -16777216);
                divider.height = this.lineHeight - 2;
                add(divider, null);
            } else if ("img".equals(tpp)) {
                ImageItem image = new ImageItem(link != null, id, this.items.size(), 0);
                image.alignX = intValue(record, "align", 0);
                image.alignY = intValue(record, "valign", 0);
                // A 40x40 box holds the place until the image is known, then showImage gives the
                // item the image's own size.
                image.width = 40;
                image.height = 40;
                String src = (String) record.get("src");
                // An image already downloaded is used at once; otherwise only the first item
                // needing a src sends its request, and later items just join its waiting list.
                Integer index = (Integer) imageIds.get(src);
                if (index != null) {
                    showImage(image, index.intValue());
                } else {
                    if (this.imageWaiters.get(src) == null) {
                        this.imageWaiters.put(src, new Vector());
                        PostData request = new PostData();
                        request.url = src;
                        send(request, src);
                    }
                    ((Vector) this.imageWaiters.get(src)).addElement(image);
                }
                add(image, link);
            } else if ("input".equals(tpp)) {
                // An input allows 60 characters and mode 0 unless the record gives max or mode.
                InputField field = new InputField(id, this.items.size(), 0, (byte) 1, intValue(record, "max", 60),
                        intValue(record, "mode", 0), 0, this);
                field.width = width;
                field.caption = text;
                // A missing value is taken as empty; only a non-empty value goes through setText.
                String value = record.get("value") == null ? "" : (String) record.get("value");
                if (value.length() > 0) {
                    field.setText(value);
                } else {
                    field.value = value;
                }
                // The form value starts as the field's value, and commandAction updates it
                // whenever the TextBox is confirmed.
                this.buttonData.addElement(new ButtonData(intValue(record, "group", -1), (String) record.get("name"), field.value));
                this.fields.addElement(field);
                add(field, field);
            } else if ("button".equals(tpp)) {
                // The button's request is a PostData with method 2 and the button as its parent,
                // so activate can gather the form values of its group.
                ButtonItem button = new ButtonItem(id, this.items.size(), 0, this);
                button.setLabel(text);
                button.groupId = intValue(record, "group", -1);
                PostData form = new PostData();
                form.method = 2;
                form.url = (String) record.get("href");
                form.isPost = "1".equals(record.get("post"));
                form.parentItem = button;
                add(button, form);
            }
        }
        // Rows are laid out first; then the focus goes to the first selectable element, or -1 when
        // there is none, and the page scrolls to the top.
        layout();
        this.focus = this.focusItems.isEmpty() ? -1 : 0;
        this.scroll = 0;
    }

    /** Adds an item; the first item of each selectable element takes the focus targets. */
    private void add(ViewItem item, Object target) {
        item.x = MARGIN;
        this.items.addElement(item);
        // Items in a row with the same record id make one element, so only the first gets a focus
        // entry and target; a link wrapped into three lines is selected as one.
        if (target != null && (this.focusItems.isEmpty() || ((ViewItem) this.focusItems.lastElement()).id != item.id)) {
            this.focusItems.addElement(item);
            this.targets.put(new Integer(item.id), target);
        }
    }

    /**
     * Values starting with "0x" are read as hex through a long and cast, so "0xFF000000"
     * (4278190080) becomes -16777216; unreadable values give the absent value.
     */
    private static int intValue(Hashtable record, String key, int absent) {
        String value = (String) record.get(key);
        if (value == null) {
            return absent;
        }
        try {
            if (value.startsWith("0x")) {
                return (int) Long.parseLong(value.substring(2), 16);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return absent;
        }
    }

    private void showImage(ImageItem item, int index) {
        // The index is 1-based, so the image sits at index - 1.
        Image image = (Image) ImageStore.images.elementAt(index - 1);
        item.imageIndex = index;
        item.width = image.getWidth();
        item.height = image.getHeight();
    }

    /** Row tops from the items' heights, and one more for the end. */
    private void layout() {
        // Each row takes its item's height plus a 2-pixel gap, and the last entry is the total
        // height: heights 10 and 20 give tops 0, 12 and 34.
        Vector positions = new Vector();
        int y = 0;
        for (int i = 0; i < this.items.size(); i++) {
            positions.addElement(new Integer(y));
            y += ((ViewItem) this.items.elementAt(i)).getHeight() + 2;
        }
        positions.addElement(new Integer(y));
        ImageStore.positions = positions;
    }

    private int rowTop(int row) {
        return ((Integer) ImageStore.positions.elementAt(row)).intValue();
    }

    private int contentHeight() {
        return screenHeight - titleBarHeight - bottomBarHeight;
    }

    synchronized void handleKey(int key) {
        // While a page request is out, every key is ignored.
        if (submitting) {
            return;
        }
        // The right soft key means Back and the left one means FIRE; all other keys go through the
        // current view's game actions.
        if (key == AppMidlet.softKeyRight) {
            back();
            return;
        }
        int action = key == AppMidlet.softKeyLeft ? Canvas.FIRE : AppMidlet.currentView.getGameAction(key);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            int step = action == Canvas.DOWN ? 1 : -1;
            // end is the largest useful scroll; on a page shorter than the content area it is
            // negative, and the clamp below keeps scroll at 0.
            int end = rowTop(this.items.size()) - contentHeight();
            // While another selectable element lies in that direction, the focus moves and the
            // scroll shows its whole row: with scroll 0, content height 200 and a row from 180 to
            // 230, scroll becomes 30. Past the last element the page scrolls by one line height
            // instead.
            if (this.focus + step >= 0 && this.focus + step < this.focusItems.size()) {
                this.focus += step;
                ViewItem item = (ViewItem) this.focusItems.elementAt(this.focus);
                if (rowTop(item.position) < this.scroll) {
                    this.scroll = rowTop(item.position);
                } else if (rowTop(item.position + 1) > this.scroll + contentHeight()) {
                    this.scroll = rowTop(item.position + 1) - contentHeight();
                }
            } else {
                this.scroll = Math.max(0, Math.min(this.scroll + step * this.lineHeight, end));
            }
        } else if (action == Canvas.FIRE && this.focus >= 0) {
            // The focused item's id picks its target from targets.
            activate(this.targets.get(new Integer(((ViewItem) this.focusItems.elementAt(this.focus)).id)));
        }
    }

    /** A link or a button sends its request; an input opens a TextBox. */
    private void activate(Object target) {
        // An input opens a TextBox with the field's caption, value, limit and constraint; its OK
        // and Cancel come back to commandAction here.
        if (target instanceof InputField) {
            this.editing = (InputField) target;
            this.editor = new TextBox(this.editing.caption, this.editing.value, this.editing.maxChars,
                    this.editing.getInputConstraint());
            this.editor.addCommand(this.okCommand);
            this.editor.addCommand(new Command("Cancel", Command.CANCEL, 1));
            this.editor.setCommandListener(this);
            this.display.setCurrent(this.editor);
            return;
        }
        PostData request = (PostData) target;
        // A button first calls filterChildren on its ButtonItem with the page's form values,
        // before the request is populated and sent.
        if (request.parentItem != null) {
            ((ButtonItem) request.parentItem).filterChildren(this.buttonData);
        }
        request.populate();
        send(request, request);
    }

    /** The TextBox's OK sets the field and its form value; both commands go back to the page. */
    public void commandAction(Command command, Displayable displayable) {
        // Only OK copies the text, into the field and into the ButtonData at the same index as the
        // field; Cancel leaves both as they were.
        if (command == this.okCommand) {
            this.editing.setText(this.editor.getString());
            ((ButtonData) this.buttonData.elementAt(this.fields.indexOf(this.editing))).value = this.editing.value;
        }
        this.display.setCurrent(AppMidlet.currentView);
    }

    /** Goes back one page; from the first page the game's screen is shown again. */
    private void back() {
        // With an earlier page in the history, the current page is dropped and the previous one is
        // rebuilt from its kept records, without a new request.
        if (this.history.size() > 1) {
            this.history.removeElementAt(this.history.size() - 1);
            build((ResponseData) this.history.lastElement());
            return;
        }
        // From the first page the forum is left: inForumBBS and AppMidlet.running go false, and
        // the game's own Displayable is shown again.
        inForumBBS = false;
        AppMidlet.running = false;
        this.display.setCurrent(AppMidlet.currentDisplayable);
    }

    synchronized void paint(Graphics g) {
        // Content is drawn between the bars over the background colour and the CI_BACKGROUND
        // tiles, clipped to that band.
        int top = titleBarHeight;
        int bottom = screenHeight - bottomBarHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(AppMidlet.backgroundColor);
        g.fillRect(0, top, screenWidth, bottom - top);
        AppMidlet.paintTiles(g, PribeNex_2.CI_BACKGROUND);
        g.setClip(0, top, screenWidth, bottom - top);
        g.setFont(ForumUtil.font);
        if (submitting) {
            g.setColor(AppMidlet.textColor);
            g.drawString("Loading...", screenWidth >> 1, top + MARGIN, Graphics.TOP | Graphics.HCENTER);
        } else {
            // The id of the focused element is passed to every item's paint, so all lines of one
            // element see the same focused id.
            int focusId = this.focus < 0 ? -1 : ((ViewItem) this.focusItems.elementAt(this.focus)).id;
            for (int i = 0; i < this.items.size(); i++) {
                ViewItem item = (ViewItem) this.items.elementAt(i);
                int y = top + rowTop(item.position) - this.scroll;
                // Items entirely above or below the visible band are skipped.
                if (y < bottom && y + item.getHeight() >= top) {
                    g.setFont(ForumUtil.font);
                    item.paint(y, focusId, g);
                }
            }
        }
        // The bars are drawn after the content with a full clip, so they cover anything scrolled
        // beneath them; the right label reads Exit only on the first page.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(ForumUtil.font);
        AppMidlet.drawFrame(g, 0, 0, screenWidth, top, AppMidlet.menuImage);
        AppMidlet.paintTiles(g, PribeNex_2.CI_UP_TICK);
        AppMidlet.drawFrame(g, 0, bottom, screenWidth, bottomBarHeight, AppMidlet.menuImage);
        AppMidlet.paintTiles(g, PribeNex_2.CI_DOWN_TICK);
        g.setColor(AppMidlet.titleColor);
        g.drawString(this.title, screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString("OK", 3, bottom + 3, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.history.size() > 1 ? "Back" : "Exit", screenWidth - 3, bottom + 3, Graphics.TOP | Graphics.RIGHT);
    }
}
