package edu.ucla.cs.SMOsTranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.PrismSchemaLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL-to-SMO job as the README starts it: the sample evolution file over the base schema
 * smoshop (003_cs/src/main/resources/evolution/smo-*.sql) in MariaDB on 127.0.0.1.
 */
public class SqlToSmoTranslatorTest {

	/**
	 * Relative to the working directory. It is used by every child run and by the in-process
	 * schema load.
	 */
	static final String CONF = "003_cs/src/main/resources/evolution/smo.conf";

	@BeforeClass
	public static void baseSchema() throws Exception {
		// allowMultiQueries lets each script run in a single execute call, since each file's
		// contents are sent unsplit.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true",
				"evolution", "evolution")) {
			for (String f : new String[] { "dbevolution.sql", "smo-base.sql" })
				c.createStatement().execute(new String(
						Files.readAllBytes(Paths.get("003_cs/src/main/resources/evolution/" + f)), StandardCharsets.UTF_8));
		}
	}

	/** Runs the main in its own JVM (it ends with System.exit on errors); returns exit code and output. */
	static String[] run(String... args) throws Exception {
		// Uses the test JVM's own java binary and classpath, so the child finds the same classes
		// and its System.exit ends only the child.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SqlToSmoTranslator.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Stderr is merged into stdout so log lines and errors arrive in one stream. Draining that
		// stream before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
		}
		// Index 0 is the exit code as text and index 1 is the output. Callers assert on the code
		// and pass the output as the failure message.
		return new String[] { String.valueOf(p.waitFor()), out.toString("UTF-8") };
	}

	@Test
	public void evolutionFileBecomesSmosThatApplyToTheBaseSchema() throws Exception {
		String[] result = run("--config", CONF);
		assertEquals(result[1], "0", result[0]);
		List<String> smos = new ArrayList<String>();
		for (String line : result[1].split("\n"))
			if (line.contains(" - SMO: "))
				smos.add(line.substring(line.indexOf(" - SMO: ") + 8).trim());
		assertEquals(Arrays.asList(
				// one table each: CREATE and ADD; DROP, CHANGE (a rename) and MODIFY (a type change) COLUMN; DROP; RENAME
				"CREATE TABLE note(nid int(10), body varchar(200));", "ADD COLUMN author varchar(50) INTO note;",
				"DROP COLUMN legacy FROM item;", "RENAME COLUMN title IN item TO label;",
				"ADD COLUMN price_t int(12) AS id(price) INTO item;", "DROP COLUMN price FROM item;",
				"RENAME COLUMN price_t IN item TO price;", "DROP TABLE junk;", "RENAME TABLE oldlog INTO log;",
				// JOIN1: CREATE, INSERT ... SELECT from two tables, DROP of one of them
				"COPY TABLE customer INTO customer_copy;",
				"JOIN TABLE orders, customer_copy INTO ordcust WHERE orders.custid = customer_copy.cid;",
				"DROP COLUMN cid FROM ordcust;", "DROP COLUMN city FROM ordcust;",
				"RENAME COLUMN cname IN ordcust TO customer_name;",
				// JOIN2: ALTER ADD, multi-table UPDATE, DROP
				"DROP COLUMN budget FROM dept;", "JOIN TABLE emp, dept INTO emp WHERE emp.did = dept.did;",
				"RENAME COLUMN dname IN emp TO dept_name;",
				// MERGE: INSERT ... SELECT ... WHERE, DROP
				"PARTITION TABLE payment INTO payment_part1 WITH amount > 100, payment_part2 WITH amount <= 100;",
				"DROP TABLE payment_part2;", "DROP COLUMN note FROM payment_part1;",
				"MERGE TABLE archive, payment_part1 INTO archive;",
				// DECOMPOSE: two CREATE, two INSERT, DROP of the source
				"DECOMPOSE TABLE contact INTO person(pid, pname), address(pid, city);",
				// PARTITION1: CREATE, INSERT ... WHERE, DELETE ... WHERE
				"PARTITION TABLE sale INTO bigsale WITH amount > 1000, sale WITH amount <= 1000;",
				"DROP COLUMN region FROM bigsale;"), smos);
		// a statement no translator takes is reported, and the run goes on
		assertTrue(result[1].contains("ERROR SqlToSmoTranslator - Unable to translate statement INSERT INTO note"));

		// the same SMOs, parsed by the 004_prism parser, evolve the base schema
		ApplicationParameters.loadApplicationParameters(new String[] { "--config", CONF });
		// Loads the smoshop schema from the database. Each SMO is then applied in the order it was
		// logged, and applySMO must return true for every one.
		Schema schema = PrismSchemaLoader.loadSchemaFromDB(true, "smoshop");
		for (String smo : smos)
			assertTrue(smo, schema.applySMO(SMOFactory.createSMOFromString(smo)));
		assertEquals("[nid, body, author]", schema.getTable("note").getColumns().toString());
		// The item columns follow from the SMO list: legacy is dropped, title becomes label, and
		// price is rebuilt through price_t and renamed back, giving [iid, label, price].
		assertEquals("[iid, label, price]", schema.getTable("item").getColumns().toString());
		assertNull(schema.getTable("junk"));
		assertNull(schema.getTable("oldlog"));
		// The JOIN folds orders into ordcust, which is why orders is expected to be gone on the
		// next line.
		assertEquals("[oid, custid, total, customer_name]", schema.getTable("ordcust").getColumns().toString());
		assertNull(schema.getTable("orders"));
		assertEquals("[eid, ename, did, dept_name]", schema.getTable("emp").getColumns().toString());
		assertNull(schema.getTable("dept"));
		// payment_part1 was merged into archive, and payment_part2 was dropped before that.
		assertNull(schema.getTable("payment_part1"));
		assertEquals("[pid, amount]", schema.getTable("archive").getColumns().toString());
		assertEquals("[pid, pname]", schema.getTable("person").getColumns().toString());
		assertEquals("[pid, city]", schema.getTable("address").getColumns().toString());
		assertNull(schema.getTable("contact"));
		assertEquals("[sid, amount]", schema.getTable("bigsale").getColumns().toString());
		// sale keeps region, because the DROP COLUMN applied only to bigsale.
		assertEquals("[sid, amount, region]", schema.getTable("sale").getColumns().toString());
	}

	/** Types keep their sizes (two numbers too) and enum/set values; without its DROP TABLE, DECOMPOSE works on a copy. */
	@Test
	public void typeSizesAndDecomposeWithoutDrop() throws Exception {
		// Written under target, relative to the working directory, and overwritten on each run.
		// Statements are one per line without semicolons.
		File file = new File("target/smo-sizes-evolution.sql");
		Files.write(file.toPath(), ("CREATE TABLE review (rid int(11), body varchar(255), price decimal(8,2))\n"
				+ "ALTER TABLE item ADD COLUMN cost decimal(8,2)\n"
				+ "CREATE TABLE flag (fid int(10), kind enum('open','closed'))\nALTER TABLE item ADD COLUMN tags set('new','used','gift')\n"
				+ "CREATE TABLE person (pid int(10), pname varchar(50))\nCREATE TABLE address (pid int(10), city varchar(50))\n"
				+ "INSERT INTO person (pid, pname) SELECT pid, pname FROM contact\n"
				+ "INSERT INTO address (pid, city) SELECT pid, city FROM contact\n").getBytes(StandardCharsets.UTF_8));
		// --evolutionFile replaces the sample file named by the config, while the database
		// settings still come from CONF.
		String[] result = run("--config", CONF, "--evolutionFile", file.getPath());
		assertEquals(result[1], "0", result[0]);
		assertTrue(result[1], result[1].contains("SMO: CREATE TABLE review(rid int(11), body varchar(255), price decimal(8,2));"));
		assertTrue(result[1].contains("SMO: ADD COLUMN cost decimal(8,2) INTO item;"));
		assertTrue(result[1].contains("SMO: CREATE TABLE flag(fid int(10), kind enum('open','closed'));"));
		assertTrue(result[1].contains("SMO: ADD COLUMN tags set('new','used','gift') INTO item;"));
		// No DROP TABLE contact follows the two INSERTs, so the translator copies contact first
		// and decomposes the copy, leaving contact itself in place.
		assertTrue(result[1].contains("SMO: COPY TABLE contact INTO contact_copy;"));
		assertTrue(result[1].contains("SMO: DECOMPOSE TABLE contact_copy INTO person(pid, pname), address(pid, city);"));
	}

	@Test
	public void statementThatDoesNotParseEndsTheRun() throws Exception {
		File bad = new File("target/smo-bad-evolution.sql");
		// The DROP TABLE parses but the ADD INDEX does not, and that failure stops the whole run.
		Files.write(bad.toPath(), "DROP TABLE junk\nALTER TABLE item ADD INDEX (iid)\n".getBytes(StandardCharsets.UTF_8));
		String[] result = run("--config", CONF, "--evolutionFile", bad.getPath());
		// Exit status 255 and no SMO line at all: the parse failure ends the run before the valid
		// DROP TABLE is translated.
		assertEquals(result[1], "255", result[0]);
		assertTrue(result[1].contains("An error occured during parsing the following statement, please check the syntax is correct\n"
				+ "ALTER TABLE item ADD INDEX (iid)\n"));
		assertTrue(!result[1].contains("SMO: "));
	}

	/** DECOMPOSE whose INSERTs come in the other order than the CREATEs and rename a column. */
	@Test
	public void decomposePairsEachInsertWithItsTableAndRenames() throws Exception {
		File file = new File("target/smo-decompose-evolution.sql");
		Files.write(file.toPath(), ("CREATE TABLE person (pid int(10), pname varchar(50))\nCREATE TABLE address (pid int(10), town varchar(50))\n"
				+ "INSERT INTO address (pid, town) SELECT pid, city FROM contact\n"
				+ "INSERT INTO person (pid, pname) SELECT pid, pname FROM contact\nDROP TABLE contact\n").getBytes(StandardCharsets.UTF_8));
		String[] result = run("--config", CONF, "--evolutionFile", file.getPath());
		assertEquals(result[1], "0", result[0]);
		// The DECOMPOSE lists the tables in INSERT order, address first. The address column is
		// produced as city from contact and then renamed to town.
		assertTrue(result[1], result[1].contains("SMO: DECOMPOSE TABLE contact INTO address(pid, city), person(pid, pname);"));
		assertTrue(result[1], result[1].contains("SMO: RENAME COLUMN city IN address TO town;"));
	}

	/** JOIN1 over aliases: a clashing column selected from one table stays in that table's copy. */
	@Test
	public void joinKeepsTheClashingColumnOfTheTableItIsSelectedFrom() throws Exception {
		File file = new File("target/smo-join-evolution.sql");
		Files.write(file.toPath(), ("CREATE TABLE ed (eid int(10), did int(10), dname varchar(50))\n"
				+ "INSERT INTO ed (eid, did, dname) SELECT e.eid, d.did, d.dname FROM emp e, dept d WHERE e.eid = d.did\n"
				+ "DROP TABLE emp\n").getBytes(StandardCharsets.UTF_8));
		String[] result = run("--config", CONF, "--evolutionFile", file.getPath());
		assertEquals(result[1], "0", result[0]);
		// did is selected as d.did, so the copy of emp loses its did while dept's did is kept.
		assertTrue(result[1], result[1].contains("SMO: DROP COLUMN did FROM emp;"));
		assertTrue(result[1], !result[1].contains("SMO: DROP COLUMN did FROM dept"));
	}

	/** An INSERT ... VALUES among the statements of several tables is not taken for a pattern. */
	@Test
	public void insertValuesAmongPatternStatementsDoesNotEndTheRun() throws Exception {
		File file = new File("target/smo-values-evolution.sql");
		Files.write(file.toPath(), ("CREATE TABLE bigsale (sid int(10), amount int(10))\n"
				+ "INSERT INTO bigsale (sid, amount) SELECT sid, amount FROM sale WHERE amount > 1000\n"
				+ "INSERT INTO bigsale VALUES (1, 5000)\nDELETE FROM sale WHERE amount > 1000\n").getBytes(StandardCharsets.UTF_8));
		String[] result = run("--config", CONF, "--evolutionFile", file.getPath());
		assertEquals(result[1], "0", result[0]);
		// The INSERT ... VALUES between the pattern's statements does not stop the partition
		// pattern from being recognized, and the run still exits with 0.
		assertTrue(result[1], result[1].contains("Partition pattern (type 1) recognized"));
	}
}
