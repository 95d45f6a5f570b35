/*
 * Parses one evolution SQL file once for the whole class. Statement by statement, it checks what
 * the translator's parsing and visitor classes make of it: the jsqlparser statement types, their
 * toString forms, data type translation, statement labels, and the tables each statement touches.
 * The fifteen statements live in a static list filled in @BeforeClass and only read afterwards, so
 * every test depends on the file's statement order. Index 0 is the CREATE TABLE, 1 to 5 are the
 * ALTERs, 6 to 9 are drop, rename, truncate and replace, 10 and 11 are inserts, 12 is the update,
 * 13 the delete and 14 a select.
 */
package edu.ucla.cs.SMOsTranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.SMOsTranslator.Pattern.StatementLabelGenerator;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.InsertColumnVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.StatementLabelVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.TablesForStatementVisitor;
import edu.ucla.cs.SMOsTranslator.SchemaTranslator.DataTypeTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Index;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.schema.datatypes.StringDataType;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.table.AlterTableAddColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableChangeColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableDropColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableModifyColumnStatement;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.rename.RenameTable;
import net.sf.jsqlparser.statement.update.Update;

import org.junit.BeforeClass;
import org.junit.Test;

/** The evolution file of the SQL-to-SMO translator, parsed and walked by the translator's own classes. */
public class EvolutionFileParsingTest {

	private static ArrayList<Statement> stmts;

	@BeforeClass
	public static void parse() {
		// The path is relative to the working directory, and every test indexes into the list this
		// returns.
		stmts = EvolutionFileReader.parseStatements("src/test/resources/evolution/evolution.sql");
	}

	private static List<String> tables(int i) {
		// A new visitor for each call, so no table list carries over between statements.
		return new TablesForStatementVisitor().getAffectedTablesFromStatement(stmts.get(i));
	}

	private static String label(int i) {
		// StatementLabelGenerator gives the returned label. When that label is anything but XXXX,
		// StatementLabelVisitor must produce the same one; XXXX results are not cross-checked.
		String label = StatementLabelGenerator.getStatementLabel(stmts.get(i));
		if (!label.equals("XXXX"))
			assertEquals(label, new StatementLabelVisitor().getStatementLabel(stmts.get(i)));
		return label;
	}

	@Test
	public void createTable() {
		// The indices used across this class assume exactly this count.
		assertEquals(15, stmts.size());
		CreateTable create = (CreateTable) stmts.get(0);
		assertEquals("CREATE TABLE", label(0));
		assertEquals(Arrays.asList("page"), tables(0));
		List<String> types = new ArrayList<String>();
		for (ColumnDefinition def : create.getColumnDefinitions())
			types.add(def.getColumnName().getColumnName() + " " + DataTypeTranslator.translateDataType(def.getColDataType()));
		assertEquals(Arrays.asList("page_id int(8)", "page_title varchar(255)", "page_kind enum", "flags SET",
				"price decimal(10,2)", "touched timestamp"), types);
		StringDataType kind = (StringDataType) create.getColumnDefinitions().get(2).getColDataType();
		// Enum values keep their quotes, and a comma inside quotes stays within one value.
		assertEquals(Arrays.asList("'a'", "'b, c'"), kind.getPossibleValues());
		assertEquals("enum('a','b, c')", kind.toString());
		List<String> keys = new ArrayList<String>();
		for (Index index : create.getIndexes())
			keys.add(index.toString());
		// The primary key prints with the name PRIMARY, and each index lists its columns in
		// parentheses.
		assertEquals(Arrays.asList("PRIMARY KEY PRIMARY (page_id)", "UNIQUE KEY name_title (page_title)",
				"FOREIGN KEY fk_kind (page_kind)"), keys);
	}

