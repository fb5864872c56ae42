/*
 * Base for the ways an index names the cells it covers, by family and/or qualifier byte arrays,
 * with matching and byte serialization left to subclasses. Each subclass carries a ColumnNameType
 * annotation whose byte, its magic char, is entered in a static registry when this class
 * initializes. getMagicChar checks that registration and returns the byte, so serialized names can
 * be told apart by their first byte. Equality and hashing use the contents of family and
 * qualifier.
 */
package org.allenex.index;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.Cell;
import org.allenex.common.Bytes;

public abstract class ColumnName {

    /**
     * 127 is the largest value a signed byte holds, so a family length fits in the single length
     * byte that ExplicitColumnName.asBytes writes.
     */
    public final static int FAMILY_LIMIT = 127;

    public final static int QUALIFIER_LIMIT = 127;

    /**
     * Must stay above the static block: static initializers run in text order, and register would
     * otherwise find this field still null.
     */
    final static Registry classRegistry = new Registry();

    protected byte[] family;
    protected byte[] qualifier;

    static {
        register(ExplicitColumnName.class);
        register(FamilyOnlyName.class);
        register(KeyOnlyName.class);
        register(PrefixColumnName.class);
    }

    protected ColumnName() {
    }

    /**
     * A null family or qualifier leaves that field null. A non-null one must hold 1 to 127 bytes,
     * or IllegalArgumentException is thrown. Arrays are stored as given, not copied.
     */
    protected ColumnName(byte[] family, byte[] qualifier) {
        if (family != null) {
            int fl = family.length;
            Preconditions.checkArgument(fl > 0, "Empty family");
            Preconditions.checkArgument(fl <= FAMILY_LIMIT, "Family length " + fl + " is exceeding");
            this.family = family;
        }

        if (qualifier != null) {
            int ql = qualifier.length;
            Preconditions.checkArgument(ql > 0, "Empty qualifier");
            Preconditions.checkArgument(ql <= QUALIFIER_LIMIT, "Qualifier length " + ql + " is exceeding");
            this.qualifier = qualifier;
        }
    }

    public byte[] getFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    /**
     * The class must carry ColumnNameType, since its value is read without a null check. A magic
     * char that is already registered makes the registry throw IllegalArgumentException.
     */
    public static void register(Class<? extends ColumnName> fieldClass) {
        ColumnNameType fnt = fieldClass.getAnnotation(ColumnNameType.class);
        byte t = fnt.value();
        classRegistry.register(t, fieldClass.getName());
    }

    public abstract boolean match(Cell cell);

    public abstract boolean matchFamily(byte[] family);

    public abstract boolean matchQualifier(byte[] qualifier);

    public abstract boolean matchQualifier(Cell cell);

    public abstract byte[] asBytes();

    /**
     * The function makes sure the annotation {@linkplain ColumnNameType} was
     * properly applied for the class, and the magic char is properly registered.
     *
     * @param clazz must not be <code>null</code>. Otherwise unexpected exception will happen.
     * @return the magic char value
     */
    public static byte getMagicChar(Class<? extends ColumnName> clazz) {
        ColumnNameType fnt = clazz.getAnnotation(ColumnNameType.class);
        Preconditions.checkState(fnt != null, "Annotation was not set");
        byte t = fnt.value();
        // Fails with IllegalStateException when the byte is unregistered or registered to another
        // class name.
        Preconditions.checkState(classRegistry.matchAsRegistered(t, clazz.getName()));
        return t;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof admits any subclass, so under this method two names of different subclasses
        // with the same family and qualifier are equal.
        if (!(o instanceof ColumnName)) return false;

        ColumnName that = (ColumnName) o;

        return Arrays.equals(family, that.family) && Arrays.equals(qualifier, that.qualifier);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ColumnName{");
        sb.append("family=").append(Bytes.toString(family));
        sb.append(", qualifier=").append(Bytes.toString(qualifier));
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(family);
        result = 31 * result + Arrays.hashCode(qualifier);
        return result;
    }

    /**
     * Maps each magic char to at most one class name; every method synchronizes on the registry.
     */
    static class Registry {

        private Map<Byte, String> classes = new HashMap<>();

        public synchronized void register(Byte magicChar, String className) {
            Preconditions.checkArgument(magicChar != null, "MagicChar is empty");
            Preconditions.checkArgument(!classes.containsKey(magicChar), "MagicChar " + magicChar + " is already registered");
            Preconditions.checkArgument(!StringUtils.isEmpty(className), "Class name is empty");
            classes.put(magicChar, className);
        }

        /**
         * Returns the internal map itself rather than a copy.
         */
        public synchronized Map<Byte, String> getRegisteredNameClasses() {
            return classes;
        }

        /**
         * Returns false when the byte is unregistered or registered under a different class name.
         */
        public synchronized boolean matchAsRegistered(Byte magicChar, String className) {
            Preconditions.checkArgument(magicChar != null, "MagicChar is empty");
            Preconditions.checkArgument(!StringUtils.isEmpty(className), "Class name is empty");
            String registeredClass = classes.get(magicChar);
            if (registeredClass == null) {
                // no registered class found for the magic char
                return false;
            } else {
                return className.equals(registeredClass);
            }
        }
    }
}
