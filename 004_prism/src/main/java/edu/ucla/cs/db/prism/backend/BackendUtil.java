package edu.ucla.cs.db.prism.backend;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.MOFactory;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.marsManage.CodiGen;
import edu.ucla.cs.db.prism.backend.rewrite.PrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.rewrite.QueryRewriteResult;
import edu.ucla.cs.db.prism.backend.rewrite.QueryRewriteResultSet;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistoryLoader;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;
import edu.ucla.cs.db.prism.gui.client.SingleQueryRewriteResult;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * The back end of one workbench session (without integrity constraints, see
 * {@link ICBackendUtil}): loads the schema history, the SMO history and the
 * query workload of a schema from the metadata database, keeps the sequence of
 * operators the user designs (forward) with their inverses, the schemas they
 * lead to, and answers the checks and rewritings the screens ask for.
 */
public class BackendUtil {

	public String userip;
	public Timestamp timestamp;
	public String dburltb;
	public String usertb;
	public String passwordtb;
	public String schemaName;
	public String metaSchemaName;
	/**
	 * Opened by the full constructor. The no-argument constructor leaves it and all other state
	 * null.
	 */
	public Connection conn;

	/** the stored schema history */
	public SchemaHistory sh;
	public int userStartingVersion;
	public Schema startingSchema;
	public Schema currentSchema;
	public SchemaHistory currentFwdSchemaHistory;
	public SchemaHistory currentInverseSchemaHistory;
	/** the stored SMO history */
	public SMOSequenceHistory smosh;
	/** the operators designed in this session, and their inverses (inverse i undoes operator i) */
	public SMOSequence newsmos;
	/**
	 * Null until getInverseSMOs first builds it. Methods that touch inverses call getInverseSMOs
	 * first.
	 */
	public SMOSequence inverses;
	/** copies of newsmos and inverses as of the last computation of the query results */
	public SMOSequence cachedNewsmos;
	public SMOSequence cachedInverses;
	/** when set, query results are not computed again for unchanged sequences */
	public boolean hideComputation = true;
	public String cachedFwdDeds;
	public String cachedBkwdDeds;
	public QueryLoader queryLoader;
	public String[] inputqueries;
	public QueryRewriteResultSet queryres;

	public BackendUtil() {
	}

