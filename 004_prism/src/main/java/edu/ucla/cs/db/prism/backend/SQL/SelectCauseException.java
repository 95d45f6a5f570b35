/*
 * Checked exception offering Exception's four standard message and cause constructors, with no
 * extra state or behavior.
 */
package edu.ucla.cs.db.prism.backend.SQL;

public class SelectCauseException extends Exception {

    public SelectCauseException() {
        super();
    }

    public SelectCauseException(String message) {
        super(message);
    }

    public SelectCauseException(Throwable cause) {
        super(cause);
    }

    public SelectCauseException(String message, Throwable cause) {
        super(message, cause);
    }
}
