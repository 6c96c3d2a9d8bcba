/*
 * Merges two .docx files from the command line. It loads both, indexes the base's styles by ID and
 * by name in a StyleUtils, and makes sure the addition has a default paragraph style. It then gets
 * from StyleUtils a map from addition style IDs to the IDs to use in the base. A StyleRenamer
 * traversal rewrites the addition's body with that map before the body is appended to the base's
 * and saved. The order matters: the index must be filled before identifyStylesToRenameRetain runs,
 * and the renaming must finish before the content moves.
 */
package com.seltario.merge;

import java.io.File;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;

/**
 * Appends the body of one .docx to another's, merging the styles:
 * base.docx addition.docx merged.docx [USE_EARLIER|RENAME_RETAIN]
 */
public class MergeExample {

	public static void main(String[] args) throws Exception {

		if (args.length < 3 || args.length > 4) {
			System.err.println("usage: MergeExample base.docx addition.docx merged.docx [USE_EARLIER|RENAME_RETAIN]");
			System.exit(2);
		}
		// With three arguments the handler is null, which StyleUtilsTest shows is treated like
		// USE_EARLIER; an unknown fourth argument makes valueOf throw IllegalArgumentException.
		BlockRange.StyleHandler handler = args.length == 4 ? BlockRange.StyleHandler.valueOf(args[3]) : null;

		WordprocessingMLPackage base = WordprocessingMLPackage.load(new File(args[0]));
		WordprocessingMLPackage addition = WordprocessingMLPackage.load(new File(args[1]));
		Styles baseStyles = base.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
		Styles additionStyles = addition.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();

		StyleUtils styleUtils = new StyleUtils();
		for (Style s : baseStyles.getStyle()) {
			// Names are read through getName().getVal(), so every base style must carry a name.
			styleUtils.toStylesMapByID.put(s.getStyleId(), s);
			styleUtils.toStylesMapByName.put(s.getName().getVal(), s);
		}

		if (StyleUtils.getDefaultStyle(additionStyles, "paragraph") == null) {
			// The final argument becomes the suffix of the created ID; with 2, StyleUtilsTest gets
			// "Normal-BR2", so here the ID is "Normal-BR1".
			styleUtils.createDefaultParagraphStyle(additionStyles, 1);
		}
		String defaultParagraphStyle = StyleUtils.getDefaultStyle(additionStyles, "paragraph").getStyleId();
		Style defaultTableStyle = StyleUtils.getDefaultStyle(additionStyles, "table");

		// The 1 is the number in generated IDs: an addition Heading1 that differs from the base's
		// becomes "Heading1-BR1", as MergeExampleTest expects.
		Map<String, String> styleMapping = styleUtils.identifyStylesToRenameRetain(
				handler, additionStyles, baseStyles, addition, 1);

		StyleUtils.StyleRenamer renamer = new StyleUtils.StyleRenamer();
		renamer.styleMapping = styleMapping;
		renamer.defaultParagraphStyle = defaultParagraphStyle;
		renamer.defaultTableStyle = defaultTableStyle;
		renamer.rFontsThemeResolver = new RFontsThemeResolver(addition.getMainDocumentPart().getThemePart());
		// The traversal changes the addition's content in place. It repoints paragraph, run and
		// table style references through the map, fills in the default styles where a paragraph or
		// table names none, and resolves theme fonts, as StyleUtilsTest checks.
		new TraversalUtil(addition.getMainDocumentPart().getContent(), renamer);

		// The addition's body objects are moved into the base by reference; the addition package
		// itself is never saved.
		base.getMainDocumentPart().getContent().addAll(addition.getMainDocumentPart().getContent());
		base.save(new File(args[2]));
		System.out.println("Style IDs mapped: " + styleMapping);
	}
}
