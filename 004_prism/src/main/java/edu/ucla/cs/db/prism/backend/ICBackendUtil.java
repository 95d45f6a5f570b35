/*
 * Runs an interactive schema-evolution session over integrity-constraint-aware schemas. The
 * constructor loads a schema history, an operator-sequence history and query templates from a
 * MySQL metadata database, then fixes a starting schema. Operators arrive as text, are parsed by
 * MOFactory and are applied to clones, so an operator that fails leaves currentSchema as it was.
 * The add, edit and remove calls update newsmos (forward operators), inverses (their candidate
 * inverses) and queryres at the same index. They then reassign versions and rebuild the forward
 * and inverse schema histories. Query rewriting builds a schema history and a DED set from the
 * inverses and passes both to ICPrimRewriteEngine.
 */
package edu.ucla.cs.db.prism.backend;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.DropForeignKeyException;
import edu.ucla.cs.db.prism.backend.icmo.ICMOImpl;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.MOFactory;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddForeignKeyException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddPrimaryKeyException;
import edu.ucla.cs.db.prism.backend.marsManage.ICCodiGen;
import edu.ucla.cs.db.prism.backend.rewrite.ICPrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.rewrite.QueryRewriteResult;
import edu.ucla.cs.db.prism.backend.rewrite.QueryRewriteResultSet;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.SchemaMismatchException;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistoryLoader;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;
import edu.ucla.cs.db.prism.gui.client.SingleQueryRewriteResult;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * Works on the shared BackendUtil fields by casting them to ICSchema, ICSchemaHistory and
 * ICMOSMOSequence, so those fields must hold the IC variants or the casts throw
 * ClassCastException.
 */
public class ICBackendUtil extends BackendUtil {
	
	/**
	 * creates a new BackendUtil, loading the schema history, the SMO history
	 * and the query templates from the database.
	 */
	public ICBackendUtil(String dburltb, String usertb, String passwordtb,
			String schemaName, String version, String metaSchemaName,
			String userIp, boolean loadHistory) throws IllegalSMOException {
		userip = userIp;
		timestamp = new Timestamp(System.currentTimeMillis());
		// A failure to load the MySQL driver is only printed, and construction goes on to open the
		// connection anyway.
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.dburltb = dburltb;
		this.usertb = usertb;
		this.passwordtb = passwordtb;
		this.schemaName = schemaName;
		this.metaSchemaName = metaSchemaName;
		// This one connection to the metaSchemaName database is handed to every loader below.
		conn = DBUtil.connect(dburltb, metaSchemaName, usertb, passwordtb);

		// loading schmea history
		sh = new ICSchemaHistoryLoader(conn, schemaName).loadSchemaHistoryFromDB(true, loadHistory, version);

		// gettting current schema
		if (version.equals("first")) {
			// "first" picks the oldest major version and "last" picks the most recent; any other
			// text is parsed as a number, so "3" starts at major version 3 and a non-numeric word
			// throws NumberFormatException.
			userStartingVersion = ((ICSchemaHistory) sh).getOldestMajorVersion().versionID;
		} else if (version.equals("last")) {
			userStartingVersion = ((ICSchemaHistory) sh).getMostRecent().versionID;
		} else {
			userStartingVersion = Integer.parseInt(version);
		}

		// The starting schema is always minor version 0 of the chosen major version; currentSchema
		// shares this object until addNewSMO or a replay replaces it, which is why other methods
		// clone before applying operators.
		startingSchema = ((ICSchemaHistory) sh).getSchemaByVersion(userStartingVersion, 0);
		currentSchema = startingSchema;
		// Index 0 of the forward history is the starting schema, and addNewSMO appends one schema
		// per accepted operator, so index k holds the schema after k operators.
		currentFwdSchemaHistory = new ICSchemaHistory();
		((ICSchemaHistory) currentFwdSchemaHistory).addSchema((ICSchema) startingSchema);
		// The inverse history stays empty until recomputeInverseSchemaHistory fills it.
		currentInverseSchemaHistory = new ICSchemaHistory();

		// loading the smo and query set
		smosh = new SMOSequenceHistoryLoader(conn, schemaName).loadSMOSequenceHistoryFromDB(false);
		// newsmos starts empty and holds only operators added in this session; inverses stays null
		// until getInverseSMOs derives it.
		newsmos = new ICMOSMOSequence();
		queryLoader = new QueryLoader(conn, schemaName, metaSchemaName);
		// Templates are loaded for the starting version, and queryres gains one result entry per
		// operator in addNewSMO.
		inputqueries = queryLoader.loadQueryTemplatesFromDB(userStartingVersion);
		queryres = new QueryRewriteResultSet(inputqueries);
	}

