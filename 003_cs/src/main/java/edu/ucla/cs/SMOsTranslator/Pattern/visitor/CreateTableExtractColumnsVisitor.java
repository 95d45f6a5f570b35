package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import java.util.ArrayList;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/**
 * Extracts the columns a CREATE TABLE defines.
 */
public class CreateTableExtractColumnsVisitor {

	/**
	 * @return the defined columns, in order
	 */
	public ArrayList<Column> getColumnsFromCreateTable(CreateTable create) {
		ArrayList<Column> columns = new ArrayList<Column>();
		// One column per definition, in declaration order; the type and the rest of each
		// definition are dropped.
		for (ColumnDefinition definition : create.getColumnDefinitions())
			columns.add(definition.getColumnName());
		return columns;
	}
}
