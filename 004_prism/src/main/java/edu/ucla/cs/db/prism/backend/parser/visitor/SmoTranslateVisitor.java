package edu.ucla.cs.db.prism.backend.parser.visitor;

import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.ComputeCommand;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SQLQueryDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SchemaDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SmoDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.VersionStartTimeDeclaration;
import edu.ucla.cs.db.prism.backend.restructure.SQLRestructure;
import edu.ucla.cs.db.prism.backend.restructure.SchemaRestructure;
import edu.ucla.cs.db.prism.backend.restructure.SmoRestructure;
import edu.ucla.cs.db.prism.backend.restructure.VersionIntervalRestructure;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.temporalOptimize.VersionIntervalSet;

import java.util.Vector;

/**
 * Walks a parsed PRIMA script and collects its declarations and commands, in script order, into
 * the public fields below. Declarations are turned into objects by the restructure classes;
 * compute commands are kept as syntax trees for ComputeCommandRestructure.
 */
public class SmoTranslateVisitor extends DepthFirstVisitor {

	// The first declared schema, the one the SMO sequences start from.
	public Schema schema;
	public SMOSequenceHistory smoSequenceHistory = new SMOSequenceHistory();
	public VersionIntervalSet versionIntervalSet = new VersionIntervalSet();
	public Vector<ComputeCommand> computeCommandSequence = new Vector<ComputeCommand>();
	public SQLUnionSet sqlUnionSet = new SQLUnionSet();
	// The query declaration visited last.
	public SQLUnion sqlUnion;

	public void visit(SchemaDeclaration n) {
		// Only the first schema declaration is kept; later ones are skipped, so the SMO sequences
		// always start from the first declared schema.
		if (schema == null)
			schema = SchemaRestructure.restructure(n);
	}

	public void visit(VersionStartTimeDeclaration n) {
		// Each visit appends, so the intervals, SMOs, queries and commands keep the order they
		// have in the script.
		versionIntervalSet.versionIntervals.add(VersionIntervalRestructure.restructure(n));
	}

	public void visit(SmoDeclaration n) {
		smoSequenceHistory.add(SmoRestructure.restructure(n));
	}

	public void visit(SQLQueryDeclaration n) {
		// The children of these nodes are not walked further, since none of these methods calls
		// accept on them.
		sqlUnion = SQLRestructure.restructure(n);
		// sqlUnion is overwritten on each query declaration, while the set keeps all of them.
		sqlUnionSet.sqlUnions.add(sqlUnion);
	}

	public void visit(ComputeCommand n) {
		computeCommandSequence.add(n);
	}
}
