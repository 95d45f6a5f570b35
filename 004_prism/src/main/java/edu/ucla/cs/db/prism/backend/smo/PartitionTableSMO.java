/*
 * Implements the partition operator, which splits one source table into two target tables, each
 * chosen by its own condition. It renders itself as text and proposes a merge of the two targets
 * as its inverse. It also builds dependency sets for data migration and query rewriting, SQL views
 * that derive both targets from the source, and DDL that performs the split in place. getDEDs
 * calls genDed four times, once per target and direction, each on a fresh schema clone because
 * genDed applies this operator to the schema it receives. Target conditions 2 and 3 are read by
 * getDEDs, getSQLView, getSQLDDL and isICInfPreserving.
 */
package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.marsManage.MarsSpecificFix;
import edu.ucla.cs.db.prism.backend.marsManage.exception.MarsConstantsSuffixException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.smo.exception.ComplexPartitionConditionException;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.REFConstant;
import edu.ucla.cs.db.prism.exception.NotImplementedException;

import java.util.Iterator;
import java.util.Vector;

/**
 * Table name 1 is the source, and table names 2 and 3 are the targets, selected by target
 * conditions 2 and 3.
 */
public class PartitionTableSMO extends SMOImpl {

	/**
	 * Marks the operator as having a perfect inverse and as complete, through flags kept in
	 * SMOImpl.
	 */
	public PartitionTableSMO(){
		super("PARTITION TABLE");
		this.setHasPerfectInverse(true);
		this.setComplete(true);
	}
	
	/**
	 * Produces e.g. "PARTITION TABLE emp INTO a WITH <cond>, b WITH <cond>" plus a newline; a WITH
	 * clause is left out when its condition is null.
	 */
	public String toString(){
		String str = this.getOperatorType()+" ";
		str += this.getTableName() + " INTO " + this.getTableName2();
		if(this.getTargetConditions2() != null)
			str += " WITH " + this.getTargetConditions2().toString();
		str += ", "+ this.getTableName3();
		if(this.getTargetConditions3() != null)
			str += " WITH " + this.getTargetConditions3().toString();
		
		str += "\n";
		return str;
	}
	
	/**
	 * Only the source table is reported; the two target tables are not listed.
	 */
	public Vector<String> getModifiedInputSchemaParts(){
		Vector<String> v = new Vector<String>();
		v.add(this.getTableName());
		return v;
	}
	
	public Vector<String> getModifiedExistingTables(Schema s){
		Vector<String > v = new Vector<String >();
		v.add(this.getTableName());
		return v;
	}
	
