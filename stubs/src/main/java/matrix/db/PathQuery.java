/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

/**
 * A query of paths by type and by the physicalids that their elements end with
 */
public class PathQuery {

	public static final int ENDS_WITH = 1;

	private String _sPathType;
	private List<List<String>> _lCriteria = new ArrayList<List<String>>();

	/**
	 * The database file has a single vault, which the pattern * matches
	 */
	public void setVaultPattern(String sPattern) {
	}

	public void setPathType(String sPathType) {
		_sPathType = sPathType;
	}

	/**
	 * @param nMode ENDS_WITH, the only mode of the stand-in
	 * @param lCriteria lists of physicalids: a path matches when its elements end with one of them
	 */
	public void setCriteria(int nMode, List<List<String>> lCriteria) {
		_lCriteria = lCriteria;
	}

	/**
	 * Neither the page size, the relationship selects nor the last flag change the results of the stand-in
	 */
	public PathQueryIterator getIterator(Context context, StringList selects, short nPageSize, StringList relationshipSelects, boolean bFlag) {
		List<PathWithSelect> lResults = new ArrayList<PathWithSelect>();
		for (DatabaseObject path : context._lObjects) {
			if (path._sKind.equals("path") && path._type.equals(_sPathType)) {
				List<String> lElementPIDs = new ArrayList<String>();
				for (DatabaseObject element : path._lElements) {
					lElementPIDs.add(element._pid);
				}
				for (List<String> lCriterion : _lCriteria) {
					int nStart = lElementPIDs.size() - lCriterion.size();
					if (nStart >= 0 && lElementPIDs.subList(nStart, lElementPIDs.size()).equals(lCriterion)) {
						lResults.add(new PathWithSelect(path, selects));
						break;
					}
				}
			}
		}
		return new PathQueryIterator(lResults);
	}
}
