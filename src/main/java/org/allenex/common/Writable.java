/*
 * Declares a single method that writes this object into an output buffer.
 */
package org.allenex.common;

public interface Writable<OutPut> {
  void write(OutPut buf);
}
