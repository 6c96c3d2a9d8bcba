/*
 * Runs MergeExample.main end to end with RENAME_RETAIN on two files written to a temporary
 * directory, each with a paragraph in a Heading1 style that is formatted differently in each file.
 * The test reloads the merged file, then checks the style ID of each body paragraph and that each
 * of those IDs exists in the merged style sheet.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeExampleTest {

	@Test
	void mergesAdditionIntoBase(@TempDir Path dir) throws Exception {
		WordprocessingMLPackage addition = StyleUtilsTest.additionWithOwnHeading1();
		addition.getMainDocumentPart().addParagraphOfText("plain");
		addition.save(dir.resolve("addition.docx").toFile());
		WordprocessingMLPackage base = WordprocessingMLPackage.createPackage();
		base.getMainDocumentPart().addStyledParagraphOfText("Heading1", "base");
		base.save(dir.resolve("base.docx").toFile());

		MergeExample.main(new String[] { dir.resolve("base.docx").toString(),
				dir.resolve("addition.docx").toString(), dir.resolve("merged.docx").toString(), "RENAME_RETAIN" });

		WordprocessingMLPackage merged = WordprocessingMLPackage.load(dir.resolve("merged.docx").toFile());
		// The cast and the getPPr().getPStyle() calls need every merged body element to be a
		// paragraph with a style; the renamer gives the unstyled "plain" paragraph one.
		List<String> pStyles = merged.getMainDocumentPart().getContent().stream()
				.map(o -> ((P) o).getPPr().getPStyle().getVal()).collect(Collectors.toList());
		// The base's paragraph keeps Heading1, the addition's italic heading moves to
		// Heading1-BR1, and "plain" gets the default paragraph style Normal.
		assertEquals(List.of("Heading1", "Heading1-BR1", "Normal"), pStyles);
		for (String id : pStyles) {
			assertNotNull(StyleUtilsTest.find(StyleUtilsTest.styles(merged), id), id);
		}
	}
}
