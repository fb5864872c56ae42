package org.welbevik.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * 
 *         An EnumTag represents a Category that can contain 'Item'(s).
 *
 */
public class EnumTag extends Tag implements Iterable<EnumTagItem> {

	/**
	 * Keyed by item value; stays null until the first item is added.
	 */
	private Map<String, EnumTagItem> items;

	/**
	 * Create a EnumTag in Memory.
	 * 
	 */
	public EnumTag(String name) {
		super(name, FieldType.ENUM, true);
	}

	public EnumTag(String name, boolean inMemory) {
		super(name, FieldType.ENUM, inMemory);
	}

	/**
	 * Add a new EnumTagItem to the items Map for each of the given values.
	 * 
	 * @param values
	 */
	public void addItems(String... values) {
		for (String value : values) {
			// Items built here carry this tag's field name and id -1, so their flatTerm() returns
			// null.
			final EnumTagItem item = new EnumTagItem(fieldName, value);
			addItem(item);
		}
	}

	/**
	 * Add a new EnumTagItem to the items Map, unless its value is already present.
	 * 
	 * @param item
	 */
	public void addItem(EnumTagItem item) {
		if (items == null) {
			items = new HashMap<>();
		}
		final String value = item.getValue();
		// The first item for a value wins; a later item with the same value, even with another id,
		// is ignored.
		if (!items.containsKey(value)) {
			items.put(value, item);
		}
	}

	/**
	 * Get the items Map.
	 * 
	 * @return the items Map, or null if no item was added
	 */
	public Map<String, EnumTagItem> getItemsMap() {
		return items;
	}

	/**
	 * Get the flatten value of the given item.
	 * 
	 * @param value
	 * @return the flatten value, or null if the item is unknown
	 */
	public String flatValue(String value) {
		if (items != null) {
			final EnumTagItem enumTagItem = items.get(value);
			if (enumTagItem != null) {
				return enumTagItem.flatValue();
			}
		}
		return null;
	}

	@Override
	public Iterator<EnumTagItem> iterator() {
		if (items == null) {
			return Collections.emptyIterator();
		}
		return items.values().iterator();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof EnumTag))
			return false;
		if (!super.equals(o))
			return false;
		EnumTag that = (EnumTag) o;
		// Items compare by identity, since EnumTagItem does not override equals.
		return Objects.equals(items, that.items);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), items);
	}

}
