package edu.ucla.cs.SMOsTranslator.Pattern;

import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.UnrecognizedPatternException;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.CreateTableExtractColumnsVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ExtractColumnsVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.PartitionConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ReplaceJoinConditionTableVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ReversePartitionConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.SourceTableVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WhereConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WhereJoinVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WherePartitionVisitor;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.dbevolution.DbBackend.DbColumn;
import edu.ucla.cs.dbevolution.DbBackend.DbTable;
import edu.ucla.cs.velocity.template.CopyTableTemplate;
import edu.ucla.cs.velocity.template.DropColumnTemplate;
import edu.ucla.cs.velocity.template.DropTableTemplate;
import edu.ucla.cs.velocity.template.JoinTableTemplate;
import edu.ucla.cs.velocity.template.JoinTemplateSource;
import edu.ucla.cs.velocity.template.PartitionTableTemplate;
import edu.ucla.cs.velocity.template.PartitionTemplateSource;
import edu.ucla.cs.velocity.template.RenameColumnTemplate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.insert.Insert;

public class JoinPattern extends Pattern {

	
    private final String[] patternLabels = { "CREATE TABLE", "INSERT", "DROP TABLE"};

	private final String patternRecognitionMessage =  "Patter Join (type 1) recognized";
	
    private Schema schema;
	private CreateTable create;
	private Table tableCreated;
	
	private DropTable dropTable;
	private ArrayList<Table> tablesDropped;
	
	private Insert insert;
	private ArrayList<Column> selectedColumns;
	private ArrayList<Column> insertColumns;
	private Expression whereCondition;
	private ArrayList<Table> tablesFromInsert;
	private Table tableInserted;
	
	private ArrayList<String> tablesToJoin = new ArrayList<String>();
	
