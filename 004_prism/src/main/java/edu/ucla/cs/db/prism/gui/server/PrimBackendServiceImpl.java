package edu.ucla.cs.db.prism.gui.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import edu.ucla.cs.db.prism.backend.BackendUtil;
import edu.ucla.cs.db.prism.backend.ICBackendUtil;
import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.rewrite.QueryRewriteResult;
import edu.ucla.cs.db.prism.backend.rewrite.QueryRewriteResultSet;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.SchemaMismatchException;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.util.Log4JHelper;
import edu.ucla.cs.db.prism.gui.client.ClientColumn;
import edu.ucla.cs.db.prism.gui.client.ClientOperator;
import edu.ucla.cs.db.prism.gui.client.ClientOperatorSequence;
import edu.ucla.cs.db.prism.gui.client.ClientQueryRewriteResult;
import edu.ucla.cs.db.prism.gui.client.ClientSchema;
import edu.ucla.cs.db.prism.gui.client.ClientState;
import edu.ucla.cs.db.prism.gui.client.ClientTable;
import edu.ucla.cs.db.prism.gui.client.PrimBackendService;
import edu.ucla.cs.db.prism.gui.client.SingleQueryRewriteResult;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The implementation of the RPC service defined in the files:
 * {@link edu.ucla.cs.db.prism.gui.client.PrimBackendService} The java servlet
 * that acts as the java interface between PRISM and google web toolkit. This
 * file implements the RPC service interface.
 * 
 */
