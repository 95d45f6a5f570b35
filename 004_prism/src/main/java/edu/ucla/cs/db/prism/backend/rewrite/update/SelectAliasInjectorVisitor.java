package edu.ucla.cs.db.prism.backend.rewrite.update;

import java.util.Iterator;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

/**
 * Walks a jsqlparser SELECT and gives the table in its FROM item the alias taken from the name of
 * t. The select expressions and the WHERE condition go to an ExpressionAliasInjectorVisitor built
 * with the same t and prismTable. The tree is changed in place; unions, star items and subjoins
 * are left as they are.
 */
public class SelectAliasInjectorVisitor implements SelectVisitor, SelectItemVisitor, FromItemVisitor {

	Table t = null;
	edu.ucla.cs.db.prism.backend.schema.Table prismTable;
	
	public SelectAliasInjectorVisitor(Table t, edu.ucla.cs.db.prism.backend.schema.Table prismTable) {
		super();
		this.prismTable=prismTable;
		this.t=t;
	}

	public void visit(PlainSelect plainSelect) {
		Iterator iter = plainSelect.getSelectItems().iterator();
		while (iter.hasNext()) {
			SelectItem selectItem = (SelectItem) iter.next();
			selectItem.accept(this);
		}

		// Only the main FROM item is visited, not the joins.
		if (plainSelect.getFromItem() != null) {
			plainSelect.getFromItem().accept(this);
		}
		if (plainSelect.getWhere() != null) {
			// A fresh expression visitor is made for each expression, so no state carries over
			// between them.
			ExpressionAliasInjectorVisitor v = new ExpressionAliasInjectorVisitor(t,this.prismTable);
			plainSelect.getWhere().accept(v);
		}
	}

	public void visit(Union union) {
		
	}

	public void visit(AllColumns allColumns) {
		
	}

	public void visit(AllTableColumns allTableColumns) {
		
	}

	public void visit(SelectExpressionItem selectExpressionItem) {
		ExpressionAliasInjectorVisitor v = new ExpressionAliasInjectorVisitor(t,this.prismTable);
		selectExpressionItem.getExpression().accept(v);
		
	}

	/**
	 * Every table reached here gets the same alias, including a table inside a nested subselect.
	 */
	public void visit(Table tableName) {
		tableName.setAlias(t.getName());
		
	}

	public void visit(SubSelect subSelect) {
		subSelect.getSelectBody().accept(this);
		
	}

	public void visit(SubJoin subjoin) {
		
	}

}
