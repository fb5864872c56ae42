/*
 * Reports an invalid term with code ILLEGAL_TERM.
 */
package org.allenex.exceptions;

/**
 * A tag or term that is empty or has characters or parts a term may not have.
 */
public class IllegalTermException extends ActionException {
    private static final long serialVersionUID = 2571502370164128743L;

    public IllegalTermException(String msg) {
        super(ErrorCode.ILLEGAL_TERM, msg);
    }

    /**
     * An empty reason gives "Illegal term: t", and a reason r gives "Illegal term: t. r"; a null
     * reason throws NullPointerException.
     */
    public IllegalTermException(String term, String reason) {
        super(ErrorCode.ILLEGAL_TERM, "Illegal term: " + term + (reason.isEmpty() ? "" : ". " + reason));
    }
}
