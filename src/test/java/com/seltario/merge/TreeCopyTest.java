/*
 * Tests TreeCopy, which lists the parts reachable from a part and copies them into another
 * package. The fixtures chain the main document to header1.xml and then to image1.png, and the
 * source and target differ only in their image bytes. reopened saves and reloads a package so that
 * the assertions see what is actually written. The cases cover the listing order, renaming on a
 * name clash, copying with and without a name map, leaving out a part class that can't be cloned,
 * how new names are generated, and failure when a listed part has no relationship.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Hdr;
import org.junit.jupiter.api.Test;

class TreeCopyTest {

	/**
	 * The byte arrays differ so that assertions can tell which package an image came from.
	 */
	static final byte[] SOURCE_PNG = { 1, 2, 3 };
	static final byte[] TARGET_PNG = { 4, 5, 6 };

	/** A package whose main document part has /word/header1.xml, which refers to /word/media/image1.png. */
	static WordprocessingMLPackage withHeaderAndImage(byte[] png) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		HeaderPart header = new HeaderPart(new PartName("/word/header1.xml"));
		header.setJaxbElement(new Hdr());
		pkg.getMainDocumentPart().addTargetPart(header);
		ImagePngPart image = new ImagePngPart(new PartName("/word/media/image1.png"));
		image.setBinaryData(png);
		// The image is a target of the header rather than of the main part, so it sits one level
		// deeper in the tree.
		header.addTargetPart(image);
		return pkg;
	}

	static WordprocessingMLPackage reopened(WordprocessingMLPackage pkg) throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// Saving and reloading exercises the relationships and content types as they are written
		// out, not just the objects in memory.
		pkg.save(saved);
		return WordprocessingMLPackage.load(new ByteArrayInputStream(saved.toByteArray()));
	}

	/** The bytes of the image that the part's first relationship points at. */
	static byte[] imageOf(Part part) throws Exception {
		RelationshipsPart rels = part.getRelationshipsPart();
		// Assumes that the first relationship targets a binary part; in these fixtures it is the
		// image.
		return ((BinaryPart) rels.getPart(rels.getJaxbElement().getRelationship().get(0))).getBytes();
	}

	/** A part of a kind that addParts can't clone. */
	static class OtherPart extends Part {
		OtherPart(PartName name) throws Exception {
			super(name);
			setContentType(new ContentType("application/octet-stream"));
		}

		public boolean isContentEqual(Part other) {
			return false;
		}
	}

	static List<String> names(List<Part> parts) {
		return parts.stream().map(p -> p.getPartName().getName()).collect(Collectors.toList());
	}

	@Test
	void startListsRelsThenEachTargetWithItsSubtree() throws Exception {
		WordprocessingMLPackage pkg = withHeaderAndImage(SOURCE_PNG);
		// An external hyperlink relationship has no target part, and no entry in the expected list
		// names its URL.
		Relationship link = new org.docx4j.relationships.ObjectFactory().createRelationship();
		link.setId("rIdLink");
		link.setType(Namespaces.HYPERLINK);
		link.setTarget("http://localhost/");
		link.setTargetMode("External");
		pkg.getMainDocumentPart().getRelationshipsPart().addRelationship(link);

		List<String> listed = names(new TreeCopy().start(pkg.getMainDocumentPart()));

		// The expected order starts with the main part's rels and then lists each target. header1
		// is followed by its own rels and image, and the main rels appear once more at the end.
		assertEquals(List.of("/word/_rels/document.xml.rels", "/word/styles.xml", "/word/settings.xml",
				"/word/header1.xml", "/word/_rels/header1.xml.rels", "/word/media/image1.png",
				"/word/_rels/document.xml.rels"), listed);

		Part image = pkg.getParts().get(new PartName("/word/media/image1.png"));
		// A part with no relationships lists nothing, and listing does not create a rels part for
		// it.
		assertTrue(new TreeCopy().start(image).isEmpty());
		assertNull(image.getRelationshipsPart(false));
	}

	@Test
	void addPartsCopiesTreeRenamingClashes() throws Exception {
		WordprocessingMLPackage source = withHeaderAndImage(SOURCE_PNG);
		HeaderPart sourceHeader = (HeaderPart) source.getParts().get(new PartName("/word/header1.xml"));
		WordprocessingMLPackage target = withHeaderAndImage(TARGET_PNG);

		HeaderPart header = (HeaderPart) CopyGeneric.cloneJaxbXmlPart(sourceHeader);
		header.getJaxbElement().getContent().add(new org.docx4j.wml.P());
		// Adding to the clone leaves the source header empty, which shows the clone is a deep
		// copy.
		assertTrue(sourceHeader.getJaxbElement().getContent().isEmpty());
		// The target already has header1.xml, so the clone is added under another name, and
		// partNameMap records the source name mapped to the new one.
		target.getMainDocumentPart().addTargetPart(header, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		Map<PartName, PartName> partNameMap = new HashMap<>();
		partNameMap.put(sourceHeader.getPartName(), header.getPartName());
		TreeCopy treeCopy = new TreeCopy();
		treeCopy.addParts(target, treeCopy.start(sourceHeader), partNameMap);

		WordprocessingMLPackage reopened = reopened(target);

		PartName renamed = new PartName("/word/media/image.png");
		// image1.png also clashes, so the copy takes the bare name image.png, and addParts records
		// that in the same map.
		assertEquals(renamed, partNameMap.get(new PartName("/word/media/image1.png")));
		RelationshipsPart rels = reopened.getParts().get(header.getPartName()).getRelationshipsPart();
		// The relationship target is written relative to the word folder.
		assertEquals("media/image.png", rels.getRel(renamed).getTarget());
		assertArrayEquals(SOURCE_PNG, ((BinaryPart) rels.getPart(rels.getRel(renamed))).getBytes());
		assertEquals("image/png", reopened.getContentTypeManager().getContentType(renamed));
		// The target's own image and header are left untouched.
		assertArrayEquals(TARGET_PNG,
				((BinaryPart) reopened.getParts().get(new PartName("/word/media/image1.png"))).getBytes());
		Part targetHeader = reopened.getParts().get(new PartName("/word/header1.xml"));
		assertEquals("media/image1.png",
				targetHeader.getRelationshipsPart().getJaxbElement().getRelationship().get(0).getTarget());
	}

	@Test
	void addPartsWithoutNameMapAttachesRelsToTheRenamedPart() throws Exception {
		WordprocessingMLPackage source = withHeaderAndImage(SOURCE_PNG);
		HeaderPart header3 = new HeaderPart(new PartName("/word/header3.xml"));
		header3.setJaxbElement(new Hdr());
		source.getMainDocumentPart().addTargetPart(header3);
		// The chain here is header3 to header1 to image. The target already has header1.xml, while
		// header3's clone keeps its name.
		header3.addTargetPart(source.getParts().get(new PartName("/word/header1.xml")));
		WordprocessingMLPackage target = withHeaderAndImage(TARGET_PNG);
		target.getMainDocumentPart().addTargetPart(CopyGeneric.cloneJaxbXmlPart(header3));
		TreeCopy treeCopy = new TreeCopy();
		// With a null name map, the copied header1 is expected as header.xml carrying the source
		// image, and the relationships are attached to that renamed part.
		treeCopy.addParts(target, treeCopy.start(header3), null);

		WordprocessingMLPackage reopened = reopened(target);
		assertArrayEquals(TARGET_PNG, imageOf(reopened.getParts().get(new PartName("/word/header1.xml"))));
		assertArrayEquals(SOURCE_PNG, imageOf(reopened.getParts().get(new PartName("/word/header.xml"))));
	}

	@Test
	void addPartsLeavesOutAnUnhandledPartWithItsRelsAndSubtree() throws Exception {
		WordprocessingMLPackage source = withHeaderAndImage(SOURCE_PNG);
		Part sourceHeader = source.getParts().get(new PartName("/word/header1.xml"));
		OtherPart other = new OtherPart(new PartName("/word/other.bin"));
		sourceHeader.addTargetPart(other);
		// other.bin is a target of the header and has its own image target.
		other.addTargetPart(new ImagePngPart(new PartName("/word/media/image2.png")));
		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		target.getMainDocumentPart().addTargetPart(CopyGeneric.cloneJaxbXmlPart((HeaderPart) sourceHeader));
		TreeCopy treeCopy = new TreeCopy();
		// Neither OtherPart nor its image is expected in the target, and no exception is expected;
		// the header's own image is still copied.
		treeCopy.addParts(target, treeCopy.start(sourceHeader), new HashMap<>());

		assertArrayEquals(SOURCE_PNG, imageOf(target.getParts().get(sourceHeader.getPartName())));
		assertNull(target.getParts().get(new PartName("/word/other.bin")));
		assertNull(target.getParts().get(new PartName("/word/media/image2.png")));
	}

	@Test
	void newPartNameCountsUpFromTheBareName() throws Exception {
		WordprocessingMLPackage pkg = withHeaderAndImage(TARGET_PNG);
		// Both image.png and image1.png are taken, so counting up from the bare name gives
		// image2.png.
		pkg.getParts().put(new ImagePngPart(new PartName("/word/media/image.png")));

		assertEquals(new PartName("/word/media/image2.png"),
				TreeCopy.getNewPartName("/word/media/image", ".png", pkg.getParts().getParts()));
	}

	@Test
	void addPartsFailsWhenAPartHasNoRelationship() throws Exception {
		WordprocessingMLPackage source = withHeaderAndImage(SOURCE_PNG);
		Part header = source.getParts().get(new PartName("/word/header1.xml"));
		Part styles = source.getMainDocumentPart().getStyleDefinitionsPart();
		WordprocessingMLPackage target = withHeaderAndImage(TARGET_PNG);

		// The styles part is not a target of the listed rels part, so addParts is expected to find
		// no relationship for it and throw.
		assertThrows(Docx4JException.class, () -> new TreeCopy().addParts(target,
				List.of(header.getRelationshipsPart(), styles), new HashMap<>()));
	}
}