	@Override
	protected void recomputeInverseSchemaHistory() {
		// The inverses are replayed from a clone of the newest schema back towards the start, so
		// currentSchema itself is not modified; inverses must already be set or this throws
		// NullPointerException.
		currentInverseSchemaHistory = ((ICMOSMOSequence) inverses).generateSchemaHistory(((ICSchema) currentSchema).clone(), true);
	}

	@Override
	public SMOSequence getInverseSMOs() {
		// Computed lazily, once, from the starting schema; after that addNewSMO extends the list
		// in place instead of recomputing it.
		if (inverses == null)
			inverses = ((ICMOSMOSequence) newsmos).getICCandidateInverseSequence((ICSchema) startingSchema);
		return inverses;
	}

	@Override
	public Schema getForwardSchema(int index) {
		// An index past the end returns the newest schema, e.g. with 3 schemas index 5 gives the
		// one at index 2; a negative index throws from elementAt.
		if (index >= ((ICSchemaHistory) currentFwdSchemaHistory).schemas.size()) {
			return ((ICSchemaHistory) currentFwdSchemaHistory).getMostRecent();
		} else if (((ICSchemaHistory) currentFwdSchemaHistory).schemas.elementAt(index) != null) {
			return ((ICSchemaHistory) currentFwdSchemaHistory).schemas.elementAt(index);
		} else {
			return null;
		}
	}

	@Override
	public ICSchema applyMO(String smotext) {
		// The operator is applied to a clone, so the session state is unchanged either way; the
		// caller gets the resulting schema, or null when parsing or application fails or
		// applyOperator reports false.
		ICSchema s = getCurrentSchema();
		boolean applied = false;
		if (s == null) {
			System.err.println("SCHEMA IS NULL");
			return null;
		}
		ICSchema s2 = s.clone();
		try {
			MOImpl mysmo = MOFactory.createMOFromString(smotext);
			applied = s2.applyOperator(mysmo);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		} catch (SMOParsingErrorException e) {
			e.printStackTrace();
		} catch (ExpressionParsignErrorException e) {
			e.printStackTrace();
		} catch (SchemaErrorException e) {
			e.printStackTrace();
		}
		if (applied)
			return s2;
		else
			return null;
	}

	@Override
	public SingleQueryRewriteResult rewriteQuery(String query, String dbName) {
		// Queries are taken to be written against the oldest major version reached by running the
		// inverses backwards from the current schema, and are rewritten forward to the current
		// schema's version.
		ICSchemaHistory schemaHistory = ((ICMOSMOSequence) inverses).generateICSchemaHistory(getCurrentSchema().clone(), true);
		ICSchema querySchema = schemaHistory.getOldestMajorVersion();
		DEDSetHistory deds = ((ICMOSMOSequence) inverses).getAllDED(getCurrentSchema().clone(), true);
		// The history is reordered after the query schema has been picked and before the engine is
		// built from it.
		schemaHistory.reOrder();
		ICPrimRewriteEngine pre;
		String output = "";
		try {
			pre = new ICPrimRewriteEngine(schemaHistory, deds);
		} catch (ErrorRewritingException e1) {
			e1.printStackTrace();
			return new SingleQueryRewriteResult("",	"ERROR: internal error generating rewriting engine.", "-1ms");
		}

		long ts = 0;
		long te = 0;
		try {
			ts = System.currentTimeMillis();
			// Only the rewrite call itself is timed; the result carries the elapsed milliseconds,
			// or an empty time string when the rewrite throws.
			output = pre.rewriteWithNegationAndICMO(query, getCurrentSchema().versionID, getCurrentSchema().minorVersionID, querySchema.versionID, querySchema.minorVersionID);
			te = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			return new SingleQueryRewriteResult("", "ERROR:" + e.getMessage(), "");
		}
		// An empty output is reported as an error with the time still attached; any other output
		// is returned with an empty error field.
		if (output.equals("")) {
			return new SingleQueryRewriteResult("",	"ERROR: no rewriting available", (te - ts) + "ms");
		} else {
			return new SingleQueryRewriteResult(output + "", "", (te - ts) + "ms");
		}
	}

