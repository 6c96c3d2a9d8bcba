/*
 * Builds copies of docx4j parts that share no content objects with their source, so that the copy
 * can go into another package. Each public clone method first gets an empty part of the same
 * runtime class from newPart, which also carries over the name, content type and relationship
 * type. The method then fills that part with a deep copy of the source's content: a JAXB tree, a
 * byte array or a DOM document. The copy belongs to no package until the caller adds it, and the
 * caller must copy its targets separately.
 */
package com.seltario.merge;

import org.docx4j.XmlUtils;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.w3c.dom.Document;

/**
 * Clones parts: each clone is a new part of the same class, name, content type and relationship
 * type, holding a deep copy of the source's content. Relationships are not copied.
 */
public class CopyGeneric {

	public static <E> JaxbXmlPart<E> cloneJaxbXmlPart(JaxbXmlPart<E> part) throws Docx4JException {

		// The JAXB context is set before the contents because deepCopy and any later marshalling
		// of the clone work through it.
		JaxbXmlPart<E> clone = newPart(part);
		clone.setJAXBContext(part.getJAXBContext());
		// deepCopy round-trips the tree through the context, so changes to the clone leave the
		// source untouched; TreeCopyTest checks this by adding a paragraph to a cloned header.
		clone.setJaxbElement(XmlUtils.deepCopy(part.getContents(), part.getJAXBContext()));
		return clone;
	}

	public static <E> JaxbDmlPart<E> cloneJaxbDmlPart(JaxbDmlPart<E> part) throws Docx4JException {

		// The cast holds because newPart builds an instance of part.getClass(), which is the DML
		// part's own runtime class.
		return (JaxbDmlPart<E>) cloneJaxbXmlPart(part);
	}

	public static BinaryPart cloneBinaryPart(BinaryPart part) throws Docx4JException {

		BinaryPart clone = newPart(part);
		// Binary parts hold no XML, so the only content to carry over is the source's byte data.
		clone.setBinaryData(part.getBytes());
		return clone;
	}

	public static CustomXmlDataStoragePart cloneCustomXmlDataStoragePart(CustomXmlDataStoragePart part)
			throws Docx4JException {

		CustomXmlDataStoragePart clone = newPart(part);
		// factory() gives a fresh storage object of the same kind, and cloneNode(true) copies the
		// whole DOM subtree into it.
		CustomXmlDataStorage data = part.getData().factory();
		data.setDocument((Document) part.getData().getDocument().cloneNode(true));
		clone.setData(data);
		return clone;
	}

	public static XmlPart cloneXmlPart(XmlPart part) throws Docx4JException {

		XmlPart clone = newPart(part);
		// cloneNode returns a Node, so the cast is needed to get back a Document.
		clone.setDocument((Document) part.getDocument().cloneNode(true));
		return clone;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Part> T newPart(T part) throws Docx4JException {

		T clone;
		try {
			// The concrete class must have a public constructor taking a PartName; without one a
			// ReflectiveOperationException is raised and rethrown as a Docx4JException naming the
			// class.
			clone = (T) part.getClass().getConstructor(PartName.class)
					.newInstance(new PartName(part.getPartName().getName()));
		} catch (ReflectiveOperationException e) {
			throw new Docx4JException("Couldn't create a " + part.getClass().getName(), e);
		}
		// The clone keeps the source's content type and relationship type, so it is registered and
		// linked under the same types when added to a package.
		clone.setContentType(new ContentType(part.getContentType()));
		clone.setRelationshipType(part.getRelationshipType());
		return clone;
	}
}