	/**
	 * The single candidate merges target 3 and target 2 back into the source name, with source and
	 * target versions swapped. The partition conditions are not carried over to the merge.
	 */
	public Vector<SMOSequence> getCandidateInverses(Schema inputSchema) {
		Vector<SMOSequence> v = new Vector<SMOSequence>();
		SMOSequence s = new SMOSequence();
		SMOImpl newSMO = null;
		try {
			newSMO = SMOFactory.createSMO("MERGE TABLE");
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		newSMO.setTableName(this.getTableName3());
		newSMO.setTableName2(this.getTableName2());
		newSMO.setTableName3(this.getTableName());
		s.sourceVersion = this.getTargetMajor();
		s.targetVersion = this.getSourceMajor();
		
		newSMO.setSourceMajor(this.getTargetMajor());
		newSMO.setSourceMinor(this.getTargetMinor());
		newSMO.setTargetMajor(this.getSourceMajor());
		newSMO.setTargetMinor(this.getSourceMinor());
		
		s.add(newSMO);
		v.add(s);
		return v;
	}
	
	public DEDSet getDEDs(Schema inputSchema) {
		// The set spans the source version (major, minor) to the target version (major, minor).
		DEDSet ds = new DEDSet(this.getSourceMajor(), this.getSourceMinor(), this.getTargetMajor(), this.getTargetMinor());
		String dedId = null;
		// The base name joins the operator type, passed through removeSpaces, with the source
		// table; genDed then appends the target table and a dm or qr suffix.
		String dedName = removeSpaces(this.getOperatorType()) + "_" + this.getTableName();
		Vector<String> sourceTables = new Vector<String>();
		sourceTables.add(this.getTableName());
		Vector<String> targetTables = new Vector<String>();
		targetTables.add(this.getTableName2());
		// The true call maps source rows into target 2, and the false call maps target 2 rows
		// back, so the table lists swap roles. Each call gets its own clone because genDed alters
		// the schema it is given.
		genDed(inputSchema.clone(), ds, dedId, dedName, true, sourceTables, targetTables, this.getTableName2(), this.getTargetConditions2());
		genDed(inputSchema.clone(), ds, dedId, dedName, false, targetTables, sourceTables, this.getTableName2(), this.getTargetConditions2());
		
		// A new vector is built instead of clearing the old one, so the lists already handed to
		// the earlier DEDs stay as they were.
		targetTables = new Vector<String>();
		targetTables.add(this.getTableName3());
		genDed(inputSchema.clone(), ds, dedId, dedName, true, sourceTables, targetTables, this.getTableName3(), this.getTargetConditions3());
		genDed(inputSchema.clone(), ds, dedId, dedName, false, targetTables, sourceTables, this.getTableName3(), this.getTargetConditions3());
		
		// Constants across the whole set are rewritten here; on failure the stack trace is printed
		// and the set is still returned.
		try {
			MarsSpecificFix.addSuffixToConstants(ds);
		} catch (MarsConstantsSuffixException e) {
			e.printStackTrace();
		}
		return ds;
	}

	/**
	 * Builds one dependency. With chaseFlag it states that for every row R0 of the source table
	 * there is some row R1 of target tt, with equal columns and tt's condition. Without chaseFlag
	 * it states that every row of tt has an equal source row, with no condition. Relation names
	 * take the form "v<major>m<minor>_<table>", e.g. v1m0_emp.
	 */
	private void genDed(Schema inputSchema, DEDSet ds, String dedId, String dedName, boolean chaseFlag, Vector<String> sourceTables,
			Vector<String> targetTables, String tt, Disjunctive cond) {
		dedName += "_" + tt;
		if(chaseFlag)
			dedName +="_" + "dm";//data migration
		else
			dedName += "_" + "qr";//query rewriting
		
		DED d = new DED(dedId, dedName, chaseFlag, sourceTables, targetTables, null);
		
		
		Quantifier q1 = null;
		if(chaseFlag)
			q1 = new Quantifier("all","R0","v"+this.getSourceMajor()+"m"+ this.getSourceMinor() + "_" + this.getTableName());
		else
			q1 = new Quantifier("all","R0","v"+this.getTargetMajor()+"m"+ this.getTargetMinor() + "_" + tt);
		d.globalQuantifiers.quantifiers.add(q1);
		QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive();
		d.thenClauses.add(tc1);
		if(chaseFlag)
			q1 = new Quantifier("some","R1","v"+this.getTargetMajor()+"m"+ this.getTargetMinor() + "_" + tt);
		else
			q1 = new Quantifier("some","R1","v"+this.getSourceMajor()+"m"+ this.getSourceMinor() + "_" + this.getTableName());
		tc1.quantifiers.add(q1);
		Conjunctive c1 = new Conjunctive();
		tc1.disjunctive.add(c1);
		c1.predicates = new Vector<Predicate>();

		
		// The input table is read before applySMO changes the schema, and the output table after,
		// so both column lists are available.
		Table inTable = inputSchema.getTable(this.getTableName());
		try {
			inputSchema.applySMO(this);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		}
		Table outputTable = inputSchema.getTable(tt);
		Iterator<String> inColumns = inTable.getColumns().iterator();
		Iterator<String> outColumns = outputTable.getColumns().iterator();
		
		// Columns are paired by position, so the output table must list at least as many columns
		// in the same order; e.g. (id, name) gives R0.id = R1.id and R0.name = R1.name.
		while(inColumns.hasNext()){
			String inCol = inColumns.next();
			String outCol = outColumns.next();
			Predicate p1 = new Predicate();
			c1.predicates.add(p1);
			p1.term1 = new Term("R0",inCol);
			p1.term2 = new Term("R1",outCol);
			p1.op = "=";
		}
		
		
		// The condition goes only into the migration direction. Predicates from every conjunctive
		// of cond are appended to the same conjunction c1.
		if(chaseFlag){
			Iterator<Conjunctive> condIt = cond.conjunctives.iterator();
			while(condIt.hasNext()){
				Conjunctive conCond = condIt.next();
				Iterator<Predicate> cjIt = conCond.predicates.iterator();
				// The alias counter restarts at 0 for each conjunctive.
				int index = 0;
				while(cjIt.hasNext()){
					Predicate pr = cjIt.next();
					boolean switched = false;
					// A '>' is turned into '<' by swapping the terms, so only the "less" relation
					// is needed. This rewrites a copy, not the stored predicate itself.
					if(pr.op.equals(">")){
						switched = true;
						pr = new Predicate(pr.term1, pr.op, pr.term2);
						pr.op = "<";
						Term term1 = pr.term1;
						pr.term1 = pr.term2;
						pr.term2 = term1;
					}
					// Each comparison adds an existential over the "less" relation of the target
					// version, aliased y0, y1 and so on. Its a0 and a1 columns are bound to the
					// two sides; e.g. age < 30 gives y0.a0 = R0.age and y0.a1 = "30".
					if(pr.op.equalsIgnoreCase("<")){
						String relation = REFConstant.getREF(2, this.getTargetMajor(), this.getTargetMinor(), "less"); 
						String relationAlias = "y"+index;
						index++;
						q1 = new Quantifier("some", relationAlias, relation);
						tc1.quantifiers.add(q1);
						// When both sides are columns, both are bound to columns of R0.
						if(pr.term2.constant == null && pr.term1.constant == null){													
							c1.predicates.add(new Predicate(new Term(relationAlias,"a0"),"=",new Term("R0",pr.term1.columnName)));
							c1.predicates.add(new Predicate(new Term(relationAlias,"a1"),"=",new Term("R0",pr.term2.columnName)));
						}else{
							// Without the swap the constant is in term2; after a swap it is in
							// term1 and the column is in term2, so the sides are read accordingly.
							if(!switched){
								Term temp = pr.term2.clone();
								// Constants are wrapped in double quotes unless they already start
								// with one; e.g. 30 becomes "30".
								if(!temp.constant.startsWith("\"")){
									temp.constant = "\"" + temp.constant + "\"";
								}	
								c1.predicates.add(new Predicate(new Term(relationAlias,"a0"),"=",new Term("R0",pr.term1.columnName)));
								c1.predicates.add(new Predicate(new Term(relationAlias,"a1"),"=",temp));
							}else{
								Term temp = pr.term1.clone();
								if(!temp.constant.startsWith("\"")){
									temp.constant = "\"" + temp.constant + "\"";
								}	
								c1.predicates.add(new Predicate(new Term(relationAlias,"a0"),"=",new Term("R0",pr.term2.columnName)));
								c1.predicates.add(new Predicate(new Term(relationAlias,"a1"),"=",temp));
							}
						}
					}else{
						// Any other operator, such as = or !=, stays a direct predicate on the R0
						// column. A column operand is passed on as it stands, keeping its own
						// table reference.
						if(pr.term2.constant != null){
							Term temp = pr.term2.clone();
							if(!temp.constant.startsWith("\"")){
								temp.constant = "\"" + temp.constant + "\"";
							}	
							c1.predicates.add(new Predicate(new Term("R0",pr.term1.columnName),pr.op,temp));
						}else{
							c1.predicates.add(new Predicate(new Term("R0",pr.term1.columnName),pr.op,pr.term2));
						}
					}
				}
			}
		}	
		ds.add(d);
	}

	/**
	 * All three table names are excluded from the identity dependencies, which cover every other
	 * table. getDEDs gets a clone, while getIdentityDEDs gets the original schema.
	 */
	public DEDSet getAllDEDs(Schema inputSchema) {
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(this.getTableName());
		excludeList.add(this.getTableName2());
		excludeList.add(this.getTableName3());
		
		DEDSet ds = getDEDs(inputSchema.clone());

		ds.addAll(getIdentityDEDs(inputSchema,excludeList));
		return ds;
	}

	/**
	 * The same three tables are left out of the identity views, since getSQLView builds views for
	 * the targets.
	 */
	public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname) {
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(this.getTableName());
		excludeList.add(this.getTableName2());
		excludeList.add(this.getTableName3());

		return getIdentitySQLView(inputSchema,dbname, excludeList);
	}
	
