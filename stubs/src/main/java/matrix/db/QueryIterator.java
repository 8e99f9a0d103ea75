/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.List;

/**
 * The results of a Query
 */
public class QueryIterator extends SelectIterator<BusinessObjectWithSelect> {

	QueryIterator(List<BusinessObjectWithSelect> lResults) {
		super(lResults);
	}
}
