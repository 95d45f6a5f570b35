/*
 * Runs rewriting mains by reflection against sample metadata databases on a local MariaDB server
 * and matches the view definitions and rewritings they print. Every main gets the same connection
 * and version arguments. The class setup loads the databases and runs MainDeltaSchemaGeneration on
 * prismdemo2 once, before any test, so the mains that pair stored schemas can find them. None of
 * these tests can pass without that server and its evolution account.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.db.prism.backend.MainDeltaSchemaGeneration;
import edu.ucla.cs.db.prism.backend.MetadataDatabaseTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rewriting mains that read the sample metadata databases on MariaDB (127.0.0.1), loaded as
 * 004_prism/src/main/resources/metadb/load.sh loads them; the view mains print one CREATE OR
 * REPLACE VIEW per table and version.
 */
public class RewritingDatabaseMainsTest {

	/**
	 * The URL names no database. The metadata and data databases are chosen through the separate
	 * --metadbname and --dbname arguments.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1/";

	@BeforeClass
	public static void loadSampleDatabases() throws Exception {
		MetadataDatabaseTest.loadSampleDatabases();
		// one stored schema per SMO, for the mains that pair them
		run(MainDeltaSchemaGeneration.class, "prismdemo2");
	}

	private static String run(Class<?> main, String metadb) throws Exception {
		// Apart from the metadata database, every call gets the same arguments: source version
		// 28.0, target 48.0, data database wikipedia, and user and password evolution.
		String[] args = { "--dburl", URL, "--metadbname", metadb, "--username", "evolution", "--password", "evolution",
				"--dbname", "wikipedia", "--targetmajor", "48", "--targetminor", "0", "--sourcemajor", "28", "--sourceminor", "0" };
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			// The cast to Object passes the whole array as main's single argument; without it,
			// invoke would spread the strings as separate arguments. An exception thrown by main
			// arrives wrapped in InvocationTargetException and fails the test.
			main.getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * Counts literal occurrences, as in the in-memory mains test: a split with limit -1 gives one
	 * more piece than there are matches.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void mainDDLInversePrintsTheViewsOfEachVersionOverTheNext() throws Exception {
		String out = run(MainDDLInverse.class, "prismdemo2");
		assertTrue(out, out.contains("-- 41.0 -> 42.0\nCREATE OR REPLACE VIEW wikipedia_41.page(page_id,page_title,page_len) AS \n"
				+ "SELECT x0.page_id, x0.page_title, x0.page_len\nFROM wikipedia_main.page x0;"));
		assertTrue(out, out.contains("-- 29.0 -> 30.0\nCREATE OR REPLACE VIEW wikipedia_29."));
	}

	@Test
	public void mainViewInverseAndMainViewByRewritingPrintTheViewsOfVersion28() throws Exception {
		String inverse = run(MainViewInverse.class, "prismdemo2");
		// Exactly three views of version 28 must each follow a 28.0 -> 48.0 header.
		assertEquals(inverse, 3, count(inverse, "-- 28.0 -> 48.0\nCREATE OR REPLACE VIEW wikipedia_28."));
		assertTrue(inverse, inverse.contains("CREATE OR REPLACE VIEW wikipedia_28.user(user_id,user_name) AS \n"
				+ "SELECT x0.user_id, x0.user_name\nFROM wikipedia_main.user x0;"));
		// Against prim_metadb2 the same arguments produce headers reading 28.0 -> 42.0.
		String byRewriting = run(MainViewByRewriting.class, "prim_metadb2");
		assertEquals(byRewriting, 3, count(byRewriting, "-- 28.0 -> 42.0\nCREATE OR REPLACE VIEW wikipedia_28."));
	}

	@Test
	public void mainNEWSMOTESTGivesNullViewsWithoutBackwardDEDs() throws Exception {
		// the forward history has no DED set that leads back to the older version
		String out = run(MainNEWSMOTEST.class, "prismdemo2");
		assertTrue(out, out.contains("CREATE OR REPLACE VIEW wikipedia_47.page(page_id,page_title,page_size,page_latest) AS \n"
				+ "SELECT null,null,null,null;"));
	}

	@Test
	public void mainWikipediaSMOTestRewritesBetweenMinorVersions() throws Exception {
		String out = run(MainWikipediaSMOTest.class, "prim_metadb2");
		// The whole prim_metadb2 history, major and minor versions together, counts 26 versions.
		assertTrue(out, out.contains("Number of major and minor versions in schema history: 26"));
		assertTrue(out, out.contains("SELECT S0=p.page_len\nFROM page p\n\nINTO query:\nSELECT S0=x0.page_len\nFROM page x0\nRewriting"));
		assertTrue(out, out.contains("Rewriting elapsed time: "));
	}
}
