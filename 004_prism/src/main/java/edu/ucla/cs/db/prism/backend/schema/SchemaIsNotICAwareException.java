/*
 * A SchemaErrorException subtype with no state of its own: its four constructors forward an
 * optional message and cause to the superclass, and handlers for SchemaErrorException also catch
 * it.
 */
package edu.ucla.cs.db.prism.backend.schema;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;

public class SchemaIsNotICAwareException extends SchemaErrorException {

    public SchemaIsNotICAwareException() {
    }

    public SchemaIsNotICAwareException(String message) {
        super(message);
    }

    public SchemaIsNotICAwareException(Throwable throwable) {
        super(throwable);
    }

    public SchemaIsNotICAwareException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
