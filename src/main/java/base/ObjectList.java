/*
 * Growable array list of Objects: the first size slots of items are live and later slots are kept
 * null, and adding to a full array copies it into one five slots larger.
 */
package base;

public final class ObjectList {
    private Object[] items;
    private int size;

    protected final Object getItem(int index) {
        return this.items[index];
    }

    public ObjectList() {
        // Starts with room for 20 items.
        this(20);
    }

    public ObjectList(int capacity) {
        this.items = new Object[capacity];
    }

    protected final void add(Object item) {
        if (this.size == this.items.length) {
            // Grows by five, not by doubling, so every fifth add past capacity copies the whole
            // array.
            Object[] grown = new Object[this.items.length + 5];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }

        this.items[this.size++] = item;
    }

    protected final void setItem(int index, Object item) {
        this.items[index] = item;
    }

    protected final void insertAtFront(int index, Object item) {
        if (this.size == this.items.length) {
            Object[] grown = new Object[this.items.length + 5];
            System.arraycopy(this.items, 0, grown, 0, 0);
            System.arraycopy(this.items, 0, grown, 1, this.size);
            this.items = grown;
        } else {
            // Shifts every live item up one so the new item takes slot 0.
            System.arraycopy(this.items, 0, this.items, 1, this.size);
        }

        this.items[0] = item;
        ++this.size;
    }

    protected final void swapWithFirst(int index, int other) {
        Object first = this.items[0];
        this.items[0] = this.items[other];
        this.items[other] = first;
    }

    protected final void copyFromPrevious(int index) {
        // Needs index of at least 1; the previous item then sits in both slots and size is
        // unchanged.
        this.items[index] = this.items[index - 1];
    }

    // Moves the last item into the gap; order is not kept.
    protected final void removeUnordered(int index) {
        // Removing index 1 from [a,b,c,d] gives [a,d,c].
        this.items[index] = this.items[this.size - 1];
        this.items[this.size - 1] = null;
        --this.size;
    }

    protected final void removeAt(int index) {
        int next = index + 1;
        // Shifts later items down one to keep order, then nulls the freed last slot.
        System.arraycopy(this.items, next, this.items, index, this.size - next);
        this.items[--this.size] = null;
    }

    protected final int count() {
        return this.size;
    }

    protected final void clear() {
        // Nulls each live slot so the list no longer references removed objects.
        for (int i = 0; i < this.size; ++i) {
            this.items[i] = null;
        }

        this.size = 0;
    }

    protected final int indexOf(Object item) {
        int found = -1;

        for (int i = 0; i < this.size; ++i) {
            // The stored item's equals decides the match; the first match wins and -1 means none.
            if (this.items[i].equals(item)) {
                found = i;
                break;
            }
        }

        return found;
    }
}
