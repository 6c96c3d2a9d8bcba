package com.seltario.merge;

import org.docx4j.openpackaging.contenttype.CTDefault;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;

public class ContentTypeUtils {

	/**
	 * Registers the part's content type in the package, so that [Content_Types].xml lists it.
	 * Nothing is added when the Default for the part's extension already gives that type; a
	 * binary part whose extension has no Default gets one, and any other part an Override.
	 */
	public static void addContentType(WordprocessingMLPackage pkg, Part part) {

		ContentTypeManager ctm = pkg.getContentTypeManager();
		String extension = part.getPartName().getExtension().toLowerCase();
		CTDefault existing = ctm.getDefaultContentType().get(extension);

		if (existing != null && existing.getContentType().equals(part.getContentType())) {
			return;
		}
		if (existing == null && part instanceof BinaryPart) {
			ctm.addDefaultContentType(extension, part.getContentType());
		} else {
			ctm.addOverrideContentType(part.getPartName().getURI(), part.getContentType());
		}
	}
}
