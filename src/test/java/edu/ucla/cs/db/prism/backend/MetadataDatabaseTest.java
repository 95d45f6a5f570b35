/*
 * Integration tests that run the backend's command-line mains and its history loaders against
 * sample metadata databases on a local database server reached over JDBC. loadSampleDatabases
 * builds both databases once, before any test runs: prismdemo2 from the metadata DDL plus the
 * sample data, and prim_metadb2 from the same DDL with only the SMOS rows copied over. conn then
 * stays open on prismdemo2 for the loader tests. run calls a main through reflection with the
 * shared arguments and captures what it prints, and migrate runs one SMO's migration SQL on a
 * throwaway prismdm database. The other tests load schema, SMO, DED and constraint histories and
 * compare their text, and because all of them share these databases, a test that writes must
 * remove its rows afterwards.
 */
package edu.ucla.cs.db.prism.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ucla.cs.db.prism.backend.compose.DEDComposition;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistoryLoader;
import edu.ucla.cs.db.prism.backend.oldtestmain.MainSMOInverseGeneration;
import edu.ucla.cs.db.prism.backend.oldtestmain.MainSMOLoad;
import edu.ucla.cs.db.prism.backend.oldtestmain.MainSMOSchemaTest;
import edu.ucla.cs.db.prism.backend.oldtestmain.MainSQLandViewTest;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKeyCreationException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKeyLoopException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistoryLoader;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;
import edu.ucla.cs.db.prism.tests.ICSchemaHistoryLoaderTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database mains and loaders of 004_prism against the sample metadata databases on MariaDB
 * (127.0.0.1), loaded as 004_prism/src/main/resources/metadb/load.sh loads them.
 */
public class MetadataDatabaseTest {

	/**
	 * Server URL without a database name; callers append a database name or query options.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1/";
	/**
	 * Arguments every main receives; the array ends with the --dbname flag, whose value is the
	 * first extra argument passed to run.
	 */
	private static final String[] ARGS = { "--dburl", URL, "--metadbname", "prismdemo2", "--username", "evolution",
			"--password", "evolution", "--dbname" };
	private static Connection conn;

	@BeforeClass
	public static void loadSampleDatabases() throws Exception {
		// These paths are relative to the working directory, so the tests must run from the
		// directory that holds the project folders.
		String dir = "004_prism/src/main/resources/metadb/";
		String ddl = new String(Files.readAllBytes(Paths.get(dir + "metadb.sql")), StandardCharsets.UTF_8);
		String sample = new String(Files.readAllBytes(Paths.get(dir + "wikipedia.sql")), StandardCharsets.UTF_8);
		// allowMultiQueries lets one execute run the whole script, DDL and data separated by
		// semicolons; since the connection has no default database, each part picks its database
		// with USE.
		try (Connection c = DBUtil.connect(URL + "?allowMultiQueries=true", "", "evolution", "evolution");
				Statement st = c.createStatement()) {
			// prismdemo2 is dropped and rebuilt on every run, so nothing from an earlier run
			// remains. prim_metadb2 gets the same DDL but only the SMOS rows, and it is the store
			// that the delta-generation test later writes to and reads back.
			st.execute("DROP DATABASE IF EXISTS prismdemo2; CREATE DATABASE prismdemo2; USE prismdemo2;\n" + ddl + sample
					+ "\nDROP DATABASE IF EXISTS prim_metadb2; CREATE DATABASE prim_metadb2; USE prim_metadb2;\n" + ddl
					+ "\nINSERT INTO prim_metadb2.SMOS SELECT * FROM prismdemo2.SMOS;");
		}
		// A second connection, without multi-query, fixed to prismdemo2 for the loaders.
		conn = DBUtil.connect(URL, "prismdemo2", "evolution", "evolution");
	}

