package edu.ucla.cs.SMOsTranslator.Pattern;

import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.TooManyTablesException;
import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.UnrecognizedPatternException;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ExtractColumnsVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.PartitionConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ReversePartitionConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.SourceTableVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WhereConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WherePartitionVisitor;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.velocity.template.AddColumnTemplate;
import edu.ucla.cs.velocity.template.DropColumnTemplate;
import edu.ucla.cs.velocity.template.PartitionTableTemplate;
import edu.ucla.cs.velocity.template.RenameColumnTemplate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;

/**
 * Partition pattern type 1: CREATE TABLE, INSERT, DELETE.
 */
public class PartitionPattern1 extends Pattern {

    /**
     * The sequence of the statements that form the Partition pattern (type 1).
     */
    private final String[] patternLabels = {CREATE_TAB,INSERT,DELETE};
    private final String patternRecognitionMessage = "Partition pattern (type 1) recognized";

    private Schema schema;

    //Parsed elements
    private CreateTable create;

    private Table tableCreated;

    private Insert insert;

    private Table tableFromInsert;

    private Table sourceTable;

    private Expression partitionCondition;

    private Expression whereCondition;

    private List<Column> selectedColumns;

    private List<Column> insertColumns;

    private Delete delete;

    private Table deleteTable;

    private Expression deleteCondition;

    public PartitionPattern1(Schema schema) {
        this.schema=schema;
    }

    @Override
    public String getPatternRecognitionMessage() {
        return this.patternRecognitionMessage;
    }

    @Override
    public boolean isPattern(String[] labels, ArrayList<Statement> stmts) throws UnrecognizedPatternException, IllegalSMOException {
        SourceTableVisitor sourceTableVisitor=new SourceTableVisitor();
        WherePartitionVisitor partitionVisitor = new WherePartitionVisitor();
        WhereConditionVisitor whereVisitor = new WhereConditionVisitor();

        // Statements are read by position: CREATE TABLE, INSERT, DELETE, as enforced by
        // checkLabels.
        if (this.checkLabels(labels)){

            //--------------------------------------------------------------------------------------------------------------
            //pre-condition: Description of collected variables:
            // CreateTable
            this.create=(CreateTable)stmts.get(0);
            // Table of the created table
            this.tableCreated=create.getTable();
            // Delete table
            this.delete=(Delete)stmts.get(2);
            // The delete must operate on only one table
            if (this.delete.getTables().size()>1){
                throw new TooManyTablesException("The DELETE statement in the pattern must contain at most one table");
            }
            // Table affected by the delete statement
            this.deleteTable=(Table)this.delete.getTables().get(0);
            // Delete condition
            this.deleteCondition=this.delete.getWhere();

            // Insert table
            this.insert=(Insert)stmts.get(1);
            // Table affected by the insert statement
            this.tableFromInsert=this.insert.getTable();

            //The INSERT statement must contain only one sources table
            if (sourceTableVisitor.getTablesFromInsert(insert).size()>1){
                throw new TooManyTablesException("The INSERT statement in the pattern must contain at most one table");
            }
            // An INSERT whose query reads from no table is not a partition pattern.
            if (sourceTableVisitor.getTablesFromInsert(insert).isEmpty())
                return false;
            this.sourceTable=sourceTableVisitor.getTablesFromInsert(insert).get(0);

            //---------------------------------------------------------------------------------------------------------------
            //The created table and the INSERT target table must coincide
            if (!this.tableCreated.getName().equalsIgnoreCase(this.tableFromInsert.getName())){
                throw new UnrecognizedPatternException("The created table and the source table must coincide");
            }
            //The source table and the deleted table must coincide
            if (!(this.sourceTable.getName().equalsIgnoreCase(this.deleteTable.getName()))){
                throw new UnrecognizedPatternException("The source table and the deleted table must coincide");
            }
            //The source table must be partitioned
            try{
                // Any NullPointerException while extracting the partition condition or its column
                // is turned into UnrecognizedPatternException.
                whereCondition = whereVisitor.getWhereCondition(this.insert);
                this.partitionCondition= partitionVisitor.getPartitionCondition(whereCondition);

                PartitionConditionVisitor conditionVisitor = new PartitionConditionVisitor();
                Column columnPartitioned=conditionVisitor.getColumnFromPartitionCondition(this.partitionCondition);
                //Rejects a partition column qualified with a table other than the source table name or alias
                try{
                    // A column qualified with neither the source table's name nor its alias is rejected; a
                    // NullPointerException from this test is ignored, so the column is accepted.
                    // Names compare case-sensitively here.
                    if (!(columnPartitioned.getTable().getName().equals(this.sourceTable.getName()) || columnPartitioned.getTable().getName().equals(this.sourceTable.getAlias()))){
                        throw new UnrecognizedPatternException("The column in the WHERE condition doesn't belong to the source table");
                    }
                }catch(NullPointerException nEx){}
            }catch (NullPointerException nEx){
                throw new UnrecognizedPatternException("The partition pattern (type 1) must contain at least one partition condition");
            }
            //The Delete and the Insert condition must coincide
            if (this.deleteCondition == null || !this.deleteCondition.toString().equalsIgnoreCase(this.whereCondition.toString())){
                throw new UnrecognizedPatternException("The DELETE and the INSERT condition must coincide");
            }
            //The number of columns in the SELECT clause and in the INSERT clause must be the same for the Insert statement
                //Insert Columns
                this.insertColumns=this.insert.getColumns();
                this.selectedColumns= new ExtractColumnsVisitor().getSelectedColumns(this.insert);
            // When either column list is null the NullPointerException skips the count check.
            try{
                if (this.selectedColumns.size()!=this.insertColumns.size()){
                    throw new UnrecognizedPatternException("The number of columns in the INSERT clause and in the SELECT clause must be the same");
                }
            }catch (NullPointerException nEx){}
            return true;
        }else{
            return false;
        }
    }