	@Test
	public void alterTable() {
		AlterTableAddColumnStatement add = (AlterTableAddColumnStatement) stmts.get(1);
		assertEquals("ALTER_ADD_COL", label(1));
		assertEquals(Arrays.asList("page"), tables(1));
		assertEquals("[page_len int(10), page_note text]", add.getColumnDefinitions().toString());
		assertEquals("ALTER_DROP", label(2));
		assertEquals("page_note", ((AlterTableDropColumnStatement) stmts.get(2)).getColumn().getColumnName());
		AlterTableChangeColumnStatement change = (AlterTableChangeColumnStatement) stmts.get(3);
		// CHANGE COLUMN, which renames and retypes, gets the same ALTER_MODIFY label as MODIFY
		// COLUMN.
		assertEquals("ALTER_MODIFY", label(3));
		assertEquals("page_title", change.getColumnOld().getColumnName());
		// The new definition carries the new name, title, while getColumnOld holds the old one.
		assertEquals("title varchar(300)", change.getNewColumnDefinition().toString());
		AlterTableModifyColumnStatement modify = (AlterTableModifyColumnStatement) stmts.get(4);
		assertEquals("ALTER_MODIFY", label(4));
		assertEquals("decimal(12,3)", modify.getColDef().getColDataType().toString());
		// ALTER COLUMN is only labelled as an ALTER TABLE of the table
		assertEquals("XXXX", label(5));
		assertEquals(Arrays.asList("page"), tables(5));
	}

	@Test
	public void dropRenameTruncateReplace() {
		assertEquals("DROP TABLE", label(6));
		// A DROP TABLE of two tables reports both, in statement order.
		assertEquals(Arrays.asList("old1", "old2"), tables(6));
		RenameTable rename = (RenameTable) stmts.get(7);
		List<String> renames = new ArrayList<String>();
		for (Table t : rename.getTableRenames().keySet())
			renames.add(t.getName() + ">" + rename.getTableRenames().get(t));
		assertEquals(Arrays.asList("page>pages", "kinds>page_kinds"), renames);
		// a RENAME joins the dependency graph through its renamed tables
		assertEquals(Arrays.asList("page", "kinds"), tables(7));
		assertEquals("XXXX", label(7));
		// TRUNCATE and REPLACE are accepted and touch no table of the dependency graph
		for (int i = 8; i <= 9; i++) {
			assertEquals("XXXX", label(i));
			assertTrue(tables(i).isEmpty());
		}
	}

	@Test
	public void insert() {
		Insert insert = (Insert) stmts.get(10);
		assertEquals("INSERT", label(10));
		// The tables read by the SELECT come first, in FROM and JOIN order, and the INSERT target
		// comes last.
		assertEquals(Arrays.asList("pages", "page_kinds", "extra", "joined"), tables(10));
		// These are the target columns named in the INSERT, not the expressions selected for them.
		assertEquals("[id, t, k]", new InsertColumnVisitor().getInsertColumn(insert).toString());
		assertEquals("INSERT INTO joined (id, t, k) SELECT p.page_id, p.title, k.kind FROM pages AS p"
				+ " JOIN page_kinds AS k ON p.page_kind = k.kind, extra AS e"
				+ " WHERE p.price > 3 AND (k.kind <> 'z' OR e.id IS NOT NULL)", insert.toString());
		assertEquals(Arrays.asList("log"), tables(11));
		// An INSERT without a column list yields null columns, not an empty list.
		assertNull(((Insert) stmts.get(11)).getColumns());
		// A double-quoted string stays double-quoted, and a negative decimal and NULL round-trip
		// unchanged.
		assertEquals("INSERT INTO log VALUES (2, \"y\", -1.5, NULL)", stmts.get(11).toString());
	}

	@Test
	public void multiTableUpdate() {
		Update update = (Update) stmts.get(12);
		assertEquals("UPDATE", label(12));
		assertEquals(Arrays.asList("pages", "page_kinds"), tables(12));
		// The alias of the first table, a1, is also the table name on the SET target column, so
		// target columns refer to aliases rather than table names.
		assertEquals("a1", update.getTables().get(0).getAlias());
		Column target = (Column) update.getColumns().get(0);
		assertEquals("a1", target.getTable().getName());
		assertEquals("kind_name", target.getColumnName());
		assertEquals("[a2.name, a1.price * 2]", update.getExpressions().toString());
		// The NOT is rendered in front of the whole LIKE comparison.
		assertEquals("a1.page_kind = a2.kind AND NOT a2.name LIKE 'tmp%'", update.getWhere().toString());
	}

	@Test
	public void delete() {
		Delete delete = (Delete) stmts.get(13);
		assertEquals("DELETE", label(13));
		assertEquals(Arrays.asList("pages"), tables(13));
		// BETWEEN and NOT IN with a subquery round-trip through toString.
		assertEquals("price BETWEEN 1 AND 5 OR page_id NOT IN (SELECT id FROM log)", delete.getWhere().toString());
		// a top-level SELECT is accepted and ignored by the translator
		assertEquals("XXXX", label(14));
		assertTrue(tables(14).isEmpty());
	}
}
