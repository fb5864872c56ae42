/*
 * Describes the values an indexed column may take, as a Cardinality plus any data that kind needs:
 * a fixed list for enumerable values, or a stopword set for dynamic values with stopwords. Boolean
 * and plain dynamic values carry no data, so shared instances are handed out for them. The other
 * two kinds are built by factory methods that reject null or empty input. Equality needs the same
 * class and cardinality. The two data-carrying kinds also compare their byte arrays by content in
 * any order, and they sum element hashes so equal instances hash alike.
 */
package org.allenex.index;

import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multiset;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.schema.InvertedField.Cardinality;

public abstract class ColumnValues {

    /**
     * The instance that booleanValue() returns; DYNAMIC_VALUES plays the same part for
     * dynamicValues().
     */
    public final static ColumnValues BOOLEAN_VALUE = new BooleanValue();

    public final static ColumnValues DYNAMIC_VALUES = new DynamicValues();

    private Cardinality cardinality;

    /**
     * Private, so only the nested classes here can extend ColumnValues.
     */
    private ColumnValues(Cardinality cardinality) {
        this.cardinality = cardinality;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    /**
     * Each string becomes its UTF-8 bytes through HBase's Bytes.toBytes, in list order, with
     * duplicates kept. A null or empty list throws IllegalArgumentException.
     */
    public static EnumerableValues enumerableValues(List<String> values) {
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty Value list");
        } else {
            List<byte[]> copyValues = values.stream()
                    .map(s -> Bytes.toBytes(s))
                    .collect(Collectors.toList());
            return new EnumerableValues(copyValues);
        }
    }

    public static ColumnValues booleanValue() {
        return BOOLEAN_VALUE;
    }

    public static ColumnValues dynamicValues() {
        return DYNAMIC_VALUES;
    }

    public static DynamicValuesWithStopwords dynamicValuesWithStopwords(List<byte[]> stopwords) {
        if (stopwords == null || stopwords.size() == 0){
            throw new IllegalArgumentException("Empty stopwords list");
        } else {
            // Guava's ImmutableSet rejects null elements and removes duplicates by equals, which
            // for byte arrays is identity. So two separate arrays with the same contents are both
            // kept.
            Set<byte[]> copyValues = ImmutableSet.copyOf(stopwords);
            return new DynamicValuesWithStopwords(copyValues);
        }
    }

    /**
     * Enumerable values for this index, each indexed entry can
     * only take values from these options.
     */
    public static class EnumerableValues extends ColumnValues {

        private List<byte[]> values;

        private EnumerableValues(List<byte[]> values) {
            super(Cardinality.ENUM);
            this.values = values;
        }

        public List<byte[]> getValues() {
            return values;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            EnumerableValues that = (EnumerableValues) o;
            // Two instances are equal when their cardinalities match and they hold the same
            // contents. The order of values does not matter: [A, B] equals [B, A].
            return contents(values).equals(contents(that.values));
        }

        @Override
        public int hashCode() {
            // Summing element hashes makes the result independent of order, which matches the
            // order-free equality. Example: "A" is {65}, whose Arrays.hashCode is 31 * 1 + 65 =
            // 96; "B" gives 97; [A, B] and [B, A] both sum to 193.
            int result = 0;
            for (byte[] v : this.values) {
                result += Arrays.hashCode(v);
            }
            return 31 * result + super.hashCode();
        }

        @Override
        public String toString() {
            return "EnumerableValues with " + values.size() + " values";
        }
    }

    /**
     * Dynamic values for this index, similar to Java string, can extend to any
     * different values.
     */
    public static class DynamicValues extends ColumnValues {
        private DynamicValues() {
            super(Cardinality.DYNAMIC);
        }

        @Override
        public String toString() {
            return "DynamicValues";
        }
    }

    /**
     * Boolean values (true/false) for this index.
     */
    public static class BooleanValue extends ColumnValues {
        private BooleanValue() {
            super(Cardinality.BOOLEAN);
        }

        @Override
        public String toString() {
            return "BooleanValue";
        }
    }

    /**
     * Dynamic values for this index without certain stopwords.
     */
    public static class DynamicValuesWithStopwords extends ColumnValues {

        private Set<byte[]> stopwords;

        private DynamicValuesWithStopwords(Set<byte[]> stopwords) {
            super(Cardinality.DYNAMIC_WITH_STOPWORDS);
            this.stopwords = stopwords;
        }

        public Set<byte[]> getStopwords() {
            return stopwords;
        }

        /**
         * A linear scan by contents; a null value matches nothing, since the set holds no nulls.
         */
        public boolean contains(byte[] value) {
            // byte arrays have identity equality, so compare contents
            for (byte[] stopword : stopwords) {
                if (Arrays.equals(stopword, value)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            DynamicValuesWithStopwords that = (DynamicValuesWithStopwords) o;
            // As in EnumerableValues, equality rests on the stopwords' contents, in any order.
            return contents(stopwords).equals(contents(that.stopwords));
        }

        @Override
        public int hashCode() {
            // The same order-free sum as in EnumerableValues, so equal stopword sets hash alike.
            int result = 0;
            for (byte[] v : this.stopwords) {
                result += Arrays.hashCode(v);
            }
            return 31 * result + super.hashCode();
        }

        @Override
        public String toString() {
            return "DynamicValues with " + stopwords.size() + " stopwords";
        }
    }

    /**
     * The contents of byte arrays as a multiset, which ignores order and agrees with the summed
     * element hashes.
     */
    private static Multiset<ByteBuffer> contents(Collection<byte[]> values) {
        // ByteBuffer equality and hashing depend on the bytes remaining, so wrapping lets the
        // multiset compare by content. Duplicates count, so [A, A, B] differs from [A, B].
        return HashMultiset.create(Collections2.transform(values, ByteBuffer::wrap));
    }

    /**
     * Base equality: same concrete class and the same cardinality. Subclasses call this first and
     * then compare their own data.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnValues that = (ColumnValues) o;
        return cardinality == that.cardinality;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cardinality);
    }

    public static void main(String[] args) {
        List<byte[]> l1 = Arrays.asList(Bytes.toBytes("A"), Bytes.toBytes("B"), Bytes.toBytes("C"));
        List<byte[]> l2 = Arrays.asList(Bytes.toBytes("A"), Bytes.toBytes("B"), Bytes.toBytes("C"));
        byte[] ba = Bytes.toBytes("ABC");
        byte[] bb = Bytes.toBytes("ABC");
        Arrays.hashCode(ba);
        Arrays.hashCode(bb);
        // Prints true, since Arrays.hashCode depends only on the array contents.
        System.out.println(Arrays.hashCode(ba) == Arrays.hashCode(bb));
        EnumerableValues ev1 = enumerableValues(Arrays.asList("A", "B", "C"));
        EnumerableValues ev2 = enumerableValues(Arrays.asList("A", "B", "C", "D"));
        // Prints false: ev2 holds an extra "D", so the multisets of contents differ.
        System.out.println(ev1.equals(ev2));
    }
}