	@Override
	public ICSchema getCurrentSchema() {
		// Rebuilds a missing current schema from a clone of the starting schema, so callers never
		// get null here unless startingSchema is null.
		if (currentSchema == null)
			currentSchema = ((ICSchema) startingSchema).clone();
		return (ICSchema) currentSchema;
	}

	@Override
	public String getDEDs(boolean inverse) {
		if (inverse) {
			// Backward DEDs are derived from the current schema, because inverses run from the
			// newest schema back; the HTML result is kept in cachedBkwdDeds.
			DEDSetHistory d = ((ICMOSMOSequence) inverses).getAllDED((ICSchema) currentSchema, true);
			cachedBkwdDeds = ICCodiGen.writeHTMLCodiPrelude((ICSchemaHistory) currentInverseSchemaHistory, d) + d.toHTMLString();
			return cachedBkwdDeds;
		} else {
			// Forward DEDs start from the starting schema and follow newsmos; the HTML result is
			// kept in cachedFwdDeds.
			DEDSetHistory d = ((ICMOSMOSequence) newsmos).getAllDED((ICSchema) startingSchema, false);
			cachedFwdDeds = ICCodiGen.writeHTMLCodiPrelude((ICSchemaHistory) currentFwdSchemaHistory, d) + d.toHTMLString();
			return cachedFwdDeds;
		}
	}

	/**
	 * Compute all the queries of the workload through the range of schemas on
	 * the original schema history. If a particular query cannot be rewritten to a
	 * particular major version, it's rewritten field will be left empty.
	 */
	@Override
	public boolean computQuerySuccess(String schemaName) {
		// The three indices stay 0 unless the cache check below runs, so by default every result
		// entry is recomputed.
		int unchangedIndex = 0;
		int unchangedIndex2 = 0;
		int unchangedHistoryIndex = 0;

		// Builds the inverses on first use, so this method can run before any inverse was
		// requested.
		if (inverses == null)
			getInverseSMOs();

		// is any of the smos incomplete then no rewriting can take place
		if (!inverses.isComplete()) {
			return false;
		}

		// check wether, the particular smo has been updated by changing its values
		if (hideComputation && cachedNewsmos != null && cachedInverses != null) {
			// if the whole is the same
			if (((ICMOSMOSequence) cachedNewsmos).getMos().equals(((ICMOSMOSequence) newsmos).getMos()) && ((ICMOSMOSequence) cachedInverses).getMos().equals(((ICMOSMOSequence) inverses).getMos())) {
				System.out.println("Caching previously computed queries results");
				return true;
			}
			// find what is the common length of smos that have not changed
			unchangedIndex = ((ICMOSMOSequence) cachedNewsmos).getCommonHistoryIndex(newsmos, false);
			unchangedIndex2 = ((ICMOSMOSequence) cachedInverses).getCommonHistoryIndex(inverses, true);
			// Recomputation resumes at the shorter unchanged prefix, e.g. 3 unchanged forward
			// operators and 2 unchanged inverses restart at entry 2.
			if (unchangedIndex < unchangedIndex2)
				unchangedHistoryIndex = unchangedIndex;
			else
				unchangedHistoryIndex = unchangedIndex2;
		}
		// Snapshots are copied after the comparison, so the next call compares against the
		// sequences used in this run.
		cachedNewsmos = new ICMOSMOSequence(newsmos);
		cachedInverses = new ICMOSMOSequence(inverses);

		System.out.println("No caching is possible. Proceeding to compute query results");
		// iterate through the smo sequence and compute all queries
		for (int j = unchangedHistoryIndex; j < queryres.results.size(); j++) {
			// find the schema reached by newsmo at sel = j
			ICSchema tempcurr = (ICSchema) applyPartialSequence(startingSchema, newsmos, 0, j);

			// need to compute pairwise fwd and bwd schema histories for each case of
			// schema used by the query
			// so that rewritings from each of them are computed

			// this computes the top version schema
			ICSchemaHistory schemaHistory = ((ICMOSMOSequence) inverses).generateICSchemaHistory(tempcurr.clone(), true);

			// The oldest major version in the inverse-derived history is the schema the workload
			// queries are written against.
			ICSchema querySchema = schemaHistory.getOldestMajorVersion();
			if (querySchema == null) {
				try {
					// A null query schema is logged and this step of the sequence is skipped.
					throw new ErrorRewritingException(	"BackendUtil.computQuerySuccess(): the function schemaHistory.getOldestMajorVersion(); returned a null schema");
				} catch (ErrorRewritingException e) {
					e.printStackTrace();
				}
				// A skipped entry keeps its old rewrites and its computed flag stays unchanged.
				continue;
			}

			DEDSetHistory deds = null;
			// The instanceof check chooses the IC-aware getAllDED when inverses is an
			// ICMOSMOSequence and the base-class call otherwise.
			if (inverses instanceof ICMOSMOSequence)
				deds = ((ICMOSMOSequence) inverses).getAllDED(	tempcurr.clone(), true);
			else
				deds = inverses.getAllDED(tempcurr.clone(),	true);
			schemaHistory.reOrder();

			ICPrimRewriteEngine pre = null;
			try {
				pre = new ICPrimRewriteEngine(schemaHistory, deds);
			} catch (ErrorRewritingException e1) {
				e1.printStackTrace();
				// Failing to build the engine stops the whole loop; entries before j keep their
				// new results and later ones keep their old results.
				return false;
			}
			QueryRewriteResult qrr = queryres.results.elementAt(j);
			// Each input query of entry j is rewritten from the query schema's version to the
			// version reached after the first j forward operators.
			for (int i = 0; i < qrr.size(); i++) {
				System.out.println("REWRITING: " + qrr.inputqueries[i] + " FROM "
						+ querySchema.versionID + "." + querySchema.minorVersionID
						+ " TO " + tempcurr.versionID + "."	+ tempcurr.minorVersionID);
				SQL inputSQL = new SQL(qrr.inputqueries[i]);
				SQLUnion rew = null;
				try {
					rew = pre.rewrite(inputSQL, tempcurr.versionID,
							tempcurr.minorVersionID, querySchema.versionID,
							querySchema.minorVersionID);
				} catch (Exception e) {
					e.printStackTrace();
					// An exception leaves rew null, so the null branch below records the same
					// failure again.
					qrr.rewrittenqueries[i] = null;
					qrr.results[i] = 0;
				}
				if (rew == null) {
					qrr.rewrittenqueries[i] = null;
					qrr.results[i] = 0;
				} else {
					// A union with no SQL parts counts as a failed rewrite, so results[i] is 1
					// only when at least one rewritten query exists.
					if (!(rew.sqls.isEmpty())){
						qrr.rewrittenqueries[i] = rew.toViewString("");
						qrr.results[i] = 1;
					}else{
						qrr.rewrittenqueries[i] = null;
						qrr.results[i] = 0;
					}
						
				}
			}
			// Marked computed only after every query of the entry has been tried.
			qrr.computed = true;
		}
		return true;
	}

