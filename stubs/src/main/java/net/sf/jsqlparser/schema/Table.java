/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.schema;

import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.FromItemVisitor;

/** A table reference: [schema.]name [AS alias]. */
public class Table implements FromItem {

	private String schemaName;
	private String name;
	private String alias;

	public Table() {
	}

	/** A table called name, known under alias (null or "" for none). */
	public Table(String alias, String name) {
		this.alias = alias;
		this.name = name;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** [schema.]name, without the alias. */
	public String getWholeTableName() {
		return schemaName == null ? name : schemaName + "." + name;
	}

	public void accept(FromItemVisitor fromItemVisitor) {
		fromItemVisitor.visit(this);
	}

	public String toString() {
		return getWholeTableName() + (alias == null || alias.isEmpty() ? "" : " AS " + alias);
	}
}
