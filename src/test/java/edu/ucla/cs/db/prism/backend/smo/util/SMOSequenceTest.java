/*
 * Builds a three-step SMO sequence running 1.0 -> 1.1 -> 1.2 -> 2.0 and tests how it finds
 * operators by source version and renumbers minors when an operator is removed or NOPs are
 * compressed. It also checks the inverse sequence it derives, the forward and backward schema
 * histories it replays, and the DEDs it produces, alone and composed. Each test builds its own
 * sequence and schema through the helpers, because these operations change them.
 */
package edu.ucla.cs.db.prism.backend.smo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.db.prism.backend.compose.DEDComposition;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;

import org.junit.Test;

/**
 * Version bookkeeping of an SMO sequence and its inverse sequence, the candidate inverses and the
 * composed DEDs of its operators.
 */
public class SMOSequenceTest {

	/**
	 * Parses the SMO text and sets both ends of its version step explicitly.
	 */
	private static SMOImpl smo(String text, int sMaj, int sMin, int tMaj, int tMin) throws Exception {
		SMOImpl smo = SMOFactory.createSMOFromString(text);
		smo.setSourceMajor(sMaj);
		smo.setSourceMinor(sMin);
		smo.setTargetMajor(tMaj);
		smo.setTargetMinor(tMin);
		return smo;
	}

	/** 1.0 -> 1.1 -> 1.2 -> 2.0 */
	private static SMOSequence sequence() throws Exception {
		SMOSequence seq = new SMOSequence();
		seq.sourceVersion = 1;
		seq.targetVersion = 2;
		seq.add(smo("RENAME TABLE emp INTO person", 1, 0, 1, 1));
		seq.add(smo("ADD COLUMN age int INTO person", 1, 1, 1, 2));
		seq.add(smo("RENAME COLUMN name IN person TO pname", 1, 2, 2, 0));
		return seq;
	}

	private static Schema schema() {
		Schema s = new Schema(1);
		Table t = new Table("emp");
		t.addColumn("eid", "int");
		t.addColumn("name", "varchar(20)");
		s.addTable(t);
		return s;
	}

	private static String versions(MOImpl mo) {
		return mo.getSourceMajor() + "." + mo.getSourceMinor() + "-" + mo.getTargetMajor() + "." + mo.getTargetMinor();
	}

	@Test
	public void versionBookkeeping() throws Exception {
		SMOSequence seq = sequence();
		// The ADD COLUMN starts at 1.1 and sits at index 1. No operator starts at 2.0, so the
		// lookup gives -1.
		assertEquals(1, seq.getSMOIndexBySource(1, 1));
		assertEquals(-1, seq.getSMOIndexBySource(2, 0));
		assertEquals("ADD COLUMN", ((SMOImpl) seq.getSMOBySource(1, 1)).getOperatorType());
		// The highest minor inside major 1 is 2, the source of the last step.
		assertEquals(2, seq.getHighestMinor(1));
		assertTrue(seq.hasVersions(1, 2));

		// removing an operator shifts the minors of the ones after it down by one
		seq.removeReassignVersions(1);
		assertEquals(2, seq.size());
		// With ADD COLUMN removed, the column rename that went 1.2 -> 2.0 now goes 1.1 -> 2.0.
		assertEquals("1.1-2.0", versions(seq.get(1)));

		seq.add(smo("NOP", 2, 0, 2, 1));
		seq.add(smo("DROP TABLE person", 2, 1, 2, 2));
		// One NOP is removed and counted. The DROP TABLE after it takes over the NOP's source 2.0
		// and keeps its target 2.2.
		assertEquals(1, seq.compressSMOs());
		assertEquals("2.0-2.2", versions(seq.get(2)));
	}