public class PrimBackendServiceImpl extends RemoteServiceServlet implements
		PrimBackendService {

	/**
	 * generated serial id
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Hash map that keeps the state of every client. The client receives a
	 * session ID that is used within the cookies to identify the session.
	 */
	public HashMap<String, ServerSideClientState> clientstates = new HashMap<String, ServerSideClientState>() {
		@Override
		public synchronized ServerSideClientState get(Object k) {
			return super.get(k);
		}

		@Override
		public synchronized ServerSideClientState put(String k,
				ServerSideClientState v) {
			return super.put(k, v);
		}

		@Override
		public synchronized ServerSideClientState remove(Object k) {
			return super.remove(k);
		}

		@Override
		public synchronized boolean containsKey(Object k) {
			return super.containsKey(k);
		}
	};

	static Logger logger = Logger.getLogger(PrimBackendServiceImpl.class);

	public PrimBackendServiceImpl() {
		Log4JHelper.log4JSetup(logger, Level.DEBUG);
	}

	/**
	 * For testing only
	 */
	public String myMethod(String text) {
		return DBLoader.getFirstSchemaString();
	}

	/**
	 * Returns a list of all SMOs that have already been executed. Note: There
	 * is one sequence of past SMOs for a client. However there can be multiple
	 * DB schemas that are now at the end of this SMO sequence ({@link ICSchemaHistory}
	 * )
	 * 
	 * @param cookiekey
	 *            the session id of the client.
	 * @return the sequence of all SMOs that have been executed successfully
	 *         since the database was initialized for this session.
	 */
	@Override
	public ClientOperatorSequence getCurrentSMOs(String cookiekey) {
		BackendUtil b = clientstates.get(cookiekey).be;
		if (b == null) {
			return null;
		} else {
			SMOSequence ssh = b.getCurrentSMOs();
			if (b instanceof ICBackendUtil) {
				return SMOSequenceConversion( (SMOSequence) ssh);
			} else {
				return SMOSequenceConversion(ssh);
			}
		}
	}

	/**
	 * Converts internal data structure that keeps a list of IC MOs to a
	 * Java/Wrapper object that can be passed from the PRISM Server to the PRISM
	 * Client
	 * 
	 * @param ssh
	 *            list of internal IC MO objects
	 * @return list of JavaWrapper objects for MOs
	 */
	private ClientOperatorSequence SMOSequenceConversion(SMOSequence ssh) {
		Vector<ClientOperator> smos = new Vector<ClientOperator>();
		if (ssh instanceof ICMOSMOSequence) {
			Vector<MOImpl> tmp = ((ICMOSMOSequence) ssh).getMos();
			if (!tmp.isEmpty()) {
				for (int j = 0; j < tmp.size(); j++) {
					smos.add(new ClientOperator(tmp.get(j).getSourceMajor(),
							tmp.get(j).getSourceMinor(), tmp.get(j)
									.getTargetMajor(), tmp.get(j)
									.getTargetMinor(), tmp.get(j).toString(),
							tmp.get(j).isComplete()));
				}

				ClientOperatorSequence clss = new ClientOperatorSequence(smos
						.firstElement().getMajorSourceVersion(), smos
						.firstElement().getMinorSourceVersion(), smos
						.lastElement().getMajorTargetVersion(), smos
						.lastElement().getMinorTargetVersion());
				clss.smos = smos;
				return clss;
			}

		} else {
			Vector<SMOImpl> tmp = (Vector) ssh.smos;
			if (!tmp.isEmpty()) {
				for (int j = 0; j < tmp.size(); j++) {
					smos.add(new ClientOperator(tmp.get(j).getSourceMajor(),
							tmp.get(j).getSourceMinor(),
							tmp.get(j).getTargetMajor(), tmp.get(j)
									.getTargetMinor(), tmp.get(j).toString(),
							tmp.get(j).isComplete()));
				}
				ClientOperatorSequence clss = new ClientOperatorSequence(smos
						.firstElement().getMajorSourceVersion(), smos
						.firstElement().getMinorSourceVersion(), smos
						.lastElement().getMajorTargetVersion(), smos
						.lastElement().getMinorTargetVersion());
				clss.smos = smos;
				return clss;
			}
		}
		return null;
	}

	/**
	 * Converts a internal object that keeps all the structural information of a
	 * databases schema to a Java/Wrapper object that can be passed from the
	 * PRISM Server to the PRISM Client.
	 * 
	 * @param backSchema
	 *            the PRISM backend data structure of the schema
	 * @param old
	 *            the old previous schema. A schema always evolves from an older
	 *            version. The difference of the current schema and the old
	 *            schema is used in the GUI to display among other things added,
	 *            modified and renamed components
	 * @return the schema in the format compatible to PRISMs frontend
	 */
	private ClientSchema schemaConversion(Schema backSchema, Schema old) {

		// for integrity constraints
		if (backSchema instanceof ICSchema && old instanceof ICSchema) {
			return ICschemaConversion((ICSchema) backSchema, (ICSchema) old);
		}

		if (old != null && backSchema != null) {
			Schema oldBackendSchema = (Schema) old.clone();
			ClientSchema cs = null;

			// TODO check why tstart and tend are not valid!
			if (backSchema.tstart != null && backSchema.tend != null) {
				cs = new ClientSchema(backSchema.getSchemaName(),
						backSchema.versionID, backSchema.minorVersionID,
						backSchema.tstart.toString(),
						backSchema.tend.toString());
			} else {
				cs = new ClientSchema(backSchema.getSchemaName(),
						backSchema.versionID, backSchema.minorVersionID,
						"1970-01-01 01:01:01", "1970-01-01 01:01:01");
			}
			ClientTable ct = null;

			Iterator tit = backSchema.getTables().iterator();
			while (tit.hasNext()) {
				Table curTab = (Table) tit.next();

				// creating a new table in the Client format
				String mod = "u";

				Table oldTab = oldBackendSchema.getTable(curTab.getTableName());

				if (oldTab == null) { // table is newly created
					mod = "a";
				} else {
					oldBackendSchema.getTables().remove(oldTab);
				}
				ct = new ClientTable(curTab.getTableName());

				// for the table, do we have columns?
				Iterator<String> colit = curTab.getColumns().iterator();
				Iterator<String> typesit = curTab.getColTypes().iterator();
				while (colit.hasNext() && typesit.hasNext()) {
					String colName = colit.next();
					String colType = typesit.next();
					String colMod = null;

					if (oldTab == null) { // it's a newly created table, so this
											// column must be added
						colMod = "a";
					} else {
						String cc = oldTab.getColType(colName);
						oldTab.removeColumn(colName);
						if (cc == null) { // the column to consider is new
							colMod = "a";
						} else if (cc.equals(colType)) { // type not changed
							colMod = "u";
						} else
							colMod = "a";
					}
					ct.addColumn(new ClientColumn(colName, colType), colMod);

				}
				// columns left in the old table have been removed
				if (oldTab != null) {
					colit = oldTab.getColumns().iterator();
					typesit = oldTab.getColTypes().iterator();
					while (colit.hasNext() && typesit.hasNext()) {
						String colName = colit.next();
						String colType = typesit.next();
						String colMod = "u";

						colMod = "r";
						ct.addColumn(new ClientColumn(colName, colType), colMod);
					}
				}

				cs.addTable(ct, mod);
			}
			// in old but not in newSchema, add as removed table
			if (!oldBackendSchema.getTables().isEmpty()) {
				Iterator<Table> oldit = oldBackendSchema.getTables().iterator();
				Table t;
				while (oldit.hasNext()) {
					t = (Table) oldit.next();
					ct = new ClientTable(t.getTableName());
					Iterator<String> colit = t.getColumns().iterator();
					Iterator<String> typesit = t.getColTypes().iterator();
					while (colit.hasNext()) {
						String colName = colit.next();
						String colType = typesit.next();
						String colMod = "u";

						colMod = "r";
						ct.addColumn(new ClientColumn(colName, colType), colMod);
					}
					cs.addTable(ct, "r");
				}
				return cs;

			} else {
				return cs;
			}
		}
		else
			return null;
	}

	/**
	 * Convert an IC schema
	 * 
	 * @param backSchema
	 * @param old
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private ClientSchema ICschemaConversion(ICSchema backSchema, ICSchema old) {
		ICSchema oldBackendSchema = (ICSchema) old.clone();

		if (backSchema == null) {
			return null;
		}

		String tstart = backSchema.tstart != null ? backSchema.tstart.toString() : "1970-01-01 01:01:01";
		String tend = backSchema.tend != null ? backSchema.tend.toString() : "1970-01-01 01:01:01";
		ClientSchema cs = new ClientSchema(backSchema.getSchemaName(),
				backSchema.versionID, backSchema.minorVersionID, tstart, tend);
		ClientTable ct = null;

		Iterator<ICTable> tit = backSchema.ictables.iterator();
		while (tit.hasNext()) {
			ICTable curTab = (ICTable) tit.next();

			// creating a new table in the Client format
			String mod = "u";

			ICTable oldTab = oldBackendSchema.getTable(curTab.getTableName());

			if (oldTab == null) { // table is newly created
				mod = "a";
			} else {
				oldBackendSchema.ictables.remove(oldTab);
			}
			ct = new ClientTable(curTab.getTableName());

			// for the table, do we have columns?
			Iterator<String> colit = curTab.getColumns().iterator();
			Iterator<String> typesit = curTab.getColTypes().iterator();
			while (colit.hasNext() && typesit.hasNext()) {
				String colName = colit.next();
				String colType = typesit.next();
				String colMod = null;

				if (oldTab == null) { // it's a newly created table, so this
										// column must be added
					colMod = "a";
				} else {
					String cc = ((ICTable) oldTab).getColType(colName);
					oldTab.removeColumn(colName);

				if (cc == null) { // the column to consider is new
						colMod = "a";
					} else if (cc.equals(colType)) { // type not changed
						colMod = "u";
					} else
						colMod = "a";
				}
				ct.addColumn(new ClientColumn(colName, colType), colMod);

			}
			// columns left in the old table have been removed

			if (oldTab != null) {
				colit = oldTab.getColumns().iterator();
				typesit = oldTab.getColTypes().iterator();
				while (colit.hasNext() && typesit.hasNext()) {
					String colName = colit.next();
					String colType = typesit.next();
					String colMod = "r";

					ct.addColumn(new ClientColumn(colName, colType), colMod);
				}
			}

			// add constraints
			ct.addConstraints(((ICTable) curTab)
					.getConstraintsAsStringVector());

			cs.addTable(ct, mod);
		}
		// in old but not in newSchema, add as removed table
		if (!oldBackendSchema.getTables().isEmpty()) {
			Iterator<Table> oldit = oldBackendSchema.getTables().iterator();
			Table t;
			while (oldit.hasNext()) {
				t = (Table) oldit.next();
				ct = new ClientTable(t.getTableName());
				Iterator<String> colit = t.getColumns().iterator();
				Iterator<String> typesit = t.getColTypes().iterator();
				while (colit.hasNext()) {
					String colName = colit.next();
					String colType = typesit.next();
					String colMod = "u";

					colMod = "r";
					ct.addColumn(new ClientColumn(colName, colType), colMod);
				}
				cs.addTable(ct, "r");
			}
			return cs;
		} else {
			return cs;
		}
	}

	/**
	 * Adds a new SMO to the sequence of the session
	 * 
	 * @param tempc
	 *            session id of the user
	 * @param smotext
	 *            the content/text of the smo
	 * @return the resulting mo sequence
	 */
	public ClientOperatorSequence addSMO(String tempc, String smotext) {
		BackendUtil b = clientstates.get(tempc).be;
		logger.info(clientstates.get(tempc).ip + "SMO issued:" + smotext
				+ "\n");
		if (b instanceof ICBackendUtil) {
			return SMOSequenceConversion(((ICBackendUtil) b)
					.addNewSMO(smotext));
		} else {
			return SMOSequenceConversion(b.addNewSMO(smotext));
		}
	}

	/**
	 * Adds several new SMOs to the sequence of the session
	 * 
	 * @param tempc
	 *            session id of the user
	 * @param smotext
	 *            the contents/texts of the smos
	 * @return the resulting mo sequence
	 */
	public ClientOperatorSequence addMultipleSMO(String tempc, String[] smotext) {
		logger.info(clientstates.get(tempc).ip + "SMO issued:" + smotext
				+ "\n");
		BackendUtil b = clientstates.get(tempc).be;
		if (b instanceof ICBackendUtil) {
			return SMOSequenceConversion(((ICBackendUtil) b)
					.addMultipleNewSMO(smotext));
		} else {
			return SMOSequenceConversion(b.addMultipleNewSMO(smotext));
		}
	}

	/**
	 * No longer supported, always returns null.
	 */
	@Deprecated
	@Override
	public ClientSchema getSchemaByVersion(String dburltb, String usertb,
			String metaSchemaName, String schemaName,
			int version, int minor) {
		ClientSchema schema = null;
		return schema;
	}

	/**
	 * Verify whether the SMO text is valid
	 * 
	 * @param smotext
	 *            the text/content of the smo to be tested
	 * @param schemaIndex
	 *            the last version of the database (this is was was requested
	 *            from the client and is thereby not verified again. It is
	 *            simply passed on to the backend)
	 * @return the result of the backend's syntax check
	 */
	@Override
	public String smoSyntaxCheck(String key, String smotext, int schemaIndex,
			boolean isInverse) {
		BackendUtil b = clientstates.get(key).be;
		if (b instanceof ICBackendUtil) {
			return ((ICBackendUtil) b).testSMOSyntax(smotext, schemaIndex,
					isInverse);
		} else {
			return b.testSMOSyntax(smotext, schemaIndex, isInverse);
		}
	}

	/**
	 * Verify whether the SMO by version is valid
	 * 
	 * @param smotext
	 *            the text/content of the smo to be tested
	 * @param major
	 *            major version of the database
	 * @param minor
	 *            minor version of the database
	 * @return the result of the backend's syntax check, or an error message
	 *         if the schema could not be handled
	 */
	@Override
	public String smoSyntaxCheckByVersion(String key, String smotext,
			int major, int minor, boolean isinverse) {
		BackendUtil b = clientstates.get(key).be;
		try {
			return b.testSMOSyntax(smotext, major, minor, isinverse);
		} catch (SchemaErrorException e) {
			e.printStackTrace();
			return "Schema Management exception, check server logs for details.";
		}
	}

	/**
	 * Execute an SMO by calling the backend.
	 * 
	 * @param cookiekey
	 *            user id
	 * @param smotext
	 *            the content/text of the smo that is supposed to be executed
	 * @return The schema after the execution. If the smo was valid, the result
	 *         will show the before mentioned added, modified, and renamed
	 *         schema components
	 */
	@Override
	public ClientSchema applySMO(String cookiekey, String smotext) {
		ServerSideClientState temp = clientstates.get(cookiekey);

		if (temp.be instanceof ICBackendUtil) {
			return schemaConversion(((ICBackendUtil) temp.be).applyMO(smotext),
					temp.be.startingSchema);
		} else {
			return schemaConversion(temp.be.applyMO(smotext), temp.be.startingSchema);
		}
	}

	@Override
	public String informationPreservation(String cookiekey, String smotext,
			int schemaIndex) {
		BackendUtil b = clientstates.get(cookiekey).be;
		return b.informationPreservation(smotext);
	}

	@Override
	public String checkRedundancy(String cookiekey, String smotext) {
		BackendUtil b = clientstates.get(cookiekey).be;
		return b.checkRedundancy(smotext);
	}

	/**
	 * Generate a new session. First random cookie is generated and returned
	 * back to the client, then a new instance of ServerSideClientState is made
	 * for that particular cookie
	 * 
	 * @return a string the client associates with the session created in the
	 *         hashmap clientstates
	 */
	@Override
	public String startSession() {
		Random random = new SecureRandom();
		int cookiecode = random.nextInt();
		String key = "prism-state:" + cookiecode;
		HttpServletRequest request = getThreadLocalRequest();
		ServerSideClientState sscs = new ServerSideClientState(
				request.getRemoteAddr());
		clientstates.put(key, sscs);
		logger.info("New Session with IP:" + request.getRemoteAddr());
		return key;
	}

	/**
	 * Set the session id for the curring client
	 * 
	 * @param key
	 *            the cookie id
	 * @param ClientState
	 *            the session details of the client
	 * @return the return code
	 */
	@Override
	public String setState(String key, ClientState cs) {
		if (!clientstates.containsKey(key)) {
			return "ERROR: cookie not known";
		} else {
			clientstates.get(key).setClientState(cs, cs.getICSupport());
			return "ok";
		}
	}

	/**
	 * Return a history of all available schema versions
	 * 
	 * @param cookie
	 *            session id of the user
	 * @return An array/vector of all the existing schemas in a form understood
	 *         by the PRISM backend
	 */
	public Vector<ClientSchema> getExistingSchemaHistory(String cookie) {
		Vector<ClientSchema> output = new Vector<ClientSchema>();
		if (clientstates.get(cookie) != null) {
			Vector<ICSchema> vec = ((ICSchemaHistory) ((ICBackendUtil) clientstates
					.get(cookie).be).sh).schemas;
			for (Schema v : vec) {
				output.add(schemaConversion(v, v));
			}
			return output;
		} else {
			// null returned: session expired
			return null;
		}
	}

	/**
	 * Compare an existing schema with the specified version number to the
	 * current one
	 * 
	 * @param cookie
	 *            session id of the user
	 * @param maj1
	 *            major version number of the database schema to compare
	 * @return "schema match" iff the schema is a match, otherwise "schema
	 *         mismatch". Returns null if no such session exists
	 */
	public String compareExistingSchema(String cookie, int maj1,
			boolean checktype) {
		if (clientstates.get(cookie) != null) {
			ICBackendUtil b = ((ICBackendUtil) clientstates.get(cookie).be);
			try {
				if (!b.compareSchemaInHistory(b.getCurrentSchema(), maj1, 0,
						checktype)) {
					return "schema mismatch";
				}
			} catch (SchemaMismatchException e) {
				return "schema mismatch: " + e.getMessage();
			}
		} else {
			// null returned: session expired
			return null;
		}
		return "schema match";
	}

	/**
	 * Get the state of the session for a specific user
	 * 
	 * @param cookie
	 *            session id of the user
	 * @return The session state of a client. Returns null if no such session
	 */
	@Override
	public ClientState getState(String cookie) {
		if (clientstates.get(cookie) != null) {
			return clientstates.get(cookie).cs;
		} else {
			// null returned: session expired
			return null;
		}
	}

	/**
	 * Closes the Session
	 * 
	 * @param cookie
	 *            session id of the user
	 * @return session closed
	 */
	@Override
	public String closeSession(String cookie) {
		try {
			clientstates.get(cookie).be.conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		clientstates.remove(cookie);
		HttpServletRequest request = getThreadLocalRequest();
		logger.info("session closed IP:" + request.getRemoteAddr());
		return "session closed";
	}

	/**
	 * Closes the database connections of the sessions still open when the servlet is taken out
	 * of service, such as those of clients that left without calling closeSession.
	 */
	@Override
	public void destroy() {
		for (ServerSideClientState sscs : clientstates.values()) {
			try {
				if (sscs.be != null && sscs.be.conn != null)
					sscs.be.conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		clientstates.clear();
		super.destroy();
	}

	/**
	 * Deletes a mo in the sequence of mos. That essentially means a new
	 * sequence of mos will be created.
	 * 
	 * @param cookiekey
	 *            session id of the user
	 * @param index
	 *            of the mo to be deleted
	 * @return the new remaining mo sequence
	 */
	@Override
	public ClientOperatorSequence removeSMO(String cookiekey, int index) {
		BackendUtil b = clientstates.get(cookiekey).be;
		return SMOSequenceConversion(b.removeSMO(index));
	}

	/**
	 * Retrieves the history for GUI format of mos can be directly displayed
	 * 
	 * @param cookiekey
	 *            session id of the user
	 * @return the sequence of inverse mos for the executed mos by the user
	 */
	@Override
	public ClientOperatorSequence getInverseSMOs(String cookiekey) {
		BackendUtil b = clientstates.get(cookiekey).be;
		if (b instanceof ICBackendUtil) {
			SMOSequence ssh = (SMOSequence) ((ICBackendUtil) b)
					.getInverseSMOs();
			return SMOSequenceConversion(ssh);
		} else {
			return SMOSequenceConversion(b.getInverseSMOs());
		}
	}

	/**
	 * Load the list of all query rewriting obtained against the schemas
	 * available in sequence.
	 * 
	 * @param cookiekey
	 * @return the result for the stored queries against the database version
	 *         available.
	 */
	public ClientQueryRewriteResult[] getRewriteResult(String cookiekey) {
		BackendUtil b = clientstates.get(cookiekey).be;
		if (b instanceof ICBackendUtil) {
			QueryRewriteResultSet queryResults = ((ICBackendUtil) b)
					.getQueryResults(b.schemaName);
			return queryRewriteResultConversion(queryResults);
		} else {
			QueryRewriteResultSet queryResults = b.getQueryResults(b.schemaName);
			return queryRewriteResultConversion(queryResults);
		}
	}

	public SingleQueryRewriteResult rewriteQuery(String cookiekey, String query) {
		BackendUtil b = clientstates.get(cookiekey).be;
		if (b instanceof ICBackendUtil) {
			return ((ICBackendUtil) b).rewriteQuery(query, b.schemaName);
		} else {
			return b.
					rewriteQuery(query, b.schemaName);
		}
	}

	/**
	 * Converts the data structure to the format accepted by the GUI
	 * 
	 * @param queryResults
	 * @return
	 */
	private ClientQueryRewriteResult[] queryRewriteResultConversion(
			QueryRewriteResultSet queryResults) {
		Vector<QueryRewriteResult> qrr = queryResults.results;
		ClientQueryRewriteResult[] r = new ClientQueryRewriteResult[qrr.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = new ClientQueryRewriteResult(qrr.elementAt(i).inputqueries,
					qrr.elementAt(i).rewrittenqueries,
					qrr.elementAt(i).results);
		}
		return r;
	}

	/**
	 * TODO figure out what it should do if no views are maintained
	 * 
	 * @param cookiekey
	 *            User identified
	 * @return array of strings with information
	 */
	public String[] getViews(String cookiekey) {
		BackendUtil b = clientstates.get(cookiekey).be;
		return b.getViews();
	}


	/**
	 * Returns a list of data mappings for the current sequence of mos
	 * 
	 * @param cookiekey
	 *            User identified
	 * @return array of strings with information
	 */
	public String[] getDM(String cookiekey) {
		BackendUtil b = clientstates.get(cookiekey).be;
		return b.getDM();
	}

	/**
	 * Executes and edit MO by putting a new edited smo text, to the location of
	 * the given index
	 * 
	 * @param cookiekey
	 *            session id of the user
	 * @param index
	 *            of the mo to be edited
	 * @return the new mo sequence
	 */
	@Override
	public ClientOperatorSequence editSMO(String cookiekey, int index,
			String smoText) {
		BackendUtil b = clientstates.get(cookiekey).be;
		return SMOSequenceConversion(b.editSMO(smoText, index));
	}

	/**
	 * Edit the current inverse MO*
	 * 
	 * @param cookiekey
	 * @param editedText
	 * @param maj
	 * @param minor
	 * @return
	 */
	public ClientOperatorSequence editInverseSMO(String cookiekey,
			String editedText, int maj, int minor) {
		BackendUtil b = clientstates.get(cookiekey).be;
		return SMOSequenceConversion(b.editInverseSMO(editedText, maj, minor));
	}

	/**
	 * Pulls the current schema from the backend. If the session has an error,
	 * a schema carrying that error is returned.
	 * 
	 * @param cookie
	 * @param schemaIndex
	 */
	@SuppressWarnings("unchecked")
	public ClientSchema getCurrentSchema(String cookie, int schemaIndex) {
		if (clientstates.get(cookie).cs.error!=null){
			ClientSchema s = new ClientSchema();
			s.error=clientstates.get(cookie).cs.error;
			return s;
		}
		BackendUtil b = clientstates.get(cookie).be;
		if (b == null) {
			return null;
		} else {
			if (b instanceof ICBackendUtil) {
				return schemaConversion(
						((ICBackendUtil) b).getForwardSchema(schemaIndex),
						((ICBackendUtil) b).startingSchema);
			} else {
				return schemaConversion(b.getForwardSchema(schemaIndex),
						b.startingSchema);
			}

		}
	}

	/**
	 * Pulls the inverse schema from the backend.
	 * 
	 * @param cookie
	 * @param schemaIndex
	 */
	@SuppressWarnings("unchecked")
	public ClientSchema getInverseSchema(String cookie, int schemaIndex) {
		BackendUtil b = clientstates.get(cookie).be;
		if (b instanceof ICBackendUtil) {
			return schemaConversion(((ICBackendUtil) b)
					.getInverseSchema(schemaIndex), ((ICBackendUtil) b).startingSchema);
		} else {
			// b is still normal BackendUtil
			return schemaConversion(b.getInverseSchema(schemaIndex),
					b.startingSchema);
		}
	}

	/**
	 * Pulls the inverse schema from the backend based on the specifided version
	 * 
	 * @param cookie
	 * @param major
	 * @param minor
	 */
	@SuppressWarnings("unchecked")
	public ClientSchema getInverseSchemaByVersion(String cookie, int major,
			int minor) {
		BackendUtil b = clientstates.get(cookie).be;
		if (b instanceof ICBackendUtil) {
			return schemaConversion(((ICBackendUtil) b)
					.getInverseSchemaByVersion(major, minor), ((ICBackendUtil) b).startingSchema);
		} else {
			return schemaConversion(b.getInverseSchemaByVersion(major, minor),
					b.startingSchema);
		}
	}

	/**
	 * Gets the DEDs from the backend and turns them into strings
	 * 
	 * @param cookiekey
	 * @param inverse
	 *            whether or not inverse SMOs are requested
	 * @return
	 */
	public String getDEDs(String cookiekey, boolean inverse) {

		BackendUtil b = clientstates.get(cookiekey).be;
		if (b instanceof ICBackendUtil) {
			return ((ICBackendUtil) b).getDEDs(inverse);
		} else {
			return b.getDEDs(inverse);
		}
	}

}
