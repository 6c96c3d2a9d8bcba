package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.contenttype.ContentTypes;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ActiveXControlXmlPart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.VbaDataPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects a part together with the parts it references, and copies
 * them into another package.
 */
public class TreeCopy {

    protected static Logger log = LoggerFactory.getLogger(TreeCopy.class);
    
    /**
     * Returns the input's rels, then each internal target followed by its own subtree, in walk
     * order. Returns an empty list when the part has no rels. The input part itself is not
     * included.
     */
    public List<Part> start(Part inputPart) throws Docx4JException {
	
		// Add the source document's relationships
		List<Part> alterations = new ArrayList<Part>();
		RelationshipsPart thisRP = inputPart.getRelationshipsPart(false); 
		if (thisRP!=null) {
			alterations.add(thisRP);
			rpStack.push(thisRP);
		
			log.debug("recurse ------- " );
			for (Relationship r : thisRP.getJaxbElement().getRelationship()) {
				if (r.getTargetMode()!=null && 
						r.getTargetMode().equals("External")) {
					// external targets are not copied
				} else {					
					Part p = thisRP.getPart(r);
					alterations.add(p);
					addTree(alterations, p.getRelationshipsPart(false));				
				}
			}
			rpStack.pop();
		}
		return alterations;
	}
    
	private LinkedList<RelationshipsPart> rpStack = new LinkedList<RelationshipsPart>(); 

	/**
	 * The cloned rels that the following non-rels parts in the list attach to. It is kept across
	 * addParts calls on this instance.
	 */
	private RelationshipsPart sourceRelationshipsPart; 
    	
	/**
	 * Lists all of a rels' internal targets before descending into any of them. A null rels adds
	 * nothing.
	 */
	private void addTree(List<Part> list, RelationshipsPart rp) throws Docx4JException {
		
		if (rp==null) {
			return;
		}
		
		// Ensure the stack has the _rel containing the target
		list.add(rp);
		rpStack.push(rp);
		
		// For each of its parts, add them (rels have none)
		for (Relationship r : rp.getJaxbElement().getRelationship()) {
			if (r.getTargetMode()!=null && 
					r.getTargetMode().equals("External")) {
				log.debug(r.getTarget() + " is external");
				
				// TODO - handle r:link to media file
				
			} else {
				list.add(rp.getPart(r));
				log.debug("added part : " + rp.getPart(r).getPartName().getName());				
			}
		}
		
		// For each of its parts, recurse
		for (Relationship r : rp.getJaxbElement().getRelationship()) {
			if (r.getTargetMode()!=null && 
					r.getTargetMode().equals("External")) {
				log.debug(r.getTarget() + " is external");
				
			} else {
				log.debug("add tree: " + r.getTarget());				
				
				// Get the part; if it has rels, recurse
				Part nextSourcePart = rp.getPart(r);
				
				RelationshipsPart nextRP = nextSourcePart.getRelationshipsPart(false);
				if (nextRP!=null) {
					addTree(list, nextRP);
				}			
			}
		}
		
		rpStack.pop();
		// Re-add the enclosing _rels, so following parts are attached to it again
		list.add( rpStack.peek() );
		
	}

