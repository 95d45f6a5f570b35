/*
 * Tests MysqlLogQueryExtractor on general query logs. The first test runs main on a sample log,
 * which writes an INSERT script and a plain list of statements; it checks the list, then loads the
 * script into a live server and checks the stored rows. The other two tests write small logs to
 * temporary files and call extractQueryFromLog directly, checking which lines become queries and
 * how multi-line statements are joined.
 */
package edu.ucla.cs.dbevolution;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MysqlLogQueryExtractorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The \A delimiter matches only at the start of input, so next returns the whole stream; an
	 * empty stream has no token and gives "".
	 */
	private static String read(InputStream in) {
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the log to a fresh file in the rule's folder, which is deleted after each test.
	 */
	private Vector<Query> extract(String log) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), log.getBytes(StandardCharsets.UTF_8));
		return MysqlLogQueryExtractor.extractQueryFromLog(new FileReader(f));
	}

	/** The job: a MariaDB general log to an INSERT script, which loads into wikimediaevolution.queries. */
	@Test
	public void logOfMariaDbLoadsIntoQueriesTable() throws Exception {
		String log = new File("src/test/resources/cs/general.log").getPath();
		File out1 = tmp.newFile("out1.sql");
		File out2 = tmp.newFile("out2.sql");
		MysqlLogQueryExtractor.main(new String[] { log, out1.getPath(), out2.getPath() });

		// Statements are separated by a space, a newline and two spaces, and the file ends with
		// that same separator.
		assertEquals("CREATE DATABASE IF NOT EXISTS logdemo \n  SELECT DATABASE() \n  "
				+ "CREATE TABLE page (page_id int NOT NULL, page_title varchar(255), PRIMARY KEY (page_id)) \n  "
				+ "INSERT INTO page (page_id, page_title) VALUES (1, 'Main_Page'), (2, 'Help') \n  "
				+ "SELECT page_title FROM page WHERE page_id = 1 \n  SELECT count(*) FROM page \n  "
				+ "SELECT page_id FROM page WHERE page_title = \"Help\" \n  "
				+ "UPDATE page SET page_title = 'Help_desk' WHERE page_id = 2 \n  "
				+ "DELETE FROM page WHERE page_id = 2 \n  DROP TABLE page \n  ", read(out2));

		try (Connection c = DriverManager.getConnection(
				"jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true", "evolution", "evolution");
				Statement st = c.createStatement()) {
			// Creates the queries table from the classpath script before it is cleared and loaded.
			st.execute(read(getClass().getResourceAsStream("/queries.sql")));
			st.execute("DELETE FROM wikimediaevolution.queries");
			st.execute(read(out1));
			List<String> rows = new ArrayList<String>();
			ResultSet rs = st.executeQuery("SELECT query_text, comment, target_version FROM wikimediaevolution.queries");
			while (rs.next()) {
				// Trimmed cells are joined with |, so an empty comment shows as two adjacent bars.
				rows.add(rs.getString(1).trim() + "|" + rs.getString(2).trim() + "|" + rs.getInt(3));
			}
			// a double quote in a query is escaped inside the quoted value
			assertEquals(10, rows.size());
			// Row 6 keeps its double quotes after loading.
			assertEquals("SELECT page_id FROM page WHERE page_title = \"Help\"||25563", rows.get(6));
			assertEquals("INSERT INTO page (page_id, page_title) VALUES (1, 'Main_Page'), (2, 'Help')||25563", rows.get(3));
			// Only this SELECT carries a comment; every row checked has target version 25563.
			assertEquals("SELECT page_title FROM page WHERE page_id = 1|Article::view|25563", rows.get(4));
		}
	}

	@Test
	public void threeHeaderLinesAreSkipped() throws Exception {
		// There are four Query lines, but the first three lines are skipped as headers, so only
		// SELECT 4 remains; the Quit line is not a query.
		Vector<Query> q = extract("\t\t1 Query\tSELECT 1\n\t\t1 Query\tSELECT 2\n\t\t1 Query\tSELECT 3\n"
				+ "\t\t1 Query\tSELECT 4\n\t\t1 Quit\t\n");
		assertEquals(1, q.size());
		// Each stored query ends in two spaces and a newline.
		assertEquals("SELECT 4  \n", q.get(0).getQuerytext());
	}

	@Test
	public void onlyQueryLinesAreKeptAndContinuationsJoined() throws Exception {
		// After headers h1 to h3, the Connect and Init DB lines are dropped, and lines without a
		// tab-led command continue the statement before them.
		Vector<Query> q = extract("h1\nh2\nh3\n\t\t2 Connect\tu@localhost on  using TCP/IP\n"
				+ "\t\t2 Query\tSELECT a\nFROM t\n\t\t2 Init DB\tdb\n"
				+ "\t\t2 Query\tUPDATE t\nSET a = 1\n\t\t2 Query\tSET @b = 1,\n@c = 2\n\t\t2 Query\tSELECT 9\n");
		// a SET statement is skipped with its continuation, an UPDATE is kept; the end of the log
		// closes the last statement
		assertEquals(3, q.size());
		// The continuation FROM t is joined to SELECT a with a single space.
		assertEquals("SELECT a FROM t  \n", q.get(0).getQuerytext());
		assertEquals("UPDATE t SET a = 1  \n", q.get(1).getQuerytext());
		assertEquals("SELECT 9  \n", q.get(2).getQuerytext());
	}
}
