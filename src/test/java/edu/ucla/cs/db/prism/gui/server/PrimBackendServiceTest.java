/*
 * Calls PrimBackendServiceImpl's RPC methods the way the screens do, against a local
 * MySQL-protocol server that is loaded once per class with the metadata DDL and a sample dump in
 * database prismgui. Each test gets a fresh service whose thread-local request is a proxy
 * reporting a loopback remote address, plus a session key from startSession. Every later call
 * passes that key, after setState has stored a ClientState naming the database, schema, version 48
 * and whether integrity constraints are on. The tests edit operator sequences, check syntax and
 * information preservation, inspect inverses, rewrite stored queries and compare schemas,
 * asserting the exact strings and markup returned.
 */
package edu.ucla.cs.db.prism.gui.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.db.prism.backend.util.db.DBUtil;
import edu.ucla.cs.db.prism.gui.client.ClientOperatorSequence;
import edu.ucla.cs.db.prism.gui.client.ClientQueryRewriteResult;
import edu.ucla.cs.db.prism.gui.client.ClientSchema;
import edu.ucla.cs.db.prism.gui.client.ClientState;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workbench's RPC methods, called on PrimBackendServiceImpl as the screens call them, against
 * the sample metadata database prismdemo2 (schema wikipedia, version 48) on MariaDB at 127.0.0.1.
 */
public class PrimBackendServiceTest {

	/**
	 * The URL names no database: setup selects prismgui with USE, and each ClientState names it
	 * separately.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1/";
	private PrimBackendServiceImpl service;
	private String key;

	@BeforeClass
	public static void loadSampleDatabase() throws Exception {
		String dir = "004_prism/src/main/resources/metadb/";
		String ddl = new String(Files.readAllBytes(Paths.get(dir + "metadb.sql")), StandardCharsets.UTF_8);
		String sample = new String(Files.readAllBytes(Paths.get(dir + "wikipedia.sql")), StandardCharsets.UTF_8);
		// allowMultiQueries lets one execute run the whole script. The tables are dropped first so
		// that every run starts from the same sample rows, and the DDL and dump follow in the same
		// string.
		try (Connection c = DBUtil.connect(URL + "?allowMultiQueries=true", "", "evolution", "evolution");
				Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE IF NOT EXISTS prismgui; USE prismgui;\n"
					+ "DROP TABLE IF EXISTS SCHEMATA, TABLES, COLUMNS, TABLE_CONSTRAINTS, KEY_COLUMN_USAGE, SMOS, TEMPSMO,"
					+ " DEDS, DED_QUANTIFIERS, DED_PREDICATES, QUERY_PATTERN;\n" + ddl + sample);
		}
	}

	/** A servlet whose requests come from 127.0.0.1, with a new session. */
	@Before
	public void startSession() {
		// The proxy answers getRemoteAddr with the loopback address and returns null from every
		// other method it is asked for.
		final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
		// The instance initializer of this anonymous subclass installs a ThreadLocal holding the
		// fake request before any RPC method runs.
		service = new PrimBackendServiceImpl() {
			{
				perThreadRequest = new ThreadLocal<HttpServletRequest>();
				perThreadRequest.set(request);
			}
		};
		key = service.startSession();
	}

	/**
	 * ic turns on integrity-constraint support; the version is given as the string 48.
	 */
	private ClientState state(String password, boolean ic) {
		ClientState cs = new ClientState(URL, "evolution", password, "prismgui", "wikipedia");
		cs.setVersion("48");
		cs.setICSupport(ic);
		return cs;
	}

	@Test
	public void sessionAndState() throws Exception {
		assertTrue(key.startsWith("prism-state:"));
		// A key that startSession never issued is refused with an error string, not an exception.
		assertEquals("ERROR: cookie not known", service.setState("prism-state:unknown", state("evolution", false)));
		ClientState cs = state("evolution", false);
		assertEquals("ok", service.setState(key, cs));
		assertEquals(cs, service.getState(key));
		ClientSchema s = service.getCurrentSchema(key, 0);
		assertNull(s.error);
		assertTrue(s.toString(), s.toString().contains("<tname>page</tname>(<pcolumn_u>page_id"));
		// After closeSession the key no longer maps to any state.
		assertEquals("session closed", service.closeSession(key));
		assertNull(service.getState(key));
		// a session its client never closed is closed when the servlet is destroyed
		String left = service.startSession();
		service.setState(left, state("evolution", false));
		// The connection is taken from the session's backend through clientstates, so it can still
		// be checked after destroy.
		Connection conn = service.clientstates.get(left).be.conn;
		service.destroy();
		assertTrue(conn.isClosed());
	}

