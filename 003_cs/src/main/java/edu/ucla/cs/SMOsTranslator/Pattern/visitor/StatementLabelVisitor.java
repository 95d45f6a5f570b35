/*
 * Labels a parsed statement through the visitor pattern, using the label strings of
 * StatementLabelGenerator. getStatementLabel sets the default, lets the statement dispatch to
 * exactly one visit method, and returns whatever that method left in the field. The visits for
 * SELECT, REPLACE, TRUNCATE and ALTER COLUMN leave the default in place.
 */
package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.alter.table.AlterTableAddColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableAlterColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableChangeColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableDropColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableModifyColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableStatementVisitor;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

public class StatementLabelVisitor implements StatementVisitor, 
	AlterTableStatementVisitor {

	/**
	 * Reset on each call, so a statement whose visit does nothing gets "XXXX", as from
	 * StatementLabelGenerator.
	 */
	private String statementLabel;

	public String getStatementLabel(Statement stmt) {
		statementLabel = "XXXX";
		stmt.accept(this);		
		return statementLabel;
	}

	@Override
	public void visit(Select select) {
		//do nothing			
	}

	@Override
	public void visit(Insert insert) {
		statementLabel = "INSERT";
	}

	@Override
	public void visit(Update update) {
		statementLabel = "UPDATE";

	}

	@Override
	public void visit(Delete delete) {
		statementLabel = "DELETE";
	}

	@Override
	public void visit(Replace replace) {
		//do nothing
	}

	@Override
	public void visit(Truncate truncate) {
		//do nothing
	}

	@Override
	public void visit(CreateTable create) {
		statementLabel = "CREATE TABLE";
	}

	@Override
	public void visit(DropTable drop) {
		statementLabel = "DROP TABLE";
	}

	/**
	 * An ALTER that dispatches to this generic visit, rather than to one of the column-level
	 * visits below, is labelled ALTER_ADD_COL.
	 */
	@Override
	public void visit(AlterTableStatement alter) {
		statementLabel = "ALTER_ADD_COL";
	}

	@Override
	public void visit(AlterTableAddColumnStatement stmt) {
		statementLabel = "ALTER_ADD_COL";
		
	}

	/**
	 * Leaves the label unset, so an ALTER COLUMN returns "XXXX".
	 */
	@Override
	public void visit(AlterTableAlterColumnStatement stmt) {
		//do nothing
	}

	/**
	 * CHANGE and MODIFY column share the label ALTER_MODIFY, so callers cannot tell them apart by
	 * label.
	 */
	@Override
	public void visit(AlterTableChangeColumnStatement stmt) {
		statementLabel = "ALTER_MODIFY";
	}

	@Override
	public void visit(AlterTableDropColumnStatement stmt) {
		statementLabel = "ALTER_DROP";
	}

	@Override
	public void visit(AlterTableModifyColumnStatement stmt) {
		statementLabel = "ALTER_MODIFY";
	}

}