	/**
	 * Opens the session on schema schemaName of the metadata database
	 * metaSchemaName; version is a major version, "first" or "last".
	 */
	public BackendUtil(String dburltb, String usertb, String passwordtb,
			String schemaName, String version, String metaSchemaName,
			String userIp) {
		userip = userIp;
		timestamp = new Timestamp(System.currentTimeMillis());
		try {
			// A failure here is only printed. Without a driver the connect below fails and the
			// constructor throws.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.dburltb = dburltb;
		this.usertb = usertb;
		this.passwordtb = passwordtb;
		this.schemaName = schemaName;
		this.metaSchemaName = metaSchemaName;
		conn = DBUtil.connect(dburltb, metaSchemaName, usertb, passwordtb);
		// Fails early rather than handing a null connection to the loaders below.
		if (conn == null)
			throw new IllegalStateException("cannot connect to " + dburltb + metaSchemaName + " as " + usertb);

		sh = new SchemaHistoryLoader(conn, schemaName).loadSchemaHistoryFromDB(true);
		// Any value other than "first" or "last" must be an integer, else parseInt throws
		// NumberFormatException.
		if (version.equals("first")) {
			userStartingVersion = sh.getOldestMajorVersion().versionID;
		} else if (version.equals("last")) {
			userStartingVersion = sh.getMostRecent().versionID;
		} else {
			userStartingVersion = Integer.parseInt(version);
		}
		// Always minor version 0 of the chosen major version.
		startingSchema = sh.getSchemaByVersion(userStartingVersion, 0);
		if (startingSchema == null)
			throw new IllegalStateException("no version " + userStartingVersion + ".0 of schema " + schemaName);
		currentSchema = startingSchema;
		currentFwdSchemaHistory = new SchemaHistory();
		// Index 0 of the forward history is the starting schema, as getForwardSchema expects.
		currentFwdSchemaHistory.addSchema(startingSchema);
		currentInverseSchemaHistory = new SchemaHistory();

		smosh = new SMOSequenceHistoryLoader(conn, schemaName).loadSMOSequenceHistoryFromDB(false);
		newsmos = new SMOSequence();
		queryLoader = new QueryLoader(conn, schemaName, metaSchemaName);
		// The workload is the set of queries written against the starting version.
		inputqueries = queryLoader.loadQueryTemplatesFromDB(userStartingVersion);
		queryres = new QueryRewriteResultSet(inputqueries);
	}

	/**
	 * The schemas the inverses lead to, from the current schema back.
	 */
	protected void recomputeInverseSchemaHistory() {
		// Built on a copy, so the current schema is not handed to the generation.
		currentInverseSchemaHistory = getInverseSMOs().generateSchemaHistory(getCurrentSchema().clone(), true);
	}

	/**
	 * The schemas the forward operators lead to, from the starting schema on.
	 */
	protected void recomputeForwardSchemaHistory() {
		currentFwdSchemaHistory = newsmos.generateSchemaHistory(startingSchema, false);
	}

	/**
	 * Operator i goes from minor version i to minor version i+1 of the major
	 * version where the first one starts; the last one goes to the next major
	 * version, which is then the version of the current schema.
	 */
	protected void reassignFwdVersions() {
		// Example: the first operator starts at 3.0 and n = 3. The operators become 3.0->3.1,
		// 3.1->3.2 and 3.2->4.0, and the current schema becomes 4.0.
		int n = newsmos.size();
		if (n == 0)
			return;
		if (currentSchema != null) {
			currentSchema.versionID = newsmos.get(0).getSourceMajor() + 1;
			currentSchema.minorVersionID = 0;
		}
		int major = newsmos.get(0).getSourceMajor();
		int minor = newsmos.get(0).getSourceMinor();
		for (int i = 0; i < n; i++) {
			MOImpl smo = newsmos.get(i);
			smo.setSourceMajor(major);
			smo.setSourceMinor(minor + i);
			smo.setTargetMajor(i == n - 1 ? major + 1 : major);
			smo.setTargetMinor(i == n - 1 ? 0 : minor + i + 1);
		}
	}

	/**
	 * Inverse i goes from the target version of operator i back to its source
	 * version.
	 */
	protected void reassignInverseVersions() {
		if (inverses == null)
			return;
		// Bounded by both sizes. Inverses past the last forward operator keep their versions.
		for (int i = 0; i < inverses.size() && i < newsmos.size(); i++) {
			MOImpl fwd = newsmos.get(i);
			MOImpl inv = inverses.get(i);
			inv.setSourceMajor(fwd.getTargetMajor());
			inv.setSourceMinor(fwd.getTargetMinor());
			inv.setTargetMajor(fwd.getSourceMajor());
			inv.setTargetMinor(fwd.getSourceMinor());
		}
	}

	/**
	 * Sets the versions of a new operator: it follows the last designed
	 * operator (which then ends in a minor version), or else the last stored
	 * one, or else starts at the current schema; it ends in the next major
	 * version.
	 */
	protected void setVersion(MOImpl smo) {
		// Example: the last designed operator goes 3.1->4.0. It is cut to 3.1->3.(h+1), where h is
		// the highest minor newsmos gives for major 3. The new operator then goes 3.(h+1)->4.0.
		// reassignFwdVersions renumbers all of them afterwards.
		if (newsmos.size() == 0) {
			if (smosh.smoSequences.isEmpty()) {
				smo.setSourceMajor(currentSchema.versionID);
				smo.setSourceMinor(currentSchema.minorVersionID);
			} else {
				// Assumes the last stored sequence holds at least one operator.
				SMOSequence temp = smosh.smoSequences.lastElement();
				smo.setSourceMajor(temp.get(temp.size() - 1).getTargetMajor());
				smo.setSourceMinor(temp.get(temp.size() - 1).getTargetMinor());
			}
		} else {
			MOImpl last = newsmos.get(newsmos.size() - 1);
			last.setTargetMajor(last.getTargetMajor() - 1);
			last.setTargetMinor(newsmos.getHighestMinor(last.getTargetMajor()) + 1);
			smo.setSourceMajor(last.getTargetMajor());
			smo.setSourceMinor(last.getTargetMinor());
		}
		smo.setTargetMajor(smo.getSourceMajor() + 1);
		smo.setTargetMinor(0);
	}

	/**
	 * Applies operators from..to (both included) of seq to a copy of start.
	 */
	public Schema applyPartialSequence(Schema start, SMOSequence seq, int from, int to) {
		// Works on a copy. An operator that fails is skipped, and the later ones apply to the
		// schema as it stands. A to of -1 gives a plain copy of start, and a to past the end stops
		// at the last operator.
		Schema s = start.clone();
		for (int i = from; i <= to && i < seq.size(); i++) {
			try {
				s.applyOperator(seq.get(i));
			} catch (IllegalSMOException e) {
				e.printStackTrace();
			} catch (SchemaErrorException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	public SMOSequence getCurrentSMOs() {
		return newsmos;
	}

	public SMOSequence getInverseSMOs() {
		// Built lazily from the starting schema, then kept and edited in place.
		if (inverses == null)
			inverses = (SMOSequence) newsmos.getCandidateInverseSequence(startingSchema);
		return inverses;
	}

	/**
	 * The schema after operator index-1 (0: the starting schema); past the end,
	 * the most recent one.
	 */
	public Schema getForwardSchema(int index) {
		if (index >= currentFwdSchemaHistory.size())
			return currentFwdSchemaHistory.getMostRecent();
		return currentFwdSchemaHistory.getSchema(index);
	}

	public Schema getInverseSchema(int index) {
		// Out of range gives null, unlike getForwardSchema.
		if (index < 0 || index >= currentInverseSchemaHistory.size())
			return null;
		return currentInverseSchemaHistory.getSchema(index);
	}

	public Schema getInverseSchemaByVersion(int major, int minor) {
		return currentInverseSchemaHistory.getSchemaByVersion(major, minor);
	}

	public Schema getCurrentSchema() {
		if (currentSchema == null)
			currentSchema = startingSchema.clone();
		return currentSchema;
	}

	/**
	 * The current schema with the operator applied (a preview), or null when
	 * the text does not parse or the operator does not apply.
	 */
	public Schema applyMO(String smotext) {
		// Applied to a copy, so a preview never changes the current schema.
		Schema s = getCurrentSchema().clone();
		try {
			if (s.applyOperator(MOFactory.createMOFromString(smotext)))
				return s;
		} catch (SMOParsingErrorException e) {
			e.printStackTrace();
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		} catch (SchemaErrorException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Appends the operator if it applies to the current schema, with its best
	 * candidate inverse.
	 */
	public SMOSequence addNewSMO(String smotext) {
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMOFromString(smotext);
		} catch (SMOParsingErrorException e) {
			e.printStackTrace();
			return newsmos;
		}
		// Makes sure inverses exists before it is appended to below.
		getInverseSMOs();
		// setVersion already cut the previous last operator's target. reassignFwdVersions below
		// restores it even when smo is not added.
		setVersion(smo);
		try {
			// Applied to a copy. If it fails, nothing is added and the current schema stays as it
			// was.
			Schema newSch = getCurrentSchema().clone();
			newSch.applySMO(smo);
			// Candidates are computed against the schema before smo. All best candidates are
			// appended.
			inverses.smos.addAll(smo.getBestCandidateInverses(currentSchema).smos);
			newsmos.add(smo);
			queryres.addQueryResult(smo);
			// Replaced only after the operator, its inverses and its query result are all in
			// place.
			currentSchema = newSch;
		} catch (IllegalSMOException e) {
			System.err.println("The smo: " + smo.toMetadataString() + " cannot be applied to the given schema.");
			e.printStackTrace();
		}
		// Versions are set before the histories are rebuilt, because the histories carry these
		// versions.
		reassignFwdVersions();
		reassignInverseVersions();
		recomputeForwardSchemaHistory();
		recomputeInverseSchemaHistory();
		return newsmos;
	}

	/**
	 * Appends each non-empty line as an operator.
	 */
	public SMOSequence addMultipleNewSMO(String[] smotext) {
		SMOSequence r = newsmos;
		// Blank lines are skipped. Each line applies to the schema the previous lines left.
		for (String text : smotext)
			if (text.trim().length() > 0)
				r = addNewSMO(text.trim());
		return r;
	}

	/**
	 * Replaces operator index and replays the sequence from the starting
	 * schema; operators that no longer apply are dropped, inverses that no
	 * longer apply become NOPs.
	 */
	public SMOSequence editSMO(String smotext, int index) {
		SMOImpl edited;
		try {
			edited = SMOFactory.createSMOFromString(smotext);
		} catch (SMOParsingErrorException e) {
			e.printStackTrace();
			return newsmos;
		}
		getInverseSMOs();
		// index must be a valid operator index. The edited operator takes over the old one's
		// versions.
		SMOImpl old = newsmos.smos.get(index);
		edited.setSourceMajor(old.getSourceMajor());
		edited.setSourceMinor(old.getSourceMinor());
		edited.setTargetMajor(old.getTargetMajor());
		edited.setTargetMinor(old.getTargetMinor());
		newsmos.smos.set(index, edited);
		// The schema before operator index: operators 0..index-1. For index 0 it is a copy of the
		// starting schema.
		Schema before = applyPartialSequence(startingSchema, newsmos, 0, index - 1);
		// The inverse is replaced only when one exists at index and a candidate is found.
		// Otherwise the old inverse stays and may become a NOP below.
		if (index < inverses.smos.size()) {
			SMOSequence inv = edited.getBestCandidateInverses(before);
			if (!inv.smos.isEmpty())
				inverses.smos.set(index, inv.smos.firstElement());
		}
		// Must come before replaceInapplicableInverses, which starts from the current schema
		// replay leaves.
		replay();
		replaceInapplicableInverses();
		reassignFwdVersions();
		reassignInverseVersions();
		recomputeForwardSchemaHistory();
		recomputeInverseSchemaHistory();
		// An edit recomputes the query results right away. Adding or removing an operator does
		// not.
		computQuerySuccess(schemaName);
		return newsmos;
	}

	/**
	 * Replaces the inverse that starts at version major.minor; inverses that
	 * no longer apply become NOPs.
	 */
	public SMOSequence editInverseSMO(String text, int major, int minor) {
		getInverseSMOs();
		SMOImpl edited;
		try {
			edited = SMOFactory.createSMOFromString(text);
		} catch (SMOParsingErrorException e) {
			e.printStackTrace();
			// Text that does not parse becomes a NOP spanning the same versions.
			edited = nop();
		}
		// -1 when no inverse starts at major.minor. In that case nothing changes.
		int index = inverses.getSMOIndexBySource(major, minor);
		if (index < 0)
			return inverses;
		MOImpl sub = inverses.get(index);
		edited.setSourceMajor(major);
		edited.setSourceMinor(minor);
		edited.setTargetMajor(sub.getTargetMajor());
		edited.setTargetMinor(sub.getTargetMinor());
		inverses.smos.set(index, edited);
		replaceInapplicableInverses();
		recomputeInverseSchemaHistory();
		return inverses;
	}

	public SMOSequence removeSMO(int index) {
		getInverseSMOs();
		newsmos.removeReassignVersions(index);
		if (index < inverses.size())
			inverses.removeReassignVersions(index);
		// Query results are indexed like newsmos, so they are removed at the same index.
		queryres.remove(index);
		replay();
		reassignFwdVersions();
		reassignInverseVersions();
		recomputeForwardSchemaHistory();
		recomputeInverseSchemaHistory();
		return newsmos;
	}

	/**
	 * Applies the forward operators from the starting schema again; those that
	 * do not apply are removed with their inverses and query results.
	 */
	private void replay() {
		currentSchema = startingSchema.clone();
		Vector<Integer> toberemoved = new Vector<Integer>();
		for (int i = 0; i < newsmos.size(); i++) {
			try {
				// Applied to a copy, so a failing operator leaves currentSchema unchanged for the
				// next one.
				Schema tempSchema = currentSchema.clone();
				tempSchema.applySMO(newsmos.smos.get(i));
				currentSchema = tempSchema;
			} catch (IllegalSMOException e) {
				toberemoved.add(i);
				System.err.println("The smo: " + newsmos.get(i).toMetadataString()
						+ " cannot be applied therefore is removed from the SMO set.");
			}
		}
		// Removed from the back so the indices still to remove stay valid. Example: removing 3
		// before 1 keeps 1 pointing at the same operator.
		for (int i = toberemoved.size() - 1; i >= 0; i--) {
			newsmos.removeReassignVersions(toberemoved.get(i));
			if (toberemoved.get(i) < inverses.size())
				inverses.removeReassignVersions(toberemoved.get(i));
			queryres.remove(toberemoved.get(i));
		}
	}

	/**
	 * Applies the inverses from the last to the first, starting at the current
	 * schema; each one that does not apply is replaced by a NOP with its
	 * versions.
	 */
	private void replaceInapplicableInverses() {
		// Inverse i undoes operator i, so from the current schema the last inverse applies first.
		// A failing inverse leaves tempSchema unchanged, as the NOP that replaces it would.
		Schema tempSchema = getCurrentSchema().clone();
		for (int i = inverses.size() - 1; i >= 0; i--) {
			SMOImpl inv = inverses.smos.get(i);
			try {
				tempSchema.applySMO(inv);
			} catch (IllegalSMOException e) {
				System.err.println("The smo: " + inv.toMetadataString() + " cannot be applied to the given schema.");
				SMOImpl nop = nop();
				nop.setSourceMajor(inv.getSourceMajor());
				nop.setSourceMinor(inv.getSourceMinor());
				nop.setTargetMajor(inv.getTargetMajor());
				nop.setTargetMinor(inv.getTargetMinor());
				inverses.smos.set(i, nop);
			}
		}
	}

	private static SMOImpl nop() {
		try {
			// "NOP" is a fixed type name, so a failure here is turned into an unchecked error.
			return SMOFactory.createSMO("NOP");
		} catch (SMOTypeUnknownException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * "syntax ok" if the text parses and applies to schema number schemaIndex
	 * of the forward (or inverse) history, else the error.
	 */
	public String testSMOSyntax(String smotext, int schemaIndex, boolean isInverse) {
		SchemaHistory h = isInverse ? currentInverseSchemaHistory : currentFwdSchemaHistory;
		// An out-of-range index gives an error text instead of throwing.
		if (schemaIndex >= h.size())
			return "SYS ERROR: accessing an unexisting schema: " + schemaIndex;
		return testSMOSyntax(smotext, h.getSchema(schemaIndex));
	}

	/**
	 * As above, on the schema of version major.minor.
	 */
	public String testSMOSyntax(String smotext, int major, int minor, boolean isInverse) throws SchemaErrorException {
		Schema s = (isInverse ? currentInverseSchemaHistory : currentFwdSchemaHistory).getSchemaByVersion(major, minor);
		if (s == null)
			throw new SchemaErrorException("no schema of version " + major + "." + minor);
		return testSMOSyntax(smotext, s);
	}

	private String testSMOSyntax(String smotext, Schema s) {
		MOImpl smo;
		try {
			smo = MOFactory.createMOFromString(smotext);
			// null from the factory counts as a syntax error, like a parse exception.
			if (smo == null)
				return "Error: syntax not correct";
		} catch (SMOParsingErrorException e) {
			return "<b>Error:</b>" + e.getMessage();
		}
		try {
			// Tested on a copy, so the history schema is never changed.
			s.clone().applyOperator(smo);
			return "syntax ok";
		} catch (ExpressionParsignErrorException e) {
			return "<b>Error:</b> parsing the expression";
		} catch (SchemaErrorException e) {
			return "<b>Error:</b>" + e.getMessage();
		} catch (IllegalSMOException e) {
			return "<b>Error:</b>" + e.getMessage();
		}
	}

	/**
	 * Whether the operator keeps all information of the current schema; a
	 * text starting with "ATTENTION:" when it does not, null when it does not
	 * parse.
	 */
	public String informationPreservation(String smotext) {
		MOImpl smo;
		try {
			smo = MOFactory.createMOFromString(smotext);
		} catch (SMOParsingErrorException e) {
			return null;
		}
		try {
			if (smo.isInfPreserving(getCurrentSchema()))
				return "information preserving";
			return "ATTENTION: the operator loses information";
		} catch (IllegalSMOException e) {
			return "ATTENTION: the operator loses information: " + e.getMessage();
		}
	}

	/**
	 * Whether the operator is redundant; a text starting with "ATTENTION:" when
	 * it is, null when it does not parse.
	 */
	public String checkRedundancy(String smotext) {
		MOImpl smo;
		try {
			smo = MOFactory.createMOFromString(smotext);
		} catch (SMOParsingErrorException e) {
			return null;
		}
		if (smo.isRedundant())
			return "ATTENTION: the operator is redundant";
		return "no redundancy";
	}

	/**
	 * Rewrites every workload query, written against the starting schema, to
	 * the schema after each operator. False when an inverse is incomplete (no
	 * rewriting possible) or the rewrite engine cannot be built.
	 */
	public boolean computQuerySuccess(String schemaName) {
		getInverseSMOs();
		// Without complete inverses no query can be rewritten, so nothing is computed.
		if (!inverses.isComplete())
			return false;
		int unchangedHistoryIndex = 0;
		if (hideComputation && cachedNewsmos != null && cachedInverses != null) {
			// Sequences equal element by element since the last run mean the stored results still
			// hold.
			if (cachedNewsmos.smos.equals(newsmos.smos) && cachedInverses.smos.equals(inverses.smos))
				return true;
			// Recomputes only from the smaller of the two indices getCommonHistoryIndex gives.
			// Results before it are kept.
			unchangedHistoryIndex = Math.min(cachedNewsmos.getCommonHistoryIndex(newsmos, false),
					cachedInverses.getCommonHistoryIndex(inverses, true));
		}
		// New lists holding the same operator objects, taken before computing. They record what
		// the results were computed for.
		cachedNewsmos = new SMOSequence();
		cachedNewsmos.smos.addAll(newsmos.smos);
		cachedInverses = new SMOSequence();
		cachedInverses.smos.addAll(inverses.smos);

		for (int j = unchangedHistoryIndex; j < queryres.results.size(); j++) {
			// The schema after operators 0..j, which is what result j is rewritten to.
			Schema tempcurr = applyPartialSequence(startingSchema, newsmos, 0, j);
			SchemaHistory schemaHistory = inverses.generateSchemaHistory(tempcurr.clone(), true);
			// The queries are taken to target the oldest major version the inverses lead back to.
			Schema querySchema = schemaHistory.getOldestMajorVersion();
			DEDSetHistory deds = inverses.getAllDED(tempcurr.clone(), true);
			schemaHistory.reOrder();
			PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, deds);
			QueryRewriteResult qrr = queryres.results.elementAt(j);
			for (int i = 0; i < qrr.size(); i++) {
				SQLUnion rew = null;
				try {
					rew = pre.rewrite(new SQL(qrr.inputqueries[i]), tempcurr.versionID, tempcurr.minorVersionID,
							querySchema.versionID, querySchema.minorVersionID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (rew == null || rew.sqls.isEmpty()) {
					qrr.rewrittenqueries[i] = null;
					qrr.results[i] = 0;
				} else {
					// 1 marks a rewritten query, and its text is kept.
					qrr.rewrittenqueries[i] = rew.toViewString("");
					qrr.results[i] = 1;
				}
			}
			qrr.computed = true;
		}
		return true;
	}

	public QueryRewriteResultSet getQueryResults(String schemaName) {
		computQuerySuccess(schemaName);
		return queryres;
	}

	/**
	 * Rewrites a query written against the oldest version the inverses reach
	 * to the current schema.
	 */
	public SingleQueryRewriteResult rewriteQuery(String query, String dbName) {
		getInverseSMOs();
		SchemaHistory schemaHistory = inverses.generateSchemaHistory(getCurrentSchema().clone(), true);
		Schema querySchema = schemaHistory.getOldestMajorVersion();
		DEDSetHistory deds = inverses.getAllDED(getCurrentSchema().clone(), true);
		schemaHistory.reOrder();
		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, deds);
		// Only the rewrite itself is timed.
		long ts = System.currentTimeMillis();
		SQLUnion rew;
		try {
			rew = pre.rewrite(new SQL(query), getCurrentSchema().versionID, getCurrentSchema().minorVersionID,
					querySchema.versionID, querySchema.minorVersionID);
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
			return new SingleQueryRewriteResult("", "ERROR:" + e.getMessage(), "");
		}
		long te = System.currentTimeMillis();
		if (rew == null || rew.sqls.isEmpty())
			return new SingleQueryRewriteResult("", "ERROR: no rewriting available", (te - ts) + "ms");
		return new SingleQueryRewriteResult(rew.toViewString(dbName), "", (te - ts) + "ms");
	}

	/**
	 * The codi prelude and the DEDs of the forward (or inverse) operators, as
	 * HTML.
	 */
	public String getDEDs(boolean inverse) {
		if (inverse) {
			// Inverse DEDs start from the current schema and forward DEDs from the starting
			// schema. Both are also kept in the cached fields.
			DEDSetHistory d = getInverseSMOs().getAllDED(getCurrentSchema(), true);
			cachedBkwdDeds = CodiGen.writeHTMLCodiPrelude(currentInverseSchemaHistory, d) + d.toHTMLString();
			return cachedBkwdDeds;
		}
		DEDSetHistory d = newsmos.getAllDED(startingSchema, false);
		cachedFwdDeds = CodiGen.writeHTMLCodiPrelude(currentFwdSchemaHistory, d) + d.toHTMLString();
		return cachedFwdDeds;
	}

	/**
	 * Per inverse, the views that present the tables of the version before
	 * the forward operator over the data of the version after it.
	 */
	public String[] getViews() {
		getInverseSMOs();
		// One entry per inverse. It stays null when the inverse is not an SMOImpl.
		String[] views = new String[inverses.size()];
		for (int i = 0; i < views.length; i++) {
			MOImpl inv = inverses.get(i);
			// getForwardSchema(i + 1) is the schema after operator i, where inverse i starts.
			if (inv instanceof SMOImpl)
				views[i] = ((SMOImpl) inv).getSQLView(getForwardSchema(i + 1),
						dbName(inv.getSourceMajor(), inv.getSourceMinor()), dbName(inv.getTargetMajor(), inv.getTargetMinor()));
		}
		return views;
	}

	/**
	 * Per forward operator, the statements that migrate the data.
	 */
	public String[] getDM() {
		String[] dm = new String[newsmos.size()];
		for (int i = 0; i < dm.length; i++)
			dm[i] = newsmos.get(i).getSQLDDL(getForwardSchema(i), schemaName);
		return dm;
	}

	private String dbName(int major, int minor) {
		// Example: schema "s" at version 41.0 gives "s_41_0".
		return schemaName + "_" + major + "_" + minor;
	}
}
