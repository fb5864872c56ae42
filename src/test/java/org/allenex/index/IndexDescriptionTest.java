/*
 * Checks equality of the value sets built by ColumnValues and the index type reported by a
 * compound index descriptor.
 */
package org.allenex.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/**
 * Value sets compare by contents in any order, and descriptors report their own index type.
 */
public class IndexDescriptionTest {

    /**
     * Equality must ignore element order yet still compare the elements themselves, so two lists
     * whose hashes collide stay unequal.
     */
    @Test
    public void enumerableValuesCompareByContents() {
        // "A"+"D" and "B"+"C" give the same summed element hashes
        assertNotEquals(ColumnValues.enumerableValues(Arrays.asList("A", "D")),
                ColumnValues.enumerableValues(Arrays.asList("B", "C")));
        assertEquals(ColumnValues.enumerableValues(Arrays.asList("A", "D")),
                ColumnValues.enumerableValues(Arrays.asList("D", "A")));
    }

    @Test
    public void stopwordSetsCompareByContents() {
        // The stopword variant takes byte arrays, whose own equals is identity, so these checks
        // only pass if the set compares array contents.
        assertNotEquals(ColumnValues.dynamicValuesWithStopwords(Arrays.asList(Bytes.toBytes("A"), Bytes.toBytes("D"))),
                ColumnValues.dynamicValuesWithStopwords(Arrays.asList(Bytes.toBytes("B"), Bytes.toBytes("C"))));
        assertEquals(ColumnValues.dynamicValuesWithStopwords(Arrays.asList(Bytes.toBytes("A"), Bytes.toBytes("D"))),
                ColumnValues.dynamicValuesWithStopwords(Arrays.asList(Bytes.toBytes("D"), Bytes.toBytes("A"))));
    }

    @Test
    public void compoundDescriptorIsCompound() {
        // Two explicit columns of family f form the field list; a name and fields are all the
        // builder gets before the descriptor must report COMPOUND.
        CompoundIndexDescriptor descriptor = CompoundIndexDescriptor.builder().setIndexName("i")
                .setFieldNames(ColumnNames.valueOf(Arrays.asList(
                        ExplicitColumnName.valueOf(Bytes.toBytes("f"), Bytes.toBytes("a")),
                        ExplicitColumnName.valueOf(Bytes.toBytes("f"), Bytes.toBytes("b")))))
                .build();
        assertEquals(IndexType.COMPOUND, descriptor.getType());
    }
}
