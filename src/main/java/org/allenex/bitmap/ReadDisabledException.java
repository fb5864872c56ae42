/*
 * Checked IOException subtype that Bitmap throws when its state forbids reads.
 */
package org.allenex.bitmap;

import java.io.IOException;

public class ReadDisabledException extends IOException {
    private static final long serialVersionUID = -615270230696568238L;

    public ReadDisabledException(String msg) {
        super(msg);
    }
}
