/*
 * Stand-in for the ENOVIA kernel API (matrix.db), which cannot be had here.
 */
package matrix.db;

import java.util.List;

/**
 * The results of a RelationshipQuery
 */
public class RelationshipQueryIterator extends SelectIterator<RelationshipWithSelect> {

	RelationshipQueryIterator(List<RelationshipWithSelect> lResults) {
		super(lResults);
	}
}
