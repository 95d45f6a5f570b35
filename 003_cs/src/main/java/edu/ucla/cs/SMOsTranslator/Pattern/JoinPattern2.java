package edu.ucla.cs.SMOsTranslator.Pattern;

import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.UnrecognizedPatternException;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ColumnJoinVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ExtractColumnsVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.PartitionConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ReplaceAliasVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ReplaceJoinConditionTableVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.ReversePartitionConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WhereConditionVisitor;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.WherePartitionVisitor;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.dbevolution.DbBackend.DbColumn;
import edu.ucla.cs.dbevolution.DbBackend.DbTable;
import edu.ucla.cs.velocity.template.AddColumnTemplate;
import edu.ucla.cs.velocity.template.CopyTableTemplate;
import edu.ucla.cs.velocity.template.DropColumnTemplate;
import edu.ucla.cs.velocity.template.DropTableTemplate;
import edu.ucla.cs.velocity.template.JoinTableTemplate;
import edu.ucla.cs.velocity.template.JoinTemplateSource;
import edu.ucla.cs.velocity.template.MergeTableTemplate;
import edu.ucla.cs.velocity.template.PartitionTableTemplate;
import edu.ucla.cs.velocity.template.PartitionTemplateSource;
import edu.ucla.cs.velocity.template.RenameColumnTemplate;

import java.sql.SQLException;
import java.util.ArrayList;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.table.AlterTableAddColumnStatement;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.update.Update;

public class JoinPattern2 extends Pattern {

	private final String[] patternLabels = new String[] { "ALTER_ADD_COL", "UPDATE", "DROP TABLE" };
	private final String patternRecognitionMessage = "Patter Join (type 2) recognized";

	private AlterTableAddColumnStatement addColumn;
	private Update update;
	private DropTable dropTable;
	private Column columnAdded;
	private Table tableAltered;
	private Expression whereCondition;
	private ArrayList<Table> tablesFromUpdate = new ArrayList<Table>();
	private Column destinationColumn;
	private Table destinationTable;
	private Column sourceColumn;
	private Table sourceTable;
	private ArrayList<Table> tablesDropped = new ArrayList<Table>();
	private ArrayList<Table> tablesToCopy = new ArrayList<Table>();
	private ArrayList<Table> tablesToJoin;
	// keeps the inventory of all the generated SMOs
	private ArrayList<String> smos = new ArrayList<String>();
	private Schema schema;

	public JoinPattern2(Schema schema) {
		this.schema = schema;
	}

	@Override
	public boolean isPattern(String[] labels, ArrayList<Statement> stmts) throws UnrecognizedPatternException {

		boolean isTable = false;

		if (!checkLabels(labels)) {
			return false;
		} else {
			// Assumes the statements follow the label order checked above; a mismatch fails the
			// casts with ClassCastException.
			addColumn = (AlterTableAddColumnStatement) stmts.get(0);
			update = (Update) stmts.get(1);
			if (stmts.size() > 2) {
				dropTable = (DropTable) stmts.get(2);
			}

			tableAltered = addColumn.getTable();
			columnAdded = ((ColumnDefinition) addColumn.getColumnDefinitions().get(0)).getColumnName();

			// verifies if the tables on the update include the one altered
			tablesFromUpdate = (ArrayList<Table>) update.getTables();
			// A single-table UPDATE cannot describe a join; an exception is thrown instead of
			// returning false so the caller sees why.
			if (tablesFromUpdate.size() == 1) {
				throw new UnrecognizedPatternException(
						"The INSERT statement must consider two table to be identified as a JOIN pattern\n");
			}

			// verifies is the destination column was added in the ADD COLUMN
			// statement
			destinationColumn = (Column) update.getColumns().get(0);
			// Names are compared case-insensitively, as in the rest of this class.
			for (Table tableFromUpdate : tablesFromUpdate) {
				if (tableFromUpdate.getName().equalsIgnoreCase(tableAltered.getName())) {
					isTable = true;
				}
			}

			// updated table is not in ADD COLUMN statement
			if (!isTable) {
				return false;
			} else if (!destinationColumn.getColumnName().equalsIgnoreCase(columnAdded.getColumnName())) {
				return false;
			}

			String destinationTableName = destinationColumn.getTable().getName();
			// Only a plain column copied across tables is a join; any computed value rejects the
			// pattern.
			if (!(update.getExpressions().get(0) instanceof Column)) {
				return false;
			}
			sourceColumn = (Column) update.getExpressions().get(0);
			// The source is the update table whose name differs from the altered table; with more
			// than two tables the last such one wins.
			for (Table t : (ArrayList<Table>) update.getTables()) {
				if (!t.getName().equalsIgnoreCase(tableAltered.getName())) {
					sourceTable = t;
				}
			}
			// Whether or not the dropped table is the source, the method returns true; the drop
			// only fills tablesDropped, which stops the source from being copied later.
			if (dropTable != null) {
				tablesDropped.add((Table) dropTable.getTable().get(0));
				if (sourceTable.getName().equalsIgnoreCase(((Table) dropTable.getTable().get(0)).getName())) {
					return true;
				}
			}
		}

		return true;
	}

