/*
 * Describes one request: its method, addresses, paging and layout settings, and a list of option
 * keys. populate turns this into the params Hashtable. It pulls option values from
 * AppMidlet.payResult, adds the base address under "ba", and for method 2 adds the key/value pairs
 * of the ButtonData children of parentItem.
 */
package PribeNex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class PostData {
    boolean loaded;
    byte method;
    boolean isPost;
    int pageSize;
    String title;
    String url;
    int selected;
    String baseUrl;
    /**
     * Keys whose values populate looks up in AppMidlet.payResult.
     */
    Vector options;
    short version;
    int flags;
    int startPage;
    int maxPage;
    int pageIndex;
    int lastPage;
    int offsetX;
    int offsetY;
    int offsetZ;
    int spacing;
    int padding;
    int margin;
    int borderColor;
    int focusIndex;
    int hoverIndex;
    /**
     * For method 2, this must be a ButtonItem whose children were filled by filterChildren;
     * otherwise the cast or the loop in populate throws.
     */
    ViewItem parentItem;
    Hashtable params;
    String token;
    String sessionId;
    String nonce;

    public PostData() {
        this.loaded = false;
        this.method = 0;
        this.isPost = false;
        this.pageSize = 0;
        this.title = "";
        this.url = "";
        this.selected = -1;
        this.baseUrl = "";
        this.version = 1;
        this.flags = 0;
        this.startPage = 1;
        this.maxPage = -1;
        this.pageIndex = -1;
        this.lastPage = -1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.offsetZ = 0;
        this.spacing = 0;
        this.padding = 0;
        this.margin = 0;
        this.borderColor = -16777216;
        this.focusIndex = -1;
        this.hoverIndex = -1;
        this.parentItem = null;
        this.params = null;
        this.token = "";
        this.sessionId = "";
        this.nonce = "";
    }

    public final void populate() {
        // An existing table is kept, so repeated calls overwrite matching keys but never remove
        // older ones.
        if (this.params == null) {
            this.params = new Hashtable();
        }

        if (this.options == null) {
            this.options = new Vector();
        }

        Enumeration optionEnum = this.options.elements();

        String key;
        while (optionEnum.hasMoreElements()) {
            key = (String) optionEnum.nextElement();

            // Missing keys get "" because Hashtable rejects null values. payResult must be
            // non-null whenever options has entries.
            this.params.put(key, AppMidlet.payResult.containsKey(key) ? (String) AppMidlet.payResult.get(key) : "");
        }

        if (!this.baseUrl.equals("")) {
            this.params.put("ba", this.baseUrl);
        }

        // Button pairs are put last, so a button key equal to an option key or "ba" wins. A null
        // ButtonData key or value makes Hashtable.put throw NullPointerException.
        if (this.method == 2 && this.parentItem != null) {
            ButtonItem btnItem = (ButtonItem) this.parentItem;

            for (int btnIndex = 0; btnIndex < btnItem.children.size(); ++btnIndex) {
                ButtonData btnData = (ButtonData) btnItem.children.elementAt(btnIndex);
                new StringBuffer("Button request data = ").append(btnData.value).toString();
                key = btnData.key;
                this.params.put(key, btnData.value);
            }
        }

    }
}
