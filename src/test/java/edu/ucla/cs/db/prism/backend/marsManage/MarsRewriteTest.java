/*
 * Checks query rewriting through the chase engine in three steps: a rewrite that writes its chase
 * script to prima.codi in the working directory and prints the parsed answer, the engine main run
 * directly on that script, and the result parser reading a hand-written output file. The first
 * test must run the rewrite before the engine, because the engine reads the file the rewrite
 * leaves behind. Both mains are run with System.out swapped for a buffer, so the assertions match
 * printed text.
 */
package edu.ucla.cs.db.prism.backend.marsManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.db.prism.backend.MarsMain;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.oldtestmain.MainSMOtoDEDTest;
import edu.ucla.cs.db.prism.backend.util.PrimaExperimentResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Query rewriting through the chase engine: the codi script a rewrite writes, the engine run on
 * it, and the parse of the engine's answer.
 */
public class MarsRewriteTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sends System.out to a UTF-8 buffer while the runnable runs and restores it in finally, so
	 * stdout is restored even if the main throws. Autoflush is on, so the buffer holds everything
	 * printed by the time toString reads it.
	 */
	private static String run(Runnable main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	@Test
	public void rewriteWritesTheCodiScriptAndReadsTheAnswerBack() throws Exception {
		// RENAME TABLE emp INTO emp2, 1.0 -> 2.0; the query is written against 2.0
		String printed = run(() -> MainSMOtoDEDTest.testRewriteEngine("RENAME TABLE"));
		// Reads the script file the rewrite left in the working directory; the test depends on
		// that relative path.
		String codi = new String(Files.readAllBytes(new File("prima.codi").toPath()), StandardCharsets.UTF_8);
		// schema of both versions, the DED between them, the versioned query and the commands
		assertTrue(codi, codi.contains("Schema v1m0_emp : Coll { SET of type"));
		assertTrue(codi, codi.contains("Schema v2m0_emp2 : Coll { SET of type"));
		assertTrue(codi, codi.contains("DED RENAMETABLE_emp_qr =\nforall R0 in v2m0_emp2\n"
				+ "-> exists R1 in v1m0_emp where R0.eid = R1.eid"));
		assertTrue(codi, codi.contains("val Qq1 = \nSELECT "));
		assertTrue(codi, codi.contains("FROM v2m0_emp2 "));
		assertTrue(codi, codi.contains("Query Qq1_compiled = Compile Qq1;\n"
				+ "Query Qq1_chased0 = Translate Qq1_compiled against [v1m0_emp];\nPrint[Qq1_chased0];"));
		// the answer is parsed back and the version prefixes are taken off
		assertTrue(printed, printed.contains("\nFROM emp2 x0"));
		assertFalse(printed, printed.contains("Exception"));

		// Runs the engine on the same file. Its raw answer still carries the version-prefixed name
		// v2m0_emp2, which the parsed output checked above no longer has.
		String engine = run(() -> MarsMain.main(new String[] { "prima.codi" }));
		assertTrue(engine, engine.contains("[\n    SELECT "));
		assertTrue(engine, engine.contains("    FROM v2m0_emp2 x0\n]\n"));
		assertTrue(engine, engine.contains("Time for semantics + execution: "));
	}

	@Test
	public void resultParserReadsBlocksAndTimingLines() throws Exception {
		File result = tmp.newFile("out.txt");
		Files.write(result.toPath(), Arrays.asList(
				"Time spent in chase = 15 ms",
				"[",
				"    SELECT S0=x0.a",
				"    FROM emp x0",
				"    WHERE x0.b = \"1\"",
				"    UNION",
				"    SELECT S0=x0.a",
				"    FROM emp2 x0",
				"]",
				"Time spent in chase = 7 ms",
				"[",
				"]",
				"Time for parsing: 3 ms",
				"Time for semantics + execution: 40 ms"), StandardCharsets.UTF_8);
		Vector<String> names = new Vector<String>(Arrays.asList("q1", "q2"));
		// The two bracketed answer blocks map to the two query names in order. The second block is
		// empty, so its entry is null rather than an empty union.
		SQLUnionSet set = MarsResultParser.getRewrittenXBind(result.getPath(), names, null);
		assertEquals(2, set.sqlUnions.size());
		assertEquals("q1", set.sqlUnions.get(0).name);
		assertEquals(2, set.sqlUnions.get(0).sqls.size());
		assertEquals("emp2", set.sqlUnions.get(0).sqls.get(1).from.relationDeclarations.get(0).relation);
		assertEquals("x0.b = \"1\"", set.sqlUnions.get(0).sqls.get(0).where.toString());
		assertNull(set.sqlUnions.get(1));

		PrimaExperimentResult times = new PrimaExperimentResult();
		MarsResultParser.getChaseTime(result.getPath(), times);
		// Chase times add up over the blocks, 15 + 7 = 22 ms. The parse time and the semantics
		// time each come from their own line.
		assertEquals(22, times.mars_chase_time);
		assertEquals(3, times.mars_input_parse_time);
		assertEquals(40, times.mars_semex_time);
	}
}
