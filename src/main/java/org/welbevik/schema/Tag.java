package org.welbevik.schema;

import com.google.common.base.Objects;

/**
 * Base of every Tag. A Tag that is Flattable can be 'flatted' into a full
 * value (field:value).
 * 
 * 
 */
public abstract class Tag {

	/**
	 * Name of the field.
	 */
	protected String fieldName;

	/**
	 * Type of the Tag.
	 */
	protected FieldType tagType;

	/**
	 * If true the Tag is kept in memory.
	 */
	protected boolean inMemory;

	/**
	 * Create a new Tag with the given type for the given field name.
	 * 
	 * @param name
	 * @param type
	 * @param inMemory
	 */
	public Tag(String name, FieldType type, boolean inMemory) {
		fieldName = name;
		tagType = type;
		this.inMemory = inMemory;
	}

	/**
	 * Get field name
	 * 
	 * @return
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Get field type
	 * 
	 * @return
	 */
	public FieldType getTagType() {
		return tagType;
	}

	/**
	 * Tell if the tag is InMemory.
	 * 
	 * @return
	 */
	public boolean isInMemory() {
		return inMemory;
	}

	/**
	 * Tell if the Tag can be flatted into a Term.
	 * 
	 * @return
	 */
	public boolean isFlattable() {
		// Checks the runtime class, so EnumTag itself is not Flattable; only its EnumTagItem
		// entries are.
		if (this instanceof Flattable) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// inMemory is left out of the text.
		return Objects.toStringHelper(getClass()).add("fieldName", fieldName).add("tagType", tagType).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Tag))
			return false;
		Tag field = (Tag) o;
		// fieldName must not be null here and in hashCode.
		return inMemory == field.inMemory && fieldName.equals(field.fieldName) && tagType == field.tagType;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal tags hash alike.
		int result = java.util.Objects.hash(tagType, inMemory);
		result = 31 * result + fieldName.hashCode();
		return result;
	}
}