	@Override
	public QueryRewriteResultSet getQueryResults(String schemaName) {
		// The stored results are returned even when computQuerySuccess returns false, so they may
		// be from an earlier run.
		computQuerySuccess(schemaName);

		return queryres;
	}

	@Override
	public SMOSequence addNewSMO(String smotext) {
		// A parse failure leaves smo null, and the method then returns newsmos unchanged.
		MOImpl smo = null;
		try {
			smo = MOFactory.createMOFromString(smotext);
		} catch (SMOParsingErrorException e1) {
			e1.printStackTrace();
		}
		if (smo != null) {
			// Versions are assigned before the operator is applied, so they chain from the current
			// last operator whether or not it applies.
			setVersion(smo);
			// Applied to a clone, so currentSchema moves forward only if every step in the try
			// block succeeds.
			ICSchema newSch = ((ICSchema) currentSchema).clone();
			try {
				// the operation may fail
				newSch.applyOperator(smo);
				((ICSchemaHistory) currentFwdSchemaHistory).addSchema(newSch);
				((ICMOSMOSequence) newsmos).addMos(smo);
				// add query result
				queryres.addQueryResult(smo);
				// recompute inverses
				if (inverses == null)
					getInverseSMOs();
				else if (smo instanceof ICMOImpl)
					((ICMOSMOSequence) inverses).getMos().addAll(((ICMOSMOSequence) smo.getBestCandidateInverses(currentSchema)).getMos());
				else
					((ICMOSMOSequence) inverses).getMos().addAll(smo.getBestCandidateInverses(currentSchema).smos);
				// currentSchema is replaced last, because the inverse candidates above must be
				// computed against the schema before this operator.
				currentSchema = newSch;
			} catch (IllegalSMOException e) {
				System.err.println("The smo: "
								+ smo.toMetadataString()
								+ " cannot be applied to the given schema.");
				e.printStackTrace();
			} catch (ExpressionParsignErrorException e) {
				e.printStackTrace();
			} catch (SchemaErrorException e) {
				e.printStackTrace();
			}

			// Version reassignment and both history rebuilds run even when the operator was
			// rejected.
			reassignFwdVersions();
			reassignInverseVersions();
			recomputeForwardSchemaHistory();
			recomputeInverseSchemaHistory();
		}
		return newsmos;
	}

