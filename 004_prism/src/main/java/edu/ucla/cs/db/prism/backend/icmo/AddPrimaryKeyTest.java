/*
 * Builds a two-table ICSchema by hand, then prints an enforce-mode primary key on test1 together
 * with the query it rewrites, so the result is read from the console output.
 */
package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddPrimaryKeyException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;

import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

public class AddPrimaryKeyTest {

	ICSchema testschema;
	
	/**
	 * Runs at the start of the test because it carries no JUnit annotation; test1 holds
	 * k1,k2,a,b,c and test2 shares k1 with d,e,f.
	 */
	public void init(){
		this.testschema = new ICSchema(0,0,"testschema","","","","","0",null,null);
		
		ICTable test1 = new ICTable("test1");
		test1.addColumn("k1");
		test1.addColumn("k2");
		test1.addColumn("a");
		test1.addColumn("b");
		test1.addColumn("c");
		
		ICTable test2 = new ICTable("test2");
		test2.addColumn("k1");
		test2.addColumn("d");
		test2.addColumn("e");
		test2.addColumn("f");
		

			
		testschema.addTable(test1);
		testschema.addTable(test2);
	}
	
	@Test
	public final void testRewriteQuery() {
		this.init();
		String query = "SELECT t.c FROM test1 t WHERE t.b=\"1\" AND NOT EXISTS (SELECT t2.c FROM test1 t2)";
		// Replaces the query above, so only this join is rewritten; with key {k1,k2} and alias t1
		// the filter tests t1.a, t1.b and t1.c against t1_2 under t1.k1 = t1_2.k1 AND t1.k2 =
		// t1_2.k2.
		query = "SELECT t1.k1 FROM test1 t1, test2 t2 WHERE t1.b=\"1\" AND t1.k1 = t2.k1";
		Vector<String> keyColumns = new Vector<String>(); 
		keyColumns.add("k1");
		keyColumns.add("k2");
		try {
			System.out.println("INPUT QUERY:\n"+query);
			AddPrimaryKey addPrimaryKey = new AddPrimaryKey("pk1", 0, 0, 1, 0, "test1", keyColumns, false, true, false); 
			System.out.println("\nEVOLUTION STEP:\n" + addPrimaryKey.toString());
			System.out.println("OUTPUT QUERY:\n" + addPrimaryKey.rewriteQuery(query, testschema));
			
			
		} catch (AddPrimaryKeyException e) {
			e.printStackTrace();
		}
		Assert.fail("Not yet implemented");
	}

}
