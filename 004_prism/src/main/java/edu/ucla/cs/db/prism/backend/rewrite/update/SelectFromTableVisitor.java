package edu.ucla.cs.db.prism.backend.rewrite.update;

import java.util.Vector;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

/**
 * Collects the Table found as the main FROM item of a plain SELECT into the tables field; unions,
 * subselects and subjoins add nothing.
 */
public class SelectFromTableVisitor implements SelectVisitor, FromItemVisitor {
	
	Vector<Table> tables = null;
	
	public SelectFromTableVisitor()
	{
		tables = new Vector<Table>();
	}

	/**
	 * Expects a FROM item. Joins beyond it are not visited, so each plain select adds at most one
	 * table.
	 */
	public void visit(PlainSelect plainSelect) {
		plainSelect.getFromItem().accept(this);
	}

	public void visit(Union union) {
		
	}

	public void visit(Table tableName) {
		tables.add(tableName);		
	}

	public void visit(SubSelect subSelect) {
		
	}

	public void visit(SubJoin subjoin) {
		
	}

}
