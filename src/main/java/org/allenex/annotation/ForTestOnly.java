/*
 * Memberless marker annotation, kept in class files but invisible to reflection.
 */
package org.allenex.annotation;

public @interface ForTestOnly {
}
