/*
 * Unit tests for StyleUtils and its StyleRenamer, built on fresh docx4j packages whose default
 * style sheets the tests rely on for Heading1, Heading2, Normal, TableNormal and TableGrid.
 * Helpers add styles from XML snippets and fill a StyleUtils's ID and name maps the way
 * MergeExample does. Each merge test can then call identifyStylesToRenameRetain against a target
 * Styles and check both the returned map and the styles left in the target.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.dml.Theme;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STTheme;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.junit.jupiter.api.Test;

class StyleUtilsTest {

	/**
	 * Each snippet includes this declaration so that unmarshalString binds the w: prefix to the
	 * WordprocessingML namespace.
	 */
	static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	static Styles styles(WordprocessingMLPackage pkg) {
		return pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
	}

	static Style find(Styles styles, String id) {
		// Returns the first style with the ID, or null, so tests can assert that a style is
		// absent.
		return styles.getStyle().stream().filter(s -> s.getStyleId().equals(id)).findFirst().orElse(null);
	}

	/** A paragraph style, used in the package's body so that its style tree holds it. */
	static void addUsedStyle(WordprocessingMLPackage pkg, String id, String name, String basedOn) throws Exception {
		// With basedOn null no basedOn element is written, so the style has no parent.
		styles(pkg).getStyle().add((Style) XmlUtils.unmarshalString("<w:style " + W
				+ " w:type=\"paragraph\" w:styleId=\"" + id + "\"><w:name w:val=\"" + name + "\"/>"
				+ (basedOn == null ? "" : "<w:basedOn w:val=\"" + basedOn + "\"/>") + "</w:style>"));
		pkg.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString(
				"<w:p " + W + "><w:pPr><w:pStyle w:val=\"" + id + "\"/></w:pPr></w:p>"));
	}

	/** An addition whose Heading1 is formatted unlike the base's, used in its body. */
	static WordprocessingMLPackage additionWithOwnHeading1() throws Exception {
		WordprocessingMLPackage addition = WordprocessingMLPackage.createPackage();
		// Making the addition's Heading1 italic makes it differ from the default Heading1 in a
		// base built from a fresh package; this relies on the default style having an rPr.
		find(styles(addition), "Heading1").getRPr().setI(new BooleanDefaultTrue());
		addition.getMainDocumentPart().addStyledParagraphOfText("Heading1", "heading");
		return addition;
	}

	static StyleUtils utilsFor(Styles target) {
		// Follows MergeExample's indexing loop so that the tests see the same lookup state.
		StyleUtils styleUtils = new StyleUtils();
		for (Style s : target.getStyle()) {
			styleUtils.toStylesMapByID.put(s.getStyleId(), s);
			styleUtils.toStylesMapByName.put(s.getName().getVal(), s);
		}
		return styleUtils;
	}

	@Test
	void renameRetainGivesCollidingStyleAndItsDescendantsNewIds() throws Exception {
		WordprocessingMLPackage addition = additionWithOwnHeading1();
		addUsedStyle(addition, "MyHeading", "My Heading", "Heading1");
		Styles base = styles(WordprocessingMLPackage.createPackage());

		Map<String, String> map = utilsFor(base).identifyStylesToRenameRetain(
				BlockRange.StyleHandler.RENAME_RETAIN, styles(addition), base, addition, 3);

		// Heading1 collides with a differently formatted style and gets the "BR" crumb plus the
		// suffix 3. MyHeading has no match in the base but is based on Heading1, so it is renamed
		// too.
		assertEquals("Heading1-BR3", map.get("Heading1"));
		assertEquals("MyHeading-BR3", map.get("MyHeading"));
		// The renamed copy keeps the addition's italic, the base's own Heading1 stays plain, and
		// the copied child's basedOn is repointed at the new parent ID.
		assertNotNull(find(base, "Heading1-BR3").getRPr().getI());
		assertNull(find(base, "Heading1").getRPr().getI());
		assertEquals("Heading1-BR3", find(base, "MyHeading-BR3").getBasedOn().getVal());
	}

	@Test
	void renameRetainRenamesNormalTableBasedOnARenamedStyle() throws Exception {
		WordprocessingMLPackage addition = WordprocessingMLPackage.createPackage();
		Styles base = styles(WordprocessingMLPackage.createPackage());
		for (Styles styles : new Styles[] { styles(addition), base }) {
			// GridBase goes into both sheets, but only the addition's copy is italic, so the two
			// collide.
			styles.getStyle().add((Style) XmlUtils.unmarshalString("<w:style " + W + " w:type=\"table\" w:styleId=\"GridBase\">"
					+ "<w:name w:val=\"Grid Base\"/>" + (styles == base ? "" : "<w:rPr><w:i/></w:rPr>") + "</w:style>"));
		}
		Style.BasedOn basedOn = new Style.BasedOn();
		basedOn.setVal("GridBase");
		// The addition's TableNormal is based on GridBase, and both tables below use the styles so
		// that they count as in use.
		find(styles(addition), "TableNormal").setBasedOn(basedOn);
		for (String id : new String[] { "GridBase", "TableNormal" }) {
			addition.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString("<w:tbl " + W
					+ "><w:tblPr><w:tblStyle w:val=\"" + id + "\"/></w:tblPr></w:tbl>"));
		}
		// Renaming the base's TableNormal happens before utilsFor, so the name index holds "Plain
		// Table" rather than the original name.
		find(base, "TableNormal").getName().setVal("Plain Table");

		Map<String, String> map = utilsFor(base).identifyStylesToRenameRetain(
				BlockRange.StyleHandler.RENAME_RETAIN, styles(addition), base, addition, 2);

		assertEquals("TableNormal-BR2", map.get("TableNormal"));
		// The test expects TableNormal to be renamed because its parent was, and its copy to point
		// at the parent's new ID.
		assertEquals("GridBase-BR2", find(base, "TableNormal-BR2").getBasedOn().getVal());
	}

	@Test
	void useEarlierAndNullHandlerMapCollisionsToTheTargetsStyle() throws Exception {
		for (BlockRange.StyleHandler handler : new BlockRange.StyleHandler[] {
				BlockRange.StyleHandler.USE_EARLIER, null }) {
			// Each handler gets fresh packages, so no style added in one pass affects the other.
			WordprocessingMLPackage addition = additionWithOwnHeading1();
			// Kop2 has a different ID from the base's Heading2 but the same name "heading 2", so
			// it tests matching by name.
			addUsedStyle(addition, "Kop2", "heading 2", null);
			addUsedStyle(addition, "MyHeading", "My Heading", "Heading1");
				Styles base = styles(WordprocessingMLPackage.createPackage());
			int before = base.getStyle().size();

			Map<String, String> map = utilsFor(base).identifyStylesToRenameRetain(
					handler, styles(addition), base, addition, 1);

			// Only changed IDs appear: Kop2 maps to the base's Heading2 by name, while Heading1
			// keeps its ID and is left out even though its formatting differs.
			assertEquals(Map.of("Kop2", "Heading2"), map);
			assertNull(find(base, "Heading1").getRPr().getI());
			// The target's styles win. Heading1 stays plain, Kop2 is not copied, and MyHeading is
			// added unchanged under its parent, so the sheet grows by exactly one style.
			assertNull(find(base, "Kop2"));
			assertEquals("Heading1", find(base, "MyHeading").getBasedOn().getVal());
			assertEquals(before + 1, base.getStyle().size());
		}
	}

	@Test
	void generatedIdSkipsTakenIds() {
		StyleUtils styleUtils = new StyleUtils();
		// The crumb replaces the default "BR" in generated IDs.
		styleUtils.setMergeJobStyleCrumb("X");
		styleUtils.toStylesMapByID.put("Heading1-X2", new Style());

		// "Heading1-X2" is taken, so a counter is added to the base ID before the crumb:
		// "Heading1" + "2" + "-X2" gives Heading12-X2.
		assertEquals("Heading12-X2", styleUtils.generateId("Heading1", 2, Map.of(), Map.of()));
		// An ID found in the first map passed to idIsFree counts as taken.
		assertFalse(styleUtils.idIsFree("Heading13-X2", Map.of("Heading13-X2", new Style()), Map.of()));
	}

	@Test
	void comparesStyles() throws Exception {
		Styles a = styles(WordprocessingMLPackage.createPackage());
		Styles b = styles(WordprocessingMLPackage.createPackage());

		// Matching default styles from two fresh packages compare equal, and a null pPr never
		// equals a present one.
		assertTrue(StyleUtils.looksSame(find(a, "Heading1"), find(b, "Heading1")));
		assertTrue(StyleUtils.isSame(find(a, "Heading1").getPPr(), find(b, "Heading1").getPPr()));
		assertFalse(StyleUtils.isSame(find(a, "Heading1").getPPr(), null));
		assertTrue(StyleUtils.isSameTableStyle(find(a, "TableGrid"), find(b, "TableGrid")));
		assertFalse(StyleUtils.looksSame(find(a, "Heading1"), find(b, "Heading2")));

		// Adding italic changes only rPr, which is enough to make both the rPr comparison and
		// looksSame fail.
		find(b, "Heading1").getRPr().setI(new BooleanDefaultTrue());
		assertFalse(StyleUtils.isSame(find(a, "Heading1").getRPr(), find(b, "Heading1").getRPr()));
		assertFalse(StyleUtils.looksSame(find(a, "Heading1"), find(b, "Heading1")));
		// A changed name alone makes isSameTableStyle fail.
		find(b, "TableGrid").getName().setVal("Other Grid");
		assertFalse(StyleUtils.isSameTableStyle(find(a, "TableGrid"), find(b, "TableGrid")));
	}

	@Test
	void findsAndCreatesDefaultStyles() throws Exception {
		Styles styles = styles(WordprocessingMLPackage.createPackage());
		assertEquals("Normal", StyleUtils.getDefaultStyle(styles, "paragraph").getStyleId());
		assertEquals("TableNormal", StyleUtils.getDefaultStyle(styles, "table").getStyleId());
		// A fresh style sheet has no default numbering style, so getDefaultStyle returns null.
		assertNull(StyleUtils.getDefaultStyle(styles, "numbering"));

		new StyleUtils().createDefaultParagraphStyle(styles, 2);

		// The created style is appended at the end of the list, using the given suffix for both
		// its ID and its name.
		Style created = styles.getStyle().get(styles.getStyle().size() - 1);
		assertEquals("Normal-BR2", created.getStyleId());
		assertEquals("Normal-BR2", created.getName().getVal());
		assertTrue(created.isDefault());
		assertEquals("paragraph", created.getType());
	}

	@Test
	void styleRenamerRepointsContentAtMergedStyles() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		List<Object> content = pkg.getMainDocumentPart().getContent();
		// One body covers each renamer case: a styled paragraph with a run style and theme fonts,
		// an empty paragraph, a table with no properties, and a styled table.
		for (String xml : new String[] {
				"<w:p " + W + "><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:rPr><w:rStyle w:val=\"Emphasis\"/>"
						+ "<w:rFonts w:asciiTheme=\"minorHAnsi\" w:eastAsiaTheme=\"minorEastAsia\"/></w:rPr></w:r></w:p>",
				"<w:p " + W + "/>",
				"<w:tbl " + W + "><w:tr><w:tc><w:p/></w:tc></w:tr></w:tbl>",
				"<w:tbl " + W + "><w:tblPr><w:tblStyle w:val=\"TableGrid\"/></w:tblPr></w:tbl>" }) {
			content.add(XmlUtils.unmarshalString(xml));
		}
		ThemePart theme = new ThemePart();
		// The minimal theme names only Latin fonts (major Cambria, minor Calibri), so no
		// east-asian theme font can be resolved.
		theme.setJaxbElement((Theme) XmlUtils.unmarshalString(
				"<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:themeElements>"
				+ "<a:fontScheme name=\"f\"><a:majorFont><a:latin typeface=\"Cambria\"/></a:majorFont>"
				+ "<a:minorFont><a:latin typeface=\"Calibri\"/></a:minorFont></a:fontScheme></a:themeElements></a:theme>"));

		StyleUtils.StyleRenamer renamer = new StyleUtils.StyleRenamer();
		// TableNormal is in the map, so the default style given to an unstyled table is itself
		// mapped afterwards.
		renamer.styleMapping = Map.of("Heading1", "Heading1-BR1", "Emphasis", "Emphasis-BR1",
				"TableNormal", "TableNormal-BR1", "TableGrid", "TableGrid-BR1");
		renamer.defaultParagraphStyle = "Normal";
		renamer.defaultTableStyle = find(styles(pkg), "TableNormal");
		renamer.rFontsThemeResolver = new RFontsThemeResolver(theme);
		new TraversalUtil(content, renamer);

		P heading = (P) content.get(0);
		assertEquals("Heading1-BR1", heading.getPPr().getPStyle().getVal());
		RPr rPr = ((R) heading.getContent().get(0)).getRPr();
		assertEquals("Emphasis-BR1", rPr.getRStyle().getVal());
		// minorHAnsi resolves to the minor Latin font Calibri and the theme reference is cleared;
		// eastAsiaTheme stays because the theme names no east-asian font.
		assertEquals("Calibri", rPr.getRFonts().getAscii());
		assertNull(rPr.getRFonts().getAsciiTheme());
		assertEquals(STTheme.MINOR_EAST_ASIA, rPr.getRFonts().getEastAsiaTheme());
		// A paragraph with no properties gets the default paragraph style; Normal has no entry in
		// the map, so it stays as is.
		assertEquals("Normal", ((P) content.get(1)).getPPr().getPStyle().getVal());
		Tbl unstyled = (Tbl) content.get(2);
		assertEquals("TableNormal-BR1", unstyled.getTblPr().getTblStyle().getVal());
		// The cell is wrapped in a JAXBElement inside the row's content, so it is unwrapped; the
		// paragraph inside it also gets Normal, which shows that the traversal goes into tables.
		Tc cell = (Tc) XmlUtils.unwrap(((Tr) unstyled.getContent().get(0)).getContent().get(0));
		assertEquals("Normal", ((P) cell.getContent().get(0)).getPPr().getPStyle().getVal());
		assertEquals("TableGrid-BR1", ((Tbl) content.get(3)).getTblPr().getTblStyle().getVal());
	}
}
