/*
 * Reads the text output of a mars run and turns each rewritten query into SQLUnion objects. A
 * query is the text after a line holding only "[" and before the matching "]". Each one is wrapped
 * as a "QUERY name := ...;" declaration and fed through PrimaRParser and SmoTranslateVisitor.
 * Blocks are matched to query names by position: for each chase point, one block per name, in
 * order. locateFirstRewrittenXBind and readFirstRewrittenXBind share the caller's reader and must
 * be called in that order, and getChaseTime separately sums the timing lines into an experiment
 * result.
 */
package edu.ucla.cs.db.prism.backend.marsManage;

import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.PrimaRScript;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SQLQueryDeclaration;
import edu.ucla.cs.db.prism.backend.parser.visitor.SmoTranslateVisitor;
import edu.ucla.cs.db.prism.backend.util.PrimaExperimentResult;

import errors.MarsException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class MarsResultParser {
	/**
	 * Builds one parse per query block, so the result holds one entry per block read, in file
	 * order. A block with no text adds a null entry, while a block whose read or parse throws adds
	 * nothing, shifting later entries.
	 */
	public static SQLUnionSet getRewrittenXBind(String marsResultFileName, Vector<String> queryNames,
			Vector<Integer> sourceVersions) {
		String oneRewrittenXBindQuery;
		BufferedReader bufRead = null;
		SQLUnionSet oneChasePointSQLUnionSet = null, allSQLUnionSet = null;
		try {
			bufRead = new BufferedReader(new FileReader(marsResultFileName));
		} catch (FileNotFoundException e) {
			System.out.println("Error: mars result file " + marsResultFileName + " is not found.");
			throw new MarsException("Error: mars result file " + marsResultFileName + " is not found.");
		}
		allSQLUnionSet = new SQLUnionSet();

		boolean eofReached = false;
		// A null list means a single chase point, so the outer loop runs exactly once.
		if (sourceVersions == null) {
			sourceVersions = new Vector<Integer>();
			sourceVersions.add(new Integer(-1));
		}
		SQLUnionSet sqlUnionSet = new SQLUnionSet();
		// do for each chase point
		for (int i = 0; i < sourceVersions.size(); i++) {
			// do for each query
			for (int j = 0; j < queryNames.size(); j++) {
				// locate and read the next rewritten XBind query
				try {
					// Hitting end of file here ends both loops, so any missing trailing blocks
					// simply yield fewer entries.
					if (!locateFirstRewrittenXBind(bufRead)) {
						eofReached = true;
						break;
					}
					oneRewrittenXBindQuery = readFirstRewrittenXBind(bufRead);
				} catch (Exception e) {
					continue;
				}
				if (oneRewrittenXBindQuery == null) {
					sqlUnionSet.sqlUnions.add(null);
				} else {
					// With query name "q1" and text "SELECT ...", the parser receives "QUERY q1 :=
					// SELECT ...;" followed by a newline.
					oneRewrittenXBindQuery = "QUERY " + queryNames.get(j) + " := " + oneRewrittenXBindQuery + ";\n";
					try {
						ByteArrayInputStream bais = new ByteArrayInputStream(oneRewrittenXBindQuery.getBytes());
						PrimaRParser parser = new PrimaRParser(bais);

						// parse it
						SQLQueryDeclaration script = null;
						try {
							script = parser.SQLQueryDeclaration();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// generate XBInd syntax tree
						SmoTranslateVisitor smotv = new SmoTranslateVisitor();
						// If parsing failed, script is null and this call throws into the outer
						// catch, so no entry is added for this query.
						script.accept(smotv);

						// add to XBindQuerySet;
						sqlUnionSet.sqlUnions.add(smotv.sqlUnion);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (eofReached)
				break;
		}

		try {
			bufRead.close();
		} catch (Exception e) {
		}
		return sqlUnionSet;
	}

	// this version put the queries from multiple chase points into one chase
	// text
	public static SQLUnionSet getRewrittenXBindTogether(String marsResultFileName, Vector<String> queryNames,
			Vector<Integer> sourceVersions) {
		String oneRewrittenXBindQuery;
		String rewrittenXBindQueries = "";
		BufferedReader bufRead = null;
		SQLUnionSet oneChasePointSQLUnionSet = null, allSQLUnionSet = null;
		try {
			bufRead = new BufferedReader(new FileReader(marsResultFileName));
		} catch (FileNotFoundException e) {
			System.out.println("Error: mars result file " + marsResultFileName + " is not found.");
			throw new MarsException("Error: mars result file " + marsResultFileName + " is not found.");
		}
		allSQLUnionSet = new SQLUnionSet();

		boolean eofReached = false;
		if (sourceVersions == null) {
			sourceVersions = new Vector<Integer>();
			sourceVersions.add(new Integer(-1));
		}
		// do for each chase point
		for (int i = 0; i < sourceVersions.size(); i++) {
			// Each chase point starts a fresh script so its blocks are parsed together, separately
			// from other chase points.
			rewrittenXBindQueries = "";
			// do for each query
			for (int j = 0; j < queryNames.size(); j++) {
				// locate and read the next rewritten XBind query
				try {
					if (!locateFirstRewrittenXBind(bufRead)) {
						eofReached = true;
						break;
					}
					oneRewrittenXBindQuery = readFirstRewrittenXBind(bufRead);
				} catch (Exception e) {
					continue;
				}
				if (oneRewrittenXBindQuery != null) {
					oneRewrittenXBindQuery = "QUERY " + queryNames.get(j) + " := " + oneRewrittenXBindQuery + ";\n";
					rewrittenXBindQueries += oneRewrittenXBindQuery;
				}
			}
			if (eofReached)
				break;
			// A chase point with no non-empty block makes the whole method return null, discarding
			// the results of earlier chase points.
			if (rewrittenXBindQueries.length() == 0) {
				return null;
			}
			oneChasePointSQLUnionSet = null;
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(rewrittenXBindQueries.getBytes());
				PrimaRParser parser = new PrimaRParser(bais);

				// parse it
				PrimaRScript script = null;
				try {
					script = parser.PrimaRScript();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// generate XBInd syntax tree
				SmoTranslateVisitor smotv = new SmoTranslateVisitor();
				script.accept(smotv);
				oneChasePointSQLUnionSet = smotv.sqlUnionSet;

				for (int k = 0; k < oneChasePointSQLUnionSet.sqlUnions.size(); k++) {
					SQLUnion sqlUnion = oneChasePointSQLUnionSet.sqlUnions.get(k);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If parsing failed, oneChasePointSQLUnionSet is null and nothing is added for this
			// chase point.
			if (oneChasePointSQLUnionSet != null)
				allSQLUnionSet.sqlUnions.addAll(oneChasePointSQLUnionSet.sqlUnions);
		}

		try {
			bufRead.close();
		} catch (Exception e) {
		}
		return allSQLUnionSet;
	}

	/**
	 * Merges by query name: for each union from one chase point, its sqls are appended to the
	 * first existing union with an equal name, or the union is added as new.
	 */
	private static void mergeSQLUnionsFromMultipleChasePoints(SQLUnionSet allSQLUnionSet,
			SQLUnionSet partialSQLUnionSet) {
		// partialSQLUnionSet contains only the SQL queries for a single chase
		// point, whereas allSQLUnionSet contains SQL queries for all the chase
		// points computed thus far.
		for (int i = 0; i < partialSQLUnionSet.sqlUnions.size(); i++) {
			boolean sameNamedSQLUnionFound = false;
			SQLUnion newSQLUnion = partialSQLUnionSet.sqlUnions.get(i);
			for (int j = 0; j < allSQLUnionSet.sqlUnions.size(); j++) {
				SQLUnion existingSQLUnion = allSQLUnionSet.sqlUnions.get(j);
				if (newSQLUnion.name.equals(existingSQLUnion.name)) {
					existingSQLUnion.sqls.addAll(newSQLUnion.sqls);
					sameNamedSQLUnionFound = true;
					break;
				}
			}
			if (!sameNamedSQLUnionFound)
				allSQLUnionSet.sqlUnions.add(newSQLUnion);
		}
	}

	/**
	 * Consumes lines up to and including the first line that is exactly "["; returns false if end
	 * of file comes first.
	 */
	private static boolean locateFirstRewrittenXBind(BufferedReader bufRead) throws IOException {
		while (true) {
			String line = bufRead.readLine();
			if (line == null)
				return false;
			else {
				if (line.startsWith("[") && line.length() == 1) {
					return true;
				}
				continue;
			}
		}
	}

	/**
	 * Collects lines up to the next "]" or the next SELECT that does not follow a UNION line, so
	 * consecutive SELECT branches joined by UNION stay in one query.
	 */
	private static String readFirstRewrittenXBind(BufferedReader bufRead) throws IOException {
		String line;
		String queryText = "";
		// Starting true lets the first SELECT line be accepted.
		boolean unionMet = true;
		while (true) {
			// The mark is reset to after the loop, so the line that stopped the read is read again
			// by the next locate call. Reset needs that line to stay within 10000 characters.
			bufRead.mark(10000);
			line = bufRead.readLine();
			if (line == null)
				return null;
			if (line.startsWith("    UNION")) {
				unionMet = true;
				queryText += line + "\n";
				continue;
			} else if (line.startsWith("    SELECT")) {
				if (unionMet) {
					unionMet = false;
					queryText += line + "\n";
				} else
					break;
			} else if (line.startsWith("]")) {
				break;
			} else {
				queryText += line + "\n";
				continue;
			}
		}
		bufRead.reset();

		// A block holding only an empty line counts as having no query.
		if (queryText.equals("") || queryText.equals("\n"))
			return null;
		else
			return queryText;
	}

	/**
	 * Scans every line: chase times are summed into a fresh total that replaces mars_chase_time,
	 * while parse and semantics times are added onto the values already in expResult.
	 */
	public static void getChaseTime(String marsResultFileName, PrimaExperimentResult expResult) {
		BufferedReader bufRead = null;
		long chaseTime = 0;
		try {
			bufRead = new BufferedReader(new FileReader(marsResultFileName));
		} catch (FileNotFoundException e) {
			System.out.println("Error: mars result file " + marsResultFileName + " is not found.");
			throw new MarsException("Error: mars result file " + marsResultFileName + " is not found.");
		}
		String line;
		try {
			while (true) {
				line = bufRead.readLine();
				if (line == null)
					break;
				if (line.startsWith("Time spent in chase = ")) {
					int endIndex = line.indexOf(" ms");
					// The offsets 22, 18 and 32 are the lengths of the three prefixes, so "Time
					// spent in chase = 120 ms" yields "120".
					String oneChaseTimeStr = line.substring(22, endIndex);
					chaseTime += Long.parseLong(oneChaseTimeStr);
					continue;
				} else if (line.startsWith("Time for parsing: ")) {
					int endIndex = line.indexOf(" ms");
					String parseTimeStr = line.substring(18, endIndex);
					expResult.mars_input_parse_time += Long.parseLong(parseTimeStr);
					continue;
				} else if (line.startsWith("Time for semantics + execution: ")) {
					int endIndex = line.indexOf(" ms");
					String semexTimeStr = line.substring(32, endIndex);
					expResult.mars_semex_time += Long.parseLong(semexTimeStr);
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A parse error stops the scan early, but the total gathered so far is still stored.
		expResult.mars_chase_time = chaseTime;
	}

}
