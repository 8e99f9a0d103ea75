/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * A session on the database. The stand-in's database is a text file, whose path stands for the server's address:
 * one object a line, fields separated by blanks, lines starting with # and blank lines ignored.
 *     bus  ID PHYSICALID LOGICALID TYPE NAME [ATTRIBUTE=VALUE ...]
 *     rel  ID PHYSICALID LOGICALID TYPE FROMID TOID [ATTRIBUTE=VALUE ...]
 *     path ID PHYSICALID TYPE OWNERID ELEMENTID[,ELEMENTID...] [ATTRIBUTE=VALUE ...]
 */
public class Context {

	// The objects in the order of the file
	final List<DatabaseObject> _lObjects = new ArrayList<DatabaseObject>();
	private final Map<String, DatabaseObject> _mIdToObject = new HashMap<String, DatabaseObject>();
	private final Map<String, DatabaseObject> _mPidToObject = new HashMap<String, DatabaseObject>();

	public Context(String sDatabaseFile) throws MatrixException {
		List<String> lLines;
		try {
			lLines = Files.readAllLines(Paths.get(sDatabaseFile));
		} catch (IOException e) {
			throw new MatrixException("Cannot read the database [" + sDatabaseFile + "] " + e);
		}
		for (int i = 0; i < lLines.size(); i++) {
			String sLine = lLines.get(i).trim();
			if (sLine.isEmpty() || sLine.startsWith("#")) {
				continue;
			}
			DatabaseObject obj = new DatabaseObject(sLine.split("\\s+"), "line " + (i + 1) + " [" + sLine + "]");
			_lObjects.add(obj);
			_mIdToObject.put(obj._id, obj);
			_mPidToObject.put(obj._pid, obj);
		}
		// Links last: a line may name the ID of a later one
		for (DatabaseObject obj : _lObjects) {
			obj.link(_mIdToObject);
		}
	}

	/**
	 * The stand-in's database is only read: a transaction has nothing to hold
	 */
	public void start(boolean bUpdate) throws MatrixException {
	}

	public void commit() throws MatrixException {
	}

	/**
	 * @return the object of the given kind (bus, rel or path) that has this id or physicalid
	 */
	DatabaseObject find(String sIdOrPid, String sKind) throws MatrixException {
		DatabaseObject obj = _mIdToObject.get(sIdOrPid);
		if (obj == null) {
			obj = _mPidToObject.get(sIdOrPid);
		}
		if (obj == null || !obj._sKind.equals(sKind)) {
			throw new MatrixException("No " + sKind + " with the id or physicalid [" + sIdOrPid + "] in the database");
		}
		return obj;
	}
}
