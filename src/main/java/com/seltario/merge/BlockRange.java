package com.seltario.merge;

/**
 * A range of content merged from one source document.
 */
public class BlockRange {

	/**
	 * What to do with a source style whose name is already used in the target.
	 */
	public enum StyleHandler {
		/** Use the target's existing style. */
		USE_EARLIER,
		/** Keep the source's formatting under a newly generated ID. */
		RENAME_RETAIN
	}
}
