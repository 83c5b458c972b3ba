/*
 * Stores attributes in a flat String array with five slots per entry, in the order namespace,
 * name, value, prefix, type. add appends an entry and grows the array when needed. setCell later
 * overwrites the type slot of an existing entry.
 */
package PribeNex;

public final class AttributeTable {
    /**
     * Number of entries added so far; entry i occupies cells[i*5] through cells[i*5+4].
     */
    int count;
    String[] cells;

    public AttributeTable() {
        this.count = 0;
        this.cells = null;
    }

    public final void add(String namespace, String name, String value, String prefix, String type) {
        int newCount = this.count + 1;
        int capacity = 0;
        // grow only when the current array cannot hold the new entry
        if(newCount > 0 && (this.cells == null || this.cells.length < newCount * 5)) {
            // The first allocation is 25 cells (five entries), and after that the size doubles
            // until it fits; e.g. adding a sixth entry to 25 cells needs 30, so the array becomes
            // 50.
            if(this.cells == null || this.cells.length == 0) {
                capacity = 25;
            }
            else {
                capacity = this.cells.length;
            }

            while(capacity < newCount * 5) {
                capacity <<= 1;
            }

            String[] newCells = new String[capacity];
            if(this.count > 0) {
                // Only the count*5 cells in use are copied into the new array.
                System.arraycopy(this.cells,0,newCells,0,this.count * 5);
            }

            this.cells = newCells;
        }

        this.cells[this.count * 5] = namespace;
        this.cells[this.count * 5 + 1] = name;
        this.cells[this.count * 5 + 2] = value;
        this.cells[this.count * 5 + 3] = prefix;
        this.cells[this.count * 5 + 4] = type;
        ++this.count;
    }

    public final void setCell(int index, String value) {
        // The index is checked against count, not the array length, so spare capacity past the
        // last entry can never be written.
        if (index >= 0 && index < this.count) {
            this.cells[index * 5 + 4] = value;
        } else {
            throw new ArrayIndexOutOfBoundsException("Attempt to modify attribute at illegal index: " + index);
        }
    }
}