	// Keep track of all the modified _rels
	private HashMap<PartName, RelationshipsPart> modifiedRPs = new HashMap<PartName, RelationshipsPart>();
	/**
	 * The constraint here is that no (resolved) partName can 
	 * be the same in 2 different files... which is only 
	 * fair!
	 * 
	 * Here is where we handle that, if it arises.
	 *  Map<PartName, PartName> partNameMap - first value is the original part name, the second one is the new one
	 */
	public void addParts(WordprocessingMLPackage targetPkg, List<Part> additions, Map<PartName, PartName> partNameMap ) throws Docx4JException, JAXBException {
		
		if (additions.isEmpty()) {
			return;
		}
		if (partNameMap == null) {
			// Renames are still needed by the rels entries that follow
			partNameMap = new HashMap<PartName, PartName>();
		}
		// Parts left out below, with the rels and parts listed under them
		Set<PartName> leftOut = new HashSet<PartName>();
		
		for (Part part : additions ) {
			log.debug("Adding part: " + part.getPartName());
			
			if (part.getContentType().equals( 
					ContentTypes.RELATIONSHIPS_PART) ) {
				
				// The same rels part can occur more than once in the list,
				// so clone it only once per part name
				RelationshipsPart newRP = modifiedRPs.get(part.getPartName());
				// The list repeats a rels part after each subtree. Reusing the first clone keeps
				// target edits made through one entry visible through the others.
				if (newRP==null) {
					// first time
					newRP = (RelationshipsPart) CopyGeneric.cloneJaxbXmlPart( (RelationshipsPart)part);
					modifiedRPs.put(part.getPartName(), newRP);
				}
				
				sourceRelationshipsPart = newRP;
				
				//.. and connect to its parent
				PartName parentPartName = ( (RelationshipsPart)part).getSourceP().getPartName();
				if (leftOut.contains(parentPartName)) {
					leftOut.add(part.getPartName());
					continue;
				}
				if (partNameMap.get(parentPartName)!=null) {
					parentPartName = partNameMap.get(parentPartName);
				}
				// The rels' source part must already be in the target package, under its new name
				// if it was renamed. So it must appear earlier in the additions, or exist in the
				// target already.
				Part parentPart = targetPkg.getParts().get(parentPartName);
				parentPart.setRelationships(newRP);
				newRP.setSourceP(parentPart);
				continue;
			}
			
			if (leftOut.contains(sourceRelationshipsPart.getPartName())) {
				leftOut.add(part.getPartName());
				continue;
			}
			Part newPart = null; 
			if (part instanceof JaxbXmlPart) {
				newPart = CopyGeneric.cloneJaxbXmlPart( (JaxbXmlPart)part);
			} else if (part instanceof JaxbDmlPart  ) {   
				newPart = CopyGeneric.cloneJaxbDmlPart( (JaxbDmlPart)part);
			} else if (part instanceof BinaryPart  ) {
				newPart = CopyGeneric.cloneBinaryPart( (BinaryPart)part);
			} else if (part  instanceof CustomXmlDataStoragePart  ) {
				newPart = CopyGeneric.cloneCustomXmlDataStoragePart( (CustomXmlDataStoragePart)part);
			} else if (part  instanceof CustomXmlDataStoragePropertiesPart  ) {
				newPart = CopyGeneric.cloneJaxbXmlPart( (JaxbXmlPart)part);
			} else if (part  instanceof DefaultXmlPart  ) {
				newPart = CopyGeneric.cloneXmlPart( (XmlPart)part);								
			} else if (part  instanceof ActiveXControlXmlPart  ) {
				//TODO - needs testing
				newPart = CopyGeneric.cloneXmlPart( (XmlPart)part);												
			} else if (part  instanceof VbaDataPart  ) {
				//TODO - needs testing
				newPart = CopyGeneric.cloneXmlPart( (XmlPart)part);			
			} else {
		
				// TODO - handle other Part types
				
				log.error("TODO: Handle " + part.getPartName().getName());
				// The part is left out, and so are its own rels and the parts listed under them.
				leftOut.add(part.getPartName());
				continue;
			}
			
			// The cloned rels of the part's owning relationships part
			newPart.setOwningRelationshipPart(sourceRelationshipsPart);
			
			// The new part needs a sourceRelationship
			Relationship sourceRelationship = RelUtils.getRel(sourceRelationshipsPart, part.getPartName());
			if ( sourceRelationship == null ) {
				log.error("Couldn't get sourceRelationship for part " + part.getPartName() );
				log.error(XmlUtils.marshaltoString(sourceRelationshipsPart.getJaxbElement(), true, Context.jcRelationships) );
				throw new Docx4JException("Couldn't get sourceRelationship for part " + part.getPartName() );
								
			}  
			newPart.setSourceRelationship(sourceRelationship);

			// Deal with clashing partnames		
			PartName currentPartName = newPart.getPartName();
			
			if (targetPkg.getParts().get(currentPartName)!=null){				
				log.debug("Detected duplicate partname: " + currentPartName.toString() + " .. renaming");
				// This name is already used in the base file!
				String existingName = currentPartName.getName();
				PartName newPartName=null; 
				if ( existingName.indexOf(".")>0) {
					// Cuts one character before the first dot: "/word/media/image1.png" gives
					// prefix "/word/media/image" and suffix ".png", so candidates are image.png,
					// image2.png, image3.png, and so on.
					newPartName = getNewPartName( existingName.substring(0, existingName.indexOf(".")-1), 
							"." + newPart.getPartName().getExtension(), targetPkg.getParts().getParts() );
				} else {
				// no file extension in our part name
				newPartName = getNewPartName( existingName, ".", targetPkg.getParts().getParts() );
				}
				
				// Lets a later rels entry for this part find its parent under the new name.
				partNameMap.put(currentPartName, newPartName); // we need this later 

				PartUtils.setPartName(newPart, newPartName );
				
				// Relativize part's partName (source) wrt its target
				URI tobeRelativized = newPartName.getURI();
				URI relativizeAgainst = newPart.getOwningRelationshipPart().getSourceURI();
				String result = URIHelper.relativizeURI(relativizeAgainst, tobeRelativized).toString();
				
				// A relationship owned by the package root takes a target without the leading
				// slash, so "/word/x.xml" becomes "word/x.xml".
				if (relativizeAgainst.getPath().equals("/")
						&&
					result.startsWith("/")) {
					result = result.substring(1);
				}
				
				sourceRelationship.setTarget(result);
				
			}
			
			// Add to target part
			targetPkg.getParts().put( newPart);
			newPart.setPackage(targetPkg);
			// Registers the content type, so the part is listed in the target's content types.
			ContentTypeUtils.addContentType(targetPkg, newPart);
			
			log.debug("added " + newPart.getPartName().getName());			
			
		}
	}
	
	static PartName getNewPartName(String prefix, String suffix, HashMap<PartName, Part> parts) throws InvalidFormatException {
		
		PartName proposed = null; 		
		// Counts up without bound until a name is free; the first try has no number.
		for (int i=1; ; i++ ) {			
			if (i>1) {				
				proposed = new PartName( prefix + i + suffix );
			} else {
				proposed = new PartName( prefix + suffix );				
			}

			if (parts.get(proposed)==null) {
				return proposed;
			}
		}
		
	}

}
