package edu.ucla.cs.SMOsTranslator.Pattern;

import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.TooManyTablesException;
import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.UnrecognizedPatternException;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ExtractColumnsVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ReversePartitionConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.SourceTableVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WhereConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WherePartitionVisitor;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableHasNoColumns;
import edu.ucla.cs.velocity.template.AddColumnTemplate;
import edu.ucla.cs.velocity.template.CopyTableTemplate;
import edu.ucla.cs.velocity.template.DecomposeTableTemplate;
import edu.ucla.cs.velocity.template.DropTableTemplate;
import edu.ucla.cs.velocity.template.PartitionTableTemplate;
import edu.ucla.cs.velocity.template.PartitionTemplateSource;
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
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.insert.Insert;

/**
 * Represents the DECOMPOSE pattern.
 *
 */
public class DecomposePattern extends Pattern {

    /**
     * Expected label sequence for this pattern. The last entry is optional, so checkLabels accepts
     * both a length-5 and a length-4 label array.
     */
    private final String patternLabels[] = new String[] {"CREATE TABLE", "CREATE TABLE", "INSERT", "INSERT",
                                                        "DROP TABLE"};
    private final String patternRecognitionMessage = "Decompose pattern recognized";
    private Schema schema;

    //CREATE TABLE statements
    private CreateTable create1;
    private CreateTable create2;
    /**
     * Filled in CREATE order. Index 0 and 1 are used later as the first and second decompose
     * targets.
     */
    private List<String> tablesCreated; //this is both for create1 and create2 name

    //INSERT statements
    private Insert insert1;
    private Insert insert2;
    private List<String> insertDestinationTables; //this coincides with tablesCreated by method isPattern

    //Source data of the INSERT statements
    private Table sourceTable1;
    private Table sourceTable2;
    private Expression partitionCondition;
    private List<Column> selectedColumns1;
    private List<Column> selectedColumns2;

    //Optional element
    private DropTable drop;
    private Table dropTable;

    //Other parameters
    private Expression deleteCondition;


    /**
     * Constructs a new pattern with a given source schema.
     *
     * @param schema
     * source schema
     */
    public DecomposePattern(Schema schema) {
        this.schema = schema;
    }

    @Override
    public String getPatternRecognitionMessage() {
        return patternRecognitionMessage;
    }

    @Override
    public boolean isPattern(String[] labels, ArrayList<Statement> stmts) throws UnrecognizedPatternException, IllegalSMOException {
        SourceTableVisitor sourceTableVisitor = new SourceTableVisitor();
        ExtractColumnsVisitor columnVisitor = new ExtractColumnsVisitor();
        this.insertDestinationTables = new ArrayList<>();
        this.tablesCreated = new ArrayList<>();

        // The casts below depend on this check: statements 0-1 are CREATE TABLE, 2-3 are INSERT
        // and 4 is DROP TABLE, so each cast matches its position.
        if (checkLabels(labels)==true) {//first thing's first, check that the pattern is really a decompose

            //Assignment of the elements of stmts to the various variables
            this.create1 = (CreateTable) stmts.get(0);
            this.create2 = (CreateTable) stmts.get(1);
            tablesCreated.add(this.create1.getTable().getName()); tablesCreated.add(this.create2.getTable().getName());

            this.insert1 = (Insert) stmts.get(2);
            this.insert2 = (Insert) stmts.get(3);
            ArrayList<Table> sourceTables1 = sourceTableVisitor.getTablesFromInsert(insert1);
            ArrayList<Table> sourceTables2 = sourceTableVisitor.getTablesFromInsert(insert2);

            //We test some feature that this insert must have
            if (sourceTables1.size() > 1 || sourceTables2.size() > 1) {
                throw new TooManyTablesException("The INSERT statement must contain at most one source table");
            }
            // An INSERT whose query reads from no table is not a decompose pattern.
            if (sourceTables1.isEmpty() || sourceTables2.isEmpty()) {
                return false;
            }
            sourceTable1 = sourceTables1.get(0);
            sourceTable2 = sourceTables2.get(0);
            insertDestinationTables.add(this.insert1.getTable().getName()); insertDestinationTables.add(this.insert2.getTable().getName());
            selectedColumns1 = columnVisitor.getSelectedColumns(insert1);
            selectedColumns2 = columnVisitor.getSelectedColumns(insert2);

            if (selectedColumns1==null || selectedColumns2==null) {//at least one column must be selected
                throw new TableHasNoColumns("At least one column must be selected from the source tables");
            }

            // When only four statements were given, the DROP step is skipped here through the
            // catch, and dropTable stays null. Later steps test dropTable for null to tell whether
            // a DROP was present.
            try {
                this.drop = (DropTable) stmts.get(4);
                if (drop.getTable().size() > 1) {
                    throw new TooManyTablesException("The DROP TABLE statement must refer to at most one table");
                }
                this.dropTable = (Table) drop.getTable().get(0);
            }catch (IndexOutOfBoundsException e) {
                //do nothing
            }


            //Here are the tests
            if (insertDestinationTables.get(0).equals(tablesCreated.get(1))) {//INSERTs in the other order: pair each CREATE with its INSERT
                CreateTable create = this.create1; this.create1 = this.create2; this.create2 = create;
                tablesCreated.add(tablesCreated.remove(0));
            }
            for (int i=0; i<insertDestinationTables.size(); i++) {
                if (insertDestinationTables.get(i).equals(tablesCreated.get(i))==false) {
                    throw new UnrecognizedPatternException("The INSERT destination tables and the CREATE tables must coincide");
                }
            }
            if (sourceTable1.getName().equalsIgnoreCase(sourceTable2.getName()) == false) {
                throw new UnrecognizedPatternException("Both the INSERT statement must refer to the same table");
            }
            // A null dropTable (no DROP statement) lands in the catch, so the drop/source match is
            // only checked when a DROP exists.
            try {
                if (dropTable.getName().equalsIgnoreCase(sourceTable1.getName()) == false) {
                    throw new UnrecognizedPatternException("DROP table and INSERT source table must coincide");
                }
            }catch (NullPointerException e) {
                //do nothing
            }

            //if the pattern is correctly recognized, the code arrives here
            return true;

        }
        //else the pattern is not syntactically correct
        return false;
    }