	@Override
	public ArrayList<String> translatePattern(ArrayList<Statement> stmts) throws SQLException {
		boolean isDropped = false;
		boolean isDestinationTablePartitioned = false;
		// initializing variables
		String tableToBePartitioned = null;
		String tableToBeJoined = tableAltered.getName();

		Expression whereJoinCondition = null;
		ExtractColumnsVisitor statementColumnVisitor = new ExtractColumnsVisitor();
		WhereConditionVisitor whereVisitor = new WhereConditionVisitor();
		ReplaceAliasVisitor aliasVisitor = new ReplaceAliasVisitor();
		WherePartitionVisitor partitionVisitor = new WherePartitionVisitor();
		PartitionConditionVisitor conditionVisitor = null;
		ReversePartitionConditionVisitor reverseVisitor = null;
		tablesToJoin = new ArrayList<Table>();

		// New Table objects are made so that renames in replaceJoinTable do not alter the tables
		// held by the update.
		for (Table table : tablesFromUpdate) {
			tablesToJoin.add(new Table(table.getAlias(), table.getName()));
		}

		// first, we replace the alias with the real name of the table in the update statement
		aliasVisitor.replaceTable(update);

		destinationTable = new Table(null, tableAltered.getName());

		// get the join condition from the where clause
		whereCondition = update.getWhere();

		whereJoinCondition = whereVisitor.getWhereJoinCondition(whereCondition);

		// the source table is copied only when no table is dropped
		if (tablesDropped == null || tablesDropped.size() == 0) {
			tablesToCopy.add(new Table(null, sourceTable.getName()));
		}

		// copy tables in the join
		for (Table table : tablesToCopy) {
			smos.add(CopyTableTemplate.getCopyTableSMO(table));
			// Join list entries and the join condition must follow each copy, or the join would
			// read the original table.
			this.replaceJoinTable(table.getName(), CopyTableTemplate.getCopiedTableName(table.getName()),
					whereJoinCondition);
		}

		// drop the source column from the table altered by ALTER TABLE ADD
		ArrayList<Table> tables = new ArrayList<Table>();
		tables.add(tableAltered);

		ArrayList<DbColumn> columnsFromTables = DbColumn.getColumnsFromTables(tables);

		// The column copied into the new column is dropped from the altered table, as the join
		// brings it back from the source.
		for (DbColumn column : columnsFromTables) {
			if (column.getCOLUMN_NAME().equalsIgnoreCase(sourceColumn.getColumnName())) {
				smos.add(DropColumnTemplate.getDropColumnSMO(column.getCOLUMN_NAME(), tableAltered.getName()));
			}
		}

		// get partition condition from "where"
		Expression wherePartition = partitionVisitor.getPartitionCondition(whereCondition);

		// table is partitioned
		if (wherePartition != null) {

			conditionVisitor = new PartitionConditionVisitor();

			// finds the column on which the Partition where is made
			Column columnPartitioned = conditionVisitor.getColumnFromPartitionCondition(wherePartition);

			// gets the names of the table of this column
			tableToBePartitioned = columnPartitioned.getTable().getName();

			// The column's qualifier may be an alias; getTableByAlias maps it to the real name, or
			// wraps the qualifier unchanged when no update table carries that alias.
			tableToBePartitioned = this.getTableByAlias(tableToBePartitioned).getName();

			// no table name is known, so it is looked up from the column
			if (tableToBePartitioned == null) {
				tableToBePartitioned = DbTable
						.getTableNameFromColumnAndRevision(tablesFromUpdate, columnPartitioned);
			}

			// Checks if the chosen table was copied to another PRISM table.
			// In this case, we should choose the copied table as the partition pattern is
			// made on PRISM's backend, not in the user's views
			for (Table t : tablesToCopy) {
				if (tableToBePartitioned.equalsIgnoreCase(t.getName())) {
					tableToBePartitioned = CopyTableTemplate.getCopiedTableName(tableToBePartitioned);
				}
			}

			// Partitioning the altered table means the join result must land in the kept
			// partition, and the dropped partition is kept for the merge at the end.
			if (tableToBePartitioned.equalsIgnoreCase(tableAltered.getName())) {
				isDestinationTablePartitioned = true;
				destinationTable.setName(PartitionTemplateSource.getKeptPartitionTable(tableToBePartitioned));
			}

			tableToBeJoined = PartitionTemplateSource.getKeptPartitionTable(tableToBePartitioned);

			// replaces the joined table related to the partitioned table in join condition
			this.replaceJoinTable(tableToBePartitioned, tableToBeJoined, whereJoinCondition);

			// checks whether the partitioned table is dropped
			for (Table table : tablesDropped) {
				if (table.getName().equalsIgnoreCase(tableToBePartitioned)) {
					isDropped = true;
					break;
				}
			}

			// if destination table is also partitioned, we also have to avoid double partitioning on the same table
			if (!isDropped && !isDestinationTablePartitioned) {
				// copy the table to be partitioned
				smos.add(CopyTableTemplate.getCopyTableSMO(new Table("", tableToBePartitioned)));

				// erase copied table from list
				removeTableFromCopy(tableToBePartitioned);

				// partition the copy instead of the original table
				tableToBePartitioned = CopyTableTemplate.getCopiedTableName(tableToBePartitioned);

				// replaces the joined table related to the partitioned table in join condition
				this.replaceJoinTable(tableToBeJoined,
						PartitionTemplateSource.getKeptPartitionTable(tableToBePartitioned), whereJoinCondition);
			}

			PartitionTemplateSource partitionSource = new PartitionTemplateSource();
			reverseVisitor = new ReversePartitionConditionVisitor();
			// setting up the partition source
			partitionSource.setTableName(tableToBePartitioned);
			partitionSource.setTablePartition1(tableToBePartitioned);
			partitionSource.setTablePartition2(tableToBePartitioned);
			partitionSource.setPartitionCondition1(this.replaceNonSmoChar(wherePartition.toString()));
			// The second partition takes the reversed condition, so the two partitions together
			// cover the rows of the table.
			partitionSource.setPartitionCondition2(this.replaceNonSmoChar(reverseVisitor.getReversePartitionCondition(
					wherePartition).toString()));

			// partition the table on the partition template
			smos.add(PartitionTableTemplate.getPartitionTableSMO(partitionSource));

			// the dropped partition is only kept when the destination table is partitioned
			if (!isDestinationTablePartitioned) {
				smos.add(DropTableTemplate.getDropTableSMO(PartitionTemplateSource
						.getDroppedPartitionTable(tableToBePartitioned)));
			}
		}

		// get columns used in the update query
		ArrayList<Column> patternColumns = new ArrayList<Column>();
		patternColumns = statementColumnVisitor.getColumnInUpdate(update);

		// get all columns of the source table not used in the update, and drop them
		ArrayList<DbColumn> columnsInTables;
		ArrayList<Table> sourceTables = new ArrayList<Table>();
		sourceTables.add(sourceTable);
		columnsInTables = DbColumn.getColumnsFromTables(sourceTables);

		// Columns of the source table that the update never mentions are dropped before the join
		// so they do not reach the destination.
		for (DbColumn columnInSourceTable : columnsInTables) {

			if (!isColumnForPattern(columnInSourceTable, patternColumns)) {
				// A column of a copied source table is dropped from the copy, since the join reads
				// the copy.
				for (Table t : tablesToCopy) {
					if (columnInSourceTable.getTABLE_NAME().equalsIgnoreCase(t.getName())) {
						columnInSourceTable.setTABLE_NAME(CopyTableTemplate.getCopiedTableName(columnInSourceTable
								.getTABLE_NAME()));
					}
				}
				smos.add(DropColumnTemplate.getDropColumnSMO(columnInSourceTable));
			}

		}

		// join tablesToJoin
		// setting up the join source
		JoinTemplateSource joinSource = new JoinTemplateSource();
		// Only the first two update tables join; the recognizer rejects a single-table update, so
		// both indexes exist.
		joinSource.setTable1(tablesToJoin.get(0));
		joinSource.setTable2(tablesToJoin.get(1));
		joinSource.setWhereCondition(whereJoinCondition);
		joinSource.setJoinedTable(destinationTable);

		// join the tables
		smos.add(JoinTableTemplate.getJoinTableSMO(joinSource));

		// renaming the column in table
		if (!sourceColumn.getColumnName().equalsIgnoreCase(destinationColumn.getColumnName())) {
			smos.add(RenameColumnTemplate.getRenameColumnSMO(sourceColumn.getColumnName(),
					destinationColumn.getColumnName(), destinationTable.getName()));
		}

		// drop redundant columns
		ColumnJoinVisitor joinColumnVisitor = new ColumnJoinVisitor();
		// Join columns that differ between the two tables are dropped from the destination after
		// the join.
		ArrayList<String> differerentColumns = joinColumnVisitor.getJoinDifferentColumns(whereJoinCondition);
		for (String colString : differerentColumns) {
			smos.add(DropColumnTemplate.getDropColumnSMO(colString, destinationTable.getName()));
		}

		// Merge the partitions only when the destination table is from the partition
		if (isDestinationTablePartitioned) {
			String partition1 = PartitionTemplateSource.getDroppedPartitionTable(tableToBePartitioned);

			// add column in Alter Table ADD to first partition table

			smos.add(AddColumnTemplate.getAddColumnSMO(columnAdded.getColumnName(),
					((ColumnDefinition) addColumn.getColumnDefinitions().get(0)).getColDataType().toString(),
					partition1, ""));

			String partition2 = PartitionTemplateSource.getKeptPartitionTable(tableToBePartitioned);
			String table = tableToBePartitioned;

			// merge partitions
			smos.add(MergeTableTemplate.getMergeTableSMO(partition1, partition2, table));
		}

		return smos;
	}