	@Override
	public String getSQLView(Schema schema, String inputDBname, String outputDBName) {
		String sql = "";
		
		String sourceTabName1 = this.getTableName();
		String targetTabName1 = this.getTableName();
		
		String sourceTabName2 = this.getTableName2();
		String targetTabName2 = this.getTableName2();
		
		String sourceTabName3 = this.getTableName3();
		String targetTabName3 = this.getTableName3();
		
		
		// A minor version above 0 is appended as a suffix; e.g. emp at minor 2 becomes emp_2.
		if(this.getSourceMinor() > 0){
			sourceTabName1 += "_" + this.getSourceMinor();
			sourceTabName2 += "_" + this.getSourceMinor();
			sourceTabName3 += "_" + this.getSourceMinor();
		}
		if(this.getTargetMinor() > 0){
			targetTabName1 += "_" + this.getTargetMinor();
			targetTabName2 += "_" + this.getTargetMinor();
			targetTabName3 += "_" + this.getTargetMinor();
		}	
		String conditions = "";
		// Predicates in a conjunctive are joined by AND and conjunctives by OR, without
		// parentheses, e.g. "t1.age<'30' AND t1.dept='x' OR t1.age>'60'". The regex strips one
		// leading and one trailing quote before escaping and re-quoting.
		Iterator<Conjunctive> cond = this.getTargetConditions2().conjunctives.iterator();
			while(cond.hasNext()){
				Conjunctive c = cond.next();
				Iterator<Predicate> predicates = c.predicates.iterator();
				while(predicates.hasNext()){
					Predicate pr = predicates.next();
					if(pr.term2.constant == null)
						conditions += "t1."+pr.term1.columnName+pr.op + "t1."+pr.term2.columnName;
					else
						conditions += "t1."+pr.term1.columnName+pr.op +"'"+escapeLiteral(pr.term2.constant.replaceAll("^[\"']|[\"']$", ""))+"'";
					if(predicates.hasNext())
						conditions += " AND ";
				}
				if(cond.hasNext())
					conditions += " OR ";
			}
			sql += "CREATE VIEW " + outputDBName + "." + targetTabName2 + " AS \n";
			sql += "( SELECT * FROM " + inputDBname + "." + sourceTabName1 + " t1 WHERE "+ conditions +" );\n";
		
			// The condition string is reset so the second view uses only condition 3; both views
			// read the same source table.
			conditions = "";
			cond = this.getTargetConditions3().conjunctives.iterator();
				while(cond.hasNext()){
					Conjunctive c = cond.next();
					Iterator<Predicate> predicates = c.predicates.iterator();
					while(predicates.hasNext()){
						Predicate pr = predicates.next();
						if(pr.term2.constant == null)
							conditions += "t1."+pr.term1.columnName+pr.op + "t1."+pr.term2.columnName;
						else
							conditions += "t1."+pr.term1.columnName+pr.op +"'"+escapeLiteral(pr.term2.constant.replaceAll("^[\"']|[\"']$", ""))+"'";
						if(predicates.hasNext())
							conditions += " AND ";
					}
					if(cond.hasNext())
						conditions += " OR ";
				}
				sql += "CREATE VIEW " + outputDBName + "." + targetTabName3 + " AS \n";
				sql += "( SELECT * FROM " + inputDBname + "." + sourceTabName1 + " t1 WHERE "+ conditions +" );\n";
		return sql;
	}

