package edu.ucla.cs.db.prism.backend.schema;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.ICMOImpl;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.icmo.MOInterface;
import edu.ucla.cs.db.prism.backend.schema.exception.ColumnExistsException;
import edu.ucla.cs.db.prism.backend.schema.exception.ColumnNotInTableException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalAddColumnArgumentException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.exception.InputTableReplicatedException;
import edu.ucla.cs.db.prism.backend.schema.exception.MergingDifferentTablesException;
import edu.ucla.cs.db.prism.backend.schema.exception.SameColumnNameException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableConstrainedException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableExistsException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableHasNoColumns;
import edu.ucla.cs.db.prism.backend.schema.exception.TableNotInSchemaException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ColumnIsConstrainedException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ColumnsAndTypesMismatch;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.InboundForeignKeyOnMergeException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.InboundForeignKeyOnPartitionException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.IntegrityConstraintsExistsException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.OutboundForeignKeyOnMergeException;
import edu.ucla.cs.db.prism.backend.smo.JoinTableSMO;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.exception.NoTableInSchemaException;
import edu.ucla.cs.db.prism.backend.smo.exception.noColumnsMatchInfPres;
import edu.ucla.cs.db.prism.backend.smo.exception.noCommonColumnInfPres;
import edu.ucla.cs.db.prism.backend.smo.exception.notInfPresException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceInterface;
import edu.ucla.cs.db.prism.exception.NotImplementedException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

/**
 * 
 *         Represents a schema of the DB
 */
public class Schema implements Serializable, Comparable {

  static final long  serialVersionUID      = 0;
  /**
   * The serialization runtime associates with each serializable class a version
   * number, called a serialVersionUID, which is used during
   * deserialization to verify that the sender and receiver of a serialized
   * object have loaded classes for that object that are compatible with respect
   * to serialization. If the receiver has loaded a class for the object that
   * has a different serialVersionUID than that of the corresponding sender's
   * class, then deserialization will result in an InvalidClassException. A
   * serializable class can declare its own serialVersionUID explicitly by
   * declaring a field named serialVersionUID that must be static, final, and
   * of type long
   */
  /* a vector for all the tables in the schema */
  private Vector<Table> tables;
  public int            versionID;
  public int            minorVersionID;

  /* the schema name */
  protected String      schemaName         = null;

  /* whether this schema has a shadow schema for H-Table or not */
  public boolean        isHTableSchema     = false;
  public String         DEFAULT_CHARACTER_SET_NAME;
  public String         DEFAULT_COLLATION_NAME;
  public String         SQL_PATH;
  public String         REVISION_NUMBER;
  public Timestamp      tstart, tend;
  public String         comment;

  /**
   * constructor
   * 
   * @param version_id the ID of this schema
   * @param minor_version_id tmp param for schema literal version
   */
  public Schema(int version_id, int minor_version_id, String schema_name,
      String DEFAULT_CHARACTER_SET_NAME, String DEFAULT_COLLATION_NAME,
      String SQL_PATH, String COMMENT, String REVISION_NUMBER, Timestamp tstart,
      Timestamp tend) {
    this.versionID = version_id;
    this.minorVersionID = minor_version_id;
    this.setSchemaName(schema_name);
    this.DEFAULT_CHARACTER_SET_NAME = DEFAULT_CHARACTER_SET_NAME;
    this.DEFAULT_COLLATION_NAME = DEFAULT_COLLATION_NAME;

    this.SQL_PATH = SQL_PATH;
    this.comment = COMMENT;
    this.REVISION_NUMBER = REVISION_NUMBER;
    this.tstart = tstart;
    this.tend = tend;

    // A null SQL path is stored as a single space, and a null comment as the empty string. After
    // this constructor neither field is null.
    if (this.SQL_PATH == null)
      this.SQL_PATH = " ";
    if (this.comment == null)
      this.comment = "";

    this.setTables(new Vector<Table>());
  }

  /**
   * Schema default constructor
   */
  public Schema() {
    this.setTables(new Vector<Table>());
    // -1 marks a schema that has no assigned version yet.
    this.versionID = -1;
  }

  /**
   * THis method we will use for schema that the system will not store in the
   * metadata catelog
   * 
   * @param version_id
   */
  public Schema(int version_id) {
    this.setTables(new Vector<Table>());
    this.versionID = version_id;
  }

  /**
   * overwrite the default copy constructor
   */
  public Schema(Schema src_schema) {
    // TODO:this method doesn't copy the metadata information from the version
    // schema.
    this.setSchemaName(src_schema.getSchemaName());
    // Each table is copied through the Table copy constructor, so later changes to tables in this
    // schema do not reach the source schema's Table objects. The character set, collation, SQL
    // path, revision number and comment are not carried over.
    this.setTables(new Vector<Table>());
    for (int i = 0; i < src_schema.size(); i += 1)
      this.addTable(new Table(src_schema.getTable(i)));
    this.versionID = src_schema.versionID;
    this.minorVersionID = src_schema.minorVersionID;
    this.tstart = src_schema.tstart;
    this.tend = src_schema.tend;
  }

  @Override
  public Schema clone() {
    // Same result as the copy constructor: new Table objects, with version and time fields copied.
    return new Schema(this);
  }

  /**
   * add a table to the schema.
   * 
   * @param table the table to add
   */
  public void addTable(Table table) {

    this.getTables().add(table);

  }

  /**
   * return a reference to a table at a certain index.
   * 
   * @param i the index number
   */
  public Table getTable(int i) {
    return this.getTables().get(i);
  }

  /**
   * return a reference to a table in the given schema.
   * 
   * @param tname table name
   */
  public Table getTable(String tname) {
    // The match ignores case. indexOf(String) and containsColumn match exactly, so a name that
    // differs only in case is found here but not there.
    for (int i = 0; i < this.getTables().size(); i += 1) {
      if (this.getTables().get(i).getTableName().equalsIgnoreCase(tname))
        return this.getTables().get(i);
    }
    return null;
  }

