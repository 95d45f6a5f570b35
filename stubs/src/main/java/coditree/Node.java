/* Stand-in for the external MARS chase and backchase engine (packages coditree, deBruijn, main, normalize, errors), which is not rebuilt here: only the members MarsMain and MarsResultParser use. It reads a codi script and prints each printed query unchanged, in the result form MarsResultParser reads. */
package coditree;

import deBruijn.Context;
import deBruijn.deBruijnVisitor;
import main.MainVisitor;

/** A node of a parsed codi script. */
public interface Node {

	Object accept(MainVisitor visitor, Object state);

	Object accept(deBruijnVisitor visitor, Context context);
}