	private ArrayList<String> smos;
	
public JoinPattern(Schema schema){	
	this.schema = schema;
}

@Override
public boolean isPattern(String[] label, ArrayList<Statement> stmts) throws UnrecognizedPatternException {
		

	if(checkLabels(label)){
		//create table
		create = (CreateTable) stmts.get(0);
		tableCreated = create.getTable();
	
		//the drop statement is optional
		try {
			// The drop is optional. With only two statements, get(2) throws and dropTable is left
			// null, so tablesDropped keeps whatever value it had before.
			dropTable = (DropTable) stmts.get(2);
			tablesDropped = (ArrayList<Table>) dropTable.getTable();
		} catch( IndexOutOfBoundsException iEx) { dropTable = null; }

		insert = (Insert) stmts.get(1);
		tableInserted = insert.getTable();
		
		//insert source tables
		tablesFromInsert = new SourceTableVisitor().getTablesFromInsert(insert);
		
		//Constraints
		if(tablesFromInsert.isEmpty()) return false; //an INSERT that reads from no table is not a join
		if(tablesFromInsert.size() == 1){
			throw new UnrecognizedPatternException("The INSERT statement must consider two table to be identified as a JOIN pattern\n");
		}
		
		if(!tableCreated.getName().equalsIgnoreCase(tableInserted.getName())){
			throw new UnrecognizedPatternException("The CREATE TABLE and the INSERT statement tables must coincide");
		}
		
		// tablesToJoin is a field that is never cleared, so calling isPattern again on the same
		// instance appends duplicate names.
		for(Table table : tablesFromInsert) tablesToJoin.add(table.getName());
		
		if(dropTable != null){
			//check that at least one source table of the insert is dropped
			for(Table tblFromInsert : tablesFromInsert){
				for(Table tblDropped : tablesDropped){
					if(tblDropped.getName().equalsIgnoreCase(tblFromInsert.getName())){
						return true;
					}
				}
			}
			throw new UnrecognizedPatternException("At least one of the DROP table must be in the INSERT statement");
		}
		
		return true;
	} else return false;
	
}

@Override
public ArrayList<String> translatePattern(ArrayList<Statement> stmts) throws SQLException {
	boolean nameClash = true;
	boolean isDropped = false;
	boolean toCopy = true;
	boolean isCopied = false;
	ArrayList<String> columnsDroppedBeforeJoin = new ArrayList<String>();
	String tableToBePartitioned = null;
	String tableToBeJoined = null;
	Expression whereJoinCondition = null;
	WhereConditionVisitor whereVisitor = new WhereConditionVisitor();
	ReplaceJoinConditionTableVisitor replaceConditionVisitor = new ReplaceJoinConditionTableVisitor();
	ArrayList<String> tablesToCopy = new ArrayList<String>();
	smos = new ArrayList<String>();
	
	whereCondition = whereVisitor.getWhereCondition(insert);
	selectedColumns = new ExtractColumnsVisitor().getSelectedColumns(insert);
	insertColumns = insert.getColumns()!=null?(ArrayList<Column>) insert.getColumns() : null;

	whereJoinCondition = whereVisitor.getWhereJoinCondition(whereCondition);
	
	if(whereJoinCondition != null){
		
		//rename table in join condition
		for(Table table : tablesFromInsert){
			if(table.getAlias() != null){
				// Aliases in the join condition are replaced by real table names. The copy and
				// partition renames that follow match on real names, so this must happen first.
				replaceConditionVisitor.replaceTableInJoinCondition(table.getAlias(),table.getName(), whereJoinCondition);
			}
		}
		
	}
	
	
	// A source table is copied only when it is not dropped. Dropped sources are used in place, and
	// kept sources are used through their copy.
	if(tablesDropped != null && tablesDropped.size() != 0){
		for(Table tableFromInsert : tablesFromInsert){
			for(Table tableDropped : tablesDropped){
				if(tableFromInsert.getName().equalsIgnoreCase(tableDropped.getName())) toCopy = false;
				
			}
			
			//add to tables to work on
			if(toCopy) tablesToCopy.add(tableFromInsert.getName());
			
			// Resets the flag for the next source table.
			toCopy = true;
		}
	} else {
		for(Table table : tablesFromInsert) 
			tablesToCopy.add(table.getName());
		}
	
	
	
	for(String table : tablesToCopy) {
		smos.add(CopyTableTemplate.getCopyTableSMO(table));
		// From here on the join uses the copy instead of the original name, both in tablesToJoin
		// and in the join condition.
		replaceJoinTable(table,CopyTableTemplate.getCopiedTableName(table), whereJoinCondition);
	}
	

	
	//for each tuple of columns with same name, check if the correspondant is selected in the select clause
	//if so, drop the other tables otherwise drop only the appropriate columns
	HashMap<String,ArrayList<String> > columnNameClashes = DbColumn.getColumnNameClash(tablesFromInsert);
	WhereJoinVisitor columnJoinVisitor = new WhereJoinVisitor();
	HashMap<Column,Column> columnInJoin = columnJoinVisitor.GetColumnFromJoin(whereCondition);
	Column c, c2;
	
	
	
	
	for(String columnName : columnNameClashes.keySet()){
		
		//check if the tables are joined on this column name on both sides
		for(Iterator<Column> itColumn = columnInJoin.keySet().iterator();itColumn.hasNext();) {
			c = itColumn.next();
			c2 = columnInJoin.get(c);
			// If the clashing name is an equi-join column on both sides, such as A.id = B.id,
			// nothing is dropped here.
			if(c.getColumnName().equalsIgnoreCase(columnName) && c2.getColumnName().equalsIgnoreCase(columnName)){
				nameClash = false;
				break;
			}
		}
		
		if(nameClash){
		
			if(isColumnSelected(columnName)){
				//add drop column smo for other tables
				String tableInSelect = getTableByColumnInSelect(columnName);
				// The clashing column is kept only in the table the SELECT reads it from, named
				// there by table name or alias.
				for(Table table : tablesFromInsert) if(!table.getName().equalsIgnoreCase(tableInSelect) && !(table.getAlias() != null && table.getAlias().equalsIgnoreCase(tableInSelect))) smos.add(DropColumnTemplate.getDropColumnSMO(columnName, getWorkingTableName(table.getName(), tablesToCopy)));
			} else {
				//else drop column for all the table
				for(String table : columnNameClashes.get(columnName)) smos.add(DropColumnTemplate.getDropColumnSMO(columnName, getWorkingTableName(table, tablesToCopy)));
				columnsDroppedBeforeJoin.add(columnName);
			}
		}
		
		// Resets the flag for the next clashing name.
		nameClash = true;
	}
	
	WherePartitionVisitor wherePartitionVisitor = new WherePartitionVisitor();
	Expression wherePartition = wherePartitionVisitor.getPartitionCondition(whereCondition);
	Column columnPartitioned;
	
	if(wherePartition != null){
		PartitionConditionVisitor partitionVisitor = new PartitionConditionVisitor();
		columnPartitioned = partitionVisitor.getColumnFromPartitionCondition(wherePartition);
		
		tableToBePartitioned = columnPartitioned.getTable().getName();
		
		// A partition column without a table qualifier is resolved from the source tables using
		// the schema.
		if(tableToBePartitioned == null){//partition condition is not aware of which table to partition, assume it is unique ?
			tableToBePartitioned = DbTable.getTableNameFromColumnAndRevision(tablesFromInsert,columnPartitioned);
		}
		
		//tables have been copied first
		for(String t : tablesToCopy) if(tableToBePartitioned.equalsIgnoreCase(t)) { tableToBePartitioned = CopyTableTemplate.getCopiedTableName(tableToBePartitioned); isCopied = true; }
		
		/*
		 * the kept partition replaces the partitioned table in the join
		 */
		tableToBeJoined = PartitionTemplateSource.getKeptPartitionTable(tableToBePartitioned);
		// The kept partition stands in for the partitioned table in the join.
		replaceJoinTable(tableToBePartitioned,tableToBeJoined, whereJoinCondition);
		
		
		if(tablesDropped!=null)
		{
			for(Table tab : tablesDropped){
			
				if(tab.getName().equalsIgnoreCase(tableToBePartitioned))
				{
					//the table in the join condition is dropped
					isDropped = true;
					break;
				}
			}
			
			// The partitioned table is neither dropped nor already copied, so it is copied first
			// and only the copy gets partitioned.
			if(!isDropped && !isCopied)
			{
				//the table in the join condition is not dropped
				
				//partition the original table  and keep copy to join
				smos.add(CopyTableTemplate.getCopyTableSMO(new Table("",tableToBePartitioned)));
				// This only removes the name if it was listed with the same case, because
				// ArrayList.remove is case-sensitive. The name is then switched to its copy, and
				// the copy is the table that gets partitioned.
				tablesToCopy.remove(tableToBePartitioned);
				tableToBePartitioned = CopyTableTemplate.getCopiedTableName(tableToBePartitioned);
				//replace with the table not in partition in join condition
				replaceJoinTable(tableToBeJoined,PartitionTemplateSource.getKeptPartitionTable(tableToBePartitioned), whereJoinCondition);
			}
		}
		
		
		PartitionTemplateSource partitionSource= new PartitionTemplateSource();
		ReversePartitionConditionVisitor reverseVisitor = new ReversePartitionConditionVisitor();
		partitionSource.setTableName(tableToBePartitioned);
		// Both partitions are named after the same table. The template turns them into the kept
		// and dropped names.
		partitionSource.setTablePartition1(tableToBePartitioned);
		partitionSource.setTablePartition2(tableToBePartitioned);
		

		
		
		partitionSource.setPartitionCondition1(replaceNonSmoChar(wherePartition.toString()));
		
		
		// The second partition uses the negated condition, so together the two partitions cover
		// the rows of the table.
		partitionSource.setPartitionCondition2(replaceNonSmoChar(reverseVisitor.getReversePartitionCondition(wherePartition).toString()));
		
		smos.add(PartitionTableTemplate.getPartitionTableSMO(partitionSource));
		
		//drop the temporary table
		smos.add(DropTableTemplate.getDropTableSMO(PartitionTemplateSource.getDroppedPartitionTable(tableToBePartitioned)));
	}
	
	
	//join the tables with the join condition
	JoinTemplateSource joinSource = new JoinTemplateSource();
	// This needs at least two entries in tablesToJoin. Because of list reordering, the order may
	// differ from the FROM order.
	joinSource.setTable1(tablesToJoin.get(0));
	joinSource.setTable2(tablesToJoin.get(1));
	joinSource.setWhereCondition(whereJoinCondition);
	joinSource.setJoinedTable(tableCreated);
	smos.add(JoinTableTemplate.getJoinTableSMO(joinSource));
	
	
	
	
	//drop non select columns in the joined table
	ArrayList<DbColumn> columnsInTables = DbColumn.getColumnsFromTables(tablesFromInsert);
	for(Iterator<DbColumn> itDbColumn = columnsInTables.iterator(); itDbColumn.hasNext();) {
		String dbColumnName = itDbColumn.next().getCOLUMN_NAME();
		for(String dropped : columnsDroppedBeforeJoin) if(dbColumnName.equalsIgnoreCase(dropped)) { itDbColumn.remove(); break; }
	}
	
	// Source columns whose names are not in the SELECT are dropped from the joined table. The
	// match is by name only, so a name selected from one table keeps that name from every table.
	for(String smo : DropColumnTemplate.getDropColumnSMOs(getColumnsToDrop(columnsInTables, selectedColumns))) smos.add(smo);
	
	//check column renaming
	if(insertColumns == null || insertColumns.size() == 0){
		CreateTableExtractColumnsVisitor createVisitor = new CreateTableExtractColumnsVisitor();
		insertColumns = createVisitor.getColumnsFromCreateTable(create);
	}
	
	// Columns are matched by position. The target list must be at least as long as the SELECT
	// list, or get(i) throws.
	for(int i = 0; i <selectedColumns.size(); i++){
		String oldName = selectedColumns.get(i).getColumnName();
		String newName = insertColumns.get(i).getColumnName();
		if(!oldName.equalsIgnoreCase(newName)){
			smos.add(RenameColumnTemplate.getRenameColumnSMO(oldName, newName, tableCreated.getName()));
		}
	}
	
	return smos;

}

/**
 * This does nothing if the name is not currently in tablesToJoin. The match is case-sensitive, and
 * the new name is appended at the end.
 */
private void replaceJoinTable(String tableToReplace, String newTable, Expression whereJoinCondition) {

	if(tablesToJoin.contains(tableToReplace)){
		tablesToJoin.remove(tablesToJoin.indexOf(tableToReplace));
		tablesToJoin.add(newTable);
		replaceTableInJoinCondition(tableToReplace, newTable, whereJoinCondition);
	}
			
}

private void replaceTableInJoinCondition(String tableToReplace, String newTable, Expression whereJoinCondition) {
	ReplaceJoinConditionTableVisitor replace = new ReplaceJoinConditionTableVisitor();
	replace.replaceTableInJoinCondition(tableToReplace, newTable, whereJoinCondition);
		
	}

//returns the copy name if the table was copied, otherwise the table name itself
private String getWorkingTableName(String table, ArrayList<String> tablesToCopy) {
	for(String t : tablesToCopy) if(t.equalsIgnoreCase(table)) return CopyTableTemplate.getCopiedTableName(t);
	return table;
}

//returns the name of the table from which the given column is selected
private String getTableByColumnInSelect(String columnName) {
	for(Column column : selectedColumns){
		if(column.getColumnName().equalsIgnoreCase(columnName)){
			return column.getTable().getName();
		}
	}
	
	//this cannot happen otherwise the sql syntax is invalid
	return null;
}

//returns true if a column with given name is selected
private boolean isColumnSelected(String columnName){
	for(Column column : selectedColumns){
		if(column.getColumnName().equalsIgnoreCase(columnName)){
			return true;
		}
			
	}
	return false;
}



//returns the list of columns that are in the given tables but not in the select
private ArrayList<DbColumn> getColumnsToDrop(ArrayList<DbColumn> columnsInTables, ArrayList<Column> columnsInSelect){
	ArrayList<DbColumn> columnsToDrop = new ArrayList<DbColumn>();
	boolean toDrop = true;
	
	for(DbColumn columnInTable : columnsInTables){
		for(Column columnInSelect: columnsInSelect){
			if(columnInTable.getCOLUMN_NAME().equalsIgnoreCase(columnInSelect.getColumnName())){
				toDrop = false;
				break;
			}
		}
		for(DbColumn columnDropped : columnsToDrop) if(toDrop && columnDropped.getCOLUMN_NAME().equalsIgnoreCase(columnInTable.getCOLUMN_NAME())) toDrop = false;
		if(toDrop) {
			// This mutates the passed DbColumn so that its drop targets the joined table instead
			// of the source table.
			columnInTable.setTABLE_NAME(tableCreated.getName());
			columnsToDrop.add(columnInTable);
		} 
		toDrop = true;
	}
	return columnsToDrop;
}

/**
 * Despite its name, this returns the full WHERE condition and not only the join part.
 */
public Expression getWhereJoinCondition() {
	return whereCondition;
}

public void setWhereJoinCondition(Expression whereJoinCondition) {
	this.whereCondition = whereJoinCondition;
}

@Override
public ArrayList<String> getSMOs() {
	return smos;
}

@Override
public String getPatternRecognitionMessage() {
	return this.patternRecognitionMessage;
}

@Override
public boolean checkLabels(String[] labels) {
	//need to check also that the last drop is optional 
	//otherwise if you give three entries and the third not a drop, the first check 0,1 does not hold
	if(labels.length > patternLabels.length || labels.length < patternLabels.length -1) return false;
	
	for(int i = 0; i < patternLabels.length; i++){
		if(i == patternLabels.length - 1){
			try{
			// Three labels are given, so the third one must be DROP TABLE. With only two labels,
			// the index throws and the catch below accepts the missing optional drop.
			if(labels[i].equals(patternLabels[i])) return true;
			else return false;
			} catch (IndexOutOfBoundsException iEx) { return true; }
		}
		if(!labels[i].equals(patternLabels[i])) return false;
	}
	
	return true;
}
}
