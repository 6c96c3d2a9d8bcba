package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.STTheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces references to a theme's fonts with the font names that the theme defines, so that a
 * run keeps its font after it moves to a document with another theme.
 */
public class RFontsThemeResolver {

	protected static Logger log = LoggerFactory.getLogger(RFontsThemeResolver.class);

	private ThemePart themePart;

	/**
	 * @param themePart the source document's theme; may be null, in which case nothing is resolved
	 */
	public RFontsThemeResolver(ThemePart themePart) {
		this.themePart = themePart;
	}

	public void removeThemeDependency(RFonts rFonts) {

		String font = resolve(rFonts.getAsciiTheme());
		if (font != null) {
			rFonts.setAscii(font);
			rFonts.setAsciiTheme(null);
		}
		font = resolve(rFonts.getHAnsiTheme());
		if (font != null) {
			rFonts.setHAnsi(font);
			rFonts.setHAnsiTheme(null);
		}
		font = resolve(rFonts.getEastAsiaTheme());
		if (font != null) {
			rFonts.setEastAsia(font);
			rFonts.setEastAsiaTheme(null);
		}
		font = resolve(rFonts.getCstheme());
		if (font != null) {
			rFonts.setCs(font);
			rFonts.setCstheme(null);
		}
	}

	/**
	 * Returns the theme's font name, or null when there is no reference or the theme doesn't
	 * name a font for it.
	 */
	private String resolve(STTheme theme) {

		if (theme == null || themePart == null) {
			return null;
		}
		try {
			return themePart.getFontFromTheme(theme);
		} catch (Docx4JException e) {
			log.warn("Couldn't resolve theme font " + theme, e);
			return null;
		}
	}
}
