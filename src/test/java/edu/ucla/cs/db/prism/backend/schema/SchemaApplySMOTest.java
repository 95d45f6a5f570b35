/*
 * Applies each SMO kind, parsed from its text by SMOFactory, to a fresh two-table schema. It
 * checks the tables, column order and column types that result, and that each bad SMO throws the
 * matching IllegalSMOException subclass. Each case builds its own schema through apply, so no
 * SMO's effect carries over into the next case. apply also sets the target version to 1.1 and
 * checks that applySMO moved the schema there.
 */
package edu.ucla.cs.db.prism.backend.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ucla.cs.db.prism.backend.schema.exception.ColumnExistsException;
import edu.ucla.cs.db.prism.backend.schema.exception.ColumnNotInTableException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalAddColumnArgumentException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.exception.SameColumnNameException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableExistsException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableNotInSchemaException;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;

import java.util.Arrays;

import org.junit.Test;

/**
 * Schema.applySMO for each SMO kind, parsed from its text, and the errors of a bad SMO.
 */
public class SchemaApplySMOTest {

	/** emp(eid, name, dept) and dept(did, dname) at version 1.0 */
	private static Schema schema() {
		// Columns are added in order, and that order is what the column-list assertions below
		// compare against.
		Schema s = new Schema(1);
		Table t = new Table("emp");
		t.addColumn("eid", "int");
		t.addColumn("name", "varchar(20)");
		t.addColumn("dept", "int");
		s.addTable(t);
		t = new Table("dept");
		t.addColumn("did", "int");
		t.addColumn("dname", "varchar(20)");
		s.addTable(t);
		return s;
	}

	/** applies the SMO text to a fresh schema, as version 1.0 to 1.1 */
	private static Schema apply(String text) throws Exception {
		Schema s = schema();
		// Only the target version is set here; the source versions stay as the factory leaves
		// them.
		SMOImpl smo = SMOFactory.createSMOFromString(text);
		smo.setTargetMajor(1);
		smo.setTargetMinor(1);
		// applySMO returns true on success. A bad SMO throws instead, which is what rejects
		// depends on.
		assertTrue(s.applySMO(smo));
		assertEquals(1, s.versionID);
		assertEquals(1, s.minorVersionID);
		return s;
	}

	/**
	 * Catches the common superclass and then compares the exact class, so a different subclass
	 * still fails, with the SMO text as the message.
	 */
	private static void rejects(Class<? extends IllegalSMOException> expected, String text) throws Exception {
		try {
			apply(text);
			fail(text + " was applied");
		} catch (IllegalSMOException e) {
			assertEquals(text, expected, e.getClass());
		}
	}

	private static String columns(Schema s, String table) {
		return s.getTable(table).getColumns().toString();
	}

	@Test
	public void tableOperators() throws Exception {
		Schema s = apply("CREATE TABLE proj(pid int, title)");
		assertEquals("[pid, title]", columns(s, "proj"));
		// A column given without a type gets varchar(255).
		assertEquals("varchar(255)", s.getTable("proj").getColType("title"));

		s = apply("DROP TABLE dept");
		assertNull(s.getTable("dept"));

		s = apply("RENAME TABLE emp INTO person");
		assertNull(s.getTable("emp"));
		assertEquals("[eid, name, dept]", columns(s, "person"));

		s = apply("COPY TABLE emp INTO emp2");
		assertEquals("[eid, name, dept]", columns(s, "emp"));
		assertEquals("[eid, name, dept]", columns(s, "emp2"));

		s = apply("PARTITION TABLE emp INTO e1 WITH emp.dept = 1, e2 WITH emp.dept = 2");
		// The two partitions take emp's place ahead of dept, and each keeps all of emp's columns.
		assertEquals(Arrays.asList("e1", "e2", "dept"), s.getAllTables());
		assertEquals("[eid, name, dept]", columns(s, "e2"));

		s = apply("COPY TABLE emp INTO emp2");
		// This merge is applied straight to a schema that already holds emp2, with no target
		// version set, so it bypasses apply's version checks.
		SMOImpl merge = SMOFactory.createSMOFromString("MERGE TABLE emp, emp2 INTO staff");
		s.applySMO(merge);
		assertEquals(Arrays.asList("staff", "dept"), s.getAllTables());

		s = apply("JOIN TABLE emp, dept INTO empdept WHERE emp.dept = dept.did");
		assertEquals(Arrays.asList("empdept"), s.getAllTables());
		// The joined table holds all columns of both inputs, join columns included, with emp's
		// columns first.
		assertEquals("[eid, name, dept, did, dname]", columns(s, "empdept"));

		s = apply("DECOMPOSE TABLE emp INTO e1(eid,name), e2(eid,dept)");
		assertEquals(Arrays.asList("e1", "e2", "dept"), s.getAllTables());
		assertEquals("[eid, dept]", columns(s, "e2"));
		// Each decomposed part keeps the source column's type.
		assertEquals("int", s.getTable("e2").getColType("dept"));

		s = apply("NOP");
		// A NOP leaves the tables equal to those of a fresh schema.
		assertEquals(schema().getTables(), s.getTables());
	}

