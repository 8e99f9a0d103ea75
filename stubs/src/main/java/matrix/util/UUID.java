/*
 * Stand-in for the ENOVIA kernel API (matrix.util), which cannot be had here.
 */
package matrix.util;

/**
 * Unique identifiers
 */
public class UUID {

	/**
	 * @return a new identifier of 32 hexadecimal digits at each call
	 */
	public static String getNewUUIDHEXString() {
		return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