	/** Runs a main with the common arguments, the schema name and more; returns its stdout and stderr. */
	private static String[] run(String main, String... dbnameAndMore) throws Exception {
		// For example, run(name, "wikipedia") passes ARGS followed by wikipedia, so the main sees
		// --dbname wikipedia; any extra flags come after it.
		String[] args = new String[ARGS.length + dbnameAndMore.length];
		System.arraycopy(ARGS, 0, args, 0, ARGS.length);
		System.arraycopy(dbnameAndMore, 0, args, ARGS.length, dbnameAndMore.length);
		// The original streams are saved before redirecting, so the finally block can restore them
		// even when the main throws; without that, later tests would print into these buffers.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			// The cast to Object passes args as the single String[] parameter rather than
			// spreading it out as varargs of invoke; an exception thrown by the main arrives
			// wrapped by reflection.
			Class.forName(main).getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// toString decodes the captured bytes with the platform's default charset.
		return new String[] { o.toString(), e.toString() };
	}

	/**
	 * Runs the data-migration SQL of the SMO, from the schema before it, on database prismdm made
	 * here with emp(eid int, region varchar(4)) holding (1, 'us') and (2, 'eu'); returns the rows
	 * of the one-column query.
	 */
	private static String migrate(String smo, String query) throws Exception {
		// This schema is handed to getSQLDDL as the state before the SMO, so it must describe the
		// same emp table that the script below creates in prismdm.
		Schema schema = new Schema(1);
		Table emp = new Table("emp");
		emp.addColumn("eid", "int");
		emp.addColumn("region", "varchar(4)");
		schema.addTable(emp);
		String rows = "";
		try (Connection c = DBUtil.connect(URL + "?allowMultiQueries=true", "", "evolution", "evolution");
				Statement st = c.createStatement()) {
			// The migration SQL is appended to the setup and runs in the same multi-query execute,
			// before the query is issued on this statement.
			st.execute("DROP DATABASE IF EXISTS prismdm; CREATE DATABASE prismdm; CREATE TABLE prismdm.emp (eid int, region varchar(4));"
					+ "INSERT INTO prismdm.emp VALUES (1, 'us'), (2, 'eu');\n" + SMOFactory.createSMOFromString(smo).getSQLDDL(schema, "prismdm"));
			ResultSet rs = st.executeQuery(query);
			// Only the first column is read, values separated by spaces: rows us then eu give "us
			// eu" after trim.
			while (rs.next())
				rows += rs.getString(1) + " ";
		}
		return rows.trim();
	}

	@Test
	public void renameColumnSQLKeepsTheColumnType() throws Exception {
		// ORDER BY eid fixes the row order, so eid 1 (us) comes before eid 2 (eu).
		assertEquals("us eu", migrate("RENAME COLUMN region IN emp TO area", "SELECT area FROM prismdm.emp ORDER BY eid"));
	}

	@Test
	public void partitionSQLMovesTheRowsWhenTheSecondTargetReusesTheSourceName() throws Exception {
		// The second target reuses the name emp, so eid 1 must end up in emp1 and eid 2 in emp;
		// the UNION ALL tags each row with the table it came from.
		assertEquals("emp1:1 emp:2", migrate("PARTITION TABLE emp INTO emp1 WITH emp.eid = 1, emp WITH emp.eid = 2",
				"SELECT CONCAT('emp1:', eid) FROM prismdm.emp1 UNION ALL SELECT CONCAT('emp:', eid) FROM prismdm.emp"));
	}

	@Test
	public void partitionSQLTakesTheQuotesOffTheConstants() throws Exception {
		// Constants in double quotes and in single quotes must select the same rows: us for eid 1
		// and eu for eid 2.
		assertEquals("us:1 eu:2", migrate("PARTITION TABLE emp INTO emp_us WITH emp.region = \"us\", emp_eu WITH emp.region = \"eu\"",
				"SELECT CONCAT('us:', eid) FROM prismdm.emp_us UNION ALL SELECT CONCAT('eu:', eid) FROM prismdm.emp_eu"));
		assertEquals("us:1 eu:2", migrate("PARTITION TABLE emp INTO emp_us WITH emp.region = 'us', emp_eu WITH emp.region = 'eu'",
				"SELECT CONCAT('us:', eid) FROM prismdm.emp_us UNION ALL SELECT CONCAT('eu:', eid) FROM prismdm.emp_eu"));
	}

