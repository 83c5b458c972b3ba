/*
 * Holds one ItemList in view, which starts as null.
 */
package PribeNex;

import java.util.Vector;

public final class ItemHolder {
    ItemList view = null;

    public ItemHolder() {
        new Vector();
    }

}
