/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import matrix.util.MatrixException;

/**
 * What a query of business objects and a query of connections share: a type, matched exactly,
 * and a where expression
 */
abstract class ObjectQuery {

	String _sType;
	private String _sWhereExpression;

	/**
	 * The stand-in's database is read whole by the Context: a query has nothing to open
	 */
	public void open(Context context) {
	}

	/**
	 * Nor anything to close
	 */
	public void close(Context context) throws MatrixException {
	}

	/**
	 * The database file has a single vault, which the pattern * matches
	 */
	public void setVaultPattern(String sPattern) {
	}

	public void setWhereExpression(String sWhereExpression) {
		_sWhereExpression = sWhereExpression;
	}

	/**
	 * @return the objects of the given kind (bus or rel) and of the query's type where the expression holds,
	 *         in the order of the file; page sizes don't cut the results
	 */
	List<DatabaseObject> find(Context context, String sKind) throws MatrixException {
		Predicate<DatabaseObject> where = WhereExpression.parse(_sWhereExpression);
		List<DatabaseObject> lFound = new ArrayList<DatabaseObject>();
		for (DatabaseObject obj : context._lObjects) {
			if (obj._sKind.equals(sKind) && obj._type.equals(_sType) && where.test(obj)) {
				lFound.add(obj);
			}
		}
		return lFound;
	}
}
