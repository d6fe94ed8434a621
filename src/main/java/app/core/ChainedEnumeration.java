/*
 * Concatenates enumerations, yielding each source's elements in append order. An empty placeholder
 * occupies slot zero so current is never null. Append drops null or already-exhausted sources and
 * points last at the newest slot.
 */
package app.core;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class ChainedEnumeration implements Enumeration {
	private Vector sources;
	private Enumeration current;
	private int index, last;

	public ChainedEnumeration() {
		sources = new Vector();
		final EmptyEnumeration empty = new EmptyEnumeration(this);
		sources.addElement(empty);
		current = empty;
		index = 0;
		last = 0;
	}

	public final void append(final Enumeration source) {
		if (source == null || !source.hasMoreElements()) return;
		sources.addElement(source);
		last = sources.size() - 1;
	}

	public final boolean hasMoreElements() {
		// Only the current source is probed, because append admitted only sources that had
		// elements.
		return index < last || current.hasMoreElements();
	}

	public final Object nextElement() {
		while (!current.hasMoreElements()) {
			// With one appended source, index moves from 0 to 1 once the placeholder is drained;
			// moving past last throws.
			if (++index > last) throw new NoSuchElementException();
			current = (Enumeration) sources.elementAt(index);
		}

		return current.nextElement();
	}
}
