/*
 * Tests the integrity-constraint operators, each one either parsed from text with MOFactory or
 * built directly. Each is applied through applyOperator to a new fixture from ICSchemaTest.init(),
 * and the test checks its effect, its rejections and its best candidate inverse. rejects applies
 * an operator that must fail and requires exactly the expected IllegalSMOException subclass. The
 * inverse is always computed before the operator is applied, while the constraint it rebuilds can
 * still be read, and dropPrimaryKey goes on to apply its inverse to restore the key.
 */
package edu.ucla.cs.db.prism.backend.icmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddForeignKeyException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddPrimaryKeyException;
import edu.ucla.cs.db.prism.backend.schema.exception.ColumnNotInTableException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.DropPrimaryKeyMismatchException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKeyNotPresentException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraint;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraintNotPresentException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ColumnIsConstrainedException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.SchemaMismatchException;
import edu.ucla.cs.db.prism.backend.smo.RenameTableSMO;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.tests.ICSchemaTest;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Each ICMO kind parsed or built, applied to ICSchemaTest's IC fixture (test1..test3 with
 * keys pk1, pk2, test2fk1, test3fk1) through Schema.applyOperator, its errors and its inverse.
 */
public class ICMOApplyTest {

	private static MOImpl mo(String text) throws Exception {
		return MOFactory.createMOFromString(text);
	}

