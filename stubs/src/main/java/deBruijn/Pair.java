/* Stand-in for the external MARS chase and backchase engine (packages coditree, deBruijn, main, normalize, errors), which is not rebuilt here: only the members MarsMain and MarsResultParser use. It reads a codi script and prints each printed query unchanged, in the result form MarsResultParser reads. */
package deBruijn;

/** The result of the de Bruijn conversion: the converted tree and the context after it. */
public class Pair {

	private final Object first;
	private final Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public Object getFirst() {
		return first;
	}

	public Object getSecond() {
		return second;
	}
}
