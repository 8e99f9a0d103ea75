/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * One line of the database file: a business object (bus), a connection (rel) or a path,
 * and the values of its selectables
 */
class DatabaseObject {

	// word[argument].rest, as in attribute[Role], to[LPPrivateRepInstance].from.id, element[0].kind
	private static final Pattern SELECTABLE = Pattern.compile("(\\w+)(?:\\[([^\\]]*)\\])?(?:\\.(.+))?");
	private static final List<String> PROPERTIES = List.of("id", "physicalid", "logicalid", "type", "name", "kind");

	final String _sKind;
	private final String _sLine;
	String _id;
	String _pid;
	String _lid;
	String _type;
	String _name;
	private final Map<String, String> _mAttributes = new HashMap<String, String>();

	// The IDs that the line names, then the objects they name
	private String _sFromID;
	private String _sToID;
	private String _sOwnerID;
	private String[] _elementIDs = new String[0];
	private DatabaseObject _from;
	private DatabaseObject _owner;
	final List<DatabaseObject> _lElements = new ArrayList<DatabaseObject>();

	// What points to this object: the rels that go to it, the paths that it owns
	private final List<DatabaseObject> _lToRels = new ArrayList<DatabaseObject>();
	private final List<DatabaseObject> _lOwnedPaths = new ArrayList<DatabaseObject>();

	DatabaseObject(String[] fields, String sLine) throws MatrixException {
		_sKind = fields[0];
		_sLine = sLine;
		int nFixed = 0;
		if (_sKind.equals("bus") || _sKind.equals("path")) {
			nFixed = 6;
		} else if (_sKind.equals("rel")) {
			nFixed = 7;
		}
		if (nFixed == 0 || fields.length < nFixed) {
			throw new MatrixException("Cannot parse " + _sLine);
		}
		_id = fields[1];
		_pid = fields[2];
		if (_sKind.equals("path")) {
			_type = fields[3];
			_sOwnerID = fields[4];
			_elementIDs = fields[5].split(",");
		} else {
			_lid = fields[3];
			_type = fields[4];
			if (_sKind.equals("bus")) {
				_name = fields[5];
			} else {
				_sFromID = fields[5];
				_sToID = fields[6];
			}
		}
		for (int i = nFixed; i < fields.length; i++) {
			int nEqual = fields[i].indexOf('=');
			if (nEqual <= 0) {
				throw new MatrixException("Cannot parse " + _sLine);
			}
			_mAttributes.put(fields[i].substring(0, nEqual), fields[i].substring(nEqual + 1));
		}
	}

	void link(Map<String, DatabaseObject> mIdToObject) throws MatrixException {
		if (_sFromID != null) {
			_from = linked(mIdToObject, _sFromID, false);
			linked(mIdToObject, _sToID, false)._lToRels.add(this);
		}
		if (_sOwnerID != null) {
			_owner = linked(mIdToObject, _sOwnerID, false);
			_owner._lOwnedPaths.add(this);
		}
		for (String sElementID : _elementIDs) {
			_lElements.add(linked(mIdToObject, sElementID, true));
		}
	}

	private DatabaseObject linked(Map<String, DatabaseObject> mIdToObject, String sID, boolean bRelAllowed) throws MatrixException {
		DatabaseObject obj = mIdToObject.get(sID);
		if (obj == null || !(obj._sKind.equals("bus") || (bRelAllowed && obj._sKind.equals("rel")))) {
			throw new MatrixException("Unknown ID [" + sID + "] at " + _sLine);
		}
		return obj;
	}

	/**
	 * @return the values of the selectable on this object (none where it has no value),
	 *         or null if it is not a selectable
	 */
	List<String> select(String sSelectable) {
		Matcher m = SELECTABLE.matcher(sSelectable);
		if (!m.matches()) {
			return null;
		}
		String sKey = m.group(1);
		String sArg = m.group(2);
		String sRest = m.group(3);

		List<DatabaseObject> lNext = new ArrayList<DatabaseObject>();
		if (sArg == null && sRest == null && PROPERTIES.contains(sKey)) {
			switch (sKey) {
			case "id": return values(_id);
			case "physicalid": return values(_pid);
			case "logicalid": return values(_lid);
			case "type": return values(_type);
			case "name": return values(_name);
			default: return values(_sKind.equals("bus") ? "businessobject" : _sKind.equals("rel") ? "connection" : "path");
			}
		} else if (sKey.equals("attribute") && sArg != null && sRest == null) {
			return values(_mAttributes.get(sArg));
		} else if (sKey.equals("to") && sArg != null) {
			for (DatabaseObject rel : _lToRels) {
				if (rel._type.equals(sArg)) {
					lNext.add(rel);
				}
			}
			if (sRest == null) {
				return values(lNext.isEmpty() ? "False" : "True");
			}
		} else if (sKey.equals("paths") && sArg != null) {
			for (DatabaseObject path : _lOwnedPaths) {
				if (path._type.equals(sArg)) {
					lNext.add(path);
				}
			}
		} else if (sKey.equals("element") && sArg != null && sArg.matches("\\d+")) {
			int nIndex = Integer.parseInt(sArg);
			if (nIndex < _lElements.size()) {
				lNext.add(_lElements.get(nIndex));
			}
		} else if (sKey.equals("from") && sArg == null) {
			lNext.add(_from);
		} else if (sKey.equals("owner") && sArg == null) {
			lNext.add(_owner);
		} else if (sKey.equals("path") && sArg == null && _sKind.equals("path")) {
			// paths[P].path: the path itself
			lNext.add(this);
		} else {
			return null;
		}
		if (sRest == null) {
			return null;
		}
		List<String> lValues = new ArrayList<String>();
		for (DatabaseObject next : lNext) {
			if (next != null) {
				List<String> lNextValues = next.select(sRest);
				if (lNextValues == null) {
					return null;
				}
				lValues.addAll(lNextValues);
			}
		}
		return lValues;
	}

	private static List<String> values(String sValue) {
		List<String> lValues = new ArrayList<String>(1);
		if (sValue != null) {
			lValues.add(sValue);
		}
		return lValues;
	}
}
