/*
 * Parses a small script with the parser's script rule and walks the tree once with
 * SmoTranslateVisitor. The test then reads the public fields the visitor filled in: the starting
 * schema with its primary key, the SMO sequence with a version step for each operator, the version
 * start times, the named union query and the compute command.
 */
package edu.ucla.cs.db.prism.backend.parser.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.restructure.ComputeCommandRestructure;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.DropTableSMO;
import edu.ucla.cs.db.prism.backend.smo.RenameColumnSMO;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class SmoTranslateVisitorTest {

	@Test
	public void scriptFillsTheVisitor() throws Exception {
		// The script holds one statement of each kind the visitor collects. The leading // line
		// shows that a comment line does not disturb parsing.
		String script = "// two versions of a small schema\n"
				+ "SCHEMA s V 1 := s { emp(id, name, dept, PRIMARY KEY (id)), dept(id, title) };\n"
				+ "VERSIONSTARTTIME s V 1 := s \"2008-01-01\";\n"
				+ "VERSIONSTARTTIME s V 2 := s \"2009-01-01\";\n"
				+ "SMO s V 1 TO 2 := s { DROP TABLE dept; RENAME COLUMN dept IN emp TO deptno; };\n"
				+ "QUERY q := SELECT S0=e.name FROM emp e WHERE e.id = \"1\" UNION SELECT e.id FROM emp e;\n"
				+ "COMPUTE TRANSLATE ALL QUERY q FROM SCHEMA V 2 TO IN SCHEMA V 1;\n";
		SmoTranslateVisitor smotv = new SmoTranslateVisitor();
		// All results below come from this single accept call on the parsed script.
		new PrimaRParser(new ByteArrayInputStream(script.getBytes())).PrimaRScript().accept(smotv);

		// Only version 1 has a SCHEMA statement, so the visitor's schema is version 1. The primary
		// key of emp is kept apart from its column list.
		assertEquals(1, smotv.schema.versionID);
		Table emp = smotv.schema.getTable("emp");
		assertEquals(Arrays.asList("id", "name", "dept"), emp.getColumns());
		assertEquals(Arrays.asList("id"), emp.getPrimaryKeysColumns());
		assertEquals(Arrays.asList("id", "title"), smotv.schema.getTable("dept").getColumns());

		assertEquals(1, smotv.smoSequenceHistory.smoSequences.size());
		SMOSequence seq = smotv.smoSequenceHistory.smoSequences.get(0);
		assertEquals(1, seq.sourceVersion);
		assertEquals(2, seq.targetVersion);
		assertEquals(DropTableSMO.class, seq.smos.get(0).getClass());
		// The two operators inside one SMO statement get minor steps: the first goes 1.0 -> 1.1
		// and the second ends at the statement's target, 1.1 -> 2.0.
		assertEquals(Arrays.asList(1, 0, 1, 1), Arrays.asList(seq.smos.get(0).getSourceMajor(), seq.smos.get(0).getSourceMinor(),
				seq.smos.get(0).getTargetMajor(), seq.smos.get(0).getTargetMinor()));
		assertEquals(RenameColumnSMO.class, seq.smos.get(1).getClass());
		assertEquals(Arrays.asList(1, 1, 2, 0), Arrays.asList(seq.smos.get(1).getSourceMajor(), seq.smos.get(1).getSourceMinor(),
				seq.smos.get(1).getTargetMajor(), seq.smos.get(1).getTargetMinor()));

		assertEquals(2, smotv.versionIntervalSet.versionIntervals.size());
		// The start time keeps its quotes exactly as written in the script.
		assertEquals("\"2009-01-01\"", smotv.versionIntervalSet.getByVersion(2).startTime);

		assertEquals(1, smotv.sqlUnionSet.sqlUnions.size());
		SQLUnion q = smotv.sqlUnionSet.sqlUnions.get(0);
		// The visitor's sqlUnion field refers to the very query object held in the set.
		assertSame(q, smotv.sqlUnion);
		assertEquals("q", q.name);
		assertEquals(2, q.sqls.size());
		SQL first = q.sqls.get(0);
		assertEquals(Arrays.asList("S0", "e", "name"), Arrays.asList(first.select.selectAttributes.get(0).outputAttributeName,
				first.select.selectAttributes.get(0).relationAlias, first.select.selectAttributes.get(0).attribute));
		assertEquals(Arrays.asList("emp", "e"), Arrays.asList(first.from.relationDeclarations.get(0).relation,
				first.from.relationDeclarations.get(0).relationAlias));
		// The WHERE clause prints back with spaces around = and with the constant's quotes kept.
		assertEquals("e.id = \"1\"", first.where.toString());

		assertEquals(1, smotv.computeCommandSequence.size());
		assertEquals("q", ComputeCommandRestructure.getInputQueryName(smotv.computeCommandSequence.get(0)));
		// The input schema version, 2, comes from "FROM SCHEMA V 2" in the COMPUTE statement.
		assertEquals(2, ComputeCommandRestructure.getInputQuerySchemaVersion(smotv.computeCommandSequence.get(0)));
	}
}
