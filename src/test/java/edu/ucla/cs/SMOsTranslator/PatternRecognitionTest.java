/*
 * Checks how the SQL-to-SMO translator recognizes groups of statements as JOIN1, JOIN2, MERGE,
 * DECOMPOSE or PARTITION1 patterns, and how it splits and reverses WHERE conditions. Statements
 * are parsed with JSqlParser and labelled one by one by StatementLabelGenerator, and the labels go
 * with the statements to a Pattern's isPattern. The recognizing helper runs every PatternType
 * against its own one-table schema and collects the types that accept. A pattern turns statements
 * down either by throwing UnrecognizedPatternException with a message or by returning false. The
 * merge tests then apply the translated SMOs to a Schema and compare the tables that result.
 */
package edu.ucla.cs.SMOsTranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.UnrecognizedPatternException;
import edu.ucla.cs.SMOsTranslator.Pattern.Pattern;
import edu.ucla.cs.SMOsTranslator.Pattern.PatternFactory;
import edu.ucla.cs.SMOsTranslator.Pattern.PatternFactory.PatternType;
import edu.ucla.cs.SMOsTranslator.Pattern.StatementLabelGenerator;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ColumnJoinVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ReversePartitionConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WhereConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WherePartitionVisitor;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;

import org.junit.Test;

/** How the translator tells the five patterns apart, and the conditions they are built from. */
public class PatternRecognitionTest {

	/**
	 * Parses each string on its own with a new parser, keeping argument order; a parse error
	 * propagates to the calling test.
	 */
	private static ArrayList<Statement> parse(String... sql) throws Exception {
		ArrayList<Statement> stmts = new ArrayList<Statement>();
		for (String s : sql)
			stmts.add(new CCJSqlParser(new StringReader(s)).statement());
		return stmts;
	}

