/*
 * Integration tests run the schema-evolution toolsuite against a live MariaDB server. A
 * BeforeClass hook runs the evolution DDL. Each test then calls load, which sets the static
 * ApplicationParameters and wipes what earlier runs left under its base name, and then runs
 * DbOperations steps in pipeline order: download, install, collect, drop. Every SQL text,
 * parameter and expected string passes through w, which tags database and header names with a
 * number taken from the working directory, so the helpers and the assertions see the same names.
 * Some tests go through the mains instead, and one starts a child JVM to read its exit status.
 */
package edu.ucla.cs.dbevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ucla.cs.dbevolution.DbBackend.DbOperations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The toolsuite switches against MariaDB, SVN over http and CVS pserver on 127.0.0.1, which
 * .ci/run starts and fills (src/test/resources/evolution/repositories.sh).
 */
public class SchemaEvolutionToolsuiteTest {

	/**
	 * Configuration files passed as --config; these paths, like the DDL and dump paths below, are
	 * resolved against the working directory.
	 */
	static final String SVN = "003_cs/src/main/resources/evolution/svn.conf";
	static final String CVS = "003_cs/src/main/resources/evolution/cvs.conf";
	/**
	 * Math.abs of the remainder lies in 0..899, so ID is a three-digit number from 100 to 999: if
	 * hashCode % 900 were -42, ID would be 142. It depends only on the absolute path, so every run
	 * in one checkout reuses the same names and load can clear them.
	 */
	static final String ID = Integer.toString(Math.abs(new File("").getAbsolutePath().hashCode() % 900) + 100);

	@BeforeClass
	public static void evolutionDatabase() throws Exception {
		// allowMultiQueries in the URL lets the whole DDL script run in one execute call.
		String ddl = new String(Files.readAllBytes(Paths.get("003_cs/src/main/resources/evolution/dbevolution.sql")),
				StandardCharsets.UTF_8);
		try (Connection c = DriverManager.getConnection(
				"jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true", "evolution", "evolution")) {
			c.createStatement().execute(ddl);
		}
	}

	/** Loads the configuration as the mains do, after removing what an earlier run left of base. */
	static void load(String conf, String base, String... more) throws Exception {
		// The base is tagged first so the database pattern, the version delete and the
		// --dbbasename argument all name the same databases; since w is idempotent, query and
		// update tagging it again changes nothing.
		base = w(base);
		List<String> args = new ArrayList<String>(Arrays.asList("--config", conf, "--dbbasename", base));
		args.addAll(Arrays.asList(more));
		// Parameters must be loaded before the clean-up, because getPathtoschema below reads them;
		// the extra arguments follow the config and base arguments.
		ApplicationParameters.loadApplicationParameters(args.toArray(new String[0]));
		// LIKE base% catches every revision database of the base, e.g. wiki142svn1 to wiki142svn3
		// for base wikisvn with ID 142.
		for (String[] db : query("SELECT schema_name FROM information_schema.SCHEMATA WHERE schema_name LIKE ?", base + "%"))
			update("DROP DATABASE " + db[0]);
		update("DELETE FROM PRISM_VERSIONS WHERE schema_name = ?", base);
		// Each copy table keys its rows by table_schema, so earlier copies of the revision
		// databases are removed by the same prefix.
		for (String t : new String[] { "TABLES", "COLUMNS", "STATISTICS", "TABLE_CONSTRAINTS", "KEY_COLUMN_USAGE" })
			update("DELETE FROM PRISM_" + t + " WHERE table_schema LIKE ?", base + "%");
		// Old dumps are deleted so a test sees only what its own download writes; a missing
		// directory is skipped.
		File dumps = new File(ApplicationParameters.getPathtoschema());
		if (dumps.isDirectory())
			for (File f : dumps.listFiles())
				f.delete();
	}

	static List<String[]> query(String sql, String... params) throws Exception {
		// Reads through the toolsuite's own DbOperations, so the rows are what the code under test
		// would see; sql and each parameter are tagged first.
		return new DbOperations().executeStatement(w(sql), w(params));
	}

