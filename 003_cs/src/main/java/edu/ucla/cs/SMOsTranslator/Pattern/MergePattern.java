package edu.ucla.cs.SMOsTranslator.Pattern;

import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.TooManyTablesException;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ExtractColumnsVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ReversePartitionConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.SourceTableVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WhereConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WherePartitionVisitor;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.exception.MergingDifferentTablesException;
import edu.ucla.cs.velocity.template.CopyTableTemplate;
import edu.ucla.cs.velocity.template.DropColumnTemplate;
import edu.ucla.cs.velocity.template.DropTableTemplate;
import edu.ucla.cs.velocity.template.JoinTableTemplate;
import edu.ucla.cs.velocity.template.MergeTableTemplate;
import edu.ucla.cs.velocity.template.PartitionTableTemplate;
import edu.ucla.cs.velocity.template.PartitionTemplateSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.insert.Insert;

/**
 * The recognition of the Merge pattern is based on the following observations:
 * <ul>
 * <li>The DROP TABLE is optional</li>
 * <li>If the table is dropped, the table to drop must be the source table</li>
 * <li>The INSERT statement must be the first one</li>
 * <li>The INSERT statement must contain only one source table</li>
 * <li>The destination table must exist in the schema</li>
 * </ul>
 */
public class MergePattern extends Pattern {

    /**
     * A string determining how the Merge Pattern has been recognized.
     */
    private final String patternRecognitionMessage="Patter Merge recognized";

    /**
     * The sequence (without optional labels) of the statements that form the
     * Merge pattern.
     */
    private final String[] patternLabels = {INSERT,DROP_TAB};

    //Statements parsed by JSqlparser
    private Insert insert;

    private DropTable dropTable;

    private Table sourceTable;

    private Table destinationTable;

    private ArrayList<Column> selectedColumns;

    private ArrayList<Column> insertColumns;

    private Table tableDrop;

    private ArrayList<String> smos;

    private Schema schema;

    /**
     * The schema is only read: translatePattern clones its tables before renaming or trimming
     * them. The smos list is created once here, and translatePattern appends to it and returns
     * this same list.
     */
    public MergePattern(Schema schema){
        this.schema = schema;
        this.smos = new ArrayList<>();
    }
    /**
     * Check if the sequences of queries contains a pattern merge.
     * @param labels The labels of the queries contained in the SQL script of
     * the input.
     * @return true if there is a merge pattern somewhere in the sequence of
     * queries; false otherwise.
     */
    @Override
    public boolean isPattern(String labels[], ArrayList<Statement> stmts) throws TooManyTablesException, MergingDifferentTablesException {
        SourceTableVisitor sourceVisitor = null;

        // Labels must be INSERT, optionally followed by DROP TABLE; the statement positions read
        // below rely on that order.
        if(this.checkLabels(labels)){

            //Get the Insert statement
            this.insert=(Insert) stmts.get(0);

            //Get the DROP TABLE statement
            try{
                // With a single statement get(1) throws, which marks the DROP TABLE as absent.
                this.dropTable=(DropTable) stmts.get(1);
            }catch(IndexOutOfBoundsException iEx){
                this.dropTable=null;
            }

            this.destinationTable=this.insert.getTable();

            sourceVisitor = new SourceTableVisitor();
            ArrayList<Table> soTables = sourceVisitor.getTablesFromInsert(insert);

            // An INSERT whose query reads from no table is not a Merge pattern.
            if (soTables.isEmpty())
                return false;
            if (soTables.size()>1)
                throw new TooManyTablesException("The Insert statement in the Merge pattern must contain only one source table");
            //Get the unique source table of the insert statement
            this.sourceTable=soTables.get(0);

            try{

                // A null dropTable raises NullPointerException here, which skips the whole block;
                // the TooManyTablesException is not caught and propagates.
                if (dropTable.getTable().size()>1)
                    throw new TooManyTablesException("The Drop Table statement in the Merge pattern must contain only one table");

                tableDrop=(Table)this.dropTable.getTable().get(0);
            }catch(NullPointerException nEx){}

            //This check applies only if there is a DROP TABLE statement
            try{
                // When tableDrop is null the NullPointerException skips this check, so a Merge
                // without DROP TABLE accepts any source table. Names compare case-insensitively.
                if (!this.tableDrop.getName().equalsIgnoreCase(this.sourceTable.getName())){

                    return false;
                }
            }catch (NullPointerException nEx) {}

            // Only the destination must exist in the schema here; a missing source table is
            // reported later by translatePattern.
            if (schema.getTable(destinationTable.getName()) == null) {
                return false;
            }

            return true;
        }else{
            return false;
        }
    }


