/*
 * Runs the old rewriting mains and checks what they print. The in-memory mains and the
 * script-driven MainHSMOTest run in this JVM with System.out captured by run. MainHTMappingTest
 * and MainScriptInput run in a child JVM through runJvm, which returns their exit code and merged
 * output. MainScriptInput also leaves a serialized dump file, which the test reads back both as
 * raw bytes and as a DEDSetHistory to check the composed DEDs.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The in-memory and script-driven rewriting mains, each started as the README starts it. */
public class RewritingMainsTest {

	/**
	 * Relative path, resolved against the working directory. Child JVMs started by ProcessBuilder
	 * inherit that directory by default, so the same string works in both kinds of run.
	 */
	private static final String SCRIPT = "004_prism/src/main/resources/prima/empacct.pri";

	/**
	 * The old System.out is put back in finally, so a main that throws does not leave later tests
	 * printing into this buffer. The bytes are decoded only after the main has returned.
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

	/** Runs a main that ends with System.exit in its own JVM; returns exit code and output. */
	private static Object[] runJvm(String main, String... args) throws Exception {
		// Four fixed slots (java binary, -cp, classpath, class name) come before the arguments, so
		// one script argument gives a five-element command.
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "edu.ucla.cs.db.prism.backend.oldtestmain." + main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging stderr into stdout leaves one pipe to drain, and any stack trace the child
		// prints ends up in the returned text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// All output is drained before waitFor, so the child cannot stall on a full pipe while the
		// test waits for it to exit.
		for (int n; (n = p.getInputStream().read(buf)) > 0;)
			bytes.write(buf, 0, n);
		// Element 0 is the boxed exit code, so assertEquals against an int literal compares
		// Integer with Integer; element 1 is the whole output.
		return new Object[] { p.waitFor(), bytes.toString("UTF-8") };
	}

	@Test
	public void mainSMOtoDEDTestRewritesTheSampleQuery() throws Exception {
		String out = run(() -> MainSMOtoDEDTest.main(new String[0]));
		assertTrue(out, out.contains("DED CREATETABLE_emp_created_id_dm =\nforall R0 in v2m0_emp_created\n"));
		assertTrue(out, out.contains("SELECT S0=x0.a\nFROM emp_created x0\nRewriting elapsed time: "));
	}

	@Test
	public void mainREFTestTurnsTheInequalityIntoARelationAndBack() throws Exception {
		String out = run(() -> MainREFTest.main(new String[0]));
		assertTrue(out, out.contains("FROM emp2 R0, _ref2_v1m0_less y1\nWHERE y1.a0 = R0.eid and y1.a1 = R0.title\n\n"
				+ "SELECT S0=R0.eid\nFROM emp2 R0\nWHERE R0.eid < R0.title"));
	}

	@Test
	public void scriptMainsReadThePrimaScript() throws Exception {
		String out = run(() -> MainHSMOTest.main(new String[] { SCRIPT }));
		assertTrue(out, out.contains("SELECT S0=x0.salary\nFROM empacct x0\nRewriting elapsed time: "));

		// For this main, exit code 1 is the expected result, and its output must still list the
		// operators from v4 to v5.
		Object[] mapping = runJvm("MainHTMappingTest", SCRIPT);
		assertEquals(mapping[1].toString(), 1, mapping[0]);
		assertTrue(mapping[1].toString(), mapping[1].toString().contains("v4 - v5[RENAME TABLE emp INTO empacct\n, ADD COLUMN title"));

		// Any earlier dump is deleted first, so the length check below proves this run wrote the
		// file; deleting a missing file just returns false.
		File dump = new File("javaDump.obj");
		dump.delete();
		Object[] input = runJvm("MainScriptInput", SCRIPT);
		assertEquals(input[1].toString(), 0, input[0]);
		assertTrue(input[1].toString(), input[1].toString().contains("Finished DED composition task"));
		// then the rewrite engine runs on the script's query
		assertTrue(input[1].toString(), input[1].toString().contains("SELECT S0=x0.salary\nFROM empacct x0"));
		assertTrue(dump.length() > 0);
		// Exit code 0 is not enough, since a printed exception would land in the merged output
		// without changing the code.
		assertFalse(input[1].toString(), input[1].toString().contains("Exception"));
		// ISO-8859-1 maps every byte to one char, so the class name can be searched for in binary
		// serialized data without decoding errors.
		assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.ISO_8859_1).contains("DEDSetHistory"));
		// the forward DEDs composed toward the COMPUTE command's version 5
		String composed = String.valueOf(((DEDSetHistory) MainScriptInput.readObject(dump.getPath())).get(new int[] { 4, 0 }, new int[] { 5, 0 }));
		assertTrue(composed, composed.contains("forall R2 in v4m0_emp\n-> exists R1 in v5m0_empacct where R2.empno = R1.empno"));
	}
}