	@Override
	public String getSQLDDL(Schema schema, String outputDBname) {
		//the operation is based on the target database
		
		String sqlddl = "";
		String temp = "";
		String conditions = "";
		
		// The rename is skipped when the names match ignoring case.
		if(!this.getTableName().equalsIgnoreCase(this.getTableName2())){
			sqlddl += "RENAME TABLE " + outputDBname+"."+ this.getTableName() + " TO " + outputDBname+"."+ this.getTableName2() + ";\n";
		}
		sqlddl += "CREATE TABLE " + outputDBname+"."+ this.getTableName3() + " LIKE " + outputDBname+"."+ this.getTableName2() + ";\n";
		
		// Columns are written without a table prefix here, because the INSERT and DELETE
		// statements each read a single table.
		Iterator<Conjunctive> cond = this.getTargetConditions3().conjunctives.iterator();

		while(cond.hasNext()){
			Conjunctive c = cond.next();
			Iterator<Predicate> predicates = c.predicates.iterator();
			while(predicates.hasNext()){
				Predicate pr = predicates.next();
				if(pr.term2.constant == null)
					conditions += pr.term1.columnName+pr.op + pr.term2.columnName;
				else
					conditions += pr.term1.columnName+pr.op +"'"+escapeLiteral(pr.term2.constant.replaceAll("^[\"']|[\"']$", ""))+"'";
				if(predicates.hasNext())
					conditions += " AND ";
			}
			if(cond.hasNext())
				conditions += " OR ";
		}
		
		// All rows now sit in tableName2 after the rename, also when tableName3 reuses the source
		// name; rows matching condition 3 are copied to tableName3 before being deleted, so the
		// insert must run first or those rows are lost.
		sqlddl+= "INSERT INTO " + outputDBname+"."+ this.getTableName3() + " (SELECT * FROM " + outputDBname+"."+ this.getTableName2() + " WHERE " + conditions + ");\n";
		// The same condition string drives the delete, so exactly the copied rows are removed.
		sqlddl+= "DELETE FROM " + outputDBname+"." + this.getTableName2() + " WHERE " + conditions + ";\n";
		
		return sqlddl;
	}
	
