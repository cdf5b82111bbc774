/*
 * A Set backed by a ConcurrentHashMap key set, so several threads can add, remove and look up at
 * once. Iteration is weakly consistent and never throws ConcurrentModificationException. A null
 * element throws NullPointerException.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadSafeSet<E> extends AbstractSet<E> {
	private final Set<E> items = java.util.Collections.newSetFromMap(new ConcurrentHashMap<E, Boolean>());

	public ThreadSafeSet() {}

	@Override
	public boolean add(E e) {
		return items.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return items.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		return items.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return items.iterator();
	}

	@Override
	public int size() {
		return items.size();
	}
}
