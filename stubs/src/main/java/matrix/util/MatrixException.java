/*
 * Stand-in for the ENOVIA kernel API (matrix.util), which cannot be had here.
 */
package matrix.util;

/**
 * An error of the kernel: a database that cannot be read, an unknown object, a bad query
 */
public class MatrixException extends Exception {

	public MatrixException(String sMessage) {
		super(sMessage);
	}
}
