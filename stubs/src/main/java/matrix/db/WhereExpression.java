/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * The where expression of a query, as the JPOs write them:
 *     SELECTABLE==VALUE, SELECTABLE==SELECTABLE, SELECTABLE matchlist 'V1,V2' 'SEP',
 *     &&, ||, parentheses, 'quoted values' and a 'quoted condition' standing alone.
 * A bare word that is a selectable of the object stands for its value, any other word for itself.
 */
class WhereExpression {

	private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|&&|\\|\\||==|\\(|\\)|[^\\s()'=&|]+)");

	private final String _sExpression;
	private final List<String> _lTokens = new ArrayList<String>();
	private int _nPos = 0;

	private WhereExpression(String sExpression) throws MatrixException {
		_sExpression = sExpression;
		Matcher m = TOKEN.matcher(sExpression);
		int nEnd = 0;
		while (m.find() && m.start() == nEnd) {
			_lTokens.add(m.group(1));
			nEnd = m.end();
		}
		if (!sExpression.substring(nEnd).isBlank()) {
			throw error();
		}
	}

	/**
	 * @return the condition that the expression states (any object where it is empty)
	 */
	static Predicate<DatabaseObject> parse(String sExpression) throws MatrixException {
		if (sExpression == null || sExpression.isBlank()) {
			return obj -> true;
		}
		WhereExpression where = new WhereExpression(sExpression);
		Predicate<DatabaseObject> condition = where.or();
		if (where._nPos != where._lTokens.size()) {
			throw where.error();
		}
		return condition;
	}

	private Predicate<DatabaseObject> or() throws MatrixException {
		Predicate<DatabaseObject> condition = and();
		while (accept("||")) {
			condition = condition.or(and());
		}
		return condition;
	}

	private Predicate<DatabaseObject> and() throws MatrixException {
		Predicate<DatabaseObject> condition = primary();
		while (accept("&&")) {
			condition = condition.and(primary());
		}
		return condition;
	}

	private Predicate<DatabaseObject> primary() throws MatrixException {
		if (accept("(")) {
			Predicate<DatabaseObject> condition = or();
			if (!accept(")")) {
				throw error();
			}
			return condition;
		}
		final String sLeft = next();
		if (accept("==")) {
			final String sRight = next();
			return obj -> String.join("\u0007", values(obj, sLeft)).equals(String.join("\u0007", values(obj, sRight)));
		}
		if (accept("matchlist")) {
			String sList = unquote(next());
			final Set<String> setValues = new HashSet<String>(Arrays.asList(sList.split(Pattern.quote(unquote(next())))));
			return obj -> values(obj, sLeft).stream().anyMatch(setValues::contains);
		}
		if (isQuoted(sLeft)) {
			// a quoted condition
			return parse(unquote(sLeft));
		}
		throw error();
	}

	private static List<String> values(DatabaseObject obj, String sWord) {
		if (isQuoted(sWord)) {
			return List.of(unquote(sWord));
		}
		List<String> lValues = obj.select(sWord);
		return lValues != null ? lValues : List.of(sWord);
	}

	private boolean accept(String sToken) {
		if (_nPos < _lTokens.size() && _lTokens.get(_nPos).equals(sToken)) {
			_nPos++;
			return true;
		}
		return false;
	}

	private String next() throws MatrixException {
		if (_nPos >= _lTokens.size()) {
			throw error();
		}
		return _lTokens.get(_nPos++);
	}

	private static boolean isQuoted(String sToken) {
		return sToken.length() >= 2 && sToken.startsWith("'") && sToken.endsWith("'");
	}

	private static String unquote(String sToken) {
		return isQuoted(sToken) ? sToken.substring(1, sToken.length() - 1) : sToken;
	}

	private MatrixException error() {
		return new MatrixException("Invalid where expression [" + _sExpression + "]");
	}
}
