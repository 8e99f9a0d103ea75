/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Paths
 */
public class Path {

	/**
	 * @param pathIds ids or physicalids
	 * @param bFlag does not change the results of the stand-in
	 * @return the paths with the values of the selectables, in the order of pathIds
	 * @throws MatrixException where an id is not that of a path of the database
	 */
	public static List<PathWithSelect> getSelectPathData(Context context, String[] pathIds, StringList selects, boolean bFlag) throws MatrixException {
		List<PathWithSelect> lResults = new ArrayList<PathWithSelect>();
		for (String sID : pathIds) {
			lResults.add(new PathWithSelect(context.find(sID, "path"), selects));
		}
		return lResults;
	}
}