    @Override
    public ArrayList<String> translatePattern(ArrayList<Statement> stmts) throws SQLException, IllegalSMOException {
        List<String> columnsToDropFromPartition = new ArrayList<>();
        List<String> columnsToAddToPartition = new ArrayList<>();
        List<String> columnsToRenameInPartition = new ArrayList<>();

        ArrayList<String> smos = new ArrayList<>();

        List<String> columnsToCompareFromSource = new ArrayList<>();
        List<String> columnsToCompareFromDestination = new ArrayList<>();

        // Column names are gathered in order for both sides, because they are compared by position
        // below.
        if(selectedColumns != null) {
            for (Column col : selectedColumns) {
                columnsToCompareFromSource.add(col.getColumnName());
            }
        } else {
            //No column specified in source table: All columns are selected
            columnsToCompareFromSource = this.schema.getTable(this.sourceTable.getName()).getColumns();
        }


        // With no INSERT column list the destination is every column of the CREATE TABLE, in
        // declaration order.
        if(this.insertColumns == null) {
            //No column specified in destination table: All columns are needed

            for (ColumnDefinition colDef : this.create.getColumnDefinitions()) {
                columnsToCompareFromDestination.add(colDef.getColumnName().getColumnName());
            }
        } else {
            for (Column column:this.insertColumns) {
                columnsToCompareFromDestination.add(column.getColumnName());
            }
        }

        //Compare the column names of source and destination
        //Columns whose names differ must be renamed
        for(int i = 0;i<columnsToCompareFromSource.size(); i++) {
            // A name mismatch at the same position becomes a rename in the created table; for
            // SELECT a, b into (a, c), b is renamed to c.
            if (!columnsToCompareFromDestination.get(i).equalsIgnoreCase(columnsToCompareFromSource.get(i))) {
                columnsToRenameInPartition.add(RenameColumnTemplate.getRenameColumnSMO(columnsToCompareFromSource.get(i), columnsToCompareFromDestination.get(i), this.create.getTable().getName()));
            }
                }

        //Discover new columns in the destination
        for(ColumnDefinition colDef : this.create.getColumnDefinitions()) {
            // A CREATE TABLE column that receives no inserted value is added to the new partition,
            // with "" as the last argument.
            boolean checkColumn = true;
            for(String col : columnsToCompareFromDestination) {
                if(colDef.getColumnName().getColumnName().equalsIgnoreCase(col)) checkColumn = false;
                }
            if(checkColumn) {
                columnsToAddToPartition.add(AddColumnTemplate.getAddColumnSMO(colDef, tableCreated.getName(), ""));
            }
        }

        //Discover deleted columns
        try {
            // Source columns that are not selected are dropped from the new partition. If
            // selectedColumns is null, the NullPointerException is caught and nothing is dropped.
            for (String column : this.schema.getTable(this.sourceTable.getName()).getColumns()) {
                boolean checkColumn = true;
                for (Column col : this.selectedColumns) {
                    if (column.equalsIgnoreCase(col.getColumnName())) checkColumn = false;
                }
                if (checkColumn) {
                    columnsToDropFromPartition.add(DropColumnTemplate.getDropColumnSMO(column, this.create.getTable().getName()));
                }
            }
        }
        catch(NullPointerException nEx){}

        // The created table receives the rows matching the INSERT condition, while the source
        // table keeps the rows of the reversed condition under its own name.
        Expression reversePartitionCondition = new ReversePartitionConditionVisitor().getReversePartitionCondition(this.partitionCondition);

        //SMO partition parameters
        String tableToPartion = this.sourceTable.getName();
        String partition1 = this.create.getTable().getName();
        String partition2 = this.sourceTable.getName();
        String condition1 = this.partitionCondition.toString();
        String condition2 = reversePartitionCondition.toString();

        // PARTITION TABLE comes first so the new table exists before the column SMOs refer to it.
        // Here replaceNonSmoChar runs over the whole SMO text, not only the conditions.
        smos.add(this.replaceNonSmoChar(PartitionTableTemplate.getPartitionTableSMO(partition1, partition2, condition1, condition2, tableToPartion)));
        smos.addAll(columnsToAddToPartition);
        smos.addAll(columnsToDropFromPartition);
        smos.addAll(columnsToRenameInPartition);

        return smos;
    }

    @Override
    public boolean checkLabels(String[] labels) {
        // Exact match only: three labels in the order CREATE TABLE, INSERT, DELETE.
        if (labels.length!=this.patternLabels.length){
            return false;
        }else{
            for (int i=0;i<this.patternLabels.length;i++){
                if (!labels[i].equals(this.patternLabels[i])){
                    return false;
                }
            }
        }
        return true;
    }
}
