/*
 * Checked IOException subtype that Bitmap throws when its state forbids writes.
 */
package org.allenex.bitmap;

import java.io.IOException;

public class WriteDisabledException extends IOException {
    private static final long serialVersionUID = -2112419319892739075L;

    public WriteDisabledException(String msg) {
        super(msg);
    }
}
