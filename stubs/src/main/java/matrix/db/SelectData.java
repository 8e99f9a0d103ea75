/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of the selectables asked for on one object, read when it was fetched
 */
class SelectData {

	private final Map<String, List<String>> _mSelectableToValues = new HashMap<String, List<String>>();

	SelectData(DatabaseObject obj, List<String> selects) {
		for (String sSelectable : selects) {
			List<String> lValues = obj.select(sSelectable);
			_mSelectableToValues.put(sSelectable, lValues != null ? lValues : List.of());
		}
	}

	List<String> values(String sSelectable) {
		return _mSelectableToValues.getOrDefault(sSelectable, List.of());
	}

	/**
	 * @return the values joined with the character \u0007, "" where there is none
	 */
	public String getSelectData(String sSelectable) {
		return String.join("\u0007", values(sSelectable));
	}
}
