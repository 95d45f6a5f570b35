/*
 * Checked exception that SelectAttribute's positional constructor throws when given an attribute
 * index above 1; it adds nothing beyond Exception's four standard constructors.
 */
package edu.ucla.cs.db.prism.backend.SQL;

public class SelectAttributeException extends Exception {

    public SelectAttributeException() {
        super();
    }

    public SelectAttributeException(String message) {
        super(message);
    }

    public SelectAttributeException(Throwable cause) {
        super(cause);
    }

    public SelectAttributeException(String message, Throwable cause) {
        super(message, cause);
    }
}
