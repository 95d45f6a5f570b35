/*
 * Gathers the names of the tables a parsed statement touches, as a list that keeps both order and
 * duplicates. getAffectedTablesFromStatement resets the shared list, adds the key tables of a
 * RENAME TABLE itself, then lets the statement dispatch. UPDATE, DELETE, DROP, CREATE and ALTER
 * add their tables directly. A top-level SELECT, REPLACE, TRUNCATE, UNION bodies and subjoins add
 * nothing.
 */
package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.alter.table.AlterTableStatement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.rename.RenameTable;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

public class TablesForStatementVisitor implements StatementVisitor, ItemsListVisitor, SelectVisitor, FromItemVisitor {
	private ArrayList<String> tablesForStatement;
	
	
	public ArrayList<String> getAffectedTablesFromStatement(Statement stmt) {		
		tablesForStatement = new ArrayList<>();
		// StatementVisitor has no visit for RENAME TABLE, so the renamed tables are read here.
		if (stmt instanceof RenameTable)
			for (Table table : ((RenameTable) stmt).getTableRenames().keySet())
				tablesForStatement.add(table.getName());
		stmt.accept(this);	
		return tablesForStatement ;
	}

	@Override
	public void visit(Select select) {
		//do nothing
	}

	@Override
	public void visit(Update update) {
		for (Table table : update.getTables()) {
			tablesForStatement.add(table.getName());
		}
	}

	@Override
	public void visit(Delete delete) {
		for (Table table : delete.getTables()) {
			tablesForStatement.add(table.getName());
		}
	}

	@Override
	public void visit(Replace replace) {
		//do nothing
	}

	@Override
	public void visit(Insert insert) {
		// Visiting the items list before adding the target fixes the order: INSERT INTO t SELECT *
		// FROM a JOIN b yields [a, b, t]. A value list that dispatches to visit(ExpressionList)
		// adds nothing, giving just [t].
		insert.getItemsList().accept(this);
		tablesForStatement.add(insert.getTable().getName());
	}

	@Override
	public void visit(Truncate truncate) {
		//do nothing
		
	}

	@Override
	public void visit(CreateTable create) {
		tablesForStatement.add(create.getTable().getName());		
	}
	@Override
	public void visit(DropTable drop) {
		for (Table table : drop.getTable()) {
			tablesForStatement.add(table.getName());
		}
		
	}
	
	
	@Override
	public void visit(PlainSelect plainSelect) {
		// Only the FROM item and each join's right item are walked, so table names inside WHERE or
		// select expressions are not collected. Joining a table already named in FROM adds its
		// name a second time.
		plainSelect.getFromItem().accept(this);
		if (plainSelect.getJoins() != null) {
			List<Join> joins = plainSelect.getJoins();
			for (Join j : joins) {
				j.getRightItem().accept(this);
			}
		}
	}

	@Override
	public void visit(Table table) {
		tablesForStatement.add(table.getName());	
	}

	@Override
	public void visit(SubJoin subjoin) {
		//do nothing		
	}

	@Override
	public void visit(Union union) {
		// do nothing
	}

	@Override
	public void visit(ExpressionList expressionList) {
		// do nothing
		
	}

	@Override
	public void visit(SubSelect subSelect) {
		// Only a plain select body reaches a table; a UNION body lands in visit(Union) and adds
		// nothing.
		subSelect.getSelectBody().accept(this);		
	}

	@Override
	public void visit(AlterTableStatement alterTable) {
		tablesForStatement.add(alterTable.getTable().getName());
	}

}
