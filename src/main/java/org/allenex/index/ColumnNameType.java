/*
 * Holds one byte per annotated class; RUNTIME retention keeps it readable by reflection, and it
 * applies to types only.
 */
package org.allenex.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The magic byte of a ColumnName class, read by ColumnName's registry at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ColumnNameType {
    byte value();
}