	public boolean compareSchemaInHistory(ICSchema s1, int maj1, int min1,
			boolean checktype) throws SchemaMismatchException {
		// Looks up the loaded history by major and minor version; the overload below looks it up
		// by position instead.
		return compareSchemas(s1, ((ICSchemaHistory) sh).getSchemaByVersion(maj1, min1), checktype);
	}

	public boolean compareSchemaInHistory(ICSchema s1, int index1,
			boolean checktype) throws SchemaMismatchException {
		return compareSchemas(s1, ((ICSchemaHistory) sh).getSchema(index1), checktype);
	}

	public boolean compareSchemas(ICSchema s1, ICSchema s2, boolean checktype)
			throws SchemaMismatchException {
		// checktype is passed on to equivalentToSchema unchanged.
		return s1.equivalentToSchema(s2, checktype);
	}

	@Override
	public String testSMOSyntax(String smotext, int schemaIndex,
			boolean isInverse) {
		// Indices at or past the forward history size return an error message instead of throwing.
		if (schemaIndex >= ((ICSchemaHistory) currentFwdSchemaHistory).schemas.size())
			return "SYS ERROR: accessing an unexisting schema: " + schemaIndex;

		ICSchema s = null;
		if (isInverse) {
			s = ((ICSchemaHistory) currentFwdSchemaHistory).schemas.elementAt(schemaIndex);
		} else {
			s = ((ICSchemaHistory) currentFwdSchemaHistory).schemas.elementAt(schemaIndex);
		}

		MOImpl smo = null;
		if (s == null)
			System.err.println("SCHEMA IS NULL");
		// Parsing and application happen on a clone, so testing an operator never changes any
		// stored schema.
		ICSchema s2 = s.clone();
		try {
			smo = MOFactory.createMOFromString(smotext);
			if (smo == null) {
				return "Error: syntax not correct";
			}
		} catch (SMOParsingErrorException e) {
			// Messages carry HTML bold tags for display; "syntax ok" is returned only when the
			// operator also applies cleanly to the chosen schema.
			return "<b>Error:</b>" + e.getMessage();
		}

		// the syntax is ok so try to apply it to the schema
		try {
			s2.applyOperator(smo);
			return "syntax ok";
		} catch (ExpressionParsignErrorException e) {
			return "<b>Error:</b> parsing the expression";
		} catch (SchemaErrorException e) {
			return "<b>Error:</b>" + e.getMessage();
		} catch (IllegalSMOException e) {
			return "<b>Error:</b>" + e.getMessage().toString();
		}
	}

	@Override
	protected void recomputeForwardSchemaHistory() {
		// The forward history is rebuilt from the starting schema by replaying every operator in
		// newsmos.
		currentFwdSchemaHistory = ((ICMOSMOSequence) newsmos).generateICSchemaHistory((ICSchema) startingSchema, false);
	}