	@Test
	public void wrongPasswordShowsTheError() {
		// setState only stores the state, so the bad password shows up later, when the schema is
		// loaded, as an ERROR: string.
		assertEquals("ok", service.setState(key, state("wrong", false)));
		ClientSchema s = service.getCurrentSchema(key, 0);
		assertTrue(s.toString(), s.toString().startsWith("ERROR:"));
	}

	/**
	 * Removes newlines so a whole sequence compares as one line.
	 */
	private static String ops(ClientOperatorSequence seq) {
		return seq.toMetadataString().replace("\n", "");
	}

	@Test
	public void smoSequenceEditing() {
		service.setState(key, state("evolution", false));
		// applySMO returns the schema after the operator without recording it, and an operator on
		// a missing table gives null.
		assertTrue(service.applySMO(key, "RENAME TABLE page INTO article").toPopupString()
				.contains("<ptable_a><tname>article</tname>"));
		assertNull(service.applySMO(key, "DROP TABLE nosuch"));
		// A single operator spans the whole step, 48:0-49:0.
		assertEquals("48:0-49:0 RENAME TABLE page INTO article<br>", ops(service.addSMO(key, "RENAME TABLE page INTO article")));
		// Adding more operators splits the step into minor versions 48:0, 48:1 and 48:2, ending at
		// 49:0. The empty string is skipped, so three operators remain, not four.
		assertEquals("48:0-48:1 RENAME TABLE page INTO article<br>48:1-48:2 ADD COLUMN page_len int AS 0 INTO article<br>"
				+ "48:2-49:0 DROP COLUMN user_email FROM wiki_user<br>",
				ops(service.addMultipleSMO(key, new String[] { "ADD COLUMN page_len int AS 0 INTO article", "",
						"DROP COLUMN user_email FROM wiki_user" })));
		// an operator that does not apply is not added
		assertEquals(3, service.addSMO(key, "DROP TABLE nosuch").smos.size());
		// editSMO replaces the operator at index 1 in place, and all version numbers stay the
		// same.
		assertEquals("48:0-48:1 RENAME TABLE page INTO article<br>48:1-48:2 ADD COLUMN page_size2 int AS 0 INTO article<br>"
				+ "48:2-49:0 DROP COLUMN user_email FROM wiki_user<br>",
				ops(service.editSMO(key, 1, "ADD COLUMN page_size2 int AS 0 INTO article")));
		// removing the rename drops the operator on article that no longer applies
		assertEquals("48:0-49:0 DROP COLUMN user_email FROM wiki_user<br>", ops(service.removeSMO(key, 0)));
		// With the rename gone, page keeps its old name and user_email is still listed, under its
		// own tag.
		String schema = service.getCurrentSchema(key, 1).toPopupString();
		assertTrue(schema, schema.contains("<ptable_u><tname>page</tname>") && schema.contains("<pcolumn_r>user_email"));
	}

	@Test
	public void syntaxAndChecks() {
		service.setState(key, state("evolution", false));
		// Unknown tables and misspelled keywords give messages starting with a bold Error tag;
		// with 1 as the third argument, DROP TABLE page gives SYS ERROR instead.
		assertEquals("syntax ok", service.smoSyntaxCheck(key, "RENAME TABLE page INTO article", 0, false));
		assertTrue(service.smoSyntaxCheck(key, "RENAME TABLE nosuch INTO article", 0, false).startsWith("<b>Error:</b>"));
		assertTrue(service.smoSyntaxCheck(key, "RENAME TABEL page", 0, false).startsWith("<b>Error:</b>"));
		assertTrue(service.smoSyntaxCheck(key, "DROP TABLE page", 1, false).startsWith("SYS ERROR"));
		// Dropping a column draws a warning, a rename counts as information preserving, and
		// unparsable text gives null rather than a message.
		assertTrue(service.informationPreservation(key, "DROP COLUMN page_size FROM page", 0).startsWith("ATTENTION:"));
		assertEquals("information preserving", service.informationPreservation(key, "RENAME TABLE page INTO article", 0));
		assertNull(service.informationPreservation(key, "RENAME TABEL page", 0));
		assertEquals("no redundancy", service.checkRedundancy(key, "RENAME TABLE page INTO article"));
	}