	@Test
	public void partitionSQLJoinsPredicatesWithAndAndConjunctivesWithOr() throws Exception {
		// emp1 takes 0 < eid < 2, which is only eid 1, while the complementary OR condition sends
		// eid 2 to emp.
		assertEquals("emp1:1 emp:2", migrate("PARTITION TABLE emp INTO emp1 WITH emp.eid > 0 AND emp.eid < 2, emp WITH emp.eid <= 0 OR emp.eid >= 2",
				"SELECT CONCAT('emp1:', eid) FROM prismdm.emp1 UNION ALL SELECT CONCAT('emp:', eid) FROM prismdm.emp"));
	}

	@Test
	public void mainSMOLoadPrintsTheForwardHistory() throws Exception {
		String out = run(MainSMOLoad.class.getName(), "wikipedia")[0];
		// The v41 to v42 step lists the rename and the ADD COLUMN, and DROP COLUMN rev_user, the
		// inverse of that add, must not appear anywhere in the output.
		assertTrue(out, out.contains("v41 - v42[RENAME COLUMN cat_title IN category TO cat_name\n, ADD COLUMN rev_user int INTO revision"));
		assertTrue(out, out.contains("v47 - v48[DROP COLUMN page_latest FROM page"));
		assertFalse(out, out.contains("DROP COLUMN rev_user"));
	}

	@Test
	public void mainSMOSchemaTestChecksTheHistory() throws Exception {
		// wikipedia has to pass the check with nothing on stderr. In wikibroken, version 42.0
		// stores page_length where its SMOs compute page_size, and the report of that mismatch
		// goes to stderr.
		String[] consistent = run(MainSMOSchemaTest.class.getName(), "wikipedia");
		assertTrue(consistent[0].contains("SCHEMA CHECKED"));
		assertFalse(consistent[1], consistent[1].contains("can't match"));
		String[] broken = run(MainSMOSchemaTest.class.getName(), "wikibroken");
		assertTrue(broken[1], broken[1].contains("Reference Schema: v42.0\n[page (page_id, page_length)"));
		assertTrue(broken[1], broken[1].contains("Computed Schema: v42.0\n[page (page_id, page_size)"));
	}

	@Test
	public void mainDeltaSchemaGenerationStoresTheMinorVersions() throws Exception {
		// The main writes into prim_metadb2, so the history is read back through a new connection
		// to that database.
		run(MainDeltaSchemaGeneration.class.getName(), "wikipedia");
		Connection out = DBUtil.connect(URL, "prim_metadb2", "evolution", "evolution");
		SchemaHistory sh = new SchemaHistoryLoader(out, "wikipedia").loadSchemaHistoryFromDB();
		assertEquals(26, sh.size());
		// At minor version 41.1, category already has cat_name in place of cat_title, while
		// revision still lacks rev_user, which the v41 to v42 step adds.
		Schema minor = sh.getSchemaByVersion(41, 1);
		assertEquals("[cat_id, cat_name, cat_pages]", minor.getTable("category").getColumns().toString());
		assertEquals("[rev_id, rev_page, rev_text]", minor.getTable("revision").getColumns().toString());
		assertEquals("[page_id, page_title, page_len, page_latest]", sh.getSchemaByVersion(46, 3).getTable("page").getColumns().toString());
		// an empty history has no rows to insert: the inserts fail and storing says so
		assertFalse(new SchemaHistoryLoader(out, "wikipedia").storeSchemaHistoryToDB(new SchemaHistory()));
		// Only this extra connection is closed; the shared conn stays open for the other tests.
		out.close();
	}

