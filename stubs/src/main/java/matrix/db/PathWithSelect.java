/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.List;

/**
 * A path with the values of its selectables
 */
public class PathWithSelect extends SelectData {

	PathWithSelect(DatabaseObject obj, List<String> selects) {
		super(obj, selects);
	}
}
