/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A query of connections
 */
public class RelationshipQuery extends ObjectQuery {

	public void setRelationshipType(String sType) {
		_sType = sType;
	}

	/**
	 * Ignores nPageSize, unlike ENOVIA, which pages results.
	 */
	public RelationshipQueryIterator getIterator(Context context, StringList selects, short nPageSize) throws MatrixException {
		List<RelationshipWithSelect> lResults = new ArrayList<RelationshipWithSelect>();
		for (DatabaseObject obj : find(context, "rel")) {
			lResults.add(new RelationshipWithSelect(obj, selects));
		}
		return new RelationshipQueryIterator(lResults);
	}
}
