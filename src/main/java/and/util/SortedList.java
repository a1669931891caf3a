/*
 * Keeps elements in ascending natural order: every insertion ignores any requested index and goes
 * to a position found by linear search, and set removes then re-inserts.
 */
package and.util;

import java.util.ArrayList;
import java.util.Collection;

public class SortedList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	@Override
	public void add(int index, E elem) {
		super.add(findPos(elem), elem);
	}

	@SuppressWarnings("unchecked")
	public int findPos(E elem) {
		int size = size();
		int index = 0;
		if (size == 0) return (0);
		Comparable<E> comp = (Comparable<E>) elem;
		// An element not less than the last one is appended, so adding 5 to [1,3,5] puts it at
		// index 3.
		if (comp.compareTo(get(size - 1)) >= 0) return (size);
		// Otherwise it goes before the first element not smaller: 2 into [1,3,5] gives index 1.
		for (index = 0; index < size; index++)
			if (comp.compareTo(get(index)) <= 0) return (index);
		return (size);
	}

	@Override
	public boolean add(E elem) {
		super.add(findPos(elem), elem);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		for (E e : c)
			add(e);
		return true;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		return addAll(c);
	}

	@Override
	public E set(int index, E elem) {
		E result = super.remove(index);
		add(elem);
		return result;
	}

}
