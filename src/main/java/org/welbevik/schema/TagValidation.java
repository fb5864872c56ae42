package org.welbevik.schema;

import org.apache.commons.lang.StringUtils;
import org.allenex.exceptions.IllegalTermException;

/**
 * Container that provides helper methods to validate the format of a term.
 * 
 */
public class TagValidation {

	/**
	 * Counts of colon-separated parts.
	 */
	public static int BOOLTAG_OR_TAGTYPE_PARTS = 1;
	public static int ENUMTAG_PARTS = 2;
	static final char[] DEFAULT_ESCAPING_SPECIAL_CHARS = {
			'+', '-', '&', '|', '!', '(', ')', '{', '}', '[', ']', '^', '"', '~', '*', '?', ':', '\\', '/' };

	/**
	 * Check if the given term is valid i.e does not contain invalid character.
	 * 
	 * @param termValue
	 * @throws IllegalTermException
	 */
	public static void validateTermValue(String termValue) throws IllegalTermException {
		if (StringUtils.isEmpty(termValue)) {
			throw new IllegalTermException("Term value is empty.");
		}
		// ':' is in the list, so a whole "field:value" term fails here and must go through
		// validateTerm.
		final boolean invalid = StringUtils.containsAny(termValue, DEFAULT_ESCAPING_SPECIAL_CHARS);
		if (invalid) {
			throw new IllegalTermException(termValue, "");
		}
	}

	/**
	 * Check if the given term is valid i.e does not contain invalid character and
	 * respect TagType format.
	 * 
	 * @param term
	 * @throws IllegalTermException
	 */
	public static void validateTerm(String term) throws IllegalTermException {
		if (StringUtils.isEmpty(term)) {
			throw new IllegalTermException("Term is empty.");
		}
		// Empty tokens are kept, so "a:" and "a::b" are rejected instead of collapsing;
		// "color:red" gives two parts checked one by one.
		final String[] parts = StringUtils.splitPreserveAllTokens(term, ':');
		if (parts.length == BOOLTAG_OR_TAGTYPE_PARTS) {
			validateTermValue(parts[0]);
		} else if (parts.length == ENUMTAG_PARTS) {
			validateTermValue(parts[0]);
			validateTermValue(parts[1]);
		} else {
			throw new IllegalTermException(term, "");
		}
	}
}
