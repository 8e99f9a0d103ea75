/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.List;

import matrix.util.StringList;

/**
 * A business object with the values of its selectables
 */
public class BusinessObjectWithSelect extends SelectData {

	BusinessObjectWithSelect(DatabaseObject obj, List<String> selects) {
		super(obj, selects);
	}

	public StringList getSelectDataList(String sSelectable) {
		StringList slValues = new StringList();
		slValues.addAll(values(sSelectable));
		return slValues;
	}
}
