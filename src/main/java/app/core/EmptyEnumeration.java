/*
 * Enumeration with no elements, used as the chained enumeration's initial source; the constructor
 * argument is ignored.
 */
package app.core;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class EmptyEnumeration implements Enumeration {
	EmptyEnumeration(final ChainedEnumeration outer) {}
	
	public final boolean hasMoreElements() {
		return false;
	}
	
	public final Object nextElement() {
		throw new NoSuchElementException();
	}
}