	@Test
	public void inverses() {
		service.setState(key, state("evolution", false));
		service.addMultipleSMO(key, new String[] { "RENAME TABLE page INTO article", "DROP COLUMN user_email FROM wiki_user",
				"RENAME TABLE category INTO cat" });
		// after removing the last operator the current schema is again at the last target version
		service.removeSMO(key, 2);
		assertEquals("48:1-48:0 RENAME TABLE article INTO page<br>49:0-48:1 ADD COLUMN user_email varchar INTO wiki_user<br>",
				ops(service.getInverseSMOs(key)));
		// Version 48.1 of the inverse history still has article.
		assertTrue(service.getInverseSchemaByVersion(key, 48, 1).toString().contains("<tname>article</tname>"));
		// The final true argument checks against the inverse history, where at 48.1 article exists
		// and page does not.
		assertEquals("syntax ok", service.smoSyntaxCheckByVersion(key, "RENAME TABLE article INTO page", 48, 1, true));
		assertTrue(service.smoSyntaxCheckByVersion(key, "RENAME TABLE page INTO x", 48, 1, true).startsWith("<b>Error:</b>"));
		// Editing the inverse at 48.1 changes only that entry.
		assertEquals("48:1-48:0 RENAME TABLE article INTO page2<br>49:0-48:1 ADD COLUMN user_email varchar INTO wiki_user<br>",
				ops(service.editInverseSMO(key, "RENAME TABLE article INTO page2", 48, 1)));
		// an edited inverse that does not apply becomes a NOP
		assertTrue(ops(service.editInverseSMO(key, "DROP TABLE nosuch", 48, 1)).startsWith("48:1-48:0 NOP"));
	}

	@Test
	public void rewriteResults() {
		service.setState(key, state("evolution", false));
		service.addMultipleSMO(key, new String[] { "RENAME TABLE page INTO article", "ADD COLUMN page_len int AS 0 INTO article" });
		// r[1] holds the sample query on page, with a full success rate and an aliased rewriting.
		ClientQueryRewriteResult[] r = service.getRewriteResult(key);
		assertEquals(2, r.length);
		assertEquals("SELECT S0=p.page_title FROM page p;", r[1].inputqueries[0]);
		assertEquals(100.0, r[1].percentageSuccessRate(), 0);
		assertTrue(r[1].rewrittenqueries[0], r[1].rewrittenqueries[0].startsWith("SELECT x0.page_title"));
		// An empty error string, not null, signals success.
		assertEquals("", service.rewriteQuery(key, "SELECT S0=p.page_title FROM page p;").error);
	}

	@Test
	public void integrityConstraintSession() {
		ClientState cs = state("evolution", true);
		// With the complete history loaded, getExistingSchemaHistory below returns 21 versions.
		cs.setLoadcompletehistory(true);
		assertEquals("ok", service.setState(key, cs));
		assertTrue(service.getCurrentSchema(key, 0).toString().contains("<constraint>PRIMARY KEY page_pk (page_id)</constraint>"));
		// The constraint id comes back quoted in the stored form.
		assertEquals("48:0-49:0 ALTER TABLE revision DROP FOREIGN KEY \"rev_page_fk\"<br>",
				ops(service.addSMO(key, "ALTER TABLE revision DROP FOREIGN KEY rev_page_fk")));
		// The inverse re-adds the foreign key, going from 49:0 back to 48:0.
		assertTrue(ops(service.getInverseSMOs(key)).startsWith("49:0-48:0 ALTER TABLE revision ADD FOREIGN KEY \"rev_page_fk\""));
		assertEquals(21, service.getExistingSchemaHistory(key).size());
		service.addSMO(key, "RENAME TABLE page INTO article");
		// After the rename, version 48 no longer matches, and the message names the missing table.
		assertEquals("schema mismatch: table article is missing", service.compareExistingSchema(key, 48, true));
	}

	@Test
	public void unchangedIntegrityConstraintSchemaMatches() {
		assertEquals("ok", service.setState(key, state("evolution", true)));
		assertEquals("schema match", service.compareExistingSchema(key, 48, true));
	}

	@Test
	public void integrityConstraintEditWithATypoKeepsTheSequence() {
		assertEquals("ok", service.setState(key, state("evolution", true)));
		service.addSMO(key, "RENAME TABLE page INTO article");
		// With IC support on, a typo in the edited text leaves the sequence unchanged.
		assertEquals("48:0-49:0 RENAME TABLE page INTO article<br>", ops(service.editSMO(key, 0, "RENAME TABEL page INTO article")));
	}
}
