/*
 * Checks that an EnumTag iterates over nothing before any item is added, and over its items'
 * values once addItems has run.
 */
package org.welbevik.schema;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EnumTagTest {

    @Test
    public void iteratesItsItemsAndNoneBeforeTheFirstIsAdded() {
        EnumTag tag = new EnumTag("color");
        List<String> values = new ArrayList<>();
        for (EnumTagItem item : tag) {
            values.add(item.getValue());
        }
        assertEquals(0, values.size());
        tag.addItems("red");
        for (EnumTagItem item : tag) {
            values.add(item.getValue());
        }
        assertEquals("[red]", values.toString());
    }
}
