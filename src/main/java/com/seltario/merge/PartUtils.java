package com.seltario.merge;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;

public class PartUtils {

	/**
	 * Gives a part that is not yet in a package its new name.
	 */
	public static void setPartName(Part part, PartName partName) {
		part.setPartName(partName);
	}
}