	@Override
	public SMOSequence editInverseSMO(String text, int major, int minor) {
		MOImpl editedSMO = null;
		try {
			editedSMO = MOFactory.createMOFromString(text);
		} catch (SMOParsingErrorException e1) {
			e1.printStackTrace();
		}
		// replace the inverse, falling back to a NOP if the text could not be parsed
		if (editedSMO == null) {
			try {
				editedSMO = SMOFactory.createSMO("NOP");
			} catch (SMOTypeUnknownException e) {
				e.printStackTrace();
			}
		}

		// An inverse whose source version is major.minor must already exist, or sub is null and
		// the version copy below throws.
		MOImpl sub = ((ICMOSMOSequence) inverses).getSMOBySource(major, minor);
		int index = inverses.getSMOIndexBySource(major, minor);

		// The replacement takes over the old inverse's source and target versions, so the version
		// chain between neighbours stays linked.
		editedSMO.setSourceMajor(major);
		editedSMO.setSourceMinor(minor);
		editedSMO.setTargetMajor(sub.getTargetMajor());
		editedSMO.setTargetMinor(sub.getTargetMinor());
		((ICMOSMOSequence) inverses).getMos().set(index, (MOImpl) editedSMO);

		// now the sequence may not be valid so we have to iterate through;
		// inverses that cannot be applied are replaced by NOPs
		ICSchema tempSchema = (ICSchema) currentSchema.clone();
		// Inverses are checked from last to first on a clone of the current schema; a failing
		// inverse is swapped for a NOP with the same versions, and the following inverses continue
		// from the unchanged schema.
		for (int i = (inverses.size() - 1); i >= 0; i--) {
			try {
				tempSchema.applyOperator(inverses.get(i));
			} catch (IllegalSMOException ise) {
				System.err.println("The smo: "
								+ ((MOImpl) inverses.get(i)).toMetadataString() +
								" cannot be applied to the given schema.");
				ise.printStackTrace();
				// The NOP copies all four version numbers, so later rebuilds still see an unbroken
				// chain.
				try {
					MOImpl nop = (MOImpl) SMOFactory.createSMO("NOP");
					nop.setSourceMajor(( 
							(MOImpl) ((ICMOSMOSequence) inverses).getMos().get(i)).getSourceMajor());
					nop.setSourceMinor(((MOImpl) ((ICMOSMOSequence) inverses).getMos().get(i)).getSourceMinor());
					nop.setTargetMajor(((MOImpl) ((ICMOSMOSequence) inverses).getMos().get(i)).getTargetMajor());
					nop.setTargetMinor(((MOImpl) ((ICMOSMOSequence) inverses).getMos().get(i)).getTargetMinor());
					((ICMOSMOSequence) inverses).getMos().set(i, nop);
				} catch (SMOTypeUnknownException e) {
					e.printStackTrace();
				}
			} catch (ExpressionParsignErrorException e) {
				e.printStackTrace();
			} catch (SchemaErrorException e) {
				e.printStackTrace();
			}
		}
		recomputeInverseSchemaHistory();
		return inverses;
	}
	