    /**
     * Translate the sequence of queries containing a Merge Pattern into an
     * equivalent sequence of SMOs.
     * @param stmts the sequence of queries containing the Merge Pattern
     * @return the sequence of SMOs equivalent to the sequence of Statements
     * @throws SQLException Cannot get the column of the table from the original schema
     * @throws IllegalSMOException Exceptions during the execution of the SMOs
     */
    @Override
    public ArrayList<String> translatePattern(ArrayList<Statement> stmts) throws SQLException, IllegalSMOException {

        edu.ucla.cs.db.prism.backend.schema.Table temporarySourceTable = null;
        edu.ucla.cs.db.prism.backend.schema.Table temporaryDestinationTable = null;
        try {
            // The clones let the SMO simulation rename tables and drop columns without touching
            // the schema. If either lookup returns null, clone() throws, and a still-null
            // temporarySourceTable tells which table was missing.
            temporarySourceTable = this.schema.getTable(this.sourceTable.getName()).clone();
            temporaryDestinationTable = this.schema.getTable(this.destinationTable.getName()).clone();
        } catch(NullPointerException nEx){
            if(temporarySourceTable == null) {
                System.err.println("The source table " + this.sourceTable.getName() + " does not exist on the original schema");
            } else {
                System.err.println("The destination table " + this.destinationTable.getName() + " does not exist on the original schema");
            }
            return null;
        }
        // The uncloned tables keep the original names used in the generated SMOs.
        edu.ucla.cs.db.prism.backend.schema.Table sourceTable = this.schema.getTable(this.sourceTable.getName());
        edu.ucla.cs.db.prism.backend.schema.Table destinationTable = this.schema.getTable(this.destinationTable.getName());

        ExtractColumnsVisitor columnVisitor= new ExtractColumnsVisitor();
        boolean isDestinationToMerge = false;
        //Visitors used in the method
        WherePartitionVisitor partitionVisitor = new WherePartitionVisitor();

        //Variable holding the partition condition present in the query
        Expression wherePartition = null;

        selectedColumns = columnVisitor.getSelectedColumns(this.insert);

        // insertColumns is null when the INSERT lists no columns; the destination steps below then
        // skip their work through the caught NullPointerException.
        insertColumns = this.insert.getColumns() != null ? (ArrayList<Column>) this.insert.getColumns() : null;

        //Without a DROP TABLE the source table is kept, so work on a copy of it
        if(tableDrop == null) {
            this.smos.add(CopyTableTemplate.getCopyTableSMO(sourceTable.getTableName()));
            // Later SMOs must use the copy's name, so the temporary table is renamed to match.
            temporarySourceTable.setTableName(CopyTableTemplate.getCopiedTableName(sourceTable.getTableName()));
        }

        try {
            // When the INSERT names a different number of columns than the destination has, a copy
            // of the destination is trimmed to those columns, merged, and joined back to the
            // original at the end.
            if(insertColumns.size() != destinationTable.getNumColumns()) {
                this.smos.add(CopyTableTemplate.getCopyTableSMO(destinationTable.getTableName()));
                temporaryDestinationTable.setTableName(CopyTableTemplate.getCopiedTableName(temporaryDestinationTable.getTableName()));
                isDestinationToMerge = true;
            }

        } catch(NullPointerException exception) {}


        //0) Look for a partition condition
        WhereConditionVisitor whereVisitor = new WhereConditionVisitor();
        wherePartition=partitionVisitor.getPartitionCondition(whereVisitor.getWhereCondition(this.insert));



        // The source is split by the WHERE condition and its reverse; the non-matching partition
        // is dropped and later steps work under the kept partition's name.
        if(wherePartition !=null){
            PartitionTemplateSource partitionSource= new PartitionTemplateSource();
            ReversePartitionConditionVisitor reverseVisitor = new ReversePartitionConditionVisitor();
            partitionSource.setTableName(temporarySourceTable.getTableName());
            partitionSource.setTablePartition1(temporarySourceTable.getTableName());
            partitionSource.setTablePartition2(temporarySourceTable.getTableName());
            // replaceNonSmoChar rewrites <> and single quotes so the conditions fit the SMO
            // syntax.
            partitionSource.setPartitionCondition1(this.replaceNonSmoChar(wherePartition.toString()));
            partitionSource.setPartitionCondition2(this.replaceNonSmoChar(reverseVisitor.getReversePartitionCondition(wherePartition).toString()));
            this.smos.add(PartitionTableTemplate.getPartitionTableSMO(partitionSource));
            this.smos.add(DropTableTemplate.getDropTableSMO(PartitionTemplateSource.getDroppedPartitionTable(temporarySourceTable.getTableName())));
            temporarySourceTable.setTableName(PartitionTemplateSource.getKeptPartitionTable(temporarySourceTable.getTableName()));
        }

        //1a) Look if columns must be dropped from the source table
        try {
            ArrayList<String> columnsToDrop = null;
            columnsToDrop = new ArrayList<>();
            // A source column survives only if some selected column has the same name, ignoring
            // case. If selectedColumns is null, the NullPointerException is caught and nothing is
            // dropped.
            for(String column : temporarySourceTable.getColumns()) {
                boolean toDrop = true;
                Iterator iterator = selectedColumns.iterator();
                while (iterator.hasNext()) {
                    Column col = (Column) iterator.next();
                    if(column.equalsIgnoreCase(col.getColumnName())) {
                        toDrop = false;
                    }
                }
                if (toDrop) {
                    columnsToDrop.add(column);
                }
            }

            // Drops are collected first and applied afterwards, so the column list is not altered
            // while it is being iterated.
            for(String column : columnsToDrop) {
                temporarySourceTable.removeColumn(column);
                this.smos.add(DropColumnTemplate.getDropColumnSMO(column, temporarySourceTable.getTableName()));
            }

        } catch(NullPointerException exception) {}

        //1b) Look if columns must be dropped from the destination table
        try {
            ArrayList<String> columnsToDrop = null;
            columnsToDrop = new ArrayList<>();
            // Same rule for the destination copy, matched against the INSERT column list; a null
            // list leaves every destination column in place.
            for (String column : temporaryDestinationTable.getColumns()) {
                boolean toDrop = true;
                Iterator iterator = insertColumns.iterator();
                while (iterator.hasNext()) {
                    Column col = (Column) iterator.next();
                    if(column.equalsIgnoreCase(col.getColumnName())) {
                        toDrop = false;
                    }
                }
                if (toDrop) {
                    columnsToDrop.add(column);
                }
            }

            for (String column : columnsToDrop) {
                temporaryDestinationTable.removeColumn(column);
                this.smos.add(DropColumnTemplate.getDropColumnSMO(column, temporaryDestinationTable.getTableName()));
            }
        } catch(NullPointerException exception){}

        // Both trimmed tables must match in signature before MERGE TABLE is emitted; otherwise
        // translation stops with an exception.
        if(!temporarySourceTable.hasSameSignature(temporaryDestinationTable)) throw new MergingDifferentTablesException("\nTranslation aborted: " +"\n" +
                "The columns in the SELECT clause don't match the COLUMNs of the INSERT");

        // The source is merged into the destination, and the result keeps the destination's
        // current name.
        this.smos.add(MergeTableTemplate.getMergeTableSMO(temporaryDestinationTable.getTableName(),
                temporarySourceTable.getTableName(),
                temporaryDestinationTable.getTableName()));
        if(isDestinationToMerge) {
            String whereCondition = "";

            if (temporaryDestinationTable.getColumns().size() >= 1) {
                // Builds one equality per column between the copy and the original, joined by AND;
                // for columns a and b it yields "t_copy.a = t.a AND t_copy.b = t.b".
                whereCondition += temporaryDestinationTable.getTableName() + "." + temporaryDestinationTable.getColumn(0) + " = " + destinationTable.getTableName() + "." + temporaryDestinationTable.getColumn(0);
            }

            for (int i = 1; i < temporaryDestinationTable.getColumns().size(); i++) {
                whereCondition += " AND ";
                whereCondition += temporaryDestinationTable.getTableName() + "." + temporaryDestinationTable.getColumn(i) + " = " + destinationTable.getTableName() + "." + temporaryDestinationTable.getColumn(i);
            }

            // The merged copy is joined with the original destination, and the result takes the
            // original destination's name.
            this.smos.add(JoinTableTemplate.getJoinTableSMO(temporaryDestinationTable.getTableName(),
                    destinationTable.getTableName(),
                    destinationTable.getTableName(),
                    whereCondition));
        }
        return this.smos;
    }

    @Override
    public String getPatternRecognitionMessage(){
        return this.patternRecognitionMessage;
    }

    /**
     * Used by the isPattern() method in order to check if the sequence of
     * labels matches the pattern labels.
     * @param labels the sequence of labels extracted from the sequence of
     * queries given in input.
     * @return true if the sequence of the labels matches the definition of the
     * pattern; false otherwise.
     */
    @Override
    public boolean checkLabels(String[] labels){
        // Accepts INSERT alone or INSERT then DROP TABLE; longer sequences are rejected.
        if (labels.length>this.patternLabels.length){
            return false;
        }else{
            // Index 0 is read outside any try, so an empty labels array throws instead of
            // returning false.
            for (int i=0;i<this.patternLabels.length;i++){
                // For the last pattern label, a missing label (labels shorter than the pattern)
                // counts as a match, which makes DROP TABLE optional.
                if (i==this.patternLabels.length-1){
                    try{
                        if (labels[i].equals(this.patternLabels[i])){
                            return true;
                        }else{
                            return false;
                        }
                    }catch(IndexOutOfBoundsException iEx){
                        return true;
                    }
                }
                else if (!labels[i].equals(this.patternLabels[i])){
                    return false;
                }
            }
            return true;
        }
    }
}
