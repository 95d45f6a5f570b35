/* Stand-in for the external MARS chase and backchase engine (packages coditree, deBruijn, main, normalize, errors), which is not rebuilt here: only the members MarsMain and MarsResultParser use. It reads a codi script and prints each printed query unchanged, in the result form MarsResultParser reads. */
package deBruijn;

import coditree.Program;

/** Converts a script tree; the stand-in's statements need no conversion, so the tree is passed on as it is. */
public class deBruijnVisitor {

	public Object visit(Program program, Context context) {
		return new Pair(program, context);
	}
}
