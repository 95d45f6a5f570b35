/* Stand-in for the external MARS chase and backchase engine (packages coditree, deBruijn, main, normalize, errors), which is not rebuilt here: only the members MarsMain and MarsResultParser use. It reads a codi script and prints each printed query unchanged, in the result form MarsResultParser reads. */
package main;

import deBruijn.Context;
import deBruijn.deBruijnVisitor;

/** The objects shared by one run. */
public class GlobalObjects {

	public deBruijnVisitor deBVisitor;
	public Context context;

	public GlobalObjects(deBruijnVisitor deBVisitor, Context context) {
		this.deBVisitor = deBVisitor;
		this.context = context;
	}
}
