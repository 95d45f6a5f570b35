package edu.ucla.cs.db.prism.backend.rewrite;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.marsManage.MarsRunManage;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rewrite engine for schema histories with integrity constraints. As PrimRewriteEngine, it
 * rewrites a query written against the target version so that it reads the source version's
 * tables, but it hands MARS the whole IC schema history and DED history, so the codi script is
 * written by ICCodiGen (column types and the constraints of every version).
 */
public class ICPrimRewriteEngine {

	private ICSchemaHistory schemaHistory;
	private DEDSetHistory dedSetHistory;

	public ICPrimRewriteEngine(ICSchemaHistory schemaHistory, DEDSetHistory dedSetHistory) throws ErrorRewritingException {
		// Both histories are read by every rewrite, so a missing one fails here rather than later.
		if (schemaHistory == null || dedSetHistory == null)
			throw new ErrorRewritingException("a rewrite engine needs a schema history and a DED history");
		this.schemaHistory = schemaHistory;
		this.dedSetHistory = dedSetHistory;
	}

	/**
	 * Returns the rewriting of q as a union, or null when MARS gives none.
	 */
	public SQLUnion rewrite(SQL q, int sourceVersion, int sourceMinorVersion,
			int targetVersion, int targetMinorVersion) throws ErrorRewritingException {
		// Both versions must be in the history before MARS is run.
		if (schemaHistory.getSchemaByVersion(sourceVersion, sourceMinorVersion) == null
				|| schemaHistory.getSchemaByVersion(targetVersion, targetMinorVersion) == null)
			throw new ErrorRewritingException("no schema " + sourceVersion + "." + sourceMinorVersion + " or "
					+ targetVersion + "." + targetMinorVersion + " in the schema history");
		SQLUnion inputSQLUnion = new SQLUnion();
		// The input is a single-query set, so the result is read back at index 0.
		inputSQLUnion.name = "q1";
		inputSQLUnion.sqls.add(q);
		SQLUnionSet inputSQLUnionSet = new SQLUnionSet();
		inputSQLUnionSet.sqlUnions.add(inputSQLUnion);
		// Names are tagged with the target version for MARS and untagged again on the result, so
		// the returned union is untagged.
		inputSQLUnionSet.versionTag(targetVersion, targetMinorVersion);

		SQLUnionSet rewrittenSQLUnionSet = MarsRunManage.marsRunManage(inputSQLUnionSet, schemaHistory,
				dedSetHistory, sourceVersion, sourceMinorVersion, targetVersion, targetMinorVersion, null, false);
		// No result, an empty set or a null first union all give null; the caller decides whether
		// that is an error.
		if (rewrittenSQLUnionSet == null || rewrittenSQLUnionSet.sqlUnions.isEmpty()
				|| rewrittenSQLUnionSet.sqlUnions.get(0) == null)
			return null;
		rewrittenSQLUnionSet.versionUntag();
		return rewrittenSQLUnionSet.sqlUnions.get(0);
	}

	/**
	 * Rewrites q from the oldest version of the history (the one the query is written against)
	 * to the most recent one (the stored one).
	 */
	public String rewriteWithNegationAndICMO(String q) throws ErrorRewritingException {
		// The oldest version is the one the query is written against; the newest is found by
		// scanning the whole history with compareVersions.
		ICSchema oldest = schemaHistory.getOldest();
		ICSchema newest = oldest;
		for (int i = 0; i < schemaHistory.size(); i++) {
			ICSchema s = schemaHistory.getSchema(i);
			if (PrimRewriteEngine.compareVersions(s.versionID, s.minorVersionID, newest.versionID, newest.minorVersionID) > 0)
				newest = s;
		}
		// A history of one version leaves the query text unchanged.
		if (oldest == newest)
			return q;
		// Source is the newest version and target the oldest: MARS reads the query as written on
		// the target and answers it over the source's tables.
		return rewriteWithNegationAndICMO(q, newest.versionID, newest.minorVersionID, oldest.versionID, oldest.minorVersionID);
	}

	/**
	 * Rewrites a query text, which may end in "AND NOT EXISTS (subquery)" (the negation an
	 * enforced primary key adds, see AddPkRewriteEngine). The positive part is rewritten by
	 * MARS; the negative part is appended to each rewritten SELECT, its references to the outer
	 * query moved to the alias the rewritten SELECT gives the same relation.
	 */
	public String rewriteWithNegationAndICMO(String q, int sourceVersion, int sourceMinorVersion,
			int targetVersion, int targetMinorVersion) throws ErrorRewritingException {
		String negation = null;
		// The negation runs from the first "(" after the marker to the last ")" of the whole text,
		// so it must end the query. For "SELECT ... WHERE e.x=1 AND NOT EXISTS (SELECT ...)" it is
		// "(SELECT ...)". A marker at position 0 is not treated as a negation.
		int negationIndex = q.indexOf("AND NOT EXISTS");
		if (negationIndex > 0)
			negation = q.substring(q.indexOf("(", negationIndex), q.lastIndexOf(")") + 1);
		SQL positive = SQL.extractExternalPositive(q);
		// The aliases must be read from the input before the rewrite, to know which alias the
		// negation uses for each relation.
		Map<String, String> inputAliases = aliasesByRelation(positive);
		SQLUnion rewritten = rewrite(positive, sourceVersion, sourceMinorVersion,
				targetVersion, targetMinorVersion);
		if (rewritten == null || rewritten.sqls.isEmpty())
			throw new ErrorRewritingException("no rewriting of " + q);
		String output = "";
		for (int i = 0; i < rewritten.sqls.size(); i++) {
			SQL sql = rewritten.sqls.get(i);
			if (i > 0)
				output += "\nUNION\n";
			output += sql.toViewString(null);
			if (negation != null)
				output += (sql.where != null && sql.where.countPredicates() > 0 ? " AND" : "\nWHERE") + " NOT EXISTS "
						+ renameAliases(negation, inputAliases, aliasesByRelation(sql));
		}
		return output;
	}

	/** relation -> alias for the relations the FROM clause names once. */
	private static Map<String, String> aliasesByRelation(SQL sql) {
		Map<String, String> aliases = new HashMap<String, String>();
		Vector<String> repeated = new Vector<String>();
		// A relation named twice has no single alias, so it is dropped from the map. For FROM R a,
		// R b, S c the result is {S=c}.
		for (RelationDeclaration rd : sql.from.relationDeclarations) {
			if (aliases.containsKey(rd.relation))
				repeated.add(rd.relation);
			aliases.put(rd.relation, rd.relationAlias);
		}
		for (String relation : repeated)
			aliases.remove(relation);
		return aliases;
	}

	private static String renameAliases(String text, Map<String, String> from, Map<String, String> to) {
		Map<String, String> renaming = new HashMap<String, String>();
		// Only relations present in both FROM clauses get a renaming, old alias to new alias.
		for (String relation : from.keySet())
			if (to.containsKey(relation))
				renaming.put(from.get(relation), to.get(relation));
		if (renaming.isEmpty())
			return text;
		String alternatives = "";
		for (String alias : renaming.keySet())
			alternatives += (alternatives.length() == 0 ? "" : "|") + Pattern.quote(alias);
		// \b and the trailing dot restrict matches to qualified references such as "a.col"; a bare
		// word equal to an alias stays.
		Matcher m = Pattern.compile("\\b(" + alternatives + ")\\.").matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find())
			m.appendReplacement(out, Matcher.quoteReplacement(renaming.get(m.group(1)) + "."));
		m.appendTail(out);
		return out.toString();
	}
}
