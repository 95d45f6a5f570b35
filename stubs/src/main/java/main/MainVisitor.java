/* Stand-in for the external MARS chase and backchase engine (packages coditree, deBruijn, main, normalize, errors), which is not rebuilt here: only the members MarsMain and MarsResultParser use. It reads a codi script and prints each printed query unchanged, in the result form MarsResultParser reads. */
package main;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import coditree.Program;
import errors.MarsException;

/**
 * Runs a script. Type, Schema and DED declarations are read past; "val Q = <query>" binds a
 * query; "Query X = Compile|Chase|Translate|First_Sip_Backchase Y [against [...]]" binds X to
 * the answer for Y, which in this stand-in is Y itself (no dependency is chased); "Print[X, ...]"
 * prints each query as a block:
 * <pre>
 * [
 *     SELECT ...
 *     FROM rel x0, ...
 *     WHERE ...
 *     UNION
 *     SELECT ...
 * ]
 * </pre>
 * with the aliases of each SELECT renamed x0, x1, ... in FROM order. Every chase step prints
 * "Time spent in chase = N ms".
 */
public class MainVisitor {

	private static final Pattern VAL = Pattern.compile("val\\s+(\\w+)\\s*=\\s*(.*)", Pattern.DOTALL);
	private static final Pattern QUERY = Pattern.compile(
			"Query\\s+(\\w+)\\s*=\\s*(Compile|Chase|Translate|First_Sip_Backchase)\\s+(\\w+)(\\s+against\\s+\\[.*\\])?",
			Pattern.DOTALL);
	private static final Pattern PRINT = Pattern.compile("Print\\s*\\[(.*)\\]", Pattern.DOTALL);
	private static final Pattern FROM = Pattern.compile("\\bFROM\\b(.*?)(?=\\bWHERE\\b|$)", Pattern.DOTALL);

	private final GlobalObjects globalObjects;

	public MainVisitor(GlobalObjects globalObjects) {
		this.globalObjects = globalObjects;
	}

	public Object visit(Program program, Object state) {
		Map<String, String> queries = new HashMap<String, String>();
		for (String statement : program.statements) {
			if (statement.startsWith("Type ") || statement.startsWith("Schema ") || statement.startsWith("DED "))
				continue;
			Matcher m = VAL.matcher(statement);
			if (m.matches()) {
				queries.put(m.group(1), m.group(2).trim());
				continue;
			}
			m = QUERY.matcher(statement);
			if (m.matches()) {
				long start = System.currentTimeMillis();
				String query = queries.get(m.group(3));
				if (query == null)
					throw new MarsException("query " + m.group(3) + " is not defined");
				queries.put(m.group(1), query);
				if (!m.group(2).equals("Compile"))
					System.out.println("Time spent in chase = " + (System.currentTimeMillis() - start) + " ms");
				continue;
			}
			m = PRINT.matcher(statement);
			if (m.matches()) {
				for (String name : m.group(1).split(",")) {
					String query = queries.get(name.trim());
					if (query == null)
						throw new MarsException("query " + name.trim() + " is not defined");
					System.out.println("[");
					for (String line : renameAliases(query).split("\n"))
						if (line.trim().length() > 0)
							System.out.println("    " + line.trim());
					System.out.println("]");
				}
				continue;
			}
			throw new MarsException("unknown statement: " + statement);
		}
		return state;
	}

	/** Renames the aliases of each SELECT of the union to x0, x1, ... in the order of its FROM list. */
	static String renameAliases(String query) {
		StringBuilder result = new StringBuilder();
		for (String select : query.split("\n\\s*UNION\\s*\n")) {
			if (result.length() > 0)
				result.append("\nUNION\n");
			Matcher from = FROM.matcher(select);
			if (!from.find()) {
				result.append(select);
				continue;
			}
			Map<String, String> aliases = new LinkedHashMap<String, String>();
			StringBuilder fromList = new StringBuilder();
			for (String declaration : from.group(1).split(",")) {
				String[] words = declaration.trim().split("\\s+");
				String alias = "x" + aliases.size();
				if (words.length == 2)
					aliases.put(words[1], alias);
				fromList.append(fromList.length() == 0 ? " " : ", ").append(words[0]).append(' ').append(alias);
			}
			String renamed = select.substring(0, from.start()) + "FROM" + fromList + "\n" + select.substring(from.end());
			result.append(replaceOutsideQuotes(renamed, aliases));
		}
		return result.toString();
	}

	private static String replaceOutsideQuotes(String text, Map<String, String> aliases) {
		if (aliases.isEmpty())
			return text;
		StringBuilder alternatives = new StringBuilder();
		for (String alias : aliases.keySet())
			alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(alias));
		Pattern reference = Pattern.compile("\\b(" + alternatives + ")\\.");
		StringBuilder out = new StringBuilder();
		String[] parts = text.split("(?=\")|(?<=\")");
		boolean inQuotes = false;
		for (String part : parts) {
			if (part.equals("\"")) {
				inQuotes = !inQuotes;
				out.append(part);
			} else if (inQuotes) {
				out.append(part);
			} else {
				Matcher m = reference.matcher(part);
				StringBuffer sb = new StringBuffer();
				while (m.find())
					m.appendReplacement(sb, Matcher.quoteReplacement(aliases.get(m.group(1)) + "."));
				m.appendTail(sb);
				out.append(sb);
			}
		}
		return out.toString();
	}
}
