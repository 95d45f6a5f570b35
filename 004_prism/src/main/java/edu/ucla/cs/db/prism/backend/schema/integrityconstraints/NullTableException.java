package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;

/**
 * Thrown by the ICTable copy constructor when given a null table.
 */
public class NullTableException extends SchemaErrorException{


  /**
   * Constructs a NullTableException with no detail message.
   */
  public NullTableException()
  {
      super();
  }

  /**
   * Constructs a NullTableException with the specified detail message.
   * @param s the detail message.
   */
  public NullTableException(String s)
  {
      super(s);
  }

  /**
   * Creates a NullTableException wrapping the specified throwable.
   */
  public NullTableException(Throwable cause) {
      super(cause);
  }

  /**
   * Creates a NullTableException with the specified detail message,
   * and wrapping the specified throwable.
   */
  public NullTableException(String message, Throwable cause) {
      super(message, cause);
  }
}
