/*
 * Stand-in for the ENOVIA kernel API (matrix.util), which cannot be had here.
 */
package matrix.util;

import java.util.ArrayList;

/**
 * A list of String, as the kernel takes selectables and gives their values
 */
public class StringList extends ArrayList<String> {

	public StringList() {
		super();
	}

	public StringList(int nCapacity) {
		super(nCapacity);
	}
}
