/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Index;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.schema.datatypes.DataType;
import net.sf.jsqlparser.schema.datatypes.DateDataType;
import net.sf.jsqlparser.schema.datatypes.NumericDataType;
import net.sf.jsqlparser.schema.datatypes.StringDataType;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.table.AlterTableAddColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableAlterColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableChangeColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableDropColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableModifyColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableStatement;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.rename.RenameTable;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

/**
 * Tokenizer and recursive-descent parser for one MySQL statement: CREATE TABLE, ALTER TABLE
 * ADD/DROP/CHANGE/MODIFY/ALTER [COLUMN], DROP TABLE, RENAME TABLE, INSERT, REPLACE, UPDATE,
 * DELETE, SELECT (with joins, subselects and UNION) and TRUNCATE. A trailing ";" is allowed;
 * anything else raises ParseException.
 */
public class CCJSqlParser {

	private static final int WORD = 0, QUOTED = 1, NUMBER = 2, STRING = 3, SYMBOL = 4, END = 5;

	/** Words that never stand unquoted for a name or an alias. */
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("ADD", "ALL", "ALTER", "AND", "AS",
			"ASC", "BETWEEN", "BY", "CASE", "CHANGE", "CHECK", "COLUMN", "CONSTRAINT", "CREATE", "CROSS", "DEFAULT",
			"DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "END", "EXISTS", "FOREIGN", "FROM", "FULLTEXT", "GROUP",
			"HAVING", "IF", "IN", "INDEX", "INNER", "INSERT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "LIMIT",
			"NATURAL", "NOT", "NULL", "ON", "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "RENAME", "REPLACE",
			"RIGHT", "SELECT", "SET", "SPATIAL", "STRAIGHT_JOIN", "TABLE", "THEN", "TO", "TRUNCATE", "UNION", "UNIQUE",
			"UPDATE", "USING", "VALUES", "WHEN", "WHERE"));

	private static final Set<String> NUMERIC_TYPES = new HashSet<String>(Arrays.asList("BIT", "TINYINT", "SMALLINT",
			"MEDIUMINT", "INT", "INTEGER", "BIGINT", "DECIMAL", "DEC", "NUMERIC", "FIXED", "FLOAT", "DOUBLE", "REAL",
			"BOOL", "BOOLEAN", "SERIAL"));

	private static final Set<String> DATE_TYPES = new HashSet<String>(Arrays.asList("DATE", "DATETIME", "TIMESTAMP",
			"TIME", "YEAR"));

	private static final Set<String> STRING_TYPES = new HashSet<String>(Arrays.asList("CHAR", "VARCHAR", "BINARY",
			"VARBINARY", "TINYBLOB", "BLOB", "MEDIUMBLOB", "LONGBLOB", "TINYTEXT", "TEXT", "MEDIUMTEXT", "LONGTEXT",
			"ENUM", "SET", "JSON", "GEOMETRY", "POINT", "LINESTRING", "POLYGON", "MULTIPOINT", "MULTILINESTRING",
			"MULTIPOLYGON", "GEOMETRYCOLLECTION"));

	/** Words that open a key or constraint instead of a column, in CREATE TABLE and ALTER TABLE ADD. */
	private static final Set<String> KEY_WORDS = new HashSet<String>(Arrays.asList("PRIMARY", "KEY", "INDEX",
			"UNIQUE", "FULLTEXT", "SPATIAL", "CONSTRAINT", "FOREIGN", "CHECK"));

	private static class Token {
		final int kind;
		final String text;
		final int pos;

		Token(int kind, String text, int pos) {
			this.kind = kind;
			this.text = text;
			this.pos = pos;
		}
	}

	private final Reader reader;
	private List<Token> tokens;
	private int p;

	public CCJSqlParser(Reader reader) {
		this.reader = reader;
	}

	/** Parses the whole input as one statement. */
	public Statement statement() throws ParseException {
		StringBuilder sql = new StringBuilder();
		try {
			char[] buf = new char[4096];
			for (int n; (n = reader.read(buf)) > 0;)
				sql.append(buf, 0, n);
		} catch (IOException e) {
			throw new ParseException("Cannot read the statement: " + e.getMessage());
		}
		tokens = tokenize(sql.toString());
		p = 0;
		Statement stmt = parseStatement();
		acceptSym(";");
		if (peek().kind != END)
			throw error("end of statement");
		return stmt;
	}

	// ---------------------------------------------------------------- tokenizer

	private static List<Token> tokenize(String s) throws ParseException {
		List<Token> out = new ArrayList<Token>();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '#' || (c == '-' && s.startsWith("--", i))) {
				while (i < n && s.charAt(i) != '\n')
					i++;
			} else if (s.startsWith("/*", i)) {
				int e = s.indexOf("*/", i + 2);
				if (e < 0)
					throw new ParseException("Unterminated comment at position " + i);
				i = e + 2;
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int b = i;
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$'))
					i++;
				out.add(new Token(WORD, s.substring(b, i), b));
			} else if (Character.isDigit(c)) {
				int b = i;
				while (i < n && Character.isDigit(s.charAt(i)))
					i++;
				if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1)))
					for (i++; i < n && Character.isDigit(s.charAt(i));)
						i++;
				if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
					int e = i + 1;
					if (e < n && (s.charAt(e) == '+' || s.charAt(e) == '-'))
						e++;
					if (e < n && Character.isDigit(s.charAt(e)))
						for (i = e; i < n && Character.isDigit(s.charAt(i));)
							i++;
				}
				out.add(new Token(NUMBER, s.substring(b, i), b));
			} else if (c == '\'' || c == '"' || c == '`') {
				int b = i++;
				while (true) {
					if (i >= n)
						throw new ParseException("Unterminated quote at position " + b);
					char d = s.charAt(i++);
					if (d == '\\' && c != '`')
						i++;
					else if (d == c) {
						if (i < n && s.charAt(i) == c)
							i++;
						else
							break;
					}
				}
				// Double-quoted text becomes a STRING literal here, whereas the library's grammar
				// reads it as a quoted identifier; and a backtick name here loses its quotes, with
				// doubled backticks collapsed, while the library keeps the quote characters in the
				// quoted names it returns.
				if (c == '`')
					out.add(new Token(QUOTED, s.substring(b + 1, i - 1).replace("``", "`"), b));
				else
					out.add(new Token(STRING, s.substring(b, i), b));
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")
						|| two.equals("||") || two.equals("&&")) {
					out.add(new Token(SYMBOL, two, i));
					i += 2;
				} else if ("=<>(),.;*+-/".indexOf(c) >= 0) {
					out.add(new Token(SYMBOL, String.valueOf(c), i));
					i++;
				} else {
					throw new ParseException("Unexpected character '" + c + "' at position " + i);
				}
			}
		}
		out.add(new Token(END, "", n));
		return out;
	}

	// ---------------------------------------------------------------- token helpers

	private Token peek() {
		return tokens.get(p);
	}

	private Token peek(int ahead) {
		return tokens.get(Math.min(p + ahead, tokens.size() - 1));
	}

	private Token next() {
		Token t = tokens.get(p);
		if (t.kind != END)
			p++;
		return t;
	}

	private static boolean isWord(Token t, String word) {
		return t.kind == WORD && t.text.equalsIgnoreCase(word);
	}

	private static boolean isSym(Token t, String sym) {
		return t.kind == SYMBOL && t.text.equals(sym);
	}

	private boolean accept(String word) {
		if (!isWord(peek(), word))
			return false;
		p++;
		return true;
	}

	private void expect(String word) throws ParseException {
		if (!accept(word))
			throw error(word);
	}

	private boolean acceptSym(String sym) {
		if (!isSym(peek(), sym))
			return false;
		p++;
		return true;
	}

	private void expectSym(String sym) throws ParseException {
		if (!acceptSym(sym))
			throw error("'" + sym + "'");
	}

	private ParseException error(String expected) {
		Token t = peek();
		String found = t.kind == END ? "end of input" : "\"" + t.text + "\"";
		return new ParseException("Encountered " + found + " at position " + t.pos + ", expected " + expected);
	}

	private boolean isName(Token t) {
		return t.kind == QUOTED || (t.kind == WORD && !RESERVED.contains(t.text.toUpperCase()));
	}

	private String name() throws ParseException {
		if (!isName(peek()))
			throw error("a name");
		return next().text;
	}

	/** A name that is not a key word such as PRIMARY or KEY (unless quoted). */
	private boolean atKeyWord() {
		return peek().kind == WORD && KEY_WORDS.contains(peek().text.toUpperCase());
	}

	// ---------------------------------------------------------------- statements

	private Statement parseStatement() throws ParseException {
		Token t = peek();
		if (isWord(t, "SELECT") || isSym(t, "("))
			return new Select(selectBody());
		if (accept("INSERT"))
			return insert();
		if (accept("REPLACE"))
			return new Replace(insert());
		if (accept("UPDATE"))
			return update();
		if (accept("DELETE"))
			return delete();
		if (accept("CREATE")) {
			accept("TEMPORARY");
			expect("TABLE");
			return createTable();
		}
		if (accept("ALTER")) {
			accept("IGNORE");
			expect("TABLE");
			return alterTable();
		}
		if (accept("DROP")) {
			accept("TEMPORARY");
			expect("TABLE");
			return dropTable();
		}
		if (accept("RENAME")) {
			expect("TABLE");
			return renameTable();
		}
		if (accept("TRUNCATE")) {
			accept("TABLE");
			return new Truncate(table());
		}
		throw error("a statement");
	}

	private Table table() throws ParseException {
		Table table = new Table();
		table.setName(name());
		if (acceptSym(".")) {
			table.setSchemaName(table.getName());
			table.setName(name());
		}
		return table;
	}

	private Table tableWithAlias() throws ParseException {
		Table table = table();
		table.setAlias(alias());
		return table;
	}

	/** [AS] alias, or null. */
	private String alias() throws ParseException {
		if (accept("AS"))
			return peek().kind == STRING ? unquote(next().text) : name();
		if (isName(peek()))
			return next().text;
		return null;
	}

	private static String unquote(String quoted) {
		return quoted.substring(1, quoted.length() - 1);
	}

	private CreateTable createTable() throws ParseException {
		if (accept("IF")) {
			expect("NOT");
			expect("EXISTS");
		}
		CreateTable create = new CreateTable();
		create.setTable(table());
		expectSym("(");
		do {
			if (atKeyWord()) {
				Index index = index();
				if (index != null)
					create.getIndexes().add(index);
			} else {
				create.getColumnDefinitions().add(columnDefinition());
			}
		} while (acceptSym(","));
		expectSym(")");
		// Table options (ENGINE=..., DEFAULT CHARSET=..., ...) are not kept.
		while (peek().kind != END && !isSym(peek(), ";"))
			next();
		return create;
	}

	private ColumnDefinition columnDefinition() throws ParseException {
		ColumnDefinition def = new ColumnDefinition();
		Column column = new Column();
		column.setColumnName(name());
		def.setColumnName(column);
		def.setColDataType(dataType());
		skipToListEnd();
		return def;
	}

	private DataType dataType() throws ParseException {
		if (peek().kind != WORD)
			throw error("a data type");
		String name = next().text;
		String upper = name.toUpperCase();
		if (upper.equals("DOUBLE") && isWord(peek(), "PRECISION"))
			name += " " + next().text;
		DataType type;
		if (NUMERIC_TYPES.contains(upper)) {
			NumericDataType numeric = new NumericDataType();
			if (acceptSym("(")) {
				numeric.setPrecision(integer());
				if (acceptSym(","))
					numeric.setScale(integer());
				expectSym(")");
			}
			type = numeric;
		} else if (STRING_TYPES.contains(upper)) {
			StringDataType string = new StringDataType();
			if (acceptSym("(")) {
				if (upper.equals("ENUM") || upper.equals("SET")) {
					do {
						if (peek().kind != STRING)
							throw error("a quoted value");
						string.getPossibleValues().add(next().text);
					} while (acceptSym(","));
				} else {
					string.setLength(integer());
				}
				expectSym(")");
			}
			type = string;
		} else if (DATE_TYPES.contains(upper)) {
			type = new DateDataType();
			if (acceptSym("(")) {
				integer();
				expectSym(")");
			}
		} else {
			throw new ParseException("Unknown data type \"" + name + "\" at position " + tokens.get(p - 1).pos);
		}
		type.setDataTypeName(name);
		return type;
	}

	private int integer() throws ParseException {
		if (peek().kind != NUMBER)
			throw error("a number");
		try {
			return Integer.parseInt(next().text);
		} catch (NumberFormatException e) {
			throw new ParseException("Not an integer at position " + tokens.get(p - 1).pos);
		}
	}

	/** Skips column or key options up to the next "," or ")" outside parentheses. */
	private void skipToListEnd() {
		int depth = 0;
		while (peek().kind != END && !isSym(peek(), ";")) {
			Token t = peek();
			if (depth == 0 && (isSym(t, ",") || isSym(t, ")")))
				return;
			if (isSym(t, "("))
				depth++;
			else if (isSym(t, ")"))
				depth--;
			next();
		}
	}

	/** A key or constraint of CREATE TABLE; null for a CHECK, which is not kept. */
	private Index index() throws ParseException {
		String symbol = null;
		if (accept("CONSTRAINT") && !atKeyWord())
			symbol = name();
		if (accept("CHECK")) {
			skipToListEnd();
			return null;
		}
		Index index = new Index();
		String first = next().text.toUpperCase();
		if (first.equals("PRIMARY")) {
			expect("KEY");
			index.setType("PRIMARY KEY");
			index.setName("PRIMARY");
		} else if (first.equals("FOREIGN")) {
			expect("KEY");
			index.setType("FOREIGN KEY");
		} else if (first.equals("KEY") || first.equals("INDEX")) {
			index.setType(first);
		} else if (first.equals("UNIQUE") || first.equals("FULLTEXT") || first.equals("SPATIAL")) {
			index.setType(first + " " + (accept("INDEX") ? "INDEX" : "KEY"));
			accept("KEY");
		} else {
			p--;
			throw error("a key");
		}
		if (isName(peek()))
			index.setName(next().text);
		if (symbol != null && (index.getName() == null || first.equals("FOREIGN")))
			index.setName(symbol);
		if (accept("USING"))
			next();
		expectSym("(");
		List<String> columns = new ArrayList<String>();
		do {
			columns.add(name());
			if (acceptSym("(")) {
				integer();
				expectSym(")");
			}
			if (!accept("ASC"))
				accept("DESC");
		} while (acceptSym(","));
		expectSym(")");
		index.setColumnsNames(columns);
		skipToListEnd();
		return index;
	}

	private AlterTableStatement alterTable() throws ParseException {
		Table table = table();
		AlterTableStatement alter;
		if (accept("ADD")) {
			AlterTableAddColumnStatement add = new AlterTableAddColumnStatement();
			do {
				accept("COLUMN");
				if (acceptSym("(")) {
					do
						add.getColumnDefinitions().add(columnDefinition());
					while (acceptSym(","));
					expectSym(")");
				} else {
					if (atKeyWord())
						throw error("a column (keys cannot be added)");
					add.getColumnDefinitions().add(columnDefinition());
				}
			} while (acceptSym(",") && acceptAdd());
			alter = add;
		} else if (accept("DROP")) {
			accept("COLUMN");
			if (atKeyWord())
				throw error("a column (keys cannot be dropped)");
			alter = new AlterTableDropColumnStatement(column());
		} else if (accept("CHANGE")) {
			accept("COLUMN");
			Column old = column();
			alter = new AlterTableChangeColumnStatement(old, columnDefinition());
		} else if (accept("MODIFY")) {
			accept("COLUMN");
			AlterTableModifyColumnStatement modify = new AlterTableModifyColumnStatement();
			modify.setColDef(columnDefinition());
			alter = modify;
		} else if (accept("ALTER")) {
			accept("COLUMN");
			Column column = column();
			String action;
			if (accept("SET")) {
				expect("DEFAULT");
				Token value = next();
				if (value.kind != STRING && value.kind != NUMBER && !isWord(value, "NULL")) {
					p--;
					throw error("a default value");
				}
				action = "SET DEFAULT " + value.text;
			} else {
				expect("DROP");
				expect("DEFAULT");
				action = "DROP DEFAULT";
			}
			alter = new AlterTableAlterColumnStatement(column, action);
		} else {
			throw error("ADD, DROP, CHANGE, MODIFY or ALTER");
		}
		alter.setTable(table);
		return alter;
	}

	/** After a "," in ALTER TABLE ... ADD: only a further ADD is supported. */
	private boolean acceptAdd() throws ParseException {
		expect("ADD");
		return true;
	}

	private Column column() throws ParseException {
		Column column = new Column();
		column.setColumnName(name());
		return column;
	}

	private DropTable dropTable() throws ParseException {
		if (accept("IF"))
			expect("EXISTS");
		DropTable drop = new DropTable();
		do
			drop.getTable().add(table());
		while (acceptSym(","));
		if (!accept("RESTRICT"))
			accept("CASCADE");
		return drop;
	}

	private RenameTable renameTable() throws ParseException {
		RenameTable rename = new RenameTable();
		do {
			Table from = table();
			expect("TO");
			rename.getTableRenames().put(from, table().getWholeTableName());
		} while (acceptSym(","));
		return rename;
	}

	private Insert insert() throws ParseException {
		if (!accept("LOW_PRIORITY") && !accept("DELAYED"))
			accept("HIGH_PRIORITY");
		accept("IGNORE");
		accept("INTO");
		Insert insert = new Insert();
		insert.setTable(table());
		if (isSym(peek(), "(") && !isWord(peek(1), "SELECT")) {
			next();
			ArrayList<Column> columns = new ArrayList<Column>();
			do
				columns.add(columnReference());
			while (acceptSym(","));
			expectSym(")");
			insert.setColumns(columns);
		}
		if (accept("VALUES") || accept("VALUE")) {
			insert.setItemsList(expressionList());
			if (isSym(peek(), ","))
				throw error("end of statement (one VALUES row only)");
		} else if (isWord(peek(), "SELECT") || isSym(peek(), "(")) {
			insert.setItemsList(new SubSelect(selectBody()));
		} else {
			throw error("VALUES or SELECT");
		}
		return insert;
	}

	private Update update() throws ParseException {
		accept("LOW_PRIORITY");
		accept("IGNORE");
		Update update = new Update();
		do
			update.getTables().add(tableWithAlias());
		while (acceptSym(","));
		expect("SET");
		do {
			update.getColumns().add(columnReference());
			expectSym("=");
			update.getExpressions().add(expression());
		} while (acceptSym(","));
		if (accept("WHERE"))
			update.setWhere(expression());
		return update;
	}

	private Delete delete() throws ParseException {
		accept("LOW_PRIORITY");
		accept("QUICK");
		accept("IGNORE");
		expect("FROM");
		Delete delete = new Delete();
		delete.getTables().add(tableWithAlias());
		if (accept("WHERE"))
			delete.setWhere(expression());
		return delete;
	}

	// ---------------------------------------------------------------- select

	private SelectBody selectBody() throws ParseException {
		SelectBody first = selectPart();
		if (!isWord(peek(), "UNION"))
			return first;
		Union union = new Union();
		addToUnion(union, first, false);
		while (accept("UNION")) {
			boolean all = accept("ALL");
			if (!all)
				accept("DISTINCT");
			addToUnion(union, selectPart(), all);
		}
		return union;
	}

	private static void addToUnion(Union union, SelectBody body, boolean all) {
		if (body instanceof PlainSelect) {
			union.add((PlainSelect) body, all);
		} else {
			List<PlainSelect> inner = ((Union) body).getPlainSelects();
			for (int i = 0; i < inner.size(); i++)
				union.add(inner.get(i), i == 0 ? all : false);
		}
	}

	private SelectBody selectPart() throws ParseException {
		if (acceptSym("(")) {
			SelectBody body = selectBody();
			expectSym(")");
			return body;
		}
		return plainSelect();
	}

	private PlainSelect plainSelect() throws ParseException {
		expect("SELECT");
		PlainSelect select = new PlainSelect();
		if (!accept("ALL"))
			select.setDistinct(accept("DISTINCT") || accept("DISTINCTROW"));
		do
			select.getSelectItems().add(selectItem());
		while (acceptSym(","));
		if (accept("FROM")) {
			select.setFromItem(fromItem());
			List<Join> joins = joins();
			if (!joins.isEmpty())
				select.setJoins(joins);
		}
		if (accept("WHERE"))
			select.setWhere(expression());
		if (accept("GROUP")) {
			expect("BY");
			List<Expression> groupBy = new ArrayList<Expression>();
			do
				groupBy.add(expression());
			while (acceptSym(","));
			select.setGroupBy(groupBy);
		}
		if (accept("HAVING"))
			select.setHaving(expression());
		if (accept("ORDER")) {
			expect("BY");
			List<String> orderBy = new ArrayList<String>();
			do {
				String item = expression().toString();
				if (accept("ASC"))
					item += " ASC";
				else if (accept("DESC"))
					item += " DESC";
				orderBy.add(item);
			} while (acceptSym(","));
			select.setOrderBy(orderBy);
		}
		if (accept("LIMIT")) {
			String limit = Integer.toString(integer());
			if (acceptSym(","))
				limit += ", " + integer();
			else if (accept("OFFSET"))
				limit += " OFFSET " + integer();
			select.setLimit(limit);
		}
		return select;
	}

	private SelectItem selectItem() throws ParseException {
		if (acceptSym("*"))
			return new AllColumns();
		if (isName(peek()) && isSym(peek(1), ".") && isSym(peek(2), "*")) {
			Table table = new Table(null, next().text);
			p += 2;
			return new AllTableColumns(table);
		}
		Expression expression = expression();
		return new SelectExpressionItem(expression, alias());
	}

	private FromItem fromItem() throws ParseException {
		if (acceptSym("(")) {
			if (isWord(peek(), "SELECT") || isSym(peek(), "(")) {
				SubSelect sub = new SubSelect(selectBody());
				expectSym(")");
				sub.setAlias(alias());
				return sub;
			}
			FromItem left = fromItem();
			List<Join> joins = joins();
			if (joins.size() != 1)
				throw error("one join in parentheses");
			expectSym(")");
			SubJoin subJoin = new SubJoin(left, joins.get(0));
			subJoin.setAlias(alias());
			return subJoin;
		}
		return tableWithAlias();
	}

	private List<Join> joins() throws ParseException {
		List<Join> joins = new ArrayList<Join>();
		while (true) {
			if (acceptSym(",")) {
				joins.add(new Join(null, fromItem()));
				continue;
			}
			String kind = "";
			if (accept("NATURAL"))
				kind = "NATURAL ";
			if (accept("INNER"))
				kind += "INNER";
			else if (accept("CROSS"))
				kind += "CROSS";
			else if (accept("LEFT"))
				kind += accept("OUTER") ? "LEFT OUTER" : "LEFT";
			else if (accept("RIGHT"))
				kind += accept("OUTER") ? "RIGHT OUTER" : "RIGHT";
			if (!accept("JOIN")) {
				if (!kind.isEmpty())
					throw error("JOIN");
				return joins;
			}
			Join join = new Join(kind.trim(), fromItem());
			if (accept("ON")) {
				join.setOnExpression(expression());
			} else if (accept("USING")) {
				expectSym("(");
				List<String> columns = new ArrayList<String>();
				do
					columns.add(name());
				while (acceptSym(","));
				expectSym(")");
				join.setUsingColumns(columns);
			}
			joins.add(join);
		}
	}

	// ---------------------------------------------------------------- expressions

	private Expression expression() throws ParseException {
		Expression left = andExpression();
		while (accept("OR") || acceptSym("||"))
			left = binary(new OrExpression(), left, andExpression());
		return left;
	}

	private Expression andExpression() throws ParseException {
		Expression left = notExpression();
		while (accept("AND") || acceptSym("&&"))
			left = binary(new AndExpression(), left, notExpression());
		return left;
	}

	private Expression notExpression() throws ParseException {
		if (!accept("NOT"))
			return predicate();
		Token at = peek();
		Expression e = notExpression();
		if (e instanceof BinaryExpression)
			((BinaryExpression) e).setNot();
		else if (e instanceof Parenthesis)
			((Parenthesis) e).setNot();
		else if (e instanceof InExpression)
			((InExpression) e).setNot(!((InExpression) e).isNot());
		else if (e instanceof IsNullExpression)
			((IsNullExpression) e).setNot(!((IsNullExpression) e).isNot());
		else if (e instanceof Between)
			((Between) e).setNot(!((Between) e).isNot());
		else
			throw new ParseException("NOT cannot apply to \"" + e + "\" at position " + at.pos);
		return e;
	}

	private static Expression binary(BinaryExpression op, Expression left, Expression right) {
		op.setLeftExpression(left);
		op.setRightExpression(right);
		return op;
	}

	private Expression predicate() throws ParseException {
		Expression left = additive();
		Token t = peek();
		if (t.kind == SYMBOL) {
			if (acceptSym("="))
				return binary(new EqualsTo(), left, additive());
			if (acceptSym("<>") || acceptSym("!="))
				return binary(new NotEqualsTo(t.text), left, additive());
			if (acceptSym("<"))
				return binary(new MinorThan(), left, additive());
			if (acceptSym("<="))
				return binary(new MinorThanEquals(), left, additive());
			if (acceptSym(">"))
				return binary(new GreaterThan(), left, additive());
			if (acceptSym(">="))
				return binary(new GreaterThanEquals(), left, additive());
			return left;
		}
		if (accept("IS")) {
			IsNullExpression isNull = new IsNullExpression(left);
			isNull.setNot(accept("NOT"));
			expect("NULL");
			return isNull;
		}
		boolean not = isWord(t, "NOT") && (isWord(peek(1), "LIKE") || isWord(peek(1), "IN") || isWord(peek(1), "BETWEEN"));
		if (not)
			next();
		if (accept("LIKE")) {
			BinaryExpression like = (BinaryExpression) binary(new LikeExpression(), left, additive());
			if (not)
				like.setNot();
			return like;
		}
		if (accept("IN")) {
			expectSym("(");
			InExpression in;
			if (isWord(peek(), "SELECT")) {
				in = new InExpression(left, new SubSelect(selectBody()));
			} else {
				List<Expression> list = new ArrayList<Expression>();
				do
					list.add(expression());
				while (acceptSym(","));
				in = new InExpression(left, new ExpressionList(list));
			}
			expectSym(")");
			in.setNot(not);
			return in;
		}
		if (accept("BETWEEN")) {
			Expression start = additive();
			expect("AND");
			Between between = new Between(left, start, additive());
			between.setNot(not);
			return between;
		}
		return left;
	}

	private Expression additive() throws ParseException {
		Expression left = multiplicative();
		while (true) {
			if (acceptSym("+"))
				left = binary(new Addition(), left, multiplicative());
			else if (acceptSym("-"))
				left = binary(new Subtraction(), left, multiplicative());
			else
				return left;
		}
	}

	private Expression multiplicative() throws ParseException {
		Expression left = unary();
		while (true) {
			if (acceptSym("*"))
				left = binary(new Multiplication(), left, unary());
			else if (acceptSym("/"))
				left = binary(new Division(), left, unary());
			else
				return left;
		}
	}

	private Expression unary() throws ParseException {
		if (isSym(peek(), "-") && peek(1).kind == NUMBER) {
			next();
			return number("-" + next().text);
		}
		acceptSym("+");
		return primary();
	}

	private static Expression number(String text) {
		if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
			try {
				return new LongValue(Long.parseLong(text));
			} catch (NumberFormatException e) {
				// too long for a long: kept as a decimal
			}
		}
		return new DoubleValue(text);
	}

	private Expression primary() throws ParseException {
		Token t = peek();
		if (t.kind == NUMBER)
			return number(next().text);
		if (t.kind == STRING)
			return new StringValue(next().text);
		if (accept("NULL"))
			return new NullValue();
		if (acceptSym("(")) {
			Expression e;
			if (isWord(peek(), "SELECT"))
				e = new SubSelect(selectBody());
			else
				e = new Parenthesis(expression());
			expectSym(")");
			return e;
		}
		// Any word followed by "(" where an operand is due calls a function (LEFT(...), IF(...), ...).
		if (t.kind == WORD && isSym(peek(1), "("))
			return function();
		return columnReference();
	}

	private Function function() throws ParseException {
		Function function = new Function();
		function.setName(next().text);
		expectSym("(");
		if (acceptSym("*")) {
			function.setAllColumns(true);
		} else if (!isSym(peek(), ")")) {
			function.setDistinct(accept("DISTINCT"));
			List<Expression> list = new ArrayList<Expression>();
			do
				list.add(expression());
			while (acceptSym(","));
			function.setParameters(new ExpressionList(list));
		}
		expectSym(")");
		return function;
	}

	/** [[schema.]table.]column */
	private Column columnReference() throws ParseException {
		List<String> parts = new ArrayList<String>();
		parts.add(name());
		while (parts.size() < 3 && acceptSym("."))
			parts.add(name());
		Column column = new Column();
		column.setColumnName(parts.get(parts.size() - 1));
		if (parts.size() > 1) {
			Table table = new Table(null, parts.get(parts.size() - 2));
			if (parts.size() == 3)
				table.setSchemaName(parts.get(0));
			column.setTable(table);
		}
		return column;
	}

	private ExpressionList expressionList() throws ParseException {
		expectSym("(");
		List<Expression> list = new ArrayList<Expression>();
		do
			list.add(expression());
		while (acceptSym(","));
		expectSym(")");
		return new ExpressionList(list);
	}
}
