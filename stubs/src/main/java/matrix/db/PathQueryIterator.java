/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.List;

/**
 * The results of a PathQuery
 */
public class PathQueryIterator extends SelectIterator<PathWithSelect> {

	PathQueryIterator(List<PathWithSelect> lResults) {
		super(lResults);
	}
}
