package com.seltario.merge;

import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class RelUtils {

	/**
	 * Returns the relationship in rp whose target resolves to partName, or null if there is none.
	 */
	public static Relationship getRel(RelationshipsPart rp, PartName partName) {
		return rp.getRel(partName);
	}
}
