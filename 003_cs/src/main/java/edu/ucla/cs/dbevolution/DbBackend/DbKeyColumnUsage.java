/*
 * Holds one row of key-column usage metadata as a bean, with one field per column and plain
 * getters and setters. It also offers two static lookups that run named statements of the shared
 * SQL map client. getColumnsInPrimary passes a table, a schema and the fixed constraint name
 * PRIMARY to getColumnsInPrimaryKey. getFKeyReferencesByColumn searches by the referenced side of
 * a key: a schema, a table and a column. Both build a small parameter map whose keys must match
 * the names the statements expect, and both pass any SQLException on to the caller.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.dbevolution.persistence.sqlDAO.SqlMapDAOManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a row in INFORMATION_SCHEMA.KEY_COLUMN_USAGE
 */
public class DbKeyColumnUsage {
    /**
     * Catalog that owns the constraint; like the other fields, it stays null (or 0 for the ints)
     * until its setter is called.
     */
    private String CONSTRAINT_CATALOG;
    // The schema name of the constraint.
    private String CONSTRAINT_SCHEMA;
    // The name of the constraint.
    private String CONSTRAINT_NAME;
    /**
     * Catalog of the table that holds the key column.
     */
    private String TABLE_CATALOG;
    // The schema name.
    private String TABLE_SCHEMA;
    // The table name.
    private String TABLE_NAME;
    // The table column name.
    private String COLUMN_NAME;
    // The column order position within the key.
    private int ORDINAL_POSITION;
    /**
     * Position of the referenced column within the referenced unique key; because it is a
     * primitive int, a missing value reads as 0 rather than null.
     */
    private int POSITION_IN_UNIQUE_CONSTRAINT;
    // The schema name referenced by the constraint (the referenced schema)
    private String REFERENCED_TABLE_SCHEMA;
    // The table referenced by the constraint (the referenced table).
    private String REFERENCED_TABLE_NAME;
    // The column referenced by the constraint (the referenced column).
    private String REFERENCED_COLUMN_NAME;

    /**
     * Returns whatever rows the getColumnsInPrimaryKey statement yields for the three keys. The
     * raw HashMap and raw result list leave the element type unchecked, so the declared
     * ColumnsInPrimaryBySchemaVersion type depends on that statement's result mapping.
     */
    public static List<ColumnsInPrimaryBySchemaVersion> getColumnsInPrimary(String tableName, String dbName) throws SQLException {
        HashMap parametersMap = new HashMap(3);
        parametersMap.put("table_name", tableName);
        parametersMap.put("table_schema", dbName);
        // The constraint name is always passed as PRIMARY, so callers cannot ask for any other key
        // name.
        parametersMap.put("constraint_name", "PRIMARY");
        return SqlMapDAOManager.getSqlClient().queryForList("getColumnsInPrimaryKey", parametersMap);
    }

    /**
     * The parameters name the referenced side of a key: column and table are what a foreign key
     * points at, and schema is sent as table_schema. For example, column id, table users and
     * schema shop yield the rows the getFKeyReferencesByColumn statement returns for that target.
     */
    public static List<DbKeyColumnUsage> getFKeyReferencesByColumn(String column, String table, String schema) throws SQLException {
        HashMap<String, String> parameters = new HashMap<String, String>(3);
        parameters.put("table_schema", schema);
        parameters.put("referenced_column_name", column);
        parameters.put("referenced_table_name", table);
        return SqlMapDAOManager.getSqlClient().
                queryForList("getFKeyReferencesByColumn", parameters);
    }

    /**
     * The accessors keep the upper-case field names, so each property name matches its field
     * exactly; for example, getCONSTRAINT_NAME exposes CONSTRAINT_NAME.
     */
    public String getCONSTRAINT_CATALOG() {
        return CONSTRAINT_CATALOG;
    }

    public void setCONSTRAINT_CATALOG(String constraint_catalog) {
        this.CONSTRAINT_CATALOG = constraint_catalog;
    }

    public String getCONSTRAINT_SCHEMA() {
        return CONSTRAINT_SCHEMA;
    }

    public void setCONSTRAINT_SCHEMA(String constraint_schema) {
        this.CONSTRAINT_SCHEMA = constraint_schema;
    }

    public String getCONSTRAINT_NAME() {
        return CONSTRAINT_NAME;
    }

    public void setCONSTRAINT_NAME(String constraint_name) {
        this.CONSTRAINT_NAME = constraint_name;
    }

    public String getTABLE_CATALOG() {
        return TABLE_CATALOG;
    }

    public void setTABLE_CATALOG(String table_catalog) {
        this.TABLE_CATALOG = table_catalog;
    }

    public String getTABLE_SCHEMA() {
        return TABLE_SCHEMA;
    }

    public void setTABLE_SCHEMA(String table_schema) {
        this.TABLE_SCHEMA = table_schema;
    }

    public String getTABLE_NAME() {
        return TABLE_NAME;
    }

    public void setTABLE_NAME(String table_name) {
        this.TABLE_NAME = table_name;
    }

    public String getCOLUMN_NAME() {
        return COLUMN_NAME;
    }

    public void setCOLUMN_NAME(String column_name) {
        this.COLUMN_NAME = column_name;
    }

    public int getORDINAL_POSITION() {
        return ORDINAL_POSITION;
    }

    public void setORDINAL_POSITION(int ordinal_position) {
        this.ORDINAL_POSITION = ordinal_position;
    }

    public int getPOSITION_IN_UNIQUE_CONSTRAINT() {
        return POSITION_IN_UNIQUE_CONSTRAINT;
    }

    public void setPOSITION_IN_UNIQUE_CONSTRAINT(int position_in_unique_constraint) {
        this.POSITION_IN_UNIQUE_CONSTRAINT = position_in_unique_constraint;
    }

    public String getREFERENCED_TABLE_SCHEMA() {
        return REFERENCED_TABLE_SCHEMA;
    }

    public void setREFERENCED_TABLE_SCHEMA(String referenced_table_schema) {
        this.REFERENCED_TABLE_SCHEMA = referenced_table_schema;
    }

    public String getREFERENCED_TABLE_NAME() {
        return REFERENCED_TABLE_NAME;
    }

    public void setREFERENCED_TABLE_NAME(String referenced_table_name) {
        this.REFERENCED_TABLE_NAME = referenced_table_name;
    }

    public String getREFERENCED_COLUMN_NAME() {
        return REFERENCED_COLUMN_NAME;
    }

    public void setREFERENCED_COLUMN_NAME(String referenced_column_name) {
        this.REFERENCED_COLUMN_NAME = referenced_column_name;
    }
}
