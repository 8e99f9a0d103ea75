/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.List;

/**
 * A connection with the values of its selectables
 */
public class RelationshipWithSelect extends SelectData {

	RelationshipWithSelect(DatabaseObject obj, List<String> selects) {
		super(obj, selects);
	}
}
