/* Stand-in for the external MARS chase and backchase engine (packages coditree, deBruijn, main, normalize, errors), which is not rebuilt here: only the members MarsMain and MarsResultParser use. It reads a codi script and prints each printed query unchanged, in the result form MarsResultParser reads. */
package coditree;

import java.util.List;

import deBruijn.Context;
import deBruijn.deBruijnVisitor;
import main.MainVisitor;

/** A whole codi script: its statements in order, each without the closing ";". */
public class Program implements Node {

	public final List<String> statements;

	public Program(List<String> statements) {
		this.statements = statements;
	}

	public Object accept(MainVisitor visitor, Object state) {
		return visitor.visit(this, state);
	}

	public Object accept(deBruijnVisitor visitor, Context context) {
		return visitor.visit(this, context);
	}
}