	@Test
	public void mainSQLandViewTestPrintsTheInverseMigration() throws Exception {
		String out = run(MainSQLandViewTest.class.getName(), "wikipedia")[0];
		int rename = out.indexOf("RENAME TABLE wikipedia.wiki_user TO wikipedia.user;");
		int drop = out.indexOf("ALTER TABLE wikipedia.revision DROP COLUMN rev_user;");
		// indexOf returns -1 when a string is absent, so rename > 0 also proves the rename is
		// present, and drop > rename proves the drop is present and printed after it.
		assertTrue(out, rename > 0 && drop > rename);
		assertTrue(out, out.contains("CREATE TABLE wikipedia.page_archive(page_id int(8),page_title varchar(255),page_len int(8));"));
	}

	@Test
	public void mainDEDLoaderPrintsTheStoredDEDSets() throws Exception {
		String out = run(MainDEDLoader.class.getName(), "wikipedia")[0];
		// The stored DED sets of the rename step: 41.0 to 41.1 maps cat_title to cat_name, and
		// 41.1 to 42.0 is an identity on category.
		assertTrue(out, out.contains("// DEDs v41.0 -> v41.1\n// forward [v41m0_category] -> [v41m1_category]\n"
				+ "DED RENAMECOLUMN_category_cat_title_dm =\nforall R0 in v41m0_category\n-> exists R1 in v41m1_category where "
				+ "R0.cat_id = R1.cat_id and R0.cat_title = R1.cat_name and R0.cat_pages = R1.cat_pages;"));
		assertTrue(out, out.contains("// DEDs v41.1 -> v42.0\n// forward [v41m1_category] -> [v42m0_category]\nDED IDENTITY_category_dm"));
	}

	/** ICSchemaHistoryLoaderTest, on the constraints of wikipedia 48.0 (account prism, made by .ci/run). */
	@Test
	public void icSchemaHistoryLoaderTest() {
		new ICSchemaHistoryLoaderTest().testLoadSchemaHistoryFromDBBoolean();
	}

	/** MainComposeTest's way: one DED set per SMO on the schema before it, composed 41.0 -> 41.1 -> 42.0. */
	@Test
	public void composeTheDEDsOfTheSMOsFrom41To42() throws Exception {
		// Only the oldest major version is taken from the stored history. schemas.next() is then
		// called once per SMO, in the same nested order as the loops, which pairs each SMO with
		// the schema it is applied to.
		SchemaHistory stored = new SchemaHistoryLoader(conn, "wikipedia").loadSchemaHistoryFromDB();
		SMOSequenceHistory ssh = new SMOSequenceHistoryLoader(conn, "wikipedia").loadSMOSequenceHistoryFromDB(false);
		SchemaHistory schemaHistory = new SchemaHistory(stored.getOldestMajorVersion(), ssh);
		DEDSetHistory dedSetHistory = new DEDSetHistory();
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		for (SMOSequence ss : ssh.smoSequences)
			for (SMOImpl smo : ss.smos) {
				DEDSet ds = smo.getAllDEDs(schemas.next());
				// Each set gets its version stamps from its SMO, so that compose can chain the
				// sets from one version to the next.
				ds.sourceVersion = smo.getSourceMajor();
				ds.minorSourceVersion = smo.getSourceMinor();
				ds.targetVersion = smo.getTargetMajor();
				ds.minorTargetVersion = smo.getTargetMinor();
				dedSetHistory.add(ds);
			}
		// The composition goes through 41.1, so no DED in the result may name a v41m1_ table, as
		// the last assertion checks.
		DEDSet composed = new DEDComposition(schemaHistory, dedSetHistory).compose(41, 0, 42, 0);
		String text = composed.toStringNoMetadata();
		// The result holds 8 DEDs; the checks cover the category rename in both directions and the
		// forward mapping of revision.
		assertEquals(8, composed.size());
		assertTrue(text, text.contains("forall R2 in v41m0_category\n-> exists R1 in v42m0_category where R2.cat_id = R1.cat_id and "
				+ "R2.cat_title = R1.cat_name and R2.cat_pages = R1.cat_pages;"));
		assertTrue(text, text.contains("forall R2 in v42m0_category\n-> exists R1 in v41m0_category where R2.cat_id = R1.cat_id and "
				+ "R2.cat_name = R1.cat_title and R2.cat_pages = R1.cat_pages;"));
		assertTrue(text, text.contains("forall R2 in v41m0_revision\n-> exists R1 in v42m0_revision where R2.rev_id = R1.rev_id"));
		assertFalse(text, text.contains("v41m1_"));
	}

