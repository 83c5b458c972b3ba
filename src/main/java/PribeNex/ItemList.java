/*
 * A tree node: each ItemList keeps its child lists in a Vector, appended by add and read back by
 * index.
 */
package PribeNex;

import java.util.Vector;

public class ItemList {
    Vector items;

    public ItemList() {
        this.items = new Vector();
    }

    public final void add(ItemList item) {
        // Null children are rejected, so a null return from get only ever means the index was out
        // of range.
        if (item == null) {
            throw new NullPointerException();
        } else {
            this.items.addElement(item);
        }
    }

    public final ItemList get(int index) {
		
        if(index < 0 || index >= items.size()) {
            return null;
        }
		
        return (ItemList)items.elementAt(index);
    }

    public final void setType(int type) {
        if (type < 0) {
            throw new IllegalArgumentException();
        }
    }
}
