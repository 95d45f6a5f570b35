/*
 * Loads a schema's integrity-constraint history from a local MySQL database through
 * ICSchemaHistoryLoader. It then checks three constraints of the most recent version: the single
 * foreign key on revision, and the value constraint and primary key on page. The test relies on
 * that database and its metadata schema being present, so it fails on any installation that lacks
 * them.
 */
package edu.ucla.cs.db.prism.tests;

import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKeyCreationException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKeyLoopException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.PrimaryKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraint;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;

import java.sql.Connection;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

public class ICSchemaHistoryLoaderTest {

	/**
	 * [ExternalDependency] Obviously, the test will pass only if you have the databases restored in the database installation you are testing on
	 */
	@Test
	public final void testLoadSchemaHistoryFromDBBoolean() {
        try {
            // Registers the MySQL JDBC driver by reflection. A failure here is only printed, and
            // the test carries on.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String dburltb = "jdbc:mysql://127.0.0.1/";
        String usertb ="prism";
        String passwordtb ="<password>";

        String schemaName = "wikipedia";
        String metaSchemaName = "prismdemo2";
		
		// The connection opens the metadata schema, and the data schema's name is passed to the
		// loader separately.
		Connection conn = DBUtil.connect(dburltb, metaSchemaName, usertb, passwordtb);
		ICSchemaHistory sh=null;
		try {
			// If loading throws either exception, it is only printed and sh stays null, so the
			// size check below throws NullPointerException.
			sh = new ICSchemaHistoryLoader(conn,schemaName).loadSchemaHistoryFromDB(true,false,"48");
		} catch (ForeignKeyCreationException e) {
			e.printStackTrace();
		} catch (ForeignKeyLoopException e) {
			e.printStackTrace();
		}
		
		//check the schema is loaded
		if(sh.schemas.size()<1) Assert.fail("Error loading schemas");
		
		Vector<ForeignKey> fkvec = sh.getMostRecent().getTable("revision").getForeignKeys();
		// Passes only with exactly one foreign key on revision, having rev_page as a source column
		// and page_id as a target column.
		if(fkvec==null||fkvec.size()!=1||!fkvec.get(0).isSourceColumn("rev_page")||!fkvec.get(0).isTargetColumn("page_id")) Assert.fail("Foreign key for revision table not loaded");
		
		Vector<ValueConstraint> vcvec = sh.getMostRecent().getTable("page").getValueConstraint();
		// Passes only with exactly one value constraint on page, using the operator ">" and
		// constraining page_id.
		if(vcvec==null||vcvec.size()!=1||!vcvec.get(0).getOperator().equals(">")||!vcvec.get(0).isConstrained("page_id")) Assert.fail("Value Constraint for page table not loaded");
		
		PrimaryKey pkvec = sh.getMostRecent().getTable("page").getPrimaryKey();
		if(pkvec==null||!pkvec.isKey("page_id")) Assert.fail("PrimaryKey for page table not loaded");
		
		System.out.println("The integrity Constraints loading from DB seems all good!");
		
	}

}