	/**
	 * Doubles backslashes and single quotes so the value can sit inside a single-quoted SQL
	 * literal; e.g. it's becomes it''s. Null input returns null.
	 */
	private static String escapeLiteral(String value) {
		if(value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Reports whether the two single-predicate conditions split the rows cleanly: same table and
	 * column, equal constants and complementary operators.
	 */
	public boolean isICInfPreserving(ICSchema schema)
			throws NotImplementedException {
		Disjunctive dis2 = this.getTargetConditions2();
		Disjunctive dis3 = this.getTargetConditions3();
		
		// More than one predicate in either condition raises ComplexPartitionConditionException
		// instead of returning a result.
		if(dis2.countPredicates() > 1 || dis3.countPredicates() > 1)
			throw new ComplexPartitionConditionException("The management of complex conditions is not fully implemented yet, we cannot check Information Preservation for this SMO");
		
		Predicate p2 = dis2.conjunctives.get(0).predicates.get(0);
		Predicate p3 = dis3.conjunctives.get(0).predicates.get(0);
		
		String col1 = p2.term1.columnName;
		String op1 = p2.op;
		// Both right-hand terms are read as constants. They are compared as strings, so "30" and
		// "030" count as different.
		String val1 = p2.term2.constant;
		String col2 = p3.term1.columnName;
		String op2 = p3.op;
		String val2 = p3.term2.constant;
		
		if(!col1.equals(col2))
			return false;
		if(!p2.term1.tableName.equals(p3.term1.tableName))
			return false;
		
		// Any pair with different constants returns false, either here or in the final else.
		if(val1.compareTo(val2) != 0 && op1.equals("=") && op2.equals("!="))
			return false;
		else if(val1.compareTo(val2) == 0 ){
			if(op1.equals("="))
				if(op2.equals("!="))
					return true;
				else
					return false;
			else if(op1.equals("!="))
				if(op2.equals("="))
					return true;
				else
					return false;
			else if(op1.equals(">"))
				if(op2.equals("<="))
					return true;
				else
					return false;
			else if(op1.equals("<"))
				if(op2.equals(">="))
					return true;
				else
					return false;
			else if(op1.equals(">="))
				if(op2.equals("<"))
					return true;
				else
					return false;
			else if(op1.equals("<="))
				if(op2.equals(">"))
					return true;
				else
					return false;
			else
				return false;
		}else
			return false;
		
	}		
}