    @Override
    public ArrayList<String> translatePattern(ArrayList<Statement> stmts) throws SQLException, IllegalSMOException {

        //Partitioning elements
        boolean doublePartitioning = false;
        Expression partitionCondition1;
        Expression partitionCondition2;

        //TemplateSources
            //RENAME source
            List<String> columnsToAddToTable1 = new ArrayList<>();
            List<String> columnsToRenameInTable1 = new ArrayList<>();
            List<String> columnsToAddToTable2 = new ArrayList<>();
            List<String> columnsToRenameInTable2 = new ArrayList<>();

        //Translated SQLs
        ArrayList<String> smos = new ArrayList<>();

        //Elements to compare for adding and renaming columns
        List<String> columnsToCompareFromSource1 = new ArrayList<String>();
        List<String> columnsToCompareFromSource2 = new ArrayList<String>();
        List<String> columnsToCompareFromDestination1 = new ArrayList<String>();
        List<String> columnsToCompareFromDestination2 = new ArrayList<String>();

        //Elements for double partitioning cases
        String temporaryPartitionTrashTable = "temp_trash_Table";
        String table1InDoublePart = null;
        String table2InDoublePart = null;

        // A null column list means the INSERT named no target columns, and is handled below.
        List<Column> insertColumns1 = insert1.getColumns();
        List<Column> insertColumns2 = insert2.getColumns();

        /* Let's add the columns to adapt the table1 schema to create1
            This can derive from an ALTER ADD SMO or a RENAME SMO */

        for (Column col : selectedColumns1) {
            columnsToCompareFromSource1.add(col.getColumnName());
        }
        for (Column col : selectedColumns2) {
            columnsToCompareFromSource2.add(col.getColumnName());
        }
        // With no explicit INSERT column list, the destination columns are taken from the CREATE
        // definitions in declared order. Either way, the list is paired by position with the
        // selected source columns.
        if (insertColumns1==null) {
            for (ColumnDefinition colDef: this.create1.getColumnDefinitions()) {
                columnsToCompareFromDestination1.add(colDef.getColumnName().getColumnName());
            }
        } else {
            for (Column column: insertColumns1) {
                columnsToCompareFromDestination1.add(column.getColumnName());
            }
        }
        if (insertColumns2==null) {
            for (ColumnDefinition colDef: this.create2.getColumnDefinitions()) {
                columnsToCompareFromDestination2.add(colDef.getColumnName().getColumnName());
            }
        } else {
            for (Column column: insertColumns2) {
                columnsToCompareFromDestination2.add(column.getColumnName());
            }
        }

        //Add RENAME COLUMN smos from data of table sourceTable1
        for (int i=0; i<columnsToCompareFromSource1.size(); i++) {
            if (columnsToCompareFromDestination1.get(i).equalsIgnoreCase(columnsToCompareFromSource1.get(i)) == false) {
                columnsToRenameInTable1.add(RenameColumnTemplate.getRenameColumnSMO(columnsToCompareFromSource1.get(i),
                        columnsToCompareFromDestination1.get(i), this.create1.getTable().getName()));
            }
        }
        //Add RENAME COLUMN smos from data of table sourceTable2
        for (int i=0; i<columnsToCompareFromSource2.size(); i++) {
            if (columnsToCompareFromDestination2.get(i).equalsIgnoreCase(columnsToCompareFromSource2.get(i)) == false) {
                columnsToRenameInTable2.add(RenameColumnTemplate.getRenameColumnSMO(columnsToCompareFromSource2.get(i),
                        columnsToCompareFromDestination2.get(i), this.create2.getTable().getName()));
            }
        }
        //Here the check: if in CREATE1 a column is not in sourceTable1, we have these cases
            /*
                - the column is in sourceTable2 --> error! columns of tables with decompose pattern must be disjoint
                - the column is in other sources (if table2 is a join of sourceTable1 and other tables)
                - the column is added after the decomposition of sourceTable1, thus with an ADD COLUMN
            */
        for (ColumnDefinition colDef : this.create1.getColumnDefinitions()) {
            //Check if colDef is in columnsToCompareFromDestination1
            boolean checkColumn = true;
            for (String col : columnsToCompareFromDestination1) {
                if (colDef.getColumnName().getColumnName().equalsIgnoreCase(col)) {
                    checkColumn = false;
                }
            }
            //If it was not found
            if (checkColumn) {
                //the column was just added
                columnsToAddToTable1.add(AddColumnTemplate.getAddColumnSMO(colDef, this.tablesCreated.get(0), ""));
            }
        }
        for (ColumnDefinition colDef : this.create2.getColumnDefinitions()) {
            //Check if colDef is in columnsToCompareFromDestination2
            boolean checkColumn = true;
            for (String col : columnsToCompareFromDestination2) {
                if (colDef.getColumnName().getColumnName().equalsIgnoreCase(col)) {
                    checkColumn = false;
                }
            }

            //If it was not found
            if (checkColumn) {
                //the column was just added
                columnsToAddToTable2.add(AddColumnTemplate.getAddColumnSMO(colDef, this.tablesCreated.get(1), ""));
            }
        }

        /* Now we go to the horizontal partitioning of the source table, if there were partitions */

        //If there was no DROP
        if (this.dropTable==null) {   //if the file.sql contains no DROP TABLE smo, the source table is kept, so it must
                                                //be copied before the partitioning, and the copy considered like a source table

            smos.add(CopyTableTemplate.getCopyTableSMO(sourceTable1.getName()));
            //update sourceTable1 table name
            sourceTable1.setName(CopyTableTemplate.getCopiedTableName(sourceTable1.getName()));


        }
        //partition the source table if there is a where condition
        //First is to determine if the partitioning condition of insert1 and insert2 are the same
        try {
                //Obtain the WHERE condition for insert1
            partitionCondition1 = new WherePartitionVisitor().getPartitionCondition(
                    new WhereConditionVisitor().getWhereCondition(insert1)
            ); // Which may be null if there is no partition condition
                //Obtain the WHERE condition for insert2
            partitionCondition2 = new WherePartitionVisitor().getPartitionCondition(
                    new WhereConditionVisitor().getWhereCondition(insert2)
            ); // Which may be null if there is no partition condition

            // Conditions are compared by their printed text ignoring case, so logically equal
            // conditions written differently still take the double-partition path.
            if (String.valueOf(partitionCondition1).equalsIgnoreCase(String.valueOf(partitionCondition2))==false) {
                //Partitions are different, so two partition operations are needed
                doublePartitioning = true;

                //Make a copy
                smos.add(CopyTableTemplate.getCopyTableSMO(this.sourceTable1.getName()));

                table1InDoublePart = sourceTable1.getName(); //This and table2InDoublePart will be used later
                table2InDoublePart = CopyTableTemplate.getCopiedTableName(sourceTable1.getName());

                /* Partitioning of table1InDoublePart with partitionCondition1 */
                if (partitionCondition1 != null) {
                PartitionTemplateSource partitionSource = new PartitionTemplateSource();
                partitionSource.setTablePartition1(table1InDoublePart);
                partitionSource.setTablePartition2(table1InDoublePart);
                partitionSource.setTableName(table1InDoublePart);
                partitionSource.setPartitionCondition1(partitionCondition1.toString());
                partitionSource.setPartitionCondition2(
                        new ReversePartitionConditionVisitor().getReversePartitionCondition(partitionCondition1).toString());
                smos.add(replaceNonSmoChar(PartitionTableTemplate.getPartitionTableSMO(partitionSource)));
                smos.add(DropTableTemplate.getDropTableSMO(
                        PartitionTemplateSource.getDroppedPartitionTable(table1InDoublePart)));//Temporary table, to be dropped
                // From here, table1InDoublePart names the partition that satisfies condition1. It
                // is the input to the first decompose below.
                table1InDoublePart = PartitionTemplateSource.getKeptPartitionTable(table1InDoublePart);
                }

                /* Partitioning of table2InDoublePart */
                if (partitionCondition2 != null) {
                PartitionTemplateSource partitionSource = new PartitionTemplateSource();
                partitionSource.setTablePartition1(table2InDoublePart);
                partitionSource.setTablePartition2(table2InDoublePart);
                partitionSource.setTableName(table2InDoublePart);
                partitionSource.setPartitionCondition1(partitionCondition2.toString());
                partitionSource.setPartitionCondition2(
                        new ReversePartitionConditionVisitor().getReversePartitionCondition(partitionCondition2).toString());

                smos.add(replaceNonSmoChar(PartitionTableTemplate.getPartitionTableSMO(partitionSource)));
                smos.add(DropTableTemplate.getDropTableSMO(
                        PartitionTemplateSource.getDroppedPartitionTable(table2InDoublePart)));//Temporary table, to be dropped
                table2InDoublePart = PartitionTemplateSource.getKeptPartitionTable(table2InDoublePart);
                }
            } else { //Only one partition is needed, as the same for insert1 and insert2
                PartitionTemplateSource partitionSource = new PartitionTemplateSource();
                String tableToPartition = sourceTable1.getName();
                partitionSource.setTablePartition1(tableToPartition);
                partitionSource.setTablePartition2(tableToPartition);
                partitionSource.setTableName(tableToPartition);
                partitionSource.setPartitionCondition1(partitionCondition1.toString());
                partitionSource.setPartitionCondition2(
                        new ReversePartitionConditionVisitor().getReversePartitionCondition(partitionCondition1).toString());

                smos.add(replaceNonSmoChar(PartitionTableTemplate.getPartitionTableSMO(partitionSource)));
                smos.add(DropTableTemplate.getDropTableSMO(
                        PartitionTemplateSource.getDroppedPartitionTable(tableToPartition))); //Temporary table, to be dropped

                // In the single-condition case, the kept partition replaces the source name for
                // the one decompose below.
                sourceTable1.setName(PartitionTemplateSource.getKeptPartitionTable(tableToPartition));
            }
        }catch(NullPointerException e) { //in this case, the the SQL statement does not contain a partition where condition,
            // thus there is no partitioning operation to perform
            //do nothing
        }

        /* Decompose operation */
        if (doublePartitioning) {
            smos.add(DecomposeTableTemplate.getDecomposeTableSMO(
                    table1InDoublePart, this.tablesCreated.get(0), temporaryPartitionTrashTable, this.selectedColumns1, this.selectedColumns2
            ));
            smos.add(DropTableTemplate.getDropTableSMO(temporaryPartitionTrashTable));

            smos.add(DecomposeTableTemplate.getDecomposeTableSMO(
                    table2InDoublePart, this.tablesCreated.get(1), temporaryPartitionTrashTable, this.selectedColumns2, this.selectedColumns1
            ));
            smos.add(DropTableTemplate.getDropTableSMO(temporaryPartitionTrashTable));
        } else {
            // Without double partitioning, one decompose splits the (possibly copied and
            // partitioned) source into both created tables, in CREATE order.
            smos.add(DecomposeTableTemplate.getDecomposeTableSMO(
                    sourceTable1.getName(), this.tablesCreated.get(0), this.tablesCreated.get(1), this.selectedColumns1, this.selectedColumns2
            ));
        }

        smos.addAll(columnsToRenameInTable1);
        smos.addAll(columnsToRenameInTable2);
        smos.addAll(columnsToAddToTable1);
        smos.addAll(columnsToAddToTable2);

        return smos;
    }

    //Patterns is assumed to end with a DROP TABLE element, though not mandatory
    @Override
    public boolean checkLabels(String[] labels) {
        // Accepts exactly four or five labels. With four, the optional trailing DROP TABLE is
        // absent; with six or more, or three or fewer, the statements are not a decompose.
        if (labels.length>patternLabels.length || labels.length<patternLabels.length-1) {
            //I use -1 in the length because in this case we must also strip the DROP TABLE element
            return false;
        }
        for (int i=0; i<patternLabels.length; i++) {
            if (i==(patternLabels.length)-1) {
                try {
                    // Only the fifth position is optional. A present fifth label must read exactly
                    // "DROP TABLE", otherwise the whole sequence is rejected.
                    if (labels[i].equals(patternLabels[i])) {
                        return true;
                    }
                    return false;
                }catch (IndexOutOfBoundsException iEx) {
                    //In this case, it's the last label and it's omitted
                    return true;
                }
            }else if (labels[i].equals(patternLabels[i])==false) {
                return false;
            }
        }
        return true;
    }
}