	private Table getTableByAlias(String tableAlias) {
		for (Table table : tablesFromUpdate) {
			if (table.getAlias() != null && table.getAlias().equalsIgnoreCase(tableAlias)) {
				return table;
			}
		}
		// A qualifier that is no alias is taken to be the table name itself.
		return new Table(null, tableAlias);
	}

	private boolean isColumnForPattern(DbColumn columnInSourceTable, ArrayList<Column> patternColumns) {
		for (Column column : patternColumns) {
			if (column.getColumnName().equalsIgnoreCase(columnInSourceTable.getCOLUMN_NAME())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matching is by name, case-insensitively; the last match is removed and nothing changes when
	 * none matches.
	 */
	private void removeTableFromCopy(String tableToBePartitioned) {
		int tableToRemove = -1;
		for (Table table : tablesToCopy) {
			if (table.getName().equalsIgnoreCase(tableToBePartitioned)) {
				tableToRemove = tablesToCopy.indexOf(table);
			}
		}

		if (tableToRemove != -1) {
			tablesToCopy.remove(tableToRemove);
		}
	}

	/**
	 * search the table to replace in the tables to join list, change it to the new table and replace all the columns
	 * related to this table with the new table
	 * 
	 * @param tableToReplace
	 * @param newTable
	 */
	private void replaceJoinTable(String tableToReplace, String newTable, Expression whereJoinCondition) {
		// Only the first matching entry is renamed, and the join condition is rewritten at most
		// once per call.
		for (Table table : tablesToJoin) {

			// table found, replace it in the join list
			if (table.getName().equalsIgnoreCase(tableToReplace)) {

				// replace the name
				table.setName(newTable);

				// replace in the join condition
				this.replaceTableInJoinCondition(tableToReplace, newTable, whereJoinCondition);

				break;
			}
		}
	}

	/**
	 * Replace the name of the join columns with the new table in them
	 * 
	 * @param tableToReplace
	 * @param newTable
	 */
	private void replaceTableInJoinCondition(String tableToReplace, String newTable, Expression whereJoinCondition) {
		ReplaceJoinConditionTableVisitor replace = new ReplaceJoinConditionTableVisitor();
		replace.replaceTableInJoinCondition(tableToReplace, newTable, whereJoinCondition);
	}

	@Override
	public String getPatternRecognitionMessage() {
		return patternRecognitionMessage;
	}

	@Override
	public boolean checkLabels(String[] labels) {
		// Labels arrays should not have more labels than the patternLabels,
		// lower or equal to the size of the patternLabels - 1
		if (labels.length > this.patternLabels.length || labels.length < this.patternLabels.length - 1) {
			return false;
		}

		for (int i = 0; i < this.patternLabels.length; i++) {
			// the last label is optional: it only has to match when it is provided
			if (i == this.patternLabels.length - 1) {
				// Reaching the last index means every earlier label matched, so this branch always
				// ends the method; a missing third label counts as a match.
				try {
					if (!labels[i].equals(this.patternLabels[i])) {
						return false;
					}
					return true;
				} catch (IndexOutOfBoundsException iEx) {
					return true;
				}
			}

			try {
				if (!labels[i].equals(this.patternLabels[i])) {
					return false;
				}
			} catch (IndexOutOfBoundsException iEx) {
				return false;
			}
		}
		return true;
	}

}