  /* this function returns all the parts in the schema(including tables and columns) */
  public Vector<String> getAllSchemaParts() {

    // The capacity of 20 entries per table is only a sizing hint. The vector still grows for wider
    // tables.
    Vector<String> res = new Vector<String>(this.getTables().size() * 20);
    for (int i = 0; i < this.getTables().size(); i += 1) {

      res.add((((this.getTables().get(i)).getTableName())));
      for (int j = 0; j < (this.getTables().get(i)).getNumColumns(); j += 1)
        res.add(((this.getTables().get(i)).getTableName()) + "."
            + ((this.getTables().get(i)).getColumn(j)));
    }

    return res;

  }

  /**
   * return the names of all the tables in the schema
   */
  public Vector<String> getAllTables() {
    Vector<String> res = new Vector<String>(this.getTables().size());
    for (int i = 0; i < this.getTables().size(); i += 1) {
      res.add((this.getTables().get(i)).getTableName());
    }
    return res;
  }

  /**
   * return the position of the table in the current schema if it exists, or -1
   * if it is not in the current schema
   * 
   * @param tn is the name of the candidate table
   */
  public int indexOf(String tn) {
    int i;
    for (i = 0; i < this.size(); i++) {
      // Exact, case-sensitive match. Every apply method uses it for its existence checks.
      if (this.getTables().get(i).getTableName().contentEquals(tn))
        return i;
    }
    return -1;
  }

  /**
   * return the position of the table <tab> in the current schema if the table is
   * present in schema; otherwise return -1
   */
  public int indexOf(Table tab2) {
    int i;
    for (i = 0; i < this.getTables().size(); i++) {
      Table tab = (Table) (this.getTables().get(i));
      // A table matches only if the name and the column list are equal position by position. The
      // same columns in another order, or different column types, give -1.
      if (tab.getTableName().equals(tab2.getTableName())) {
        if (tab.getColumns().size() == tab2.getColumns().size()) {
          boolean same = true;
          int j;
          for (j = 0; j < tab.getColumns().size(); j++) {
            if (!((String) tab.getColumns().get(j)).equals(tab2
                .getColumns().get(j))) {
              same = false;
              break;
            }
          }
          if (same)
            return i;
        }
      }
    }
    return -1;
  }

  /** check whether a given tbl is present in DB schema */
  public boolean containsTable(Table tab2) {
    int index = this.indexOf(tab2);
    if (index < 0)
      return false;
    return true;
  }

  /**
   * check whether a given tbl is present in DB schema
   * 
   * @param tablename is a string name of the table
   */
  public boolean containsTable(String tablename) {
    int index = this.indexOf(tablename);
    if (index < 0)
      return false;
    return true;
  }

  /** check if the column is in the given table of the current schema */
  public boolean containsColumn(String tablename, String col_name) {
    Table t = null;
    boolean b_flag = false;
    for (int i = 0; i < this.getTables().size(); i++)
      if (this.getTables().get(i).getTableName().contentEquals(tablename)) {
        t = this.getTables().get(i);
        b_flag = true;
        break;
      }
    if (!b_flag)
      return false;
    if (t.indexOf(col_name) > -1)
      return true;
    else
      return false;
  }

  /* get the size of this schema */
  public int size() {
    return this.getTables().size();
  }

  /** toString */
  public String toString() {
    return this.getTables().toString();
  }

  /**
   * add the version metadata information to the schema's String representation
   */
  public String toStringWithMetadata() {
    return "Schema version: v" + this.versionID + "m" + this.minorVersionID
        + "\n" + this.getTables().toString();
  }

  /**
   * Make a clone of this schema and apply the given SMO to the clone
   * 
   *         pre-cond: none
   */
  public Schema cloneApplySMO(SMOImpl smo) throws IllegalSMOException {
    // The SMO is applied to the clone, so this schema is left as it was, even when the SMO throws.
    Schema newSchema = this.clone();
    newSchema.applySMO(smo);
    return newSchema;
  }

  /**
   * Apply the smo to the schema and then set the schema's version to the given
   * major and minor version.
   * 
   * @param smo
   * @param major
   * @param minor
   * @return
   * @throws IllegalSMOException
   */
  public boolean applySMO(SMOImpl smo, int major, int minor)
      throws IllegalSMOException {
    // The given major and minor overwrite any version the SMO set. They are assigned even when
    // applySMO returns false.
    boolean app = this.applySMO(smo);
    this.minorVersionID = minor;
    this.versionID = major;
    return app;
  }

  /**
   * This method takes one input operator(MO), either an SMO or an ICMO. An SMO
   * is applied to the schema directly; an ICMO is applied only if the schema
   * is IC-aware.
   * 
   * @param operator
   * @return
   * @throws SchemaErrorException
   * @throws IllegalSMOException
   * @throws ExpressionParsignErrorException
   */
  public boolean applyOperator(MOInterface operator) throws SchemaErrorException,IllegalSMOException,ExpressionParsignErrorException {
    // Anything that is neither an SMOImpl nor an ICMOImpl falls through and returns false without
    // changing the schema.
    if (operator instanceof SMOImpl) {
      SMOImpl smo = (SMOImpl) operator;
      return this.applySMO(smo);
    } else if (operator instanceof ICMOImpl) {
      ICMOImpl icmo = (ICMOImpl) operator;
      // ICMOs need the integrity-constraint tables that only ICSchema keeps.
      if (this instanceof ICSchema) {
        ICSchema ics = (ICSchema) this;
        return ics.applyICMO(icmo);
      } else {
        throw new SchemaIsNotICAwareException(
            "This schema is not IC-aware and you are trying to issues an ICMO on it.");
      }
    }
    return false;
  }

