/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.alter.table;

public interface AlterTableStatementVisitor {

	void visit(AlterTableAddColumnStatement stmt);

	void visit(AlterTableAlterColumnStatement stmt);

	void visit(AlterTableChangeColumnStatement stmt);

	void visit(AlterTableDropColumnStatement stmt);

	void visit(AlterTableModifyColumnStatement stmt);
}