	/** MainSMOInverseGeneration's way: the candidate inverses of every SMO on the schema before it, as inserts. */
	@Test
	public void candidateInversesOfTheStoredSMOs() throws Exception {
		SMOSequenceHistory ssh = new SMOSequenceHistoryLoader(conn, "wikipedia").loadSMOSequenceHistoryFromDB(false);
		SchemaHistory schemaHistory = new SchemaHistory(new SchemaHistoryLoader(conn, "wikipedia").loadSchemaHistoryFromDB()
				.getOldestMajorVersion(), ssh);
		// As in the compose test, the schema iterator advances once per SMO and so stays in step
		// with the loops.
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		String inserts = "";
		for (SMOSequence ss : ssh.smoSequences)
			for (SMOImpl smo : ss.smos)
				for (SMOSequence inverse : smo.getCandidateInverses(schemas.next()))
					for (SMOImpl i : inverse.smos)
						inserts += i.toSQLInsertString("prim_metadb2.TEMPSMO", "wikipedia", 1) + "\n";
		// The inverse of the rename goes from 41.1 back to 41.0 with the two column names swapped.
		assertTrue(inserts, inserts.contains("VALUES (41, 1, 41, 0, 'wikipedia', 'RENAME COLUMN cat_name IN category TO cat_title', "));
		assertTrue(inserts, inserts.contains("VALUES (46, 0, 45, 0, 'wikipedia', 'CREATE TABLE page_archive(page_id int(8), "
				+ "page_title varchar(255), page_len int(8))', "));
	}

	@Test
	public void mainSMOInverseGenerationInsertsUnderTheGivenNames() throws Exception {
		// The extra flags select the range from 41.0 to 42.0 of wikibroken; the insert names the
		// metadata database from ARGS, prismdemo2, and the schema given, wikibroken.
		String out = run(MainSMOInverseGeneration.class.getName(), "wikibroken", "--targetmajor", "42", "--targetminor", "0",
				"--sourcemajor", "41", "--sourceminor", "0")[0];
		assertTrue(out, out.contains("INSERT INTO prismdemo2.TEMPSMO(Source_Major, Source_Minor, Target_Major, Target_Minor, schema_name, "
				+ "SMO_TEXT, SMO_COMMENT, SMO_TYPE, IS_INVERSE) VALUES (42, 0, 41, 0, 'wikibroken', 'RENAME COLUMN page_size IN page TO page_len', "));
	}

	@Test
	public void composeStoredDEDSetsAndMissingSteps() {
		// Composes DED sets read from the database; no schema history is passed, only null.
		DEDSetHistory dh = new DEDSetHistoryLoader(conn, "wikipedia").loadDEDSetHistoryFromDB();
		DEDComposition composition = new DEDComposition(null, dh);
		DEDSet composed = composition.compose(41, 0, 42, 0);
		// The composed DED's name joins the two step names with an underscore, the rename step
		// first.
		assertEquals("RENAMECOLUMN_category_cat_title_dm_IDENTITY_category_dm", composed.get(0).dedName);
		assertEquals("forall R2 in v41m0_category", composed.get(0).globalQuantifiers.toString());
		assertEquals("exists R1 in v42m0_category where R2.cat_id = R1.cat_id and R2.cat_title = R1.cat_name "
				+ "and R2.cat_pages = R1.cat_pages", composed.get(0).thenClauses.get(0).toString());
		assertEquals(2, composed.size());
		// compose returns null for these two ranges: one ending at 43.0, and one going backward
		// from 41.1 to 41.0.
		assertNull(composition.compose(41, 0, 43, 0));
		assertNull(composition.compose(41, 1, 41, 0));
	}

