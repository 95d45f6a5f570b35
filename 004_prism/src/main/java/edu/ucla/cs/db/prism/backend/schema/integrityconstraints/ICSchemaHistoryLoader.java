package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.IntegrityConstraintsExistsException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Reads a schema history like SchemaHistoryLoader, as ICSchemas whose tables carry the primary
 * keys, foreign keys and value constraints stored in TABLE_CONSTRAINTS and KEY_COLUMN_USAGE.
 */
public class ICSchemaHistoryLoader extends SchemaHistoryLoader {
	static Logger logger = Logger.getLogger(ICSchemaHistoryLoader.class);

	public ICSchemaHistoryLoader(Connection conn, String schemaName) {
		super(conn, schemaName);
	}

	/**
	 * With loadHistory every stored version is loaded; otherwise only minor version 0 of the
	 * major version given ("first" and "last" name the oldest and the newest one). An unknown
	 * schema or a version that is not stored gives an empty history.
	 * 
	 * @throws ForeignKeyCreationException when a foreign key references a table or column that
	 *             its version does not have, or repeats a constraint name of its table
	 * @throws ForeignKeyLoopException when a foreign key references its own table
	 */
	public ICSchemaHistory loadSchemaHistoryFromDB(boolean forward, boolean loadHistory, String version)
			throws ForeignKeyCreationException, ForeignKeyLoopException {
		SchemaHistory sh = loadSchemaHistoryFromDB(forward);
		ICSchemaHistory ich = new ICSchemaHistory();
		int major = -1;
		if (!loadHistory) {
			// "first" and "last" take the smallest or largest versionID among the loaded schemas.
			// If no schema is loaded, major stays -1, nothing matches, and the history is empty.
			if (version.equals("first") || version.equals("last")) {
				for (Schema s : sh.schemas)
					if (major == -1 || (version.equals("first") ? s.versionID < major : s.versionID > major))
						major = s.versionID;
			} else {
				// A version that is not a number throws NumberFormatException here. The version
				// string is read only when loadHistory is false.
				major = Integer.parseInt(version);
			}
		}
		for (Schema s : sh.schemas) {
			// Without loadHistory, only minor version 0 of the chosen major version is kept.
			if (!loadHistory && (s.versionID != major || s.minorVersionID != 0))
				continue;
			ICSchema ics = new ICSchema(s);
			try {
				loadConstraints(ics);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			ich.addSchema(ics);
		}
		return ich;
	}

	/**
	 * Adds the stored constraints of the schema's version to its tables.
	 */
	private void loadConstraints(ICSchema schema) throws SQLException, ForeignKeyCreationException,
			ForeignKeyLoopException {
		PreparedStatement stmt = conn.prepareStatement("SELECT tc.TABLE_NAME, tc.CONSTRAINT_NAME, tc.CONSTRAINT_TYPE, tc.CHECK_CLAUSE "
				+ "FROM TABLE_CONSTRAINTS tc WHERE tc.schema_version = ? AND tc.schema_version_minor = ? AND tc.TABLE_SCHEMA = ?;");
		stmt.setInt(1, schema.versionID);
		stmt.setInt(2, schema.minorVersionID);
		stmt.setString(3, schemaName);
		ResultSet constraints = stmt.executeQuery();
		while (constraints.next()) {
			String tableName = constraints.getString("TABLE_NAME");
			String name = constraints.getString("CONSTRAINT_NAME");
			String type = constraints.getString("CONSTRAINT_TYPE");
			ICTable table = schema.getTable(tableName);
			// A constraint on a table the version does not have is logged and skipped, not treated
			// as an error.
			if (table == null) {
				logger.warn("constraint " + name + " of v" + schema.versionID + "." + schema.minorVersionID
						+ " names the unknown table " + tableName);
				continue;
			}
			IntegrityConstraint ic = null;
			try {
				if (type.equalsIgnoreCase("CHECK")) {
					ic = new ValueConstraint(name, constraints.getString("CHECK_CLAUSE"));
					((ValueConstraint) ic).setTableName(table.getTableName());
				} else {
					// Every type other than CHECK reaches this branch, and every type other than
					// PRIMARY KEY is then built as a foreign key.
					Vector<String> columns = new Vector<String>();
					Vector<String> referenced = new Vector<String>();
					String referencedTable = loadKeyColumns(schema, tableName, name, columns, referenced);
					if (type.equalsIgnoreCase("PRIMARY KEY")) {
						ic = new PrimaryKey(name, columns);
					} else {
						ICTable target = referencedTable == null ? null : schema.getTable(referencedTable);
						// If KEY_COLUMN_USAGE names no referenced table, referencedTable is null
						// and the key fails here as well.
						if (target == null || !target.getColumns().containsAll(referenced))
							throw new ForeignKeyCreationException("foreign key " + name + " of " + tableName
									+ " references " + referencedTable + referenced + ", which v" + schema.versionID
									+ "." + schema.minorVersionID + " does not have");
						// This check comes after the existence check, so a missing target is
						// reported before a self-reference.
						if (target == table)
							throw new ForeignKeyLoopException("foreign key " + name + " of " + tableName
									+ " references its own table");
						ic = new ForeignKey(name, columns, target.getTableName(), referenced);
					}
				}
				table.addConstraint(ic);
			} catch (IntegrityConstraintsExistsException e) {
				// A repeated constraint name is fatal only for foreign keys. A repeated primary
				// key or check is printed and skipped.
				if (ic instanceof ForeignKey)
					throw new ForeignKeyCreationException(e.getMessage());
				e.printStackTrace();
			} catch (ExpressionParsignErrorException e) {
				e.printStackTrace();
			}
		}
		stmt.close();
	}

	/**
	 * Fills the key's columns and the columns they reference, in ORDINAL_POSITION order, and
	 * returns the referenced table (null for a primary key).
	 */
	private String loadKeyColumns(ICSchema schema, String tableName, String constraintName,
			Vector<String> columns, Vector<String> referenced) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement("SELECT k.COLUMN_NAME, k.REFERENCED_TABLE_NAME, k.REFERENCED_COLUMN_NAME "
				+ "FROM KEY_COLUMN_USAGE k WHERE k.schema_version = ? AND k.schema_version_minor = ? AND k.TABLE_SCHEMA = ? "
				+ "AND k.TABLE_NAME = ? AND k.CONSTRAINT_NAME = ? ORDER BY k.ORDINAL_POSITION;");
		stmt.setInt(1, schema.versionID);
		stmt.setInt(2, schema.minorVersionID);
		stmt.setString(3, schemaName);
		stmt.setString(4, tableName);
		stmt.setString(5, constraintName);
		ResultSet keyColumns = stmt.executeQuery();
		String referencedTable = null;
		while (keyColumns.next()) {
			columns.add(keyColumns.getString("COLUMN_NAME"));
			// A row with a null REFERENCED_TABLE_NAME adds a key column but no referenced column.
			// If rows name different tables, the last one read wins.
			if (keyColumns.getString("REFERENCED_TABLE_NAME") != null) {
				referencedTable = keyColumns.getString("REFERENCED_TABLE_NAME");
				referenced.add(keyColumns.getString("REFERENCED_COLUMN_NAME"));
			}
		}
		stmt.close();
		return referencedTable;
	}
}
