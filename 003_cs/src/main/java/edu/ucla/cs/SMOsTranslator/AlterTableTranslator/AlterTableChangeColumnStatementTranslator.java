/*
 * Turns an ALTER TABLE CHANGE COLUMN statement into SMO strings by comparing the new column
 * definition with the column's stored metadata at the base revision. A same-name change with a
 * different type becomes a MODIFY handled by the modify translator. A rename that keeps the type
 * yields a single rename SMO. A rename with a new type yields the modify SMOs under the old name,
 * followed by a rename.
 */
package edu.ucla.cs.SMOsTranslator.AlterTableTranslator;

import edu.ucla.cs.SMOsTranslator.StatementTranslator;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbColumn;
import edu.ucla.cs.velocity.template.RenameColumnTemplate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.datatypes.DataType;
import net.sf.jsqlparser.schema.datatypes.DateDataType;
import net.sf.jsqlparser.schema.datatypes.NumericDataType;
import net.sf.jsqlparser.schema.datatypes.StringDataType;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.table.AlterTableChangeColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableModifyColumnStatement;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;

public class AlterTableChangeColumnStatementTranslator implements StatementTranslator {

	private Schema schema;
	
	public AlterTableChangeColumnStatementTranslator(Schema schema) {
		
		this.schema = schema;
	}
	
	@Override
	public List<String> translateStatement(Statement stmt) throws SQLException {
		
		String newColumnName = null;
		String columnName = null;
		String tableName = null;
		ArrayList<String> smos = null;
		
		AlterTableChangeColumnStatement alterChange = (AlterTableChangeColumnStatement)stmt;
		
		newColumnName = alterChange.getNewColumnDefinition().getColumnName().getColumnName();
		columnName = alterChange.getColumnOld().getColumnName();
		tableName = alterChange.getTable().getName();
		
		// Names are compared ignoring case, so changing a to A counts as the same column. If its
		// type also matches, smos stays null and null is returned.
		if (newColumnName.equalsIgnoreCase(columnName)){
			
			//fulfill datatypes
			if(!this.hasSameDatatype(alterChange)){
				AlterTableModifyColumnStatement alterModify = new AlterTableModifyColumnStatement();
				// The new definition is reused as is, since its name already matches the old
				// column.
				alterModify.setColDef(alterChange.getNewColumnDefinition());
				alterModify.setTable(alterChange.getTable());
				
				AlterTableModifyColumnStatementTranslator alterModifyTranslator = new AlterTableModifyColumnStatementTranslator();
								
				smos = (ArrayList)alterModifyTranslator.translateStatement(alterModify);
			}
		}
		else{
			if (this.hasSameDatatype(alterChange)){
				
				smos = new ArrayList<String>();
				
				smos.add(RenameColumnTemplate.getRenameColumnSMO(columnName, newColumnName, tableName));
			}
			else{
				AlterTableModifyColumnStatement alterModify = new AlterTableModifyColumnStatement();
				ColumnDefinition colDef = new ColumnDefinition();
				// The modify runs under the old name so the temporary-column SMOs act on the
				// existing column, and the rename is appended after them. For CHANGE a b INT on a
				// non-INT column a: add a_t AS id(a), drop a, rename a_t to a, rename a to b.
				colDef.setColumnName(alterChange.getColumnOld());
				colDef.setColDataType(alterChange.getNewColumnDefinition().getColDataType());
				alterModify.setColDef(colDef);
				alterModify.setTable(alterChange.getTable());
				
				AlterTableModifyColumnStatementTranslator alterModifyTranslator = new AlterTableModifyColumnStatementTranslator();
								
				smos = (ArrayList)alterModifyTranslator.translateStatement(alterModify);
				smos.add(RenameColumnTemplate.getRenameColumnSMO(columnName, newColumnName, tableName));
			}
		}		
		
		return smos;
	}
	
	/**
	 * Returns true only when the new type matches the stored column exactly for its kind. Numeric
	 * types match by name, precision and scale. String types match by name plus either the full
	 * enum/set column text or the maximum length. Date types match by name alone, and any other
	 * DataType gives false.
	 */
	private boolean hasSameDatatype(AlterTableChangeColumnStatement stmt) throws SQLException{

		String tableName = stmt.getTable().getName();
		String columnName = stmt.getColumnOld().getColumnName();
		
		DbColumn evColumn = DbColumn.getColumnDataType(ApplicationParameters.getBaseRevision(), columnName, tableName);
		
		DataType columnDataType = stmt.getNewColumnDefinition().getColDataType();
		
		if (columnDataType instanceof NumericDataType){
			NumericDataType numeric = (NumericDataType)columnDataType;

			
			if (evColumn.getDATA_TYPE().equalsIgnoreCase(numeric.getDataTypeName())
				&& evColumn.getNUMERIC_PRECISION().intValue() == numeric.getPrecision() 
				&& evColumn.getNUMERIC_SCALE().intValue() == numeric.getScale()){
				
				return true;
			}
		}
		else if (columnDataType instanceof StringDataType){
			StringDataType stringType = (StringDataType)columnDataType;
			
			if (evColumn.getDATA_TYPE().equalsIgnoreCase(stringType.getDataTypeName())){
				// Unlike the name match above, this check is case-sensitive, so only a lowercase
				// enum or set in the stored DATA_TYPE takes this branch.
				if (evColumn.getDATA_TYPE().equals("enum") || evColumn.getDATA_TYPE().equals("set")){
					if (evColumn.getCOLUMN_TYPE().equalsIgnoreCase(this.toStringEnumSetDataTYpe(stringType))){
						return true;
					}
				}
				else{
					if(evColumn.getCHARACTER_MAXIMUM_LENGTH().intValue() == stringType.getLength()){
						return true;
					}
				}
			}
		}
		else if (columnDataType instanceof DateDataType){
			DateDataType date = (DateDataType)columnDataType;

			if (date.getDataTypeName().equalsIgnoreCase(evColumn.getDATA_TYPE())){
				return true;
			}
		}
		
		
		return false;
	}
	
	/**
	 * Renders a string type as name(v1,v2,...) with no spaces, for comparison with the stored
	 * COLUMN_TYPE text; enum with values a and b gives enum(a,b). An empty value list throws at
	 * get(0).
	 */
	private String toStringEnumSetDataTYpe(StringDataType stringType){
		
		String toString = "";
	
		toString += stringType.getDataTypeName();
		toString += "(";
		
		ArrayList<String> values = (ArrayList<String>)stringType.getPossibleValues();
		
		toString += values.get(0);
		
		if (values.size() > 1){
			
			for (int i = 1; i < values.size(); i++){
				toString += ",";
				toString += values.get(i);
			}
		}
		
		toString += ")";
		
		return toString;
	}

}