	@Test
	public void inverseSequenceUndoesEachOperator() throws Exception {
		SMOSequence seq = sequence();
		Schema start = schema();
		SchemaHistory forward = seq.generateSchemaHistory(start, false);
		// The history holds the start schema plus one schema per step, 1 + 3 = 4.
		assertEquals(4, forward.size());
		Schema end = forward.getSchema(3);
		// The added column comes after the renamed one: eid, pname, age.
		assertEquals("[eid, pname, age]", end.getTable("person").getColumns().toString());

		// Each inverse stays at the position of the operator it undoes, with its version step
		// reversed. Index 0 undoes the table rename and goes 1.1 -> 1.0; index 2 undoes the column
		// rename and goes 2.0 -> 1.2.
		SMOSequence inverse = (SMOSequence) seq.getCandidateInverseSequence(start);
		assertEquals(2, inverse.sourceVersion);
		assertEquals(1, inverse.targetVersion);
		assertTrue(inverse.isInverseOf(seq));
		assertEquals("RENAME TABLE person INTO emp", inverse.get(0).toString().trim());
		assertEquals("1.1-1.0", versions(inverse.get(0)));
		assertEquals("DROP COLUMN age FROM person", inverse.get(1).toString().trim());
		assertEquals("2.0-1.2", versions(inverse.get(2)));

		// without a schema, the operators with a perfect inverse give the same sequence
		assertEquals(inverse.toString(), seq.getInverseSequence().toString());

		// walked backwards from the end schema, the inverse gives the start schema back
		SchemaHistory backward = inverse.generateSchemaHistory(end, true);
		// The last schema of the backward history must be back at version 1.0 with the start
		// schema's tables.
		Schema back = backward.getSchema(backward.size() - 1);
		assertEquals(start.getTables(), back.getTables());
		assertEquals(1, back.versionID);
		assertEquals(0, back.minorVersionID);

		// the DEDs of each step, from the schema before it
		assertEquals(3, seq.getAllDED(start, false).size());
		// The first step's DEDs name its target relation with a version prefix: person at 1.1 is
		// v1m1_person.
		assertEquals("v1m1_person", seq.getAllDED(start, false).get(0).get(0).thenClauses.get(0).quantifiers.get(0).relation);
	}

	@Test
	public void copyTableInverseDropsTheCopy() throws Exception {
		// Candidate inverses come as a list of alternatives; for COPY TABLE the second alternative
		// drops the copy.
		assertEquals("DROP TABLE emp_new",
				smo("COPY TABLE emp INTO emp_new", 1, 0, 2, 0).getCandidateInverses(schema()).get(1).get(0).toString().trim());
	}

	/** 1.0 -> 1.1 -> 2.0: the backward DEDs of a DECOMPOSE reach back over the step before it. */
	@Test
	public void partitionSQLAfterItsDEDs() throws Exception {
		SMOImpl p = smo("PARTITION TABLE emp INTO e1 WITH emp.eid <= \"5\", e2 WITH emp.eid > \"5\"", 1, 0, 2, 0);
		// getDEDs runs before getSQLDDL, as the test name requires. The DDL then writes the e2
		// condition with single quotes.
		p.getDEDs(schema());
		assertTrue(p.getSQLDDL(schema(), "db").contains(" WHERE eid>'5';"));
	}

	/**
	 * The timeout turns a history build that never returns into a test failure.
	 */
	@Test(timeout = 10000)
	public void historyStopsAtAFailingSMO() throws Exception {
		SMOSequence seq = new SMOSequence();
		seq.sourceVersion = 1;
		seq.targetVersion = 2;
		seq.add(smo("DROP TABLE dept", 1, 0, 2, 0));
		SMOSequenceHistory ssh = new SMOSequenceHistory();
		ssh.add(seq);
		// dept is not in this schema, so DROP TABLE fails and the history keeps only the start
		// schema.
		assertEquals(1, new SchemaHistory(schema(), ssh).size());
	}

	@Test
	public void composedDecomposeKeepsItsBackwardDEDs() throws Exception {
		SMOSequence seq = new SMOSequence();
		seq.add(smo("RENAME TABLE emp INTO person", 1, 0, 1, 1));
		seq.add(smo("DECOMPOSE TABLE person INTO person(eid), pname(eid,name)", 1, 1, 2, 0));
		// Composing 1.0 through 2.0 removes the intermediate person at 1.1, so the backward DED
		// links v2m0_person straight to v1m0_emp.
		String text = new DEDComposition(null, seq.getAllDED(schema(), false)).compose(1, 0, 2, 0).toStringNoMetadata();
		assertTrue(text, text.contains("forall R2 in v2m0_person\n-> exists R1 in v1m0_emp where R2.eid = R1.eid;"));
	}
}
