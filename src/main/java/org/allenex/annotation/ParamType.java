/*
 * Groups memberless marker annotations for parameter roles; only Accompanying carries a value, a
 * reliantParam string.
 */
package org.allenex.annotation;

public class ParamType {
    public @interface Accompanying {
        String reliantParam();
    }

    public @interface Required {
    }

    public @interface Suggested {
    }

    public @interface Optional {
    }

}
