package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.ICMOImpl;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * A schema whose tables carry integrity constraints (ICTable). Schema.getTables() builds its
 * table list from ictables.
 * 
 * Only the model part is here: the IC-aware application of SMOs and of ICMOs is not.
 */
public class ICSchema extends Schema {

	private static final long serialVersionUID = 1L;

	public Vector<ICTable> ictables = new Vector<ICTable>();

	public ICSchema() {
		super();
	}

	/**
	 * A copy of s: the ICTables of an ICSchema are copied with their constraints, the tables of
	 * a plain schema become ICTables without constraints.
	 */
	public ICSchema(Schema s) {
		super();
		this.setSchemaName(s.getSchemaName());
		this.versionID = s.versionID;
		this.minorVersionID = s.minorVersionID;
		this.DEFAULT_CHARACTER_SET_NAME = s.DEFAULT_CHARACTER_SET_NAME;
		this.DEFAULT_COLLATION_NAME = s.DEFAULT_COLLATION_NAME;
		this.SQL_PATH = s.SQL_PATH;
		this.REVISION_NUMBER = s.REVISION_NUMBER;
		this.comment = s.comment;
		this.tstart = s.tstart;
		this.tend = s.tend;
		for (int i = 0; i < s.size(); i++)
			this.addTable(s.getTable(i) instanceof ICTable ? ((ICTable) s.getTable(i)).clone()
					: s.getTable(i));
	}

	public ICSchema(int version_id, int minor_version_id, String schema_name,
			String DEFAULT_CHARACTER_SET_NAME, String DEFAULT_COLLATION_NAME, String SQL_PATH,
			String COMMENT, String REVISION_NUMBER, Timestamp tstart, Timestamp tend) {
		super(version_id, minor_version_id, schema_name, DEFAULT_CHARACTER_SET_NAME,
				DEFAULT_COLLATION_NAME, SQL_PATH, COMMENT, REVISION_NUMBER, tstart, tend);
	}

	@Override
	public ICSchema clone() {
		return new ICSchema(this);
	}

	/**
	 * Adds the table to ictables; a plain Table is turned into an ICTable without constraints.
	 */
	@Override
	public void addTable(Table table) {
		if (table instanceof ICTable) {
			ictables.add((ICTable) table);
			return;
		}
		ICTable t = new ICTable(table.getTableName());
		for (int i = 0; i < table.getNumColumns(); i++)
			t.addColumn(table.getColumn(i), i < table.getColTypes().size() ? table.getColTypes().get(i) : null);
		ictables.add(t);
	}

	@Override
	public ICTable getTable(String name) {
		for (ICTable t : ictables)
			if (t.getTableName().equalsIgnoreCase(name))
				return t;
		return null;
	}

	@Override
	public ICTable getTable(int i) {
		return ictables.get(i);
	}

	/**
	 * Applying integrity-constraint operators is not part of this class yet.
	 */
	public boolean applyICMO(ICMOImpl icmo) throws SchemaErrorException, IllegalSMOException,
			ExpressionParsignErrorException {
		throw new SchemaErrorException("applying " + icmo.getOperatorType()
				+ " to an ICSchema is not supported");
	}
}
