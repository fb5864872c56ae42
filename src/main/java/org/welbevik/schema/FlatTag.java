package org.welbevik.schema;

/**
 * Contains Information on the flatValue of a Tag.
 * 
 */
public class FlatTag {

	private String value; // Value of the tag. Example : boolTag -> boolTag:true | enumTag ->
							// enumTag:[enumTagItem]
	private Integer tagID; // ID of the tag.
	private boolean inMemory; // boolean that indicates if the tag is storable in memory or not.

	/**
	 * Create new FlatTag.
	 * 
	 * @param term
	 * @param tagID
	 * @param inMemory
	 */
	public FlatTag(String term, Integer tagID, boolean inMemory) {
		// For an EnumTagItem, term is "field:value", e.g. "color:red", tagID is the item id and
		// inMemory is true.
		value = term;
		this.tagID = tagID;
		this.inMemory = inMemory;
	}

	/**
	 * Get Tag ID
	 * 
	 * @return
	 */
	public Integer getTagID() {
		return tagID;
	}

	/**
	 * Get Tag value
	 * 
	 * @return
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Tell if the tag is InMemory.
	 * 
	 * @return
	 */
	public boolean isInMemory() {
		return inMemory;
	}
}