  /**
   * @param smo the SMO to apply
   * @return true if successful
   */
  public boolean applySMO(SMOImpl smo) throws IllegalSMOException {
    // Dispatch is on the exact operator string and is case-sensitive. An unknown type returns
    // false and leaves the schema and its version unchanged.
    String operatorType = smo.getOperatorType();
    if (operatorType.contentEquals("NOP")) {
      return this.applyNopSMO(smo);
    } else if (operatorType.contentEquals("CREATE TABLE")) {
      return this.applyCreateTableSMO(smo);
    } else if (operatorType.contentEquals("DROP TABLE")) {
      return this.applyDropTableSMO(smo);
    } else if (operatorType.contentEquals("RENAME TABLE")) {
      return this.applyRenameTableSMO(smo);
    } else if (operatorType.contentEquals("COPY TABLE")) {
      return this.applyCopyTableSMO(smo);
    } else if (operatorType.contentEquals("PARTITION TABLE")) {
      return this.applyPartitionTableSMO(smo);
    } else if (operatorType.contentEquals("MERGE TABLE")) {
      return this.applyMergeTableSMO(smo);
    }

    else if (operatorType.contentEquals("ADD COLUMN")) {
      return this.applyAddColumnSMO(smo);
    } else if (operatorType.contentEquals("DROP COLUMN")) {
      return this.applyDropColumnSMO(smo);
    } else if (operatorType.contentEquals("RENAME COLUMN")) {
      return this.applyRenameColumnSMO(smo);
    } else if (operatorType.contentEquals("JOIN TABLE")) {
      return this.applyJoinTableSMO(smo);
    } else if (operatorType.contentEquals("DECOMPOSE TABLE")) {
      return this.applyDecomposeTableSMO(smo);
    } else
      return false;
  }

  /**
   * NOP changes no tables but still moves the schema to the SMO's target version.
   */
  public boolean applyNopSMO(MOImpl o) {
    this.versionID = o.getTargetMajor();
    this.minorVersionID = o.getTargetMinor();
    return true;
  }

