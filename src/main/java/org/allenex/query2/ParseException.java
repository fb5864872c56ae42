/*
 * Parse failure tagged with a ParseError, reported under the parent's ILLEGAL_QUERY code with the
 * error and detail folded into the message.
 */
package org.allenex.query2;

import org.allenex.exceptions.ActionException;

public class ParseException extends ActionException {
    private static final long serialVersionUID = 4756255508702275442L;
    public enum ParseError {
        EMPTY_INPUT, SYNTAX_ERROR, UNSUPPORTED_SYNTAX, TOO_MANY_CLAUSES
    }
    private ParseError type;

    /**
     * Leaves the type null, so getType returns null for exceptions built this way.
     */
    public ParseException(String msg) {
        super(msg);
    }

    public ParseException(ParseError type, String msg) {
        super(ErrorCode.ILLEGAL_QUERY, "Parse failure value is " + type + ". Detail message : " + msg);
        this.type = type;
    }

    public ParseError getType() {
        return type;
    }
}