	@Override
	public SMOSequence editSMO(String smo, int index) {

		// generate the new SMO
		MOImpl editedSMO = null;
		try {
			editedSMO = MOFactory.createMOFromString(smo);
		} catch (SMOParsingErrorException e1) {
			e1.printStackTrace();
		}
		// Unparseable text leaves the sequence and all derived state untouched.
		if (editedSMO == null)
			return newsmos;

		// update the source/target versions

		editedSMO.setSourceMajor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().get(index)).getSourceMajor());
		editedSMO.setSourceMinor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().get(index)).getSourceMinor());
		editedSMO.setTargetMajor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().get(index)).getTargetMajor());
		editedSMO.setTargetMinor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().get(index)).getTargetMinor());
		((ICMOSMOSequence) newsmos).getMos().set(index, (MOImpl) editedSMO);

		// The forward schemas are replayed from a fresh clone of the starting schema, because the
		// edit can change every schema after index.
		currentSchema = startingSchema.clone();
		currentFwdSchemaHistory.getSchemas().add((ICSchema) currentSchema);
		// rebuild the sequence of schemas accordingly
		Vector<Integer> toberemoved = new Vector<Integer>();
		for (int i = 0; i < newsmos.size(); i++) {
			// At i == index the clone is still the schema before the edited operator, which is the
			// input its first best candidate inverse must be derived from.
			Schema tempSchema = currentSchema.clone();

			// if i == index, recompute the candidate inverses for that pair
			if (i == index)
				try {
					((ICMOSMOSequence) inverses).getMos().set(index, (MOImpl) (((ICMOSMOSequence) editedSMO.getBestCandidateInverses(tempSchema)).getMos().firstElement()));
				} catch (AddPrimaryKeyException e) {
					e.printStackTrace();
				} catch (DropForeignKeyException e) {
					e.printStackTrace();
				} catch (AddForeignKeyException e) {
					e.printStackTrace();
				} catch (SchemaErrorException e) {
					e.printStackTrace();
				}

			try {
				// Only operators that apply move currentSchema forward; a rejected one is skipped
				// and its index is recorded.
				tempSchema.applyOperator(newsmos.get(i));
				((ICSchemaHistory) currentFwdSchemaHistory).schemas.add((ICSchema) tempSchema);
				currentSchema = tempSchema;
			} catch (IllegalSMOException e) {
				toberemoved.add(new Integer(i));
				System.err.println("The smo: "
								+ newsmos.get(i).toMetadataString()
								+ " cannot be applied therefore is removed from the SMO set.");
			} catch (ExpressionParsignErrorException e) {
				e.printStackTrace();
			} catch (SchemaErrorException e) {
				e.printStackTrace();
			}
		}
		// remove any smos that can't be applied and their versions
		for (int i = (toberemoved.size() - 1); i >= 0; i--) {
			((ICMOSMOSequence) newsmos).removeReassignVersions(((Integer) toberemoved.get(i)).intValue());
			((ICMOSMOSequence) inverses).removeReassignVersions(((Integer) toberemoved.get(i)).intValue());
			// Removal runs from the highest index down so earlier indices stay valid, e.g.
			// recorded indices [1, 3] remove 3 and then 1; going upwards, index 3 would have
			// shifted to 2 after removing 1.
			queryres.remove(((Integer) toberemoved.get(i)).intValue());
		}
		
		// now the sequence may not be valid so we have to iterate through;
		// inverses that cannot be applied are replaced by NOPs
		Schema tempSchema = ((Schema) currentSchema).clone();
		// The same last-to-first inverse check as in editInverseSMO, now run against the replayed
		// current schema.
		for (int i = (inverses.size() - 1); i >= 0; i--) {
			try {
				tempSchema.applyOperator(((MOImpl) inverses.get(i)));
			} catch (IllegalSMOException ise) {
				System.err.println("The smo: "
								+ ((MOImpl) inverses.get(i)).toMetadataString() +
								" cannot be applied to the given schema.");
				ise.printStackTrace();
				try {
					// TODO chagne to mo
					SMOImpl nop = (SMOImpl) SMOFactory.createSMO("NOP");
					nop.setSourceMajor(((MOImpl) ((ICMOSMOSequence) inverses).getMos().get(i)).getSourceMajor());
					nop.setSourceMinor(((MOImpl) ((ICMOSMOSequence) inverses).getMos().get(i)).getSourceMinor());
					nop.setTargetMajor(((MOImpl) ((ICMOSMOSequence) inverses).getMos().get(i)).getTargetMajor());
					nop.setTargetMinor(((MOImpl) ((ICMOSMOSequence) inverses).getMos().get(i)).getTargetMinor());
					((ICMOSMOSequence) inverses).getMos().set(i, nop);
				} catch (SMOTypeUnknownException e) {
					e.printStackTrace();
				}
			} catch (ExpressionParsignErrorException e) {
				e.printStackTrace();
			} catch (SchemaErrorException e) {
				e.printStackTrace();
			}
		}

		reassignFwdVersions();
		reassignInverseVersions();
		recomputeInverseSchemaHistory();
		recomputeForwardSchemaHistory();
		// Unlike add and remove, an edit recomputes the query results right away.
		computQuerySuccess(schemaName);
		return newsmos;
	}

	@Override
	public SMOSequence removeSMO(int index){

		((ICMOSMOSequence) newsmos).removeReassignVersions(index);
		((ICMOSMOSequence) inverses).removeReassignVersions(index);
		// The same index is removed from newsmos, inverses and queryres so the three stay in step
		// before the replay.
		queryres.remove(index);

		// The forward history is replaced with a new list whose only entry is a clone of the
		// starting schema; the replay below appends to it.
		currentSchema = startingSchema.clone();
		((ICSchemaHistory) currentFwdSchemaHistory).schemas = new Vector<ICSchema>();
		((ICSchemaHistory) currentFwdSchemaHistory).schemas.add((ICSchema) currentSchema);
		Vector<Integer> toberemoved = new Vector<Integer>();
		// Replays the remaining operators, since removing one can make a later operator
		// inapplicable; those are collected and removed from the highest index down, as in
		// editSMO.
		for (int i = 0; i < newsmos.size(); i++) {
			Schema tempSchema = ((Schema) currentSchema).clone();
			try {
				tempSchema.applyOperator(((MOImpl) newsmos.get(i)));
				((ICSchemaHistory) currentFwdSchemaHistory).schemas.add((ICSchema) tempSchema);
				currentSchema = tempSchema;
			} catch (IllegalSMOException e) {
				toberemoved.add(new Integer(i));
				System.err.println("The smo: "
								+ ((MOImpl) newsmos.get(i)).toMetadataString() +
								" cannot be applied therefore is removed from the SMO set.");
			} catch (ExpressionParsignErrorException e) {
				e.printStackTrace();
			} catch (SchemaErrorException e) {
				e.printStackTrace();
			}
		}
		// remove any smos that can't be applied and their versions
		for (int i = (toberemoved.size() - 1); i >= 0; i--) {
			((ICMOSMOSequence) newsmos).removeReassignVersions(((Integer) toberemoved.get(i)).intValue());
			((ICMOSMOSequence) inverses).removeReassignVersions(((Integer) toberemoved.get(i)).intValue());
			queryres.remove(((Integer) toberemoved.get(i)).intValue());
		}

		// After the removals the versions are reassigned and both schema histories are rebuilt
		// from the shortened sequences.
		reassignFwdVersions();
		reassignInverseVersions();
		recomputeForwardSchemaHistory();
		recomputeInverseSchemaHistory();
		return newsmos;
	}

	/**
	 * set the correct version IDs for the given SMO.
	 */
	@Override
	protected void setVersion(MOImpl smo) {
		// if this is the first SMO in the sequence
		if (((ICMOSMOSequence) newsmos).getMos().isEmpty()) {
			// if the sequence is empty before
			if (smosh.smoSequences.isEmpty()) {
				// With no operators yet, the new operator runs from the current schema to the next
				// major version, e.g. 5.0 gives 5.0 to 6.0.
				smo.setSourceMajor(currentSchema.versionID);
				smo.setSourceMinor(currentSchema.minorVersionID);
				smo.setTargetMajor(currentSchema.versionID + 1);
				smo.setTargetMinor(0);
			} else {
				// A stored earlier sequence means numbering continues from its last target, e.g. a
				// last target of 7.2 gives 7.2 to 8.0.
				ICMOSMOSequence temp = (ICMOSMOSequence) smosh.smoSequences.lastElement();
				smo.setSourceMajor(((MOImpl) temp.getMos().lastElement()).getTargetMajor());
				smo.setSourceMinor(((MOImpl) temp.getMos().lastElement()).getTargetMinor());
				smo.setTargetMajor(((MOImpl) temp.getMos().lastElement()).getTargetMajor() + 1);
				smo.setTargetMinor(0);
			}
		} else {
			((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).setTargetMajor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).getTargetMajor() - 1);
			((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).setTargetMinor(((ICMOSMOSequence) newsmos).getHighestMinor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).getTargetMajor()) + 1);
			// The two lines above turn the previous last operator into a minor step: its target
			// major drops by one and its target minor becomes one more than what getHighestMinor
			// returns for that major. With 3.0 to 4.0 and a highest minor of 0, it becomes 3.0 to
			// 3.1 and the new operator runs 3.1 to 4.0.
			smo.setSourceMajor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).getTargetMajor());
			smo.setSourceMinor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).getTargetMinor());
			smo.setTargetMajor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).getTargetMajor() + 1);
			smo.setTargetMinor(0);
		}
	}

	/**
	 * set the correct version IDs for the given SMO.
	 */
	protected void setSMOVersion(MOImpl smo) {

		// if this is the first SMO in the sequence
		if (((ICMOSMOSequence) newsmos).getMos().isEmpty()) {
			// if the sequence is empty before
			if (smosh.smoSequences.isEmpty()) {
				// Same first-operator rules as setVersion.
				smo.setSourceMajor(currentSchema.versionID);
				smo.setSourceMinor(currentSchema.minorVersionID);
				smo.setTargetMajor(currentSchema.versionID + 1);
				smo.setTargetMinor(0);
			} else {
				ICMOSMOSequence temp = (ICMOSMOSequence) smosh.smoSequences.lastElement();
				smo.setSourceMajor(((MOImpl) temp.getMos().lastElement()).getTargetMajor());
				smo.setSourceMinor(((MOImpl) temp.getMos().lastElement()).getTargetMinor());
				smo.setTargetMajor(((MOImpl) temp.getMos().lastElement()).getTargetMajor() + 1);
				smo.setTargetMinor(0);
			}
		} else {
			// Unlike setVersion, the previous last operator is left as it is, and the new one
			// simply continues from its target, e.g. a target of 4.0 gives 4.0 to 5.0.
			smo.setSourceMajor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).getTargetMajor());
			smo.setSourceMinor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).getTargetMinor());
			smo.setTargetMajor(((MOImpl) ((ICMOSMOSequence) newsmos).getMos().lastElement()).getTargetMajor() + 1);
			smo.setTargetMinor(0);
		}
	}

}
