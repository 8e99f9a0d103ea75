/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

/**
 * The results of a query, one after the other
 */
class SelectIterator<T> {

	private final Iterator<T> _iResults;

	SelectIterator(List<T> lResults) {
		_iResults = lResults.iterator();
	}

	public boolean hasNext() {
		return _iResults.hasNext();
	}

	public T next() {
		return _iResults.next();
	}

	/**
	 * The results are held in memory: there is nothing to free
	 */
	public void close() {
	}
}
