/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Business objects
 */
public class BusinessObject {

	/**
	 * @param ids ids or physicalids
	 * @return the business objects with the values of the selectables, in the order of ids
	 * @throws MatrixException where an id is not that of a business object of the database
	 */
	public static List<BusinessObjectWithSelect> getSelectBusinessObjectData(Context context, String[] ids, StringList selects) throws MatrixException {
		List<BusinessObjectWithSelect> lResults = new ArrayList<BusinessObjectWithSelect>();
		for (String sID : ids) {
			lResults.add(new BusinessObjectWithSelect(context.find(sID, "bus"), selects));
		}
		return lResults;
	}
}
