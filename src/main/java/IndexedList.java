/**
 * IndexedList is a fixed-size table of objects, each stored in a free slot and tagged with an id.
 * Ids are handed out in insertion order. After a removal the higher ids are renumbered, so the ids
 * in use always run 0 to count-1. get and remove look items up by id, not by slot position.
 */
public class IndexedList {

	private int capacity;

	public int count;

	public int cursor;

	public Object items[];

	public int ids[];

	public IndexedList(int length) {
		capacity = length;

		items = new Object[capacity];

		ids = new int[capacity];

		clear();
	}

	public int getCount() {
		return count;
	}

	public void reset() {
		clear();
	}

	public void clear() {
		count = 0;

		for (int i = 0; i < capacity; i++) {

			items[i] = null;

			ids[i] = -1;
		}
	}

	public void add(Object o) {
		// only add while there is room
		if (count < capacity) {
			for (int i = 0; i < capacity; i++) {
				if (items[i] == null) {
					// The new id is the current count, and the item takes the first null slot, so
					// its slot and its id can differ.
					ids[i] = count++;
					items[i] = o;
					System.out.println("size=" + count);
					return;
				}
			}
		} else {
			System.out.println("size=" + count);
			System.out.println("vector is full!the value is " + capacity);
		}
	}

	public Object get(int i) {
		for (int j = 0; j < capacity; j++) {
			if (i == ids[j]) {
				return items[j];
			}
		}
		return null;
	}

	public void remove(int index) {
		int l = index;

		for (int i = 0; i < capacity; i++) {

			if (index == ids[i]) {

				ids[i] = -1;
				items[i] = null;
				count--;

				break;
			}
		}

		// This shifts every id above the removed one down by one. For example, removing id 1 from
		// ids 0,1,2 leaves 0,1. If no id matched, the count stays the same but the higher ids
		// still shift.
		for (int i = 0; i < capacity; i++) {

			if (ids[i] > l) {
				ids[i] = ids[i] - 1;
			}
		}

	}

}