	@Test
	public void unknownSchemaGivesEmptyHistories() throws Exception {
		// A schema name with no rows gives empty histories rather than null or an exception.
		assertEquals(0, new SchemaHistoryLoader(conn, "nosuchschema").loadSchemaHistoryFromDB().size());
		assertEquals(0, new SMOSequenceHistoryLoader(conn, "nosuchschema").loadSMOSequenceHistoryFromDB(false).smoSequences.size());
		assertEquals(0, new DEDSetHistoryLoader(conn, "nosuchschema").loadDEDSetHistoryFromDB().size());
		assertEquals(0, new ICSchemaHistoryLoader(conn, "nosuchschema").loadSchemaHistoryFromDB(true, false, "last").size());
	}

	@Test
	public void icLoaderVersions() throws Exception {
		ICSchemaHistoryLoader loader = new ICSchemaHistoryLoader(conn, "wikipedia");
		// With these flags the third argument picks the version: 27 gives nothing, "first" gives a
		// history whose most recent version is 28, and "last" holds the single version 48.
		assertEquals(0, loader.loadSchemaHistoryFromDB(true, false, "27").size());
		assertEquals(28, loader.loadSchemaHistoryFromDB(true, false, "first").getMostRecent().versionID);
		ICSchemaHistory last = loader.loadSchemaHistoryFromDB(true, false, "last");
		assertEquals(1, last.size());
		assertEquals(48, last.getMostRecent().versionID);
		// With the flags swapped and 41, the history holds 21 schemas with version 48 at index 0;
		// page has a primary key at 48.0 but none at 47.0.
		ICSchemaHistory all = loader.loadSchemaHistoryFromDB(false, true, "41");
		assertEquals(21, all.size());
		assertEquals(48, all.getSchema(0).versionID);
		assertTrue(all.getSchemaByVersion(48, 0).getTable("page").hasPrimaryKey());
		assertFalse(all.getSchemaByVersion(47, 0).getTable("page").hasPrimaryKey());
	}

	@Test
	public void foreignKeysMustReferenceAnotherTableOfTheirVersion() throws Exception {
		// Inserts two bad foreign keys straight into the constraint tables: fk_x at 47.0 points to
		// a table that does not exist, and fk_y at 46.0 points revision back to itself.
		try (Statement st = conn.createStatement()) {
			st.execute("INSERT INTO TABLE_CONSTRAINTS VALUES (47, 0, 'wikipedia', 'revision', 'fk_x', 'FOREIGN KEY', NULL)");
			st.execute("INSERT INTO KEY_COLUMN_USAGE VALUES (47, 0, 'wikipedia', 'revision', 'fk_x', 'rev_page', 1, 'nosuchtable', 'page_id')");
			st.execute("INSERT INTO TABLE_CONSTRAINTS VALUES (46, 0, 'wikipedia', 'revision', 'fk_y', 'FOREIGN KEY', NULL)");
			st.execute("INSERT INTO KEY_COLUMN_USAGE VALUES (46, 0, 'wikipedia', 'revision', 'fk_y', 'rev_page', 1, 'revision', 'rev_id')");
		}
		ICSchemaHistoryLoader loader = new ICSchemaHistoryLoader(conn, "wikipedia");
		try {
			try {
				// Loading each version has to fail with its own exception type, and the message
				// has to name the bad table or the bad key.
				loader.loadSchemaHistoryFromDB(true, false, "47");
				fail("foreign key to a missing table loaded");
			} catch (ForeignKeyCreationException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("nosuchtable"));
			}
			try {
				loader.loadSchemaHistoryFromDB(true, false, "46");
				fail("foreign key to its own table loaded");
			} catch (ForeignKeyLoopException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("fk_y"));
			}
		} finally {
			// The finally block deletes both keys even when an assertion fails, because other
			// tests read these shared tables through conn.
			try (Statement st = conn.createStatement()) {
				st.execute("DELETE FROM TABLE_CONSTRAINTS WHERE CONSTRAINT_NAME IN ('fk_x', 'fk_y')");
				st.execute("DELETE FROM KEY_COLUMN_USAGE WHERE CONSTRAINT_NAME IN ('fk_x', 'fk_y')");
			}
		}
	}
}
