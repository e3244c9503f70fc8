/**
 * Keeps objects in a fixed 60-slot array with a count, in insertion order. add appends at count
 * and removeAt shifts later items left. nullAt blanks a slot without changing count, leaving a gap
 * that compact closes while keeping order. The locked flag makes add, removeAt and clearAll return
 * without effect while another of them is still running; get reads any slot without checking
 * count.
 */
public class ObjectList {
    private Object[] items;
    private int count;
    private byte capacity = 60;
    private boolean locked = false;

    public ObjectList() {
        this.items = new Object[this.capacity];
        clear();
    }

    private void clear() {
        this.count = 0;
        for (int i = 0; i < this.capacity; i++) {
            this.items[i] = null;
        }
    }

    public void add(Object obj) {
        if (this.locked) {
            return;
        }
        this.locked = true;
        // Nothing checks capacity, so callers must keep count below the 60 slots.
        this.items[this.count] = obj;
        this.count++;
        this.locked = false;
    }

    public void removeAt(int index) {
        if (this.count > 0 && index >= 0 && index <= this.count - 1) {
            if (this.locked) {
                return;
            }
            this.locked = true;
            if (index != this.count - 1) {
                for (int i = index; i < this.count - 1; i++) {
                    this.items[i] = this.items[i + 1];
                }
            }
            this.items[this.count - 1] = null;
            this.count--;
            System.gc();
            this.locked = false;
        }
    }

    public void nullAt(int index) {
        this.items[index] = null;
    }

    /**
     * Example: a, null, b with count 3 becomes a, b, null with count 2.
     */
    public void compact() {
        int kept = 0;
        for (int i = 0; i < this.count; i++) {
            if (this.items[i] != null) {
                this.items[kept] = this.items[i];
                kept++;
            }
        }
        for (int i = kept; i < this.count; i++) {
            this.items[i] = null;
            System.gc();
        }
        this.count = kept;
    }

    public void clearAll() {
        if (this.locked) {
            return;
        }
        this.locked = true;
        for (int i = 0; i < this.count; i++) {
            this.items[i] = null;
            System.gc();
        }
        this.count = 0;
        this.locked = false;
    }

    public int size() {
        return this.count;
    }

    public Object get(int index) {
        return this.items[index];
    }
}