	/**
	 * The check compares getClass exactly rather than using instanceof, so a subclass of the
	 * expected exception also fails the test.
	 */
	private static void rejects(Class<?> expected, ICSchema s, MOImpl mo) throws Exception {
		try {
			s.applyOperator(mo);
			// The AssertionError thrown by fail is not an IllegalSMOException, so it is not caught
			// here and the test fails.
			fail(mo + " was applied");
		} catch (IllegalSMOException e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void dropPrimaryKey() throws Exception {
		// the ICMO oldtestmain.Main parses and restructures
		MOImpl main = mo("ALTER TABLE ABC DROP PRIMARY KEY \"PRIMARY\"");
		assertEquals("DROP PRIMARY KEY", main.getOperatorType());
		assertEquals("ABC", ((DropPrimaryKey) main).getTableName());

		ICSchema s = ICSchemaTest.init();
		MOImpl drop = mo("ALTER TABLE test1 DROP PRIMARY KEY pk1");
		// Target minor 1 is set before applying, so the schema's minor version follows it, as
		// checked below.
		drop.setTargetMinor(1);
		// The inverse is taken before the drop, while pk1 and its columns k1 and k2 can still be
		// read.
		AddPrimaryKey inverse = (AddPrimaryKey) drop.getBestCandidateInverses(s).get(0);
		assertEquals("pk1", inverse.id);
		assertEquals(Arrays.asList("k1", "k2"), inverse.getColumns());
		assertTrue(s.applyOperator(drop));
		assertFalse(s.getTable("test1").hasPrimaryKey());
		assertEquals(1, s.minorVersionID);
		assertTrue(s.applyOperator(inverse));
		assertEquals(Arrays.asList("k1", "k2"), s.getTable("test1").getPrimaryKey().getFields());
		// Adding a key that is present again is rejected, and dropping pk1 from test2, which does
		// not own it, is reported as a mismatch.
		rejects(AddPrimaryKeyException.class, s, inverse);
		rejects(DropPrimaryKeyMismatchException.class, s, mo("ALTER TABLE test2 DROP PRIMARY KEY pk1"));
	}

	@Test
	public void dropForeignKey() throws Exception {
		ICSchema s = ICSchemaTest.init();
		// test1.c cannot be dropped while test3fk1 still references it.
		rejects(ColumnIsConstrainedException.class, s, SMOFactory.createSMOFromString("DROP COLUMN c FROM test1"));
		MOImpl drop = mo("ALTER TABLE test3 DROP FOREIGN KEY test3fk1");
		AddForeignKey inverse = (AddForeignKey) drop.getBestCandidateInverses(s).get(0);
		assertEquals("test1", inverse.getTableName2());
		assertEquals(Arrays.asList("c"), inverse.getSourceColumns());
		assertEquals(Arrays.asList("c"), inverse.getTargetColumns());
		assertTrue(s.applyOperator(drop));
		// With its only foreign key gone, test3 reports null rather than an empty list.
		assertNull(s.getTable("test3").getForeignKeys());
		// nothing references test1.c any more
		assertTrue(s.applyOperator(SMOFactory.createSMOFromString("DROP COLUMN c FROM test1")));
		// Dropping the same key twice is rejected, and its inverse cannot be computed either,
		// because the key is no longer there to read.
		rejects(ForeignKeyNotPresentException.class, s, drop);
		try {
			drop.getBestCandidateInverses(s);
			fail("inverse of a missing foreign key");
		} catch (DropForeignKeyException e) {
		}
	}

	@Test
	public void addForeignKey() throws Exception {
		ICSchema s = ICSchemaTest.init();
		// fk2 on (a, b) is added next to test3's existing key, which makes two.
		assertTrue(s.applyOperator(mo("ALTER TABLE test3 ADD FOREIGN KEY fk2 (a,b) REFERENCES test1(a,b) ENFORCE")));
		assertEquals(2, s.getTable("test3").getForeignKeys().size());
		// ENFORCE keeps the violating tuples in their own table
		assertEquals(Arrays.asList("a", "b", "c"), s.getTable("test3__viol_fk2").getColumns());
		Vector<String> ab = new Vector<String>(Arrays.asList("a", "b"));
		// fk3 lists two source columns but only one target column; fk4 names a target column x,
		// which ColumnNotInTableException reports as not found in test2.
		rejects(AddForeignKeyException.class, s, new AddForeignKey("fk3", 0, 0, 0, 1, "test3", "test1",
				ab, new Vector<String>(Arrays.asList("a")), true, false, false));
		rejects(ColumnNotInTableException.class, s, new AddForeignKey("fk4", 0, 0, 0, 1, "test3", "test2",
				ab, new Vector<String>(Arrays.asList("a", "x")), true, false, false));
	}

	@Test
	public void valueConstraint() throws Exception {
		ICSchema s = ICSchemaTest.init();
		AddValueConstraint add = new AddValueConstraint("vc1", 0, 0, 0, 1, "test1", "a > 0", false, true, false);
		// the DEDs of an ENFORCE value constraint, taken as ICMOSMOSequence takes them, move the
		// violating tuples to test1__viol_vc1
		boolean toViolationTable = false;
		// |= keeps the flag set once any DED carries the violation-table name.
		for (DED d : ((MOImpl) add).getAllDEDs(s).deds)
			toViolationTable |= d.dedName.equals("vc1_test1__viol_vc1_dm");
		assertTrue(toViolationTable);
		assertTrue(s.applyOperator(add));
		assertEquals("a", s.getTable("test1").getValueConstraint().get(0).getColumn());
		// writing the constraint as a DED leaves the constraint on its table
		s.getTable("test1").getConstraintsAsDED("v0m1_");
		assertEquals("test1", s.getTable("test1").getValueConstraint().get(0).getTableName());
		assertNotNull(s.getTable("test1__viol_vc1"));
		// Column a is now constrained by vc1, so dropping it is rejected.
		rejects(ColumnIsConstrainedException.class, s, SMOFactory.createSMOFromString("DROP COLUMN a FROM test1"));

		MOImpl drop = mo("ALTER TABLE test1 DROP VALUE CONSTRAINT vc1");
		AddValueConstraint inverse = (AddValueConstraint) drop.getBestCandidateInverses(s).get(0);
		// The inverse gets back the original condition text, a > 0.
		assertEquals("a > 0", inverse.getCondition());
		assertTrue(s.applyOperator(drop));
		assertTrue(s.getTable("test1").getValueConstraint().isEmpty());
		rejects(ValueConstraintNotPresentException.class, s, drop);
		try {
			// An incomplete comparison is rejected when the constraint is constructed, before
			// anything is applied.
			new ValueConstraint("vc2", "a >");
			fail("a clause the parser cannot read");
		} catch (ExpressionParsignErrorException e) {
		}
	}

	@Test
	public void inverseOfSequence() throws Exception {
		ICMOSMOSequence seq = new ICMOSMOSequence();
		seq.addMos(SMOFactory.createSMOFromString("RENAME TABLE test1 INTO renamed"));
		seq.addMos(new DropPrimaryKey("pk1", 0, 1, 0, 2, "renamed"));
		seq.addMos(new DropForeignKey("test2fk1", 0, 2, 1, 0, "test2"));
		// The inverses come out in the same order as the operators: the rename first, then the
		// primary key, then the foreign key.
		ICMOSMOSequence inv = seq.getICCandidateInverseSequence(ICSchemaTest.init());
		assertEquals(3, inv.getMos().size());
		assertTrue(inv.get(0) instanceof RenameTableSMO);
		assertEquals(Arrays.asList("k1", "k2"), ((AddPrimaryKey) inv.get(1)).getColumns());
		// the foreign key followed the renamed table
		assertEquals("renamed", ((AddForeignKey) inv.get(2)).getTableName2());
		// a slice spans the versions of its own operators
		ICMOSMOSequence middle = seq.subSequence(1, 2);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(middle.sourceVersion, middle.targetVersion));
	}

	@Test
	public void equivalentSchemas() throws Exception {
		ICSchema s = ICSchemaTest.init();
		// A clone is equivalent; for a clone without pk2, equivalentToSchema throws instead of
		// returning false.
		assertTrue(s.equivalentToSchema(s.clone(), false));
		ICSchema dropped = s.clone();
		dropped.applyOperator(new DropPrimaryKey("pk2", 0, 0, 0, 1, "test2"));
		try {
			s.equivalentToSchema(dropped, false);
			fail("a dropped key is not seen");
		} catch (SchemaMismatchException e) {
			assertEquals("table test2 has other constraints", e.getMessage());
		}
		try {
			// Operator text of a type no ICMO handles throws ICMOTypeUnknownException.
			ICMOFactory.createICMO("DROP CHECK");
			fail("unknown ICMO type");
		} catch (ICMOTypeUnknownException e) {
		}
	}
}