	static void update(String sql, String... params) throws Exception {
		// Each call opens and closes its own connection to dbevolution, so with JDBC's default
		// auto-commit the statement takes effect before the tested code runs.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dbevolution", "evolution", "evolution")) {
			java.sql.PreparedStatement p = c.prepareStatement(w(sql));
			// JDBC parameter indexes start at 1, hence i + 1.
			for (int i = 0; i < params.length; i++)
				p.setString(i + 1, w(params[i]));
			p.execute();
		}
	}

	/**
	 * The names of this worktree's databases and tables: "wiki" and "MENU_" with a number of its
	 * own, so that test runs of other checkouts on the same server do not meet.
	 */
	static String w(String s) {
		// The negative lookahead skips an already tagged "wiki", so tagging twice is harmless:
		// with ID 142, "wikisvn1" becomes "wiki142svn1" and stays so on a second pass, and "MENU_"
		// becomes "MENU142_", which no longer contains "MENU_".
		return s.replaceAll("wiki(?!" + ID + ")", "wiki" + ID).replace("MENU_", "MENU" + ID + "_");
	}

	static String[] w(String[] s) {
		// Tags each element into a new array and leaves the argument unchanged.
		String[] r = new String[s.length];
		for (int i = 0; i < s.length; i++)
			r[i] = w(s[i]);
		return r;
	}

	static String rows(String sql, String... params) throws Exception {
		StringBuilder s = new StringBuilder();
		for (String[] row : query(sql, params))
			s.append(String.join(" ", row)).append(';');
		return s.toString();
	}

	static String versions(String base) throws Exception {
		// Per row: revision, unique database name, major and minor ordinal, and state; the tests
		// expect state 0 after download and 1 after install.
		return rows("SELECT svn_version, schema_unique_name, major_ordinal_version, minor_ordinal_version, state"
				+ " FROM PRISM_VERSIONS WHERE schema_name = ? ORDER BY major_ordinal_version", base);
	}

	static String tables(String base) throws Exception {
		// Lists the databases that really exist on the server under the base, taken from
		// information_schema rather than the toolsuite's own tables.
		return rows("SELECT table_schema, table_name FROM information_schema.TABLES WHERE table_schema LIKE ?"
				+ " ORDER BY table_schema, table_name", base + "%");
	}

	@Test
	public void downloadSvnNumbersRevisionsUpwards() throws Exception {
		load(SVN, "wikisvn");
		// Downloading twice must still leave three rows, so a second download adds no duplicates
		// of revisions already stored.
		new DbOperations().DownloadRevisions();
		new DbOperations().DownloadRevisions();
		assertEquals(w("1 wikisvn1 1 0 0;2 wikisvn2 2 0 0;3 wikisvn3 3 0 0;"), versions("wikisvn"));
		assertEquals("2008-01-01 2008-02-01;", rows("SELECT DATE(tstart), DATE(tend) FROM PRISM_VERSIONS"
				+ " WHERE schema_unique_name = 'wikisvn1'"));
	}

	@Test
	public void downloadCvsNumbersRevisionsDownwards() throws Exception {
		load(CVS, "wikicvs");
		new DbOperations().DownloadRevisions();
		new DbOperations().DownloadRevisions();
		// CVS revisions such as 1.2 become database suffixes with the dot turned into an
		// underscore, while the ordinals count 1, 2, 3.
		assertEquals(w("1.1 wikicvs1_1 1 0 0;1.2 wikicvs1_2 2 0 0;1.3 wikicvs1_3 3 0 0;"), versions("wikicvs"));
	}

	@Test
	public void installSvnCreatesOneDatabasePerRevision() throws Exception {
		load(SVN, "wikisvn");
		new DbOperations().DownloadRevisions();
		new DbOperations().InstallDbs();
		// Each revision gets its own database holding the tables of its dump, and every version
		// row moves to state 1.
		assertEquals(w("wikisvn1 page;wikisvn2 page;wikisvn2 user;wikisvn3 page;wikisvn3 revision;wikisvn3 user;"),
				tables("wikisvn"));
		assertEquals(w("1 wikisvn1 1 0 1;2 wikisvn2 2 0 1;3 wikisvn3 3 0 1;"), versions("wikisvn"));
		assertTrue(new File("target/evolution/svn/3.sql").isFile());

		// installed by state, or by a database of that name
		update("UPDATE PRISM_VERSIONS SET state = 0 WHERE schema_unique_name = 'wikisvn1'");
		// InstallDbs reports on standard output, so it runs under stdout to capture the text.
		String out = stdout(() -> new DbOperations().InstallDbs());
		// wikisvn1 is skipped because its database exists although its state was reset, and
		// wikisvn3 because its state is 1.
		assertTrue(out, out.contains(w("DB: wikisvn1 IS ALREADY INSTALLED")) && out.contains(w("DB: wikisvn3 IS ALREADY INSTALLED")));
		// Skipping by database name leaves the reset state at 0.
		assertEquals("0", query("SELECT state FROM PRISM_VERSIONS WHERE schema_unique_name = 'wikisvn1'").get(0)[0]);
	}

	@Test
	public void installCvsCreatesOneDatabasePerRevision() throws Exception {
		load(CVS, "wikicvs");
		new DbOperations().DownloadRevisions();
		new DbOperations().InstallDbs();
		assertEquals(w("wikicvs1_1 page;wikicvs1_2 page;wikicvs1_2 user;wikicvs1_3 page;wikicvs1_3 revision;"
				+ "wikicvs1_3 user;"), tables("wikicvs"));
	}

	@Test
	public void installRecordsTheErrorCodeOfABadDump() throws Exception {
		// A separate base and dump directory keep the bad dump apart from the SVN revisions.
		load(SVN, "wikibad", "--pathtoschema", "target/evolution/bad/");
		// The version row is inserted by hand, so no download runs; its revision 7 is what makes
		// InstallDbs read 7.sql from the schema path.
		update("INSERT INTO PRISM_VERSIONS (schema_name, svn_version, schema_unique_name, major_ordinal_version,"
				+ " minor_ordinal_version) VALUES ('wikibad', '7', 'wikibad7', 1, 0)");
		new File("target/evolution/bad").mkdirs();
		// Column a is declared twice, so the server rejects the CREATE TABLE.
		Files.write(Paths.get("target/evolution/bad/7.sql"),
				"CREATE TABLE `t` (\n  `a` int(3) NOT NULL,\n  `a` int(3) NOT NULL\n);\n".getBytes(StandardCharsets.UTF_8));
		new DbOperations().InstallDbs();
		// The failed revision keeps state 0, and error_code holds the server's numeric code for
		// the failure.
		assertEquals("0 1060;", rows("SELECT state, error_code FROM PRISM_VERSIONS WHERE schema_unique_name = 'wikibad7'"));
	}

	@Test
	public void collectCopiesInformationSchemaOnce() throws Exception {
		load(SVN, "wikisvn");
		new DbOperations().DownloadRevisions();
		new DbOperations().InstallDbs();
		new DbOperations().collectEvolutionData();
		// A second collect must not duplicate the copies: the counts below match a single copy.
		new DbOperations().collectEvolutionData();
		// %% survives String.format as one %, giving LIKE 'wikisvn%', which query then tags.
		String perRevision = "SELECT table_schema, COUNT(*) FROM PRISM_%s WHERE table_schema LIKE 'wikisvn%%'"
				+ " GROUP BY table_schema ORDER BY table_schema";
		assertEquals(w("wikisvn1 1;wikisvn2 2;wikisvn3 3;"), rows(String.format(perRevision, "TABLES")));
		assertEquals(w("wikisvn1 3;wikisvn2 6;wikisvn3 11;"), rows(String.format(perRevision, "COLUMNS")));
		// The regex strips the entries of revisions 1 and 2, whatever their counts, so only the
		// four key-column rows of revision 3 are compared.
		assertEquals(w("wikisvn3 4;"), rows(String.format(perRevision, "KEY_COLUMN_USAGE")).replaceAll("wiki\\d+svn[12] \\d;", ""));
		// the indexes of a table that are neither its primary key nor a foreign key
		List<String[]> indexes = new edu.ucla.cs.dbevolution.DbOperations().getIndexInTable("page", w("wikisvn3"));
		assertEquals(1, indexes.size());
		assertEquals("name_title", indexes.get(0)[1]);
	}

	@Test
	public void collectAndDropReportTheirSqlErrors() throws Exception {
		// a header whose copy tables were never created
		update("CREATE TABLE IF NOT EXISTS MENU_VERSIONS LIKE PRISM_VERSIONS");
		// The copy tables are dropped while MENU_VERSIONS stays, so collect finds a version to
		// process but has no tables to write into.
		update("DROP TABLE IF EXISTS MENU_TABLES, MENU_COLUMNS, MENU_STATISTICS, MENU_TABLE_CONSTRAINTS, MENU_KEY_COLUMN_USAGE");
		update("DELETE FROM MENU_VERSIONS");
		// The header is tagged here because load tags only the base name.
		load(SVN, "wikifail", "--headerEvolutionTables", w("MENU_"));
		// The hyphen in the unique name is what makes the drop below fail.
		update("INSERT INTO MENU_VERSIONS (schema_name, svn_version, schema_unique_name, major_ordinal_version,"
				+ " minor_ordinal_version) VALUES ('wikifail', '1', 'wikifail-1', 1, 0)");
		try {
			new DbOperations().collectEvolutionData();
			// Reaching fail means the call returned without an SQLException.
			fail("collect");
		} catch (SQLException e) {
		}
		// a name that is no plain identifier cannot be dropped
		try {
			new DbOperations().DropDbs();
			fail("drop");
		} catch (SQLException e) {
		}
	}

	@Test
	public void dropRemovesTheRevisionDatabases() throws Exception {
		load(SVN, "wikisvn");
		new DbOperations().DownloadRevisions();
		new DbOperations().InstallDbs();
		new DbOperations().DropDbs();
		// No revision database remains, but the three version rows are kept.
		assertEquals("", tables("wikisvn"));
		assertEquals(3, query("SELECT * FROM PRISM_VERSIONS WHERE schema_name = 'wikisvn'").size());
	}

	@Test
	public void globalRunsTheWholeCycle() throws Exception {
		load(SVN, "wikisvn");
		// With --global true, one call downloads, installs, collects and drops: afterwards the
		// states are 1, the copies exist and the databases are gone.
		SchemaEvolutionToolsuite.main(new String[] { "--config", SVN, "--dbbasename", w("wikisvn"), "--global", "true" });
		assertEquals(w("1 wikisvn1 1 0 1;2 wikisvn2 2 0 1;3 wikisvn3 3 0 1;"), versions("wikisvn"));
		assertEquals(w("wikisvn1 1;wikisvn2 2;wikisvn3 3;"), rows("SELECT table_schema, COUNT(*) FROM PRISM_TABLES"
				+ " WHERE table_schema LIKE 'wikisvn%' GROUP BY table_schema ORDER BY table_schema"));
		assertEquals("", tables("wikisvn"));
	}

	@Test
	public void menuApplicationCollectCreatesTheCopyTables() throws Exception {
		update("CREATE TABLE IF NOT EXISTS MENU_VERSIONS LIKE PRISM_VERSIONS");
		update("DROP TABLE IF EXISTS MENU_TABLES, MENU_COLUMNS, MENU_STATISTICS, MENU_TABLE_CONSTRAINTS, MENU_KEY_COLUMN_USAGE");
		update("DELETE FROM MENU_VERSIONS");
		// a copy table of the same name in another database does not count
		update("CREATE DATABASE IF NOT EXISTS wikiother");
		// update tags wikiother as well, so this table sits in another database named like this
		// worktree's; collect must still create its own copy table.
		update("CREATE TABLE IF NOT EXISTS wikiother.MENU_TABLES (a int)");
		load(CVS, "wikimenu");
		// w on the array tags the base and the header, matching the names load cleaned.
		MenuApplication.main(w(new String[] { "--config", CVS, "--dbbasename", "wikimenu", "--headerEvolutionTables", "MENU_",
				"--download", "true", "--install", "true", "--collect", "true" }));
		assertEquals(w("wikimenu1_1 1;wikimenu1_2 2;wikimenu1_3 3;"), rows("SELECT table_schema, COUNT(*) FROM MENU_TABLES"
				+ " GROUP BY table_schema ORDER BY table_schema"));
	}

	@Test
	public void badRepositoryTypeAndMissingKeyEndTheRun() throws Exception {
		// An unknown repository type ends the child with status 255 and prints the type on the
		// line after the message.
		String out = run("--config", SVN, "--repositoryType", "git", "--download", "true");
		assertTrue(out, out.startsWith("255:") && out.contains("Unable to create the repository:\ngit"));
		List<String> conf = new ArrayList<String>(Files.readAllLines(Paths.get(SVN)));
		// Removing every dbevolution line leaves a required key without a value, which ends the
		// run with status 1.
		conf.removeIf(line -> line.startsWith("dbevolution"));
		Files.write(Paths.get("target/evolution/nodb.conf"), conf);
		out = run("--config", "target/evolution/nodb.conf", "--drop", "true");
		assertTrue(out, out.startsWith("1:") && out.contains("All the parameters in the configuration file must have a value"));
	}

	/** Runs the toolsuite's main in its own JVM: exit code, then what it printed. */
	static String run(String... args) throws Exception {
		// The child uses the same Java and class path as the test and starts the toolsuite's main
		// class.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), SchemaEvolutionToolsuite.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so one stream carries all output.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child cannot block on a full pipe.
		String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
		// The exit status comes before the colon, e.g. "255:" followed by the text.
		return p.waitFor() + ":" + out;
	}

	static byte[] readAll(java.io.InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// read returns -1 at end of stream and, with a non-empty buffer, never 0, so the loop
		// stops only at end of stream.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	@Test
	public void sqlScriptCleansLightAndFull() throws Exception {
		String dump = "src/test/resources/evolution/schema-2.sql";
		// In both modes each statement comes back as one Query text; full also strips everything
		// after each column's type, such as NOT NULL, defaults and auto_increment, while keys and
		// table options stay.
		load(SVN, "wikisvn", "--cleaningSchema", "light");
		assertEquals(Arrays.asList("DROP TABLE IF EXISTS `page`;",
				"CREATE TABLE `page` (`page_id` int(8) unsigned NOT NULL auto_increment,`page_title` varchar(255) NOT NULL"
						+ " default '',`page_text` mediumtext NOT NULL ,`page_len` int(8) unsigned NOT NULL default 0,"
						+ "PRIMARY KEY  (`page_id`),KEY `name_title` (`page_title`)) ENGINE=InnoDB DEFAULT CHARSET=latin1;",
				"DROP TABLE IF EXISTS `user`;",
				"CREATE TABLE `user` (`user_id` int(5) unsigned NOT NULL auto_increment,`user_name` varchar(255) NOT NULL"
						+ " default '',PRIMARY KEY  (`user_id`)) ENGINE=InnoDB DEFAULT CHARSET=latin1;",
				"LOCK TABLES `user` WRITE;", "UNLOCK TABLES;"), texts(new SqlScript(dump).loadScript()));
		// The cleaning mode comes from the loaded parameters, so load runs again before the second
		// script is read.
		load(SVN, "wikisvn", "--cleaningSchema", "full");
		assertEquals(Arrays.asList("DROP TABLE IF EXISTS `page`;",
				"CREATE TABLE `page` (`page_id` int(8),`page_title` varchar(255),`page_text` mediumtext,`page_len` int(8),"
						+ "PRIMARY KEY  (`page_id`),KEY `name_title` (`page_title`)) ENGINE=InnoDB DEFAULT CHARSET=latin1;",
				"DROP TABLE IF EXISTS `user`;",
				"CREATE TABLE `user` (`user_id` int(5),`user_name` varchar(255),PRIMARY KEY  (`user_id`))"
						+ " ENGINE=InnoDB DEFAULT CHARSET=latin1;",
				"LOCK TABLES `user` WRITE;", "UNLOCK TABLES;"), texts(new SqlScript(dump).loadScript()));
	}

	static List<String> texts(List<Query> queries) {
		List<String> texts = new ArrayList<String>();
		for (Query q : queries)
			texts.add(q.getQuerytext());
		return texts;
	}

	interface Job {
		void run() throws Exception;
	}

	static String stdout(Job job) throws Exception {
		// System.out is swapped only while the job runs and is restored in finally even when the
		// job throws; the captured bytes are decoded with the platform default charset.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}
}
