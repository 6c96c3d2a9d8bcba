package com.seltario.merge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleUtils {

	protected static Logger log = LoggerFactory.getLogger(StyleUtils.class);

	// Styles already in the target
	Map<String,Style> toStylesMapByID = new HashMap<String,Style>();
	/**
	 * Collisions are detected against these two maps. This class adds entries only in the
	 * transfer step below, so styles already in the target must be put in both maps before this
	 * runs.
	 */
	Map<String,Style> toStylesMapByName = new HashMap<String,Style>();
	
	private boolean haveAddedStyleNamedNormal = false;

	/**
	 * Suffix part of generated IDs and names, for example "Heading1-BR3" for block range 3.
	 */
	private String mergeJobStyleCrumb = "BR";

	public void setMergeJobStyleCrumb(String mergeJobStyleCrumb) {
		this.mergeJobStyleCrumb = mergeJobStyleCrumb;
	}





	/**
	 * Rewrites IDs, names and references in fromStyles in place, then appends the styles whose
	 * names are new to toStyles. Returns the old-to-new ID map for content; Claytons entries are
	 * not included. A null handler means USE_EARLIER.
	 */
	protected Map<String, String> identifyStylesToRenameRetain(
			BlockRange.StyleHandler styleHandler, Styles fromStyles, Styles toStyles,
			WordprocessingMLPackage oldDoc, int blockRangeNumber) {
		
		if (styleHandler == null) {
			styleHandler = BlockRange.StyleHandler.USE_EARLIER;
		}
				
		/* Working out how to deal with the set of styles.
		 * 
		 * This step partitions the styles according to 
		 * i) whether they can be retained as is, and are not mapped
		 * ii) whether they collide with existing styles, and need to be mapped or renamed
		 * 
		 * Once this step is complete, the mapping is applied 
		 * and the styles are transferred
		 * */						

		// Copy the original styles to allow retrieval by ID;
		// used when generating new IDs.
		Map<String, Style> thisDocxOriginalStyles = new HashMap<String, Style>();
		for (Style s : fromStyles.getStyle() ) {	
			thisDocxOriginalStyles.put(s.getStyleId(), s );
		}

		// new ID -> style
		Map<String, Style> thisDocxMappedStyles = new HashMap<String, Style>();

		// old ID -> new ID
		Map<String, String> thisDocxStyleIdMap = new HashMap<String, String>();
		// Claytons entries rename only the style definition and are never returned. When a retained
		// descendant collides by name under USE_EARLIER, the content is pointed at the existing
		// style through thisDocxStyleIdMap, while the definition is moved to a fresh ID so it
		// cannot clash.
		Map<String, String> thisDocxClaytonsStyleIdMap = new HashMap<String, String>();
		
		StyleTree styleTree = oldDoc.getMainDocumentPart().getStyleTree(true);
		
		// Table styles
		{

			log.debug("\n\n Table StylesTree  \n\n");

			// If we don't process the CHILDREN they won't be included! 
			walk(styleHandler, 
					styleTree.getTableStylesTree().getRootElement(),
					false, 
					blockRangeNumber,
					thisDocxOriginalStyles,	thisDocxMappedStyles,
					thisDocxStyleIdMap, thisDocxClaytonsStyleIdMap); 	

		}

		// Paragraph styles
		{
			log.debug("\n\n Para StylesTree  \n\n");					
			// The parent is "implicitly used" by all the children, so treat it as such
			if (styleTree.getParagraphStylesTree().getRootElement().getData()==null) {
				log.debug("RootElement().getData()==null");

				walk(styleHandler, 
						styleTree.getParagraphStylesTree().getRootElement(), 
						false,
						blockRangeNumber,
						thisDocxOriginalStyles,	thisDocxMappedStyles,	
						thisDocxStyleIdMap, thisDocxClaytonsStyleIdMap);

			} else {
				
				log.debug("RootElement().getData()!=null");
				if ( handleNode(
						styleHandler, 
						styleTree.getParagraphStylesTree().getRootElement(), 
						false,
						blockRangeNumber,
						thisDocxOriginalStyles,	thisDocxMappedStyles,	
						thisDocxStyleIdMap, thisDocxClaytonsStyleIdMap)  == true) { 
					walk(styleHandler, 
							styleTree.getParagraphStylesTree().getRootElement(), 
							true,
							blockRangeNumber,
							thisDocxOriginalStyles,	thisDocxMappedStyles,
							thisDocxStyleIdMap, thisDocxClaytonsStyleIdMap
							);
				}
			}
		}

		
		// Character styles
		{

			log.debug("\n\n Character StylesTree  \n\n");
			walk(styleHandler, 
					styleTree.getCharacterStylesTree().getRootElement(), 
					false,
					blockRangeNumber,
					thisDocxOriginalStyles,	thisDocxMappedStyles,
					thisDocxStyleIdMap, thisDocxClaytonsStyleIdMap);
			// If we don't process the CHILDREN they won't be included! 

		}		
		
		/*
			Apply map to oldStyles
		 */		
		log.debug("\n\n Apply map to oldStyles  \n\n");		
		for (Style s : fromStyles.getStyle() ) {
			log.debug("style: " + s.getStyleId());
			
			// Styles are keyed by name when transferring, so a nameless style takes its ID as its
			// name. This happens after the partition, so such a style was never matched by name in
			// handleNode.
			if( s.getName()==null){
				log.info("Style " + s.getStyleId() + " has no name, setting.. ");
				Style.Name name = new Style.Name();
				s.setName(name);
				s.getName().setVal(s.getStyleId() );
			}
			
			String newId = getMappingForID(s.getStyleId(), thisDocxStyleIdMap, thisDocxClaytonsStyleIdMap);
			
			if ( newId == null ) {
				if (log.isDebugEnabled()) {
					log.debug(s.getStyleId() + ".. isn't mapped ");					
				} 
			} else { 
				log.debug(s.getStyleId() + ".. is mapped to " + newId);					
				s.setStyleId(newId);
				
				boolean isTableNormal = false;
				// This reads isDefault before the flag is cleared below, so the two steps must
				// stay in this order. A default "Normal Table" takes its new ID as its name under
				// every handler, so it is transferred rather than dropped.
				if (s.getType().equals("table")
						&& s.isDefault() )
				{
					String defaultTableStyleName = s.getName().getVal(); 
					isTableNormal = defaultTableStyleName.equals("Normal Table") ;
					
					if (log.isDebugEnabled() ) {
						log.debug("defaultTableStyleName=" + defaultTableStyleName + " ... is that Normal Table? " + 
							isTableNormal );
					}
				}
				
				if ( styleHandler == BlockRange.StyleHandler.RENAME_RETAIN
						|| isTableNormal ) {
					s.getName().setVal(newId);
				} else {
					log.debug(styleHandler.name());
				}
			}
			
			// Every incoming style loses its default flag, so only the target's own defaults stay
			// in effect.
			if ( s.isDefault() ) {
				s.setDefault(Boolean.FALSE);
			}
			
			// rename basedOn
			if (s.getBasedOn()!=null) {
				String newBasedOn = getMappingForID(s.getBasedOn().getVal(), thisDocxStyleIdMap, thisDocxClaytonsStyleIdMap);
				if (newBasedOn != null) {
					s.getBasedOn().setVal(newBasedOn);
				}
			}
			
			// rename next
			if (s.getNext()!=null) {
				String newNext = getMappingForID(s.getNext().getVal(), thisDocxStyleIdMap, thisDocxClaytonsStyleIdMap);
				if (newNext != null) {
					s.getNext().setVal(newNext);
				}
			}
			
			// rename linked style
			if (s.getLink()!=null) {
				String newLink = getMappingForID(s.getLink().getVal(), thisDocxStyleIdMap, thisDocxClaytonsStyleIdMap);
				if (newLink != null) {
					s.getLink().setVal(newLink);
				}				
			}
		}
		
		/*
			Finally, add all styles not present
		 */	
		log.debug("\n\n Finally, add all styles not present  \n\n");		

		for (Style s : fromStyles.getStyle() ) {
			// Transfer is decided by name only. A style whose final name already exists in the
			// target is not copied, and content using it relies on the returned ID map.
			if (toStylesMapByName.get(s.getName().getVal()) == null) {
				log.debug("transferring (not present): " + s.getName().getVal());
				
				// Transfer it to output
				toStyles.getStyle().add(s);
				
				// Update the map
				toStylesMapByName.put(s.getName().getVal(), s);
				toStylesMapByID.put(s.getStyleId(), s);								
				
				continue;
			} else {
				log.debug("name {} already in toStylesMapByName ", s.getName().getVal());
			}
		}


		return thisDocxStyleIdMap; 
		
	}


	/**
	 * Claytons is tried first, so when an ID appears in both maps the style definition takes the
	 * fresh ID. Content still follows the returned map.
	 */
	private String getMappingForID(String idIn,	Map<String, String> thisDocxStyleIdMap, Map<String, String> thisDocxClaytonsStyleIdMap) {
		/*
			A style ID may be mapped by Claytons, as well as being renamed for RENAME_RETAIN.	
			
			This method attempts Claytons first.
		 */
		String newId = thisDocxClaytonsStyleIdMap.get(idIn);
		if (newId==null) {
			return thisDocxStyleIdMap.get(idIn);
		} else {
			return newId;
		}
	}


	/*
	 * Handles each child of element; the descendants of a style
	 * which was renamed or mapped are walked with mustRename set.
	 */
	private void walk(BlockRange.StyleHandler styleHandler, 
			Node<StyleTree.AugmentedStyle> element, 
			boolean mustRename, 
			int blockRangeNumber,
			Map<String, Style> thisDocxOriginalStyles,
			Map<String, Style> thisDocxMappedStyles,					
			Map<String, String> thisDocxStyleIdMap,
			Map<String, String> thisDocxClaytonsStyleIdMap
			) {
		
		if (element == null) return;

	    for (Node<StyleTree.AugmentedStyle> data : element.getChildren()) {    
	    	
	    	if (handleNode( styleHandler, 	
	    			data, mustRename, blockRangeNumber,
	    			thisDocxOriginalStyles,
	    			thisDocxMappedStyles,					
	    			thisDocxStyleIdMap,
	    			thisDocxClaytonsStyleIdMap) == true) {
	    		walk(styleHandler, data, true, blockRangeNumber, 
	    				thisDocxOriginalStyles,	    				
	    				thisDocxMappedStyles,					
		    			thisDocxStyleIdMap,
		    			thisDocxClaytonsStyleIdMap);
	    	}

	    } 
	     
	}


	/**
	 * Returns true when the style was renamed or mapped, so its descendants must be walked with
	 * mustRetain set. When it returns false for a retained style, its children have already been
	 * walked here. Numbering styles are never mapped, and their children are not walked.
	 */
	private boolean handleNode(BlockRange.StyleHandler styleHandler,
			Node<StyleTree.AugmentedStyle> data,
			boolean mustRetain,
			int blockRangeNumber,
			Map<String, Style> thisDocxOriginalStyles,
			Map<String, Style> thisDocxMappedStyles,					
			Map<String, String> thisDocxStyleIdMap,
			Map<String, String> thisDocxClaytonsStyleIdMap) {
		
		if (data==null) {
			log.debug("data==null");
			return false;
		}
		
		Style s = data.getData().getStyle(); 
		
		
		
		log.debug("style: " + s.getStyleId());
		if (s.getType().equals("numbering") ) {
			// Don't try to map numbering styles
			return false;
		}
	    	
	    if (log.isDebugEnabled() ) {
	    	if (s.getName()!=null) {
				log.debug("Considering ID {}, name {} ",  s.getStyleId(), s.getName().getVal());
	    	} else {
				log.debug("Considering ID {}, name {} ",  s.getStyleId(), "null");
	    	}
	    }
		
			
		Style existing = null;
		if (s.getName() == null) {
			log.warn("Style with id '" + s.getStyleId() + "' has no name" );
		} else {
			existing = toStylesMapByName.get(s.getName().getVal());
			if (log.isDebugEnabled() && existing == null) {
				log.debug("No style in map named " + s.getName().getVal() );
			}
		}

		
		// existing is matched by name, and existingById by ID; the branches below depend on the two
		// differing.
		Style existingById = toStylesMapByID.get(s.getStyleId() );

		boolean mustRenameAsWell = false;
		boolean claytonsMap = false;
		
		boolean isTableNormal = false;
		if (s.getType().equals("table")
				&& s.isDefault() )
		{
			String defaultTableStyleName = s.getName().getVal(); 
			isTableNormal = defaultTableStyleName.equals("Normal Table") ;
			
			log.debug("flag to rename Normal Table");
		}
		
		// The parent was renamed or mapped, so every descendant reaches renameRetain below and
		// gets a new ID, whether or not its name collides.
		if (mustRetain) {

			
			log.debug(" .. mustRetain (per flag)");				
			// it must be retained
									
			if (existing!=null) {
				log.debug("detected collision with existing ID {}, name {} ",  existing.getStyleId(), existing.getName().getVal());				

				mustRenameAsWell = true;

				if ( styleHandler == BlockRange.StyleHandler.USE_EARLIER ) {
					log.debug("claytons");	
					
					// map this ID to the existing style's ID
					thisDocxStyleIdMap.put(s.getStyleId(), existing.getStyleId());
					claytonsMap = true;
				}
			}
			
		} else {

			// might be retained
			
			if ( existing == null
				&& ! isTableNormal) { // not previously encountered				
				
				log.debug(" .. not previously encountered, so retain (without renaming)");
				// The name is new but the ID is taken by a differently named target style. Control
				// falls through to renameRetain.
				if (existingById==null) {
					// retain.
					walk(styleHandler, 
							data, 
							false, // we aren't renaming it, so children can't cause a collision
							blockRangeNumber,
			    			thisDocxOriginalStyles,
			    			thisDocxMappedStyles,					
			    			thisDocxStyleIdMap,
			    			thisDocxClaytonsStyleIdMap
							);
					return false;
					
										
				} else {
					log.debug( "detected id collision for id {} used in existing style named {}", 
							s.getStyleId(), existingById.getName().getVal() );
				}
				
			} else if ( existing == null
					&& isTableNormal) { // we want to rename this one				
				log.debug("forcing rename of Normal Table");
				
				
			} else {
				
				if (styleHandler == BlockRange.StyleHandler.USE_EARLIER) {
					
					log.debug(" .. previously encountered, and USE_EARLIER");
					
					// The same target style matches by both name and ID, so it is already in place
					// unchanged.
					if (existing == existingById) {
						// no need to do anything more
						walk(styleHandler, 
								data, 
								false, // we aren't renaming it, so its children can't clash
								blockRangeNumber,
				    			thisDocxOriginalStyles,
				    			thisDocxMappedStyles,					
				    			thisDocxStyleIdMap,
				    			thisDocxClaytonsStyleIdMap
								);
						return false;
					}
					
					// The name matches but the ID is free. Content is mapped to the existing
					// style's ID, and that ID is reserved in thisDocxMappedStyles so generateId
					// never hands it out. The definition is later dropped because its name is
					// already in the target.
					if ( existingById == null) {
						// We will put this one under old ID
						thisDocxMappedStyles.put(existing.getStyleId(), s);
						
						// mapping for getMappingForID
						thisDocxStyleIdMap.put(s.getStyleId(), existing.getStyleId());
						
						return true; // since we put it in place
					} 
					
					if (isTableNormal ) {
						log.debug(" table normal special case");
					} else {
						log.debug( "detected id collision for id {} used in existing style named {}", 
								s.getStyleId(), existingById.getName().getVal() );	
					}
					
				} else {

					// Under the other handlers a same-named style that looks the same is kept
					// without renaming.
					boolean looksSame = looksSame(existing, s);
					if (looksSame) {
						log.debug(" .. previously encountered, but same, so ignore");
						walk(styleHandler, 
								data, 
								false, // considered same, so we aren't renaming
								blockRangeNumber,
				    			thisDocxOriginalStyles,
				    			thisDocxMappedStyles,					
				    			thisDocxStyleIdMap,
				    			thisDocxClaytonsStyleIdMap
								);
						return false;
					}
				}
			}
		} 

		renameRetain(s, 
				blockRangeNumber,
    			thisDocxOriginalStyles,
    			thisDocxMappedStyles,					
    			thisDocxStyleIdMap,
    			thisDocxClaytonsStyleIdMap,
    			mustRenameAsWell, claytonsMap);
		
		return true;
		
	}

	private void renameRetain(Style s, 
			int blockRangeNumber,
			Map<String, Style> thisDocxOriginalStyles,
			Map<String, Style> thisDocxMappedStyles,					
			Map<String, String> thisDocxStyleIdMap,
			Map<String, String> thisDocxClaytonsStyleIdMap,
			boolean mustRenameAsWell,
			boolean doNotMap) {

		String newId = generateId(s.getStyleId(), blockRangeNumber, 
    			thisDocxOriginalStyles,
    			thisDocxMappedStyles);
		
		log.debug(".. retaining " + s.getStyleId() + " to " + newId);		
		
		// To keep track of what we're doing
		// new ID, style		
		thisDocxMappedStyles.put(newId, s);
		
        if ( doNotMap ) {
            log.debug("using Claytons map");
            // mapping for getMappingForID - 
            thisDocxClaytonsStyleIdMap.put(s.getStyleId(), newId);
        } else {
            // mapping for getMappingForID
            thisDocxStyleIdMap.put(s.getStyleId(), newId);
		}
		
	}
	
	/*
	 * Return true if the two styles look the same
	 * (with the exception of style name)
	 * 
	 * Does its best to identify styles which don't actually need to be duplicated.
	 *  
	 */	
	public static boolean looksSame(Style existing, Style current) {
		
		if (existing.getStyleId()==null) {
			log.error("Missing style id: "
					+ XmlUtils.marshaltoString(existing) );
		}
		log.debug(existing.getStyleId() + " - checking whether same..");
		
		if (existing.getBasedOn()==null
			&& current.getBasedOn()==null) {
			// fine, doesn't need to matter
		} else if (existing.getBasedOn()==null
				&& current.getBasedOn()!=null) {
			
			// fine if based on DocDefaults
			if (!current.getBasedOn().getVal().equals("DocDefaults")) {
				// anything else is different
				log.debug(".. different basedOn 2 " + current.getBasedOn());	
				return false;
			}
		} else if (existing.getBasedOn()!=null
					&& current.getBasedOn()==null) {
			log.debug(".. different basedOn 3");	
			return false;
		} else if ( !existing.getBasedOn().getVal().equals(current.getBasedOn().getVal()) ) {
			log.debug(".. different basedOn 4");	
			return false;
		}
		
		
		if (existing.getType()==null || current.getType()==null) {
			log.warn("style missing type");
			return false;
		} else if (!existing.getType().equals(current.getType() ) ) {
			log.debug(".. different type");	
			return false;
		}
		
		// Table styles are compared as whole marshalled styles, so a differing ID or name makes
		// them different.
		if (existing.getType().equals("table")) {
			// NB pPr wouldn't exist for a table anyway
			boolean sameTable = isSameTableStyle(existing,current) ;
			if (sameTable) {
				log.debug("table component is same..");				
			} else { 
				log.debug(".. different table component");
				return false;			
			}
			return true;
		} else {
			// its a paragraph or character style
			if (existing.getType().equals("paragraph")) {
				boolean samePPr = isSame(existing.getPPr(), current.getPPr());
				if (samePPr) {
					log.debug("paragraph component is same..");				
				} else {
					log.debug(".. different paragraph component");
					return false;					
				}				
			}
			boolean sameRPr =  isSame(existing.getRPr(), current.getRPr());
			if (sameRPr) {
				log.debug("character component is same..");				
			} else {
				log.debug(".. different character component");
				return false;					
			}
			
			log.debug("same..");				
			return true;
		}
		
	}	
	
	public static boolean isSameTableStyle(Style existing, Style current) {
	
		if ( existing==null 
				&& current==null) {
			return true;
		} else if ( existing==null 
				|| current==null) {
			return false;
		} else {			
			// This clears rsid on both callers' styles, and the change persists after the
			// comparison.
			existing.setRsid(null);
			current.setRsid(null);
			String existingStyle = XmlUtils.marshaltoString(existing, true, true);
			String currentStyle = XmlUtils.marshaltoString(current, true, true);	
			
			return existingStyle.equals(currentStyle);
	
		}
	}

	public static boolean isSame(PPr existing, PPr current) {
		if ( existing==null 
				&& current==null) {
			return true;
		} else if ( existing==null 
				|| current==null) {
			return false;
		} else {
			String existingPPr = XmlUtils.marshaltoString(existing, true, true);
			String currentPPr = XmlUtils.marshaltoString(current, true, true);	
			
			log.debug(existingPPr);
			log.debug(currentPPr);
			
			return existingPPr.equals(currentPPr);
		}
	}



	public static boolean isSame(RPr existing, RPr current) {		
		if ( existing==null 
				&& current==null) {
			return true;
		} else if ( existing==null 
				|| current==null) {
			return false;
		} else {
			String existingRPr = XmlUtils.marshaltoString(existing, true);
			String currentRPr = XmlUtils.marshaltoString(current, true);		
			return existingRPr.equals(currentRPr);
		}
	}





	/** Generates a style id that isn't used in this run,
	 * based on the ID of an existing one.
	 * 
	 * @param currentId
	 * @return
	 */
	public String generateId(String currentId,
    	int blockRangeNumber,
		Map<String, Style> thisDocxOriginalStyles,
		Map<String, Style> thisDocxNewStyles
		
		
	) {
	
		// With ID "Heading1", crumb "BR" and block range 3, the tries are "Heading1-BR3",
		// "Heading12-BR3", "Heading13-BR3" and so on. The counter goes straight after the ID. The
		// loop ends because the maps checked are finite.
		int i = 1;
		String proposed;
		while (true) {
			if (i > 1) {
				proposed = currentId + i + "-" +  mergeJobStyleCrumb + blockRangeNumber;				
			} else {
				proposed = currentId  + "-" +  mergeJobStyleCrumb + blockRangeNumber;								
			}
			
			if (idIsFree(proposed, thisDocxOriginalStyles, thisDocxNewStyles) ) {
				return proposed;
			}
			i++;			
		}
		
	}

	/**
	 * An ID is free only if it is unused in the target, in the source document and among IDs
	 * already handed out in this run.
	 */
	public boolean idIsFree(String proposed,
			Map<String, Style> thisDocxOriginalStyles,
			Map<String, Style> thisDocxNewStyles) {
			
			if (toStylesMapByID.get(proposed)!=null) {
				return false;
			}
			if (thisDocxOriginalStyles.get(proposed)!=null) {
				return false;
			}
			if (thisDocxNewStyles.get(proposed)!=null) {
				return false;
			} 
			return true;
			
	}





	/**
	 * Returns null if no docDefaultStyle
	 * @param styles
	 * @param type "paragraph" or "table"
	 * @return
	 */
	public static Style getDefaultStyle(Styles styles, String type) {
		
		/**
		 * TODO: support default styles set in <w:latentSyles>
		 */
		
		for (Style s : styles.getStyle()) {
			if (s.isDefault() && s.getType().equals(type)) {
				log.debug("Style with name " + s.getName().getVal() 
						+ ", id '" + s.getStyleId() + "' is default " 
						+ s.getType() + " style");
				return s;
			}
		}
		return null;
	}	
	

	/** Adds a default paragraph style (based on "Normal", 
	 * made unique if necessary) to the styles.
	 * 
	 * @param styles
	 */
	public void createDefaultParagraphStyle(Styles styles, int blockRangeNumber ) {
		/**
		 * <w:style w:type="paragraph" w:styleId="Normal" 
		 *    w:default="1">
		 *    <w:name w:val="Normal"/>
		 */
		
	    Set<String> stylesByID = new HashSet<String>();
	    Set<String> stylesByName = new HashSet<String>();
		
		for (Style st : styles.getStyle()) {
			stylesByID.add(st.getStyleId());
			stylesByName.add(st.getName().getVal());
		}
		
		String id = generateUnique("Normal", blockRangeNumber, stylesByID );
		
		Style normal = Context.getWmlObjectFactory().createStyle();
		normal.setType("paragraph");
		normal.setStyleId(id);
		String name = generateUnique("Normal", blockRangeNumber, stylesByName );
		Style.Name n = Context.getWmlObjectFactory().createStyleName();
		n.setVal(name); 
		normal.setName(n);
		normal.setDefault(Boolean.TRUE);
		
		styles.getStyle().add(normal);
		
		log.debug("Created default style named {}, with ID {}", name, id);
	}
	


	/**
	 * Unlike generateId, the bare value is tried first and returned unchanged if unused.
	 */
	private String generateUnique(String proposed, int blockRangeNumber, Set<String> usedAlready) {
		
		if (!usedAlready.contains(proposed) ) {
			return proposed;
		}
		
		int i = 1;
		while (true) {
			String candidate;
			if (i > 1) {
				candidate = proposed + i + "-" +  mergeJobStyleCrumb + blockRangeNumber;				
			} else {
				candidate = proposed  + "-" +  mergeJobStyleCrumb + blockRangeNumber;								
			}
			if (usedAlready.contains(candidate) ) {
				i++;
			} else {
				return candidate;
			}
		}
		
	}

	/**
	 * Callback for TraversalUtil, which applies the style mapping
	 *
	 */
	public static class StyleRenamer extends TraversalUtil.CallbackImpl {

		Map<String, String> styleMapping;
		String defaultParagraphStyle;
		Style defaultTableStyle;
		RFontsThemeResolver rFontsThemeResolver;
		
		private Map<String, Style> allStyles = null;
		
		public int docNumber;

		public void setNewStyles(Styles newStyles) {

			allStyles = new HashMap<String, Style>();
			for (Style s : newStyles.getStyle()) {
				allStyles.put(s.getStyleId(), s);
			}
		}

		@Override
		public List<Object> apply(Object o) {

			if (o instanceof Tbl) {
				Tbl tbl = (Tbl)o;
				
				if (tbl.getTblPr()==null) {
					tbl.setTblPr( Context.getWmlObjectFactory().createTblPr() );
				}

				CTTblPrBase.TblStyle tblstyle = tbl.getTblPr().getTblStyle();
				if (tblstyle==null) {
					log.debug("TblStyle was null; might use default?");
					if (defaultTableStyle==null) {
						log.info(".. no defaultTableStyle in docx; can't set TblStyle");
					} else {

						String defaultTableStyleName = defaultTableStyle.getName().getVal();
						log.debug("table implicitly uses defaultTableStyleName: " + defaultTableStyleName);

						/*
						 * Explicitly set the table style now, because of the possibility
						 * of no default table style in the plain text document 
						 * (and default table style in a block range).  
						 */
						String defaultTableStyleId = defaultTableStyle.getStyleId();

						String newStyle = styleMapping.get(defaultTableStyleId );
						
						tbl.getTblPr().setTblStyle(Context.getWmlObjectFactory().createCTTblPrBaseTblStyle());
						
						if (newStyle==null){
							log.debug("making explicit, existing default table style id: " + defaultTableStyleId);
							tbl.getTblPr().getTblStyle().setVal(defaultTableStyleId);
						} else {
							log.debug("applying mapped default table style id: " + newStyle);
							tbl.getTblPr().getTblStyle().setVal(newStyle);
						}

					}
				} else {
					log.debug("TblStyle: " + tblstyle.getVal() );					
					String newStyle = styleMapping.get(tblstyle.getVal() );
					if (newStyle!=null){
						log.debug("Setting " + tblstyle.getVal() + " -> " + newStyle);
						tblstyle.setVal(newStyle);
					}
				}
			} 

			if (o instanceof P) {
				P p = (P)o;
				
				if (p.getPPr()==null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr());					
				}

				// A paragraph with no pStyle is given the default paragraph style explicitly,
				// mapped if a mapping exists, for the same reason as tables.
				if (p.getPPr().getPStyle()==null) {
					String newStyle = styleMapping.get(defaultParagraphStyle);
					if (newStyle==null ) {
						newStyle = defaultParagraphStyle;				
					}
					p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
					p.getPPr().getPStyle().setVal(newStyle);
				} else {
					PPrBase.PStyle pstyle = p.getPPr().getPStyle();
					
					if (pstyle.getVal()==null) {
						log.warn("Missing style value");
						log.warn(XmlUtils.marshaltoString(p));
					}
					
					String newStyle = styleMapping.get( pstyle.getVal() );
					if (newStyle!=null ) {
						if (log.isDebugEnabled() ) {
							log.debug("Setting pstyle ID " + pstyle.getVal() + " -> " + newStyle);
						}
						p.getPPr().getPStyle().setVal(newStyle);
					} 

				}
			}

			
			if (o instanceof R) {
				R r = (R)o;
				
				// Theme font references are removed from runs before the run style is remapped.
				if(r.getRPr()!=null
						&&r.getRPr().getRFonts() !=null){
					rFontsThemeResolver.removeThemeDependency(r.getRPr().getRFonts());
				}
				
			
				if (r.getRPr()==null) {
					r.setRPr(Context.getWmlObjectFactory().createRPr());					
				} 
					if (r.getRPr().getRStyle()!=null) {
						
						RStyle rstyle = r.getRPr().getRStyle();
						String newStyle = styleMapping.get( rstyle.getVal() );
						if (newStyle!=null )
							rstyle.setVal(newStyle);
					} 
				
				
			}

			// Returning null leaves the traversed content list as it is.
			return null;
		}

		@Override
		public boolean shouldTraverse(Object o) {
			// Traverse everything
			if (o instanceof P) {
				return true;
			}

			return true;

		}

	}
}
