/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A query of business objects
 */
public class Query extends ObjectQuery {

	public void setBusinessObjectType(String sType) {
		_sType = sType;
	}

	/**
	 * Unlike ENOVIA, which fetches in pages, this ignores nPageSize.
	 */
	public QueryIterator getIterator(Context context, StringList selects, short nPageSize) throws MatrixException {
		List<BusinessObjectWithSelect> lResults = new ArrayList<BusinessObjectWithSelect>();
		for (DatabaseObject obj : find(context, "bus")) {
			lResults.add(new BusinessObjectWithSelect(obj, selects));
		}
		return new QueryIterator(lResults);
	}

	/**
	 * The relationship selects are for the connections that a query expands, and the stand-in's queries expand none
	 */
	public QueryIterator getIterator(Context context, StringList selects, short nPageSize, StringList relationshipSelects) throws MatrixException {
		return getIterator(context, selects, nPageSize);
	}
}
