/* Stand-in for the external MARS chase and backchase engine (packages coditree, deBruijn, main, normalize, errors), which is not rebuilt here: only the members MarsMain and MarsResultParser use. It reads a codi script and prints each printed query unchanged, in the result form MarsResultParser reads. */
package errors;

/** An error of the engine: an unreadable script or a statement it does not know. */
public class MarsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MarsException(String message) {
		super(message);
	}
}
