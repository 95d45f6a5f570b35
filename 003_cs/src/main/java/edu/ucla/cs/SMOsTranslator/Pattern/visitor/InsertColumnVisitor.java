/*
 * Collects, in source order, the Column objects named in an INSERT's explicit column list by
 * double dispatch. getInsertColumn resets the shared list, and insert.accept routes to
 * visit(Insert). Each column's accept then routes back to visit(Column), which appends it. The
 * other statement visits and visit(ColumnIndex) ignore their input.
 */
package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import java.util.ArrayList;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.alter.table.AlterTableStatement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.ColumnIndex;
import net.sf.jsqlparser.statement.select.ColumnReferenceVisitor;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

/*
 * Collects the columns explicitly listed in an insert statement.
 */

@Deprecated
public class InsertColumnVisitor implements StatementVisitor, ColumnReferenceVisitor {
	private ArrayList<Column> insertColumn;
	
	/**
	 * The list is replaced before each run, so results from earlier calls are not mixed in.
	 * Because the list lives in a field, one instance should not serve two calls at once.
	 */
	public ArrayList<Column>  getInsertColumn(Insert insert) {
		insertColumn = new ArrayList<Column>();
		insert.accept(this);
		return insertColumn;
	}

	@Override
	public void visit(Select select) {
		//Do nothing
	}

	@Override
	public void visit(Insert insert) {
		// An INSERT with no column list, such as INSERT INTO t VALUES (1, 2), leaves the list
		// empty rather than null.
		if (insert.getColumns()!= null && insert.getColumns().size() > 0)
			for (Column column : insert.getColumns())
				column.accept(this);
	}

	@Override
	public void visit(Update update) {
		//Do nothing		
	}

	@Override
	public void visit(Delete delete) {
		//Do nothing		
	}

	@Override
	public void visit(Replace replace) {
		//Do nothing
	}

	@Override
	public void visit(Truncate truncate) {
		//Do nothing
		
	}

	@Override
	public void visit(CreateTable create) {
		//Do nothing
		
	}

	@Override
	public void visit(DropTable drop) {
		//Do nothing
	}


	@Override
	public void visit(Column column) {
		insertColumn.add(column);		
	}

	@Override
	public void visit(AlterTableStatement alter) {
		//Do nothing
		
	}

	@Override
	public void visit(ColumnIndex columnIndex) {
		//Do nothing
		
	}	

}
