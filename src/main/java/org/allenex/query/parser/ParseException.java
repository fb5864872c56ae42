/*
 * Parse failure carrying one of four error codes, reported under the parent's ILLEGAL_QUERY code
 * with the code and detail joined into the message.
 */
package org.allenex.query.parser;

import org.allenex.exceptions.ActionException;

public class ParseException extends ActionException {
    private static final long serialVersionUID = 4756255508702275442L;
    public enum ParseErrorCode {EMPTY_INPUT, SYNTAX_ERROR, UNSUPPORTED_SYNTAX, TOO_MANY_CLAUSES};
    private ParseErrorCode type;

    /**
     * Leaves the type null, so getType returns null for exceptions built this way.
     */
    public ParseException(String msg) {
        super(msg);
    }

    public ParseException(ParseErrorCode type, String msg) {
        super(ErrorCode.ILLEGAL_QUERY, "Parse failuere value is " + type + ". Detail message : " + msg);
        this.type = type;
    }

    public ParseErrorCode getType() {
        return type;
    }
}
