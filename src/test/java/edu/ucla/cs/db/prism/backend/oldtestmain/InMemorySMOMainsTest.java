/*
 * Runs four mains that build SMOs in memory and print their DEDs, data-migration SQL, view SQL and
 * candidate inverses, then matches fixed fragments of that output. Each main goes through run,
 * which captures stdout and stderr together and fails the test on any printed "Exception". A main
 * that catches and prints its own errors therefore still fails here.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The in-memory SMO mains: each of the twelve SMO kinds prints its DEDs, data-migration SQL, view
 * SQL and candidate inverses, without errors.
 */
public class InMemorySMOMainsTest {

	/**
	 * A runnable that may throw checked exceptions, so each main can be passed as a lambda without
	 * wrapping.
	 */
	private interface Main {
		void run() throws Exception;
	}

	/** stdout of the main; fails if it printed an exception. */
	private static String run(Main main) throws Exception {
		// Both streams write to one buffer, so the check below also sees an exception printed to
		// stderr. The finally block restores both streams even when the main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(bytes, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = bytes.toString("UTF-8");
		assertFalse(text, text.contains("Exception"));
		return text;
	}

	/**
	 * Counts non-overlapping occurrences. Splitting with limit -1 keeps trailing empty pieces, so
	 * "a--b--" split on "--" gives three pieces and the count is two. Pattern.quote keeps regex
	 * metacharacters in part literal.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void mainSMOTestPrintsEachSMOWithItsDEDs() throws Exception {
		String out = run(() -> MainSMOTest.main(new String[0]));
		// The main prints one separator line per SMO kind, twelve in all.
		assertEquals(12, count(out, "-----------------------------------------"));
		assertTrue(out.contains("DED RENAMETABLE_emp_dm =\nforall R0 in v1m1_emp\n"
				+ "-> exists R1 in v1m2_emp_renamed where R0.eid = R1.eid and R0.title = R1.title and R0.test = R1.test;"));
		assertTrue(out.contains("DED JOINTABLE_emp_joined_dm =\n"
				+ "forall R0 in v1m1_emp_to_join1 forall R1 in v1m1_emp_to_join2\nwhere R0.eid = R1.eid\n"
				+ "-> exists R2 in v1m2_emp_joined where R0.eid = R2.eid and R0.title = R2.title and R1.test = R2.test;"));
		assertTrue(out.contains("-> exists R1 in v1m2_emp_merged where R0.eid = R1.eid"));
		// tables the operator leaves alone map to themselves
		assertTrue(out.contains("DED IDENTITY_emp_dm =\nforall R0 in v1m1_emp\n-> exists R1 in v1m2_emp where"));
	}

	@Test
	public void mainSMODMtestPrintsDataMigrationSQL() throws Exception {
		String out = run(() -> MainSMODMtest.main(new String[0]));
		assertTrue(out.contains("RENAME TABLE wikipedia_1.emp TO wikipedia_1.emp_renamed;"));
		assertTrue(out.contains("INSERT INTO wikipedia_1.emp_joined (SELECT t1.eid,t1.test,t1.test2,t1.test3,t2.title,t2.test4 "
				+ "FROM wikipedia_1.emp_to_join1 t1, wikipedia_1.emp_to_join2 t2 WHERE t1.eid=t2.eid);"));
		assertTrue(out.contains("RENAME TABLE wikipedia_1.emp_to_join1_tmp TO wikipedia_1.emp_to_join1;"));
		assertTrue(out.contains("ALTER TABLE wikipedia_1.emp DROP COLUMN eid;"));
	}

	@Test
	public void mainSMOtoViewTestPrintsViews() throws Exception {
		String out = run(() -> MainSMOtoViewTest.main(new String[0]));
		assertTrue(out.contains("CREATE VIEW wikipedia_2.emp_joined_1(eid,test,title) AS ( SELECT t1.eid,t1.test,t2.title "
				+ "FROM wikipedia_1.emp_to_join1_2 t1, wikipedia_1.emp_to_join2_2 t2 WHERE t1.eid=t2.eid );"));
		assertTrue(out.contains("CREATE VIEW wikipedia_2.emp_decomposed1_1(eid,title) AS ( SELECT eid,title FROM wikipedia_1.emp_2 );"));
	}

	@Test
	public void mainSMOInverseTestPrintsInverses() throws Exception {
		String out = run(() -> MainSMOInverseTest.main(new String[0]));
		// The inverses of the rename and of the decompose are perfect. The decompose that undoes a
		// join is reported as not perfect.
		assertTrue(out.contains("INVERSE: [v2 - v1[RENAME TABLE emp_renamed INTO emp\n]]\nHAS PERFECT INVER: true"));
		assertTrue(out.contains("INVERSE: [v2 - v1[DECOMPOSE TABLE emp_joined INTO emp_to_join1(eid,title),emp_to_join2(eid,test)\n]]\n"
				+ "HAS PERFECT INVER: false"));
		assertTrue(out.contains("INVERSE: [v2 - v1[JOIN TABLE emp_decomposed1, emp_decomposed2 INTO emp WHERE "
				+ "emp_decomposed1.eid = emp_decomposed2.eid\n]]\nHAS PERFECT INVER: true"));
	}
}