  /**
   * @param smo the decompose table SMO
   * @return true if successful pre-cond: the source table and the columns of
   *         both target tables are present in the schema
   */
  public boolean applyDecomposeTableSMO(SMOImpl smo)
      throws TableNotInSchemaException, TableExistsException,
      ColumnNotInTableException, noColumnsMatchInfPres,
      noCommonColumnInfPres, NoTableInSchemaException, IllegalSMOException {
    // check tablename
    if (this.indexOf(smo.getTableName()) < 0)
      throw new TableNotInSchemaException("Source table"
          + smo.getTableName() + " is not in the schema\n");

    // A target may reuse the source table's name, because the source is removed before the targets
    // are inserted.
    if (this.indexOf(smo.getTableName2()) >= 0) {
      if (smo.getTableName().equals(smo.getTableName2()) == false)
        throw new TableExistsException(
            "Target table" + smo.getTableName2() + " is already in the schema\n");
    } else {
      if (this.indexOf(smo.getTableName3()) >= 0
          && smo.getTableName().equals(smo.getTableName3()) == false) {
        throw new TableExistsException(
            "Target table" + smo.getTableName3() + " is already in the schema\n");
      }
    }

    // Every column of both targets must exist in the source table. A column may appear in both
    // targets.
    if (smo.getAttributeList2() != null) {
      for (int i = 0; i < smo.getAttributeList2().size(); i++) {
        String col = (String) smo.getAttributeList2().get(i);
        if (this.containsColumn(smo.getTableName(), col) == false) {
          throw new ColumnNotInTableException("The column " + col
              + " is not present in Table " + smo.getTableName() + " in the schema\n");
        }
      }
    }
    if (smo.getAttributeList3() != null) {
      for (int i = 0; i < smo.getAttributeList3().size(); i++) {
        String col = (String) smo.getAttributeList3().get(i);
        if (this.containsColumn(smo.getTableName(), col) == false) {
          throw new ColumnNotInTableException("The column " + col
              + " is not present in Table " + smo.getTableName() + " in the schema\n");
        }
      }
    }

    int index = this.indexOf(smo.getTableName());
    if (index < 0)
      throw new TableNotInSchemaException("Source table"
          + smo.getTableName() + " is not in the schema\n");
    Table intab, table2, table3;
    intab = this.getTable(smo.getTableName());
    table2 = new Table(smo.getTableName2());
    table3 = new Table(smo.getTableName3());

    // A null attribute list passes the checks above, but it is then cloned here.
    table2.setColumns((Vector<String>) smo.getAttributeList2().clone());
    Iterator<String> col = table2.getColumns().iterator();
    // Types are looked up in the source table by column name, so each target keeps the source's
    // type for every column it takes.
    while (col.hasNext())
      table2.getColTypes().add(intab.getColType(col.next()));

    table3.setColumns((Vector<String>) smo.getAttributeList3().clone());
    col = table3.getColumns().iterator();
    while (col.hasNext())
      table3.getColTypes().add(intab.getColType(col.next()));

    // The source is removed first and the two targets take its place, in order. For example,
    // source at index 2 gives table2 at index 2 and table3 at index 3, and later tables shift up
    // by one.
    this.getTables().remove(index);
    this.getTables().add(index, table2);
    this.getTables().add(index + 1, table3);

    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * @param smo the rename column SMO
   * @return true if successful
   */
  public boolean applyRenameColumnSMO(SMOImpl smo)
      throws ColumnNotInTableException, ColumnExistsException,
      TableNotInSchemaException {
    int index = this.indexOf(smo.getTableName());
    if (index < 0)
      throw new TableNotInSchemaException("Source table" + smo.getTableName()
          + " is not in the schema\n");
    if (this.getTable(index).indexOf(smo.getColumnName()) < 0)
      throw new ColumnNotInTableException("The source column "
          + smo.getColumnName() + " to rename is not in the table\n");
    if (this.getTable(index).indexOf(smo.getColumnName2()) >= 0)
      throw new ColumnExistsException("The target column " + smo.getColumnName2()
          + " exists\n");
    // Looking the table up again yields the same index as above, because nothing has changed the
    // schema in between.
    int index1 = this.indexOf(smo.getTableName());
    if (index1 < 0)
      throw new TableNotInSchemaException("Source table" + smo.getTableName()
          + " is not in the schema\n");

    int index2 = this.getTables().get(index1).indexOf(smo.getColumnName());

    if (index2 < 0)
      throw new ColumnNotInTableException("The source column "
          + smo.getColumnName() + " to rename is not in the table\n");
    // Only the name changes. The column keeps its position and its type entry, because the type
    // list is parallel by index.
    this.getTables().get(index1).getColumns().set(index2,
        smo.getColumnName2());
    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * @param smo the drop column SMO
   * @return true if successful
   */
  public boolean applyDropColumnSMO(SMOImpl smo)
      throws TableNotInSchemaException, ColumnNotInTableException,
      ColumnIsConstrainedException {
    int index = this.indexOf(smo.getTableName());
    if (index < 0)
      throw new TableNotInSchemaException("Source table" + smo.getTableName()
          + " is not in the schema\n");
    if (this.getTable(index).indexOf(smo.getColumnName()) < 0)
      throw new ColumnNotInTableException("The column " + smo.getColumnName()
          + " to drop is not in the table\n");
    int index1 = this.indexOf(smo.getTableName());
    if (index1 < 0)
      throw new TableNotInSchemaException("Source table" + smo.getTableName()
          + " to be merged is not in the schema\n");
    int index2 = this.getTables().get(index1).indexOf(smo.getColumnName());
    if (index2 < 0)
      throw new ColumnNotInTableException("The column " + smo.getColumnName()
          + " to drop is not in the table\n");
    // remove the column from the column list
    this.getTables().get(index1).getColumns().remove(index2);
    // remove the column from the data type list
    this.getTables().get(index1).getColTypes().remove(index2);
    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * @param smo the add column SMO
   * @return true if successful
   */
  public boolean applyAddColumnSMO(SMOImpl smo) throws TableNotInSchemaException,ColumnExistsException,IllegalAddColumnArgumentException {
    int index = this.indexOf(smo.getTableName());
    if (index < 0)
      throw new TableNotInSchemaException("Source table" + smo.getTableName()
          + " is not in the schema\n");
    if (this.getTable(index).indexOf(smo.getColumnName()) >= 0)
      throw new ColumnExistsException("The column " + smo.getColumnName()
          + " already exists in table " + smo.getTableName() + "\n");

    // Every function argument must be an existing column of the target table. The new column
    // cannot refer to itself, because its absence was checked just above.
    if (smo.getFunctionArgs() != null)
      for (int i = 0; i < smo.getFunctionArgs().size(); i++) {
        String functionArg = (String) smo.getFunctionArgs().get(i);
        if (this.getTable(index).indexOf(functionArg) < 0) {
          System.err.println("Add column's function argument is not in the table\n"
              + this.toString() + "\n" + smo);
          throw new IllegalAddColumnArgumentException("Add column's function argument "
              + functionArg + " is not in the table" + smo.getTableName() + "\n");
        }
      }

    // now apply this smo to the schema
    int index2 = this.getTables().get(index).indexOf(smo.getColumnName());
    if (index2 >= 0)
      throw new ColumnExistsException("The column " + smo.getColumnName()
          + " already exists in table " + smo.getTableName() + "\n");
    // The new column is appended at the end of the table, with its type.
    this.getTables().get(index).addColumn(smo.getColumnName(),
        smo.getColumnType());
    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * @param smo the merge table SMO
   * @return true if successful pre-cond: both source tables are present in the
   *         schema and have the same columns
   */
  public boolean applyMergeTableSMO(SMOImpl smo)
      throws MergingDifferentTablesException, InputTableReplicatedException,
      TableNotInSchemaException, TableExistsException, notInfPresException,
      InboundForeignKeyOnMergeException, OutboundForeignKeyOnMergeException,
      IntegrityConstraintsExistsException {
    if (this.indexOf(smo.getTableName()) < 0) {
      System.err.println("Input table is not in the schema\n"
          + this.toStringWithMetadata() + "\n" + smo.toMetadataString());
      throw new TableNotInSchemaException("Source table"
          + smo.getTableName() + " to be merged is not in the schema\n");
    }
    if (this.indexOf(smo.getTableName2()) < 0) {
      System.err.println("Input table is not in the schema\n"
          + this.toStringWithMetadata() + "\n" + smo.toMetadataString());
      throw new TableNotInSchemaException("Source table"
          + smo.getTableName2() + " to be merged is not in the schema\n");
    }
    if (smo.getTableName2().equals(smo.getTableName2())
        && smo.getTableName2().equals(smo.getTableName())) {
      System.err.println("Two input tables have same name! \n" + this.toString()
          + "\n" + smo);
      throw new InputTableReplicatedException(
          "The two source table have the same name\n");
    }
    // The merged name may reuse either input name, but no other existing table name.
    if (this.indexOf(smo.getTableName3()) >= 0) {
      if (smo.getTableName3().equals(smo.getTableName()) == false
          && smo.getTableName3().equals(smo.getTableName2()) == false) {
        System.err.println("New tablename is already used in the schema (reusing one of two input table name is allowed)\n"
            + this.toStringWithMetadata() + "\n" + smo.toMetadataString());
        throw new TableExistsException(
            "Target partition table" + smo.getTableName3() + " is already in the schema\n");
      }
    }

    int ind, ind2;
    Table tab1, tab2;
    ind = this.indexOf(smo.getTableName());
    ind2 = this.indexOf(smo.getTableName2());
    tab1 = (Table) ((Vector<?>) this.getTables()).get(ind);
    tab2 = (Table) this.getTables().get(ind2);
    // check if tables have the same signature

    if (tab1.getNumColumns() != tab2.getNumColumns()) {
      System.err.println("Merging two tables with different signatures 1\n"
          + this.toString() + "\n" + smo);
      throw new MergingDifferentTablesException("The table being merged have different signatures\n");
    }
    for (int i = 0; i < tab1.getColumns().size(); i++) {
      if (tab2.getColumns().contains(tab1.getColumns().get(i)) == false) {
        System.err.println("Merging two tables with different signatures 2\n"
            + this.toString() + "\n" + smo);
        throw new MergingDifferentTablesException("The table being merged have different signatures\n");
      }
    }
    for (int i = 0; i < tab2.getColumns().size(); i++) {
      if (tab1.getColumns().contains(tab2.getColumns().get(i)) == false) {
        System.err.println("Merging two tables with different signatures 3\n"
            + this.toString() + "\n" + smo);
        throw new MergingDifferentTablesException("The table being merged have different signatures\n");
      }
    }

    ((Table) this.getTables().get(ind)).setTableName(smo
        .getTableName3());
    // If ind2 < ind, removing ind2 shifts the merged table down one place. That does not matter
    // here, because ind is not used again.
    this.getTables().remove(ind2);
    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * @param smo the partition table SMO
   * @return true if successful pre-condition: the current schema does not
   *         contains <table2> or <table3>
   */
  public boolean applyPartitionTableSMO(SMOImpl smo)
      throws TableExistsException, TableNotInSchemaException,
      ColumnsAndTypesMismatch, notInfPresException,
      InboundForeignKeyOnPartitionException, NotImplementedException,
      IntegrityConstraintsExistsException {
    if (this.indexOf(smo.getTableName()) < 0) {
      System.err.println("Partitioned table is not in the schema\n"
          + this.toString() + "\n" + smo);
      throw new TableNotInSchemaException("Source table"
          + smo.getTableName() + " to be partitioned is not in the schema\n");
    }
    // A target may reuse the source's name. The else-if means table3's name is checked only when
    // table2's name is not already in use.
    if (this.indexOf(smo.getTableName2()) >= 0) {
      if (smo.getTableName().equals(smo.getTableName2()) == false) {
        System.err.println("Table with new name is already in the schema\n"
            + this.toString() + "\n" + smo);
        throw new TableExistsException(
            "Target partition table" + smo.getTableName2() + " is already in the schema\n");
      }
    } else if (this.indexOf(smo.getTableName3()) >= 0
        && smo.getTableName().equals(smo.getTableName3()) == false) {
      System.err.println("Table with new name is already in the schema\n"
          + this.toString() + "\n" + smo);
      throw new TableExistsException(
          "Target partition table" + smo.getTableName3() + " is already in the schema\n");
    }
    Table table2, table3;
    int index = this.indexOf(smo.getTableName());
    table2 = (Table) this.getTables().get(index);
    // The second partition is a full copy of the source, so both partitions have the same columns
    // and types.
    table3 = new Table(table2);
    // the original table becomes the first partition
    table2.setTableName(smo.getTableName2());
    table3.setTableName(smo.getTableName3());
    // add the second partition right after the first one
    this.getTables().add(index + 1, table3);
    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * @param smo the copy table SMO with a source and a target table
   * @return true if successful pre-condition: the current schema does not
   *         contains <table2>
   */
  public boolean applyCopyTableSMO(SMOImpl smo) throws TableExistsException,
      TableNotInSchemaException {
    if (this.indexOf(smo.getTableName()) < 0) {
      System.err.println("Source of copy table is not in the schema\n"
          + this.toString() + "\n" + smo);
      throw new TableNotInSchemaException("Source table"
          + smo.getTableName() + " to be copied is not in the schema\n");
    }
    if (this.indexOf(smo.getTableName2()) >= 0) {
      System.err.println("Target of copy table is already in the schema\n"
          + this.toString() + "\n" + smo.toMetadataString());
      throw new TableExistsException("Target table" + smo.getTableName2()
          + " location is already in the schema\n");
    }
    // clone this table to provide the copied table
    int index = this.indexOf(smo.getTableName());
    // The copy is appended at the end of the list, not next to its source.
    Table copiedTable = this.getTables().get(index).clone();
    // rename the copied table's table name;
    copiedTable.setTableName(smo.getTableName2());
    this.getTables().add(copiedTable);
    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * @param smo the rename table SMO (tableName1 tableName2)
   * @return true if successful
   */
  public boolean applyRenameTableSMO(SMOImpl smo) throws TableExistsException,
      TableNotInSchemaException {
    if (this.indexOf(smo.getTableName()) < 0) {
      System.err.println("The table to rename is not in the schema\n"
          + this.toString() + "\n" + smo);
      throw new TableNotInSchemaException("Renamed table" + smo.getTableName()
          + " is not in the schema\n");
    }
    // A rename to an existing name is refused, including a rename of a table to its own name.
    if (this.indexOf(smo.getTableName2()) >= 0) {
      System.err.println("Table with the new name is already in the schema\n"
          + this.toString() + "\n" + smo);
      throw new TableExistsException(
          "Target rename table" + smo.getTableName2() + " is already in the schema\n");
    }
    int index = this.indexOf(smo.getTableName());
    ((Table) this.getTables().get(index)).setTableName(smo.getTableName2());
    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * @param smo the drop table SMO (tableName)
   * @return true if successful pre-cond: tablename should be present in DB
   *         schema
   */
  public boolean applyDropTableSMO(SMOImpl smo) throws TableNotInSchemaException,
      TableConstrainedException {
    if (this.indexOf(smo.getTableName()) < 0) {
      System.err.println("The table to drop is not in the schema\n"
          + this.toString() + "\n" + smo);
      throw new TableNotInSchemaException("The table " + smo.getTableName()
          + " to be dropped is not in  schema " + this.versionID + ":" + this.minorVersionID + "\n");
    }
    int index = this.indexOf(smo.getTableName());
    this.getTables().remove(index);
    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * @param smo the create table SMO (tableName and columns)
   * @return true if successful pre-cond: tablename not present in DB schema
   * @throws TableHasNoColumns
   */
  public boolean applyCreateTableSMO(SMOImpl smo) throws TableExistsException,
      ColumnExistsException, TableHasNoColumns {
    if (this.indexOf(smo.getTableName()) >= 0) {
      System.err.println("The table to create is already in the schema\n"
          + this.toString() + "\n" + smo);
      throw new TableExistsException(
          "The table " + smo.getTableName() + " is already in the schema\n");
    } else if (smo.getColumnNameList() == null
        || smo.getColumnNameList().size() <= 0) {
      throw new TableHasNoColumns("There are no Columns defined for Table:"
          + smo.getTableName() + "\n");
    } else {

      // Pairwise check of column names. Objects.equals also catches two null names. With n columns
      // there are n*(n-1)/2 comparisons; for 4 columns that is 6.
      if (smo.getColumnNameList() != null && smo.getColumnNameList().size() > 1) {
        int i = 0;
        int j = 0;
        int listsize = 0;
        listsize = smo.getColumnNameList().size();

        for (i = 0; i < listsize; i++) {
          if (i + 1 < listsize) {
            for (j = i + 1; j < listsize; j++) {
              if (Objects.equals(smo.getColumnNameList().get(i), smo.getColumnNameList()
                  .get(j))) {
                throw new ColumnExistsException(
                    "Same Column name in the table not allowed in "
                        + smo.getTableName() + "\n");
              }
            }
          }
        }
      }

      // The table is added to the schema before its columns are filled in. The Table reference is
      // kept, so the columns still end up in the schema's table.
      Table table = new Table(smo.getTableName());
      this.addTable(table);
      if (smo.getColumnNameList() != null
          && smo.getColumnNameList().size() > 0) {
        for (int i = 0; i < smo.getColumnNameList().size(); i++) {
          // Column names and types are paired by index. The type list needs at least as many
          // entries as the name list.
          table.addColumn((String) smo.getColumnNameList().get(i),
              (String) smo.getColumnTypeList().get(i));
        }
      }
      this.versionID = smo.getTargetMajor();
      this.minorVersionID = smo.getTargetMinor();
      return true;
    }

  }

  /**
   * @param smo the join table SMO
   * @return true if successful
   * 
   *         pre-cond: table1 and table2 are different and are both present in DB
   *         schema table3 is not present in DB schema
   * @throws IllegalSMOException
   */
  public boolean applyJoinTableSMO(SMOImpl smo)
      throws TableNotInSchemaException, TableExistsException,
      SameColumnNameException, noColumnsMatchInfPres,
      noCommonColumnInfPres, NoTableInSchemaException, IllegalSMOException {

    if (this.indexOf(smo.getTableName()) < 0) {
      throw new TableNotInSchemaException("Joined table" + smo.getTableName()
          + " is not in the schema\n");
    }
    if (this.indexOf(smo.getTableName2()) < 0) {
      throw new TableNotInSchemaException("Joined table" + smo.getTableName2()
          + " is not in the schema\n");
    }

    // The joined table may take either input's name, but no other existing name.
    if (this.indexOf(smo.getTableName3()) >= 0) {
      if (smo.getTableName3().equals(smo.getTableName()) == false
          && smo.getTableName3().equals(smo.getTableName2()) == false)
        throw new TableExistsException("The table " + smo.getTableName3()
            + " is already in the schema\n");
    }
    int index = this.indexOf(smo.getTableName());
    int index2 = this.indexOf(smo.getTableName2());
    Table table = this.getTable(index);
    Table table2 = this.getTable(index2);
    Table newTable = new Table(smo.getTableName3());
    // The result starts as a copy of table 1's columns and types. Table 2's columns are then
    // appended in order, skipping any name table 1 already has.
    newTable.setColumns((Vector<String>) table.getColumns().clone());
    newTable.setColTypes((Vector<String>) table.getColTypes().clone());

    for (int i = 0; i < table2.getColumns().size(); i++) {
      // column name is not in table1
      if (!newTable.getColumns().contains(table2.getColumns().get(i))) {
        newTable.getColumns().add((String) table2.getColumns().get(i));
        newTable.getColTypes().add((String) table2.getColTypes().get(i));
      } else if (!((JoinTableSMO) smo).joinOnColumn((String) table2
          .getColumns().get(i))) {
        // a column appearing in both tables must be a join column
        throw new SameColumnNameException(
            "Joined tables have two columns with a same name\n");
      }
    }

    // The indexes are fetched again before the list is changed. Nothing has been removed since the
    // first lookup.
    index = this.indexOf(smo.getTableName());
    index2 = this.indexOf(smo.getTableName2());

    // The joined table replaces table 1 at table 1's position, and table 2 is then removed. Set
    // comes before remove so that index is still valid.
    this.getTables().set(index, newTable);
    this.getTables().remove(index2);
    this.versionID = smo.getTargetMajor();
    this.minorVersionID = smo.getTargetMinor();
    return true;
  }

  /**
   * return the schema resulted from applying all the smos in the given smo
   * vector
   * 
   * @param smos this vector contains all the smos that should be applied to this
   *          schema
   */
  public Schema applySMOSequence(SMOSequenceInterface smos)
      throws IllegalSMOException {
    // The SMOs are applied to a copy, so this schema is never changed, even if an SMO throws
    // partway through.
    Schema newSchema = new Schema(this);
    // The result is marked unversioned. It ends up with the last applied SMO's target version, or
    // stays -1 if the sequence is empty.
    newSchema.versionID = -1;
    for (int i = 0; i < smos.size(); i++) {
      newSchema.applySMO((SMOImpl) smos.get(i));
    }
    return newSchema;
  }

  /**
   * return the schema resulted from applying the first n smos in the given smo
   * vector
   */
  public Schema applySMOSequenceFirstN(SMOSequenceInterface smos, int n)
      throws IllegalSMOException {
    Schema newSchema = new Schema(this);
    newSchema.versionID = -1;
    // A negative n returns null. An n larger than the sequence is clamped to its size, so, for
    // example, n=10 on 3 SMOs applies all 3.
    if (n < 0)
      return null;
    if (n > smos.size())
      n = smos.size();
    for (int i = 0; i < n; i++) {
      newSchema.applySMO((SMOImpl) smos.get(i));
    }
    return newSchema;
  }

  /**
   * revert the given smo on this queried schema footprint; return false if the
   * smo can not be reverted
   */
  public boolean revertSMOForQueriedSchemaFootprint(SMOImpl smo,
                                                    Schema fullSchemaBeforeSMO) {
    // Undoes one SMO on a footprint schema, which holds only the tables a query touched. Each case
    // reverses the forward effect on whatever of it is present.
    String operatorType = smo.getOperatorType();
    // The result of size() is not used.
    this.size();
    int index, index2, index3;
    if (operatorType.contentEquals("CREATE TABLE")) {
      index = this.indexOf(smo.getTableName());
      if (index < 0)
        return false;
      this.getTables().remove(index);
      return true;
    } else if (operatorType.contentEquals("DROP TABLE")) {
      // TODO: do this RWSchema code later
      return false;
    } else if (operatorType.contentEquals("RENAME TABLE")) {
      index = this.indexOf(smo.getTableName2());
      if (index < 0)
        return false;
      this.getTables().get(index).setTableName(smo.getTableName());
      return true;
    } else if (operatorType.contentEquals("COPY TABLE")) {
      index = this.indexOf(smo.getTableName2());
      if (index < 0)
        return false;
      this.getTables().get(index).setTableName(smo.getTableName());
      return true;
    } else if (operatorType.contentEquals("PARTITION TABLE")) {
      // After a partition, the footprint may hold either partition, both or neither. Both fold
      // back into one table under the source name, keeping table2's object and dropping table3.
      index2 = this.indexOf(smo.getTableName2());
      index3 = this.indexOf(smo.getTableName3());

      if (index2 < 0 && index3 < 0)
        return false;
      else if (index2 >= 0 && index3 >= 0) {
        this.getTables().get(index2).setTableName(smo.getTableName());
        this.getTables().remove(index3);
      } else if (index2 >= 0 && index3 < 0) {
        this.getTables().get(index2).setTableName(smo.getTableName());
      } else {
        this.getTables().get(index3).setTableName(smo.getTableName());
      }
      return true;
    } else if (operatorType.contentEquals("MERGE TABLE")) {

      // Reverting a merge splits the merged table into two copies named as the two inputs. The
      // second copy sits right after the first.
      index = this.indexOf(smo.getTableName3());
      if (index < 0)
        return false;

      Table table2 = this.getTables().get(index);
      Table table3 = new Table(table2);
      table2.setTableName(smo.getTableName());
      table3.setTableName(smo.getTableName2());

      this.getTables().add(index + 1, table3);

      return true;

    } else if (operatorType.contentEquals("ADD COLUMN")) {
      int tableIndex = this.indexOf(smo.getTableName());
      if (tableIndex < 0)
        return false;
      int columnIndex = ((Table) this.getTables().get(tableIndex))
          .indexOf(smo.getColumnName());
      if (columnIndex < 0) {
        return false;
      }
      ((Table) this.getTables().get(tableIndex)).getColumns().remove(
          columnIndex);
      return true;
    }

    else if (operatorType.contentEquals("DROP COLUMN")) {
      index = this.indexOf(smo.getTableName());
      if (index < 0) {
        return false;
      }
      ((Table) this.getTables().get(index))
          .addColumn(smo.getColumnName());
      return true;
    } else if (operatorType.contentEquals("RENAME COLUMN")) {
      int tableIndex = this.indexOf(smo.getTableName());
      if (tableIndex < 0)
        return false;
      int columnIndex = ((Table) this.getTables().get(tableIndex))
          .indexOf(smo.getColumnName2());
      if (columnIndex < 0) {
        return false;
      }
      ((Table) this.getTables().get(tableIndex)).getColumns().remove(
          columnIndex);
      ((Table) this.getTables().get(tableIndex)).getColumns().add(
          columnIndex, smo.getColumnName());
      return true;
    }

    else if (operatorType.contentEquals("COPY COLUMN")) {
      // remove the column from table2
      int tableIndex2 = this.indexOf(smo.getTableName2());
      if (tableIndex2 < 0)
        return false;
      int columnIndex2 = ((Table) this.getTables().get(tableIndex2))
          .indexOf(smo.getColumnName());
      if (columnIndex2 < 0) {
        return false;
      }
      ((Table) this.getTables().get(tableIndex2)).getColumns().remove(
          columnIndex2);

      // add the column to table
      // check whether the table is in the schema
      int tableIndex = this.indexOf(smo.getTableName());
      // If the source table is not in the footprint, it is restored from the full pre-SMO schema
      // when one is given. Otherwise an empty table with that name is added.
      if (tableIndex < 0) {
        if (fullSchemaBeforeSMO != null)
          this.getTables().add(
              fullSchemaBeforeSMO.getTable(smo.getTableName()).clone());
        else
          this.getTables().add(new Table(smo.getTableName()));
      }

      return true;

    } else if (operatorType.contentEquals("COPYBACK COLUMN")) {
      // TODO: we can't handle this SMO now.
      return false;
    }

    else if (operatorType.contentEquals("MOVE COLUMN")) {
      // this applies column.move operator
      // remove the column from table2
      int tableIndex = this.indexOf(smo.getTableName());
      int tableIndex2 = this.indexOf(smo.getTableName2());
      // Which side of the move is present decides what gets restored. Tables that are missing are
      // added from fullSchemaBeforeSMO when possible, or else as empty tables.
      if (tableIndex < 0 && tableIndex2 < 0) {
        return false;
      } else if (tableIndex < 0 && tableIndex2 >= 0) {
        int columnIndex = this.getTables().get(tableIndex2).indexOf(
            smo.getColumnName());
        if (columnIndex < 0) {
          return false;
        }
        this.getTables().get(tableIndex2).getColumns().remove(
            smo.getColumnName());

        if (fullSchemaBeforeSMO != null)
          this.getTables().add(
              fullSchemaBeforeSMO.getTable(smo.getTableName()).clone());
        else {
          this.getTables().add(new Table(smo.getTableName()));
        }
      } else if (tableIndex2 < 0 && tableIndex >= 0) {
        // TODO: will we have to restore this add column semantics?
        this.getTables().get(tableIndex).getColumns().add(
            smo.getColumnName());

        if (fullSchemaBeforeSMO != null)
          this.getTables().add(
              fullSchemaBeforeSMO.getTable(smo.getTableName2()).clone());
        else
          this.getTables().add(new Table(smo.getTableName2()));
      } else {
        // we have two tables be queried and we have to add these two
        // tables (until now)
        if (fullSchemaBeforeSMO != null)
          this.getTables().add(
              fullSchemaBeforeSMO.getTable(smo.getTableName()).clone());
        else
          this.getTables().add(new Table(smo.getTableName()));

        if (fullSchemaBeforeSMO != null)
          this.getTables().add(
              fullSchemaBeforeSMO.getTable(smo.getTableName2()).clone());
        else
          this.getTables().add(new Table(smo.getTableName2()));
      }

      return true;
    } else
      return false;
  }

  /** return a sample schema object */
  public static Schema createSampleSchema2() {

    // Sample schemas have version 1 and columns added without types.
    Schema schema = new Schema(1);
    Table table = new Table("emp-acct");
    table.addColumn("eid");
    table.addColumn("name");
    table.addColumn("ethnicity");
    table.addColumn("dept");
    table.addColumn("job");
    table.addColumn("carplate");
    schema.addTable(table);
    table = new Table("emp-med");
    table.addColumn("eid");
    table.addColumn("weight");
    table.addColumn("bp");
    schema.addTable(table);
    table = new Table("salary");
    table.addColumn("job");
    table.addColumn("amount");
    schema.addTable(table);
    return schema;
  }

  /** return a sample schema object */
  public static Schema createSampleSchema() {

    Schema schema = new Schema(1);
    Table table = new Table("emp");
    table.addColumn("eid");
    table.addColumn("name");
    table.addColumn("ethnicity");
    table.addColumn("dept");
    table.addColumn("job");
    table.addColumn("carplate");
    table.addColumn("weight");
    table.addColumn("bp");
    schema.addTable(table);
    table = new Table("salary");
    table.addColumn("job");
    table.addColumn("amount");
    schema.addTable(table);
    return schema;
  }

  /** return a sample schema object */
  public static Schema createSmallSampleSchema() {

    Schema schema = new Schema(1);
    Table table = new Table("emp");
    table.addColumn("eid");
    table.addColumn("job");
    schema.addTable(table);
    table = new Table("salary");
    table.addColumn("job");
    table.addColumn("amount");
    schema.addTable(table);
    return schema;
  }

  /**
   * @param schemaName the name of the schema to set
   */
  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  /**
   * @return the name of the schema
   */
  public String getSchemaName() {
    return schemaName;
  }
  
  /**
   * Delegates to the typed overload.
   */
  public boolean equals(Object o){
    return this.equals((Schema) o);
  }

  /**
   * Returns true if two Schemas are equal; that is, have the same Tables.
   */
  public boolean equals(Schema schema2) {

    if (schema2 == null)
      return false;

    // Equal means the same table count and, for every table here, a table with the same name
    // (ignoring case) that is equal by Table.equals. Table order does not matter.
    if (this.getTables().size() != schema2.getTables().size())
      return false;

    int i;
    for (i = 0; i < this.getTables().size(); i++) {
      Table tab1 = (Table) (this.getTables().get(i));
      Table tab2 = (Table) schema2.getTable(tab1.getTableName());
      if (tab2 == null)
        return false;

      if (!tab1.equals(tab2))
        return false;
    }
    return true;
  }

  /**
   * 
   * @param schema2
   * @return 2 schemas that give difference one is this.schema then schema2 in
   *         the list.
   */
  public Schema[] getDiffs(Schema schema2) {
    Schema res1 = new Schema();
    Schema res2 = new Schema();
    Table tab1, tab2;
    // A null argument returns null, not a pair of empty schemas.
    if (schema2 == null)
      return null;
    for (int i = 0; i < this.getTables().size(); i++) {
      tab1 = (Table) (this.getTables().get(i));
      tab2 = (Table) schema2.getTable(tab1.getTableName());
      if (tab2 == null) {
        // res1 collects tables that are only here or that differ; res2 collects the differing
        // counterparts and the tables found only in schema2. The Table objects are shared with the
        // inputs, not copied.
        res1.addTable(tab1);
      } else if (!tab1.equals(tab2)) {
        res1.addTable(tab1);
        res2.addTable(tab2);
      }
    }

    for (int i = 0; i < schema2.getTables().size(); i++) {
      tab2 = (Table) (schema2.getTables().get(i));
      tab1 = this.getTable(tab2.getTableName());
      if (tab1 == null) {
        res2.addTable(tab2);
      }
    }
    Schema[] result = { res1, res2 };
    return result;
  }

  /**
   * check whether input schema2 is contained by this schema. other word, if some
   * tables in schema2 is also in this schema We also check the columns in tables
   * to see whether they are contained.
   * 
   * @param schema2 the schema that may be in this schema
   */
  public boolean containsSchema(Schema schema2) {
    // A null schema counts as contained.
    if (schema2 == null)
      return true;
    int index;
    Table tab, tab2;
    for (int i = 0; i < schema2.size(); i++) {
      tab2 = schema2.getTable(i);
      index = this.indexOf(tab2.getTableName());
      if (index < 0)
        return false;
      tab = (Table) this.getTables().get(index);
      // Containment requires each table of schema2, matched by exact name, to have a column set
      // that is a superset of schema2's columns. Order and types are ignored.
      if (tab.getColumns().containsAll(tab2.getColumns()) == false)
        return false;
    }
    return true;
  }

  /**
   * compare two schema, the first schema is larger than the second if its
   * minorversionID and versionID is larger than the latter.
   */
  @Override
  public int compareTo(Object o) {
    Schema s = (Schema) o;

    // Orders by major version, then by minor. For example, v2m0 is greater than v1m9, and v1m3 is
    // greater than v1m2.
    if (s.versionID < this.versionID)
      return 1;
    else if (s.versionID == this.versionID && s.minorVersionID < this.minorVersionID)
      return 1;
    else if (s.versionID == this.versionID && s.minorVersionID == this.minorVersionID)
      return 0;

    return -1;
  }

  /**
   * @param tables the tables to set
   */
  public void setTables(Vector<Table> tables) {
    // Stores the given vector as is; no copy is made.
    this.tables = tables;
  }

  /**
   * @return the tables
   */
  public Vector<Table> getTables() {
    // For an ICSchema a new vector is built from ictables on every call. For any other schema the
    // stored vector itself is returned, so callers that add to or remove from it change this
    // schema's tables.
    Vector<Table> vect = new Vector<Table>();
    if (this instanceof ICSchema) {
      for (ICTable ict : ((ICSchema) this).ictables)
        vect.add((Table) ict);
      return vect;
    }
    return tables;
  }

}
