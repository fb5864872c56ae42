/*
 * A named boolean field tagged with a numeric id, whose flattened form pairs the field name with
 * that id and a true flag.
 */
package org.welbevik.schema;

/**
 * A BooleanTag is a Tag that is either set or not: its flat value is the bare field name.
 *
 */
public class BooleanTag extends Tag implements Flattable {

	private Integer id;

	/**
	 * Create a BooleanTag in Memory with the given id.
	 * 
	 * @param name
	 * @param id
	 */
	public BooleanTag(String name, int id) {
		super(name, FieldType.BOOLEAN, true);
		this.id = id;
	}

	/**
	 * Get ID
	 * 
	 * @return
	 */
	public Integer getId() {
		return id;
	}

	@Override
	public FlatTag flatTerm() {
		return new FlatTag(fieldName, id, true);
	}

}