	@Test
	public void columnOperators() throws Exception {
		Schema s = apply("ADD COLUMN salary int INTO emp");
		assertEquals("[eid, name, dept, salary]", columns(s, "emp"));

		// The derived column takes its arguments from existing columns of emp; an argument emp
		// lacks is rejected further down.
		s = apply("ADD COLUMN code AS f(eid, dept) INTO emp");
		assertEquals("[eid, name, dept, code]", columns(s, "emp"));

		s = apply("DROP COLUMN name FROM emp");
		assertEquals("[eid, dept]", columns(s, "emp"));
		// Dropping a column also removes its type at the same position.
		assertEquals("[int, int]", s.getTable("emp").getColTypes().toString());

		s = apply("RENAME COLUMN name IN emp TO ename");
		assertEquals("[eid, ename, dept]", columns(s, "emp"));
	}

	@Test
	public void badSMOsAreRejected() throws Exception {
		rejects(TableNotInSchemaException.class, "DROP TABLE proj");
		rejects(TableNotInSchemaException.class, "RENAME TABLE proj INTO p");
		rejects(TableNotInSchemaException.class, "ADD COLUMN x INTO proj");
		rejects(TableNotInSchemaException.class, "JOIN TABLE emp, proj INTO x WHERE emp.eid = proj.eid");
		rejects(TableNotInSchemaException.class, "DECOMPOSE TABLE proj INTO a(x), b(x)");
		rejects(TableExistsException.class, "CREATE TABLE dept(x)");
		rejects(TableExistsException.class, "RENAME TABLE emp INTO dept");
		rejects(TableExistsException.class, "COPY TABLE emp INTO dept");
		// The partition is rejected because one of its target names, dept, is already a table.
		rejects(TableExistsException.class, "PARTITION TABLE emp INTO dept WITH emp.dept = 1, e2 WITH emp.dept = 2");
		rejects(ColumnNotInTableException.class, "DROP COLUMN salary FROM emp");
		rejects(ColumnNotInTableException.class, "RENAME COLUMN salary IN emp TO pay");
		rejects(ColumnNotInTableException.class, "DECOMPOSE TABLE emp INTO e1(eid,salary), e2(eid,dept)");
		rejects(ColumnExistsException.class, "ADD COLUMN dept INTO emp");
		rejects(ColumnExistsException.class, "RENAME COLUMN name IN emp TO dept");
		rejects(IllegalAddColumnArgumentException.class, "ADD COLUMN code AS f(salary) INTO emp");

		// a column both inputs have must be a join column
		Schema s = schema();
		// Renames dept's second column to name in place, so both inputs share a column that the
		// WHERE does not join on.
		s.getTable("dept").getColumns().set(1, "name");
		try {
			s.applySMO(SMOFactory.createSMOFromString("JOIN TABLE emp, dept INTO x WHERE emp.dept = dept.did"));
			fail();
		} catch (SameColumnNameException e) {
			// The failed join leaves the schema holding its two tables.
			assertEquals(2, s.size());
		}
	}
}