	/**
	 * Builds the label array that isPattern takes alongside the statements; label i belongs to
	 * statement i, so both must come from the same list.
	 */
	private static String[] labels(List<Statement> stmts) {
		String[] labels = new String[stmts.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = StatementLabelGenerator.getStatementLabel(stmts.get(i));
		return labels;
	}

	/**
	 * Returns a new schema on every call, holding only archive(pid int(10)); tests that add
	 * columns or tables change only their own copy, and recognizing gives each pattern a separate
	 * one.
	 */
	private static Schema schema() {
		Schema schema = new Schema();
		Table archive = new Table("archive");
		archive.addColumn("pid", "int(10)");
		schema.addTable(archive);
		return schema;
	}

	/** The patterns whose isPattern accepts the statements, as the translator tries them all. */
	private static Set<PatternType> recognizing(ArrayList<Statement> stmts) throws Exception {
		// Starts empty, so an empty result means no pattern accepted the statements.
		Set<PatternType> found = EnumSet.noneOf(PatternType.class);
		for (PatternType type : PatternType.values())
			try {
				// A rejection by exception counts the same as a false return: the type is simply
				// not added, and the loop goes on to the next type.
				if (PatternFactory.createPattern(type, schema()).isPattern(labels(stmts), stmts))
					found.add(type);
			} catch (UnrecognizedPatternException e) {
			}
		return found;
	}

	@Test
	public void eachStatementGroupIsRecognizedByItsPatternOnly() throws Exception {
		ArrayList<Statement> file = EvolutionFileReader.parseStatements("003_cs/src/main/resources/evolution/smo-evolution.sql");
		// Half-open index ranges into the parsed file: {8, 11} is subList(8, 11), the statements
		// at 8, 9 and 10. Each range is paired by position with expected[i], and the assertion
		// requires that pattern and no other to accept it.
		int[][] groups = { { 8, 11 }, { 11, 14 }, { 14, 16 }, { 16, 21 }, { 21, 24 } };
		PatternType[] expected = { PatternType.JOIN1, PatternType.JOIN2, PatternType.MERGE, PatternType.DECOMPOSE,
				PatternType.PARTITION1 };
		for (int i = 0; i < groups.length; i++)
			assertEquals(EnumSet.of(expected[i]),
					recognizing(new ArrayList<Statement>(file.subList(groups[i][0], groups[i][1]))));
		// the DROP TABLE closing JOIN1, JOIN2 and MERGE is optional
		assertEquals(EnumSet.of(PatternType.JOIN1), recognizing(new ArrayList<Statement>(file.subList(8, 10))));
		// subList(14, 15) is the first statement of the MERGE range {14, 16} alone, without the
		// one at index 15.
		assertEquals(EnumSet.of(PatternType.MERGE), recognizing(new ArrayList<Statement>(file.subList(14, 15))));
	}

	@Test
	public void statementsThatBreakAPatternRuleAreRejected() throws Exception {
		// JOIN1 signals this rule by throwing rather than by returning false, and the message is
		// compared exactly, trailing newline included, so any change to its text breaks this test.
		Pattern join = PatternFactory.createPattern(PatternType.JOIN1, schema());
		ArrayList<Statement> oneSource = parse("CREATE TABLE t (a int)", "INSERT INTO t (a) SELECT a FROM s");
		try {
			join.isPattern(labels(oneSource), oneSource);
			fail();
		} catch (UnrecognizedPatternException e) {
			assertEquals("The INSERT statement must consider two table to be identified as a JOIN pattern\n", e.getMessage());
		}
		Pattern partition = PatternFactory.createPattern(PatternType.PARTITION1, schema());
		// The INSERT moves rows with a > 5 but the DELETE removes rows with a > 6, so the moved
		// rows and the deleted rows differ and PARTITION1 refuses the group.
		ArrayList<Statement> otherDelete = parse("CREATE TABLE big (a int)", "INSERT INTO big (a) SELECT a FROM s WHERE a > 5",
				"DELETE FROM s WHERE a > 6");
		try {
			partition.isPattern(labels(otherDelete), otherDelete);
			fail();
		} catch (UnrecognizedPatternException e) {
			assertEquals("The DELETE and the INSERT condition must coincide", e.getMessage());
		}
		// MERGE drops its source table only
		ArrayList<Statement> otherDrop = parse("INSERT INTO archive (pid) SELECT pid FROM payment", "DROP TABLE archive");
		// Here the rejection is a false return, not an exception: the INSERT reads from payment,
		// but the DROP names archive, the destination.
		assertFalse(PatternFactory.createPattern(PatternType.MERGE, schema()).isPattern(labels(otherDrop), otherDrop));
	}

	/** Without its DROP TABLE, MERGE works on a copy of the source, which keeps its rows. */
	@Test
	public void mergeWithoutDropKeepsTheSourceTable() throws Exception {
		Schema schema = schema();
		schema.getTable("archive").addColumn("amount", "int(10)");
		Table payment = new Table("payment");
		for (String column : new String[] { "pid", "amount", "note" })
			payment.addColumn(column, column.equals("note") ? "varchar(200)" : "int(10)");
		schema.addTable(payment);
		// Only two of payment's three columns are inserted, and only the rows with amount > 100.
		// That is why the expected translation partitions on the condition and on its negation,
		// then drops the note column.
		ArrayList<Statement> insert = parse("INSERT INTO archive (pid, amount) SELECT pid, amount FROM payment WHERE amount > 100");
		Pattern merge = PatternFactory.createPattern(PatternType.MERGE, schema);
		assertTrue(merge.isPattern(labels(insert), insert));
		List<String> smos = merge.translatePattern(insert);
		// Order matters, because each SMO is applied to the schema left by the one before it:
		// copy, split into the kept and discarded parts, drop the discarded part and the unused
		// column, then merge into archive.
		assertEquals(Arrays.asList("COPY TABLE payment INTO payment_copy;",
				"PARTITION TABLE payment_copy INTO payment_copy_part1 WITH amount > 100, payment_copy_part2 WITH amount <= 100;",
				"DROP TABLE payment_copy_part2;", "DROP COLUMN note FROM payment_copy_part1;",
				"MERGE TABLE archive, payment_copy_part1 INTO archive;"), smos);
		for (String smo : smos)
			assertTrue(smo, schema.applySMO(SMOFactory.createSMOFromString(smo)));
		// payment still has all three columns because only its copy was used up, and no copy table
		// is left once the merge is done.
		assertEquals("[archive (pid, amount)\n, payment (pid, amount, note)\n]", schema.getTables().toString());
	}

	/** An INSERT naming fewer columns than its destination merges into a copy joined back on those columns. */
	@Test
	public void mergeIntoSomeColumnsJoinsTheCopyToTheDestination() throws Exception {
		Schema schema = schema();
		schema.getTable("archive").addColumn("amount", "int(10)");
		schema.getTable("archive").addColumn("year", "int(4)");
		Table payment = new Table("payment");
		payment.addColumn("pid", "int(10)");
		payment.addColumn("amount", "int(10)");
		schema.addTable(payment);
		ArrayList<Statement> stmts = parse("INSERT INTO archive (pid, amount) SELECT pid, amount FROM payment", "DROP TABLE payment");
		Pattern merge = PatternFactory.createPattern(PatternType.MERGE, schema);
		assertTrue(merge.isPattern(labels(stmts), stmts));
		List<String> smos = merge.translatePattern(stmts);
		for (String smo : smos)
			assertTrue(smo, schema.applySMO(SMOFactory.createSMOFromString(smo)));
		// Only the final SMO is compared as text: archive_copy is joined back on exactly the two
		// columns the INSERT named, pid and amount, while archive's year column is not named. The
		// earlier SMOs are only checked to apply.
		assertEquals("JOIN TABLE archive_copy, archive INTO archive"
				+ " WHERE archive_copy.pid = archive.pid AND archive_copy.amount = archive.amount;", smos.get(smos.size() - 1));
	}

	@Test
	public void conditionSplitsIntoJoinAndPartitionAndThePartitionReverses() throws Exception {
		// The FROM clause uses an explicit JOIN ... ON, and the WHERE clause mixes AND with a
		// parenthesized OR, so the visitors get both join terms and filter terms to separate.
		Insert insert = (Insert) parse("INSERT INTO t SELECT a.x FROM a JOIN b ON a.id = b.aid"
				+ " WHERE a.total > 5 AND (b.city = 'x' OR b.city IS NULL)").get(0);
		WhereConditionVisitor where = new WhereConditionVisitor();
		Expression condition = where.getWhereCondition(insert);
		// getWhereCondition puts the ON condition in front of the WHERE terms, giving a single AND
		// chain.
		assertEquals("a.id = b.aid AND a.total > 5 AND (b.city = 'x' OR b.city IS NULL)", condition.toString());
		Expression join = where.getWhereJoinCondition(condition);
		assertEquals("a.id = b.aid", join.toString());
		// For a.id = b.aid the result holds just aid.
		assertEquals(Arrays.asList("aid"), new ColumnJoinVisitor().getJoinDifferentColumns(join));
		Expression partition = new WherePartitionVisitor().getPartitionCondition(condition);
		assertEquals("a.total > 5 AND (b.city = 'x' OR b.city IS NULL)", partition.toString());
		// The reversal follows De Morgan's laws: AND becomes OR, > becomes <=, = becomes <>, IS
		// NULL becomes IS NOT NULL, and the inner OR group becomes an AND group.
		assertEquals("a.total <= 5 OR (b.city <> 'x' AND b.city IS NOT NULL)",
				new ReversePartitionConditionVisitor().getReversePartitionCondition(partition).toString());
		// Reversing leaves the text of partition unchanged, so the expression is still usable
		// afterwards.
		assertEquals("a.total > 5 AND (b.city = 'x' OR b.city IS NULL)", partition.toString());
	}
}
