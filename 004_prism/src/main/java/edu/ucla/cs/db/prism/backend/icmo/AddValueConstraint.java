/*
 * Models adding a value constraint, a condition string over one table, as a schema-evolution
 * operator in check, enforce or declare mode, with the same one-flag mode rules as the primary-key
 * operator. getAllDEDs turns the mode into DEDs: check and declare add identity mappings, while
 * enforce also builds dm and qr DEDs from the table to itself under the condition and to a __viol_
 * table under its negation. genDed builds each of these, applying this operator to a schema clone
 * to find the output table and translating the condition's predicates into DED atoms. The inverse
 * is a DropValueConstraint between the swapped versions.
 */
package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddValueConstraintException;
import edu.ucla.cs.db.prism.backend.marsManage.MarsSpecificFix;
import edu.ucla.cs.db.prism.backend.marsManage.exception.MarsConstantsSuffixException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ComplexValueCosntraintNotImplementedException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraint;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.REFConstant;

import java.util.Iterator;
import java.util.Vector;

public class AddValueConstraint extends ICMOImpl {

	public boolean check = false;
	public boolean enforce = false;
	public boolean declare = false;
	/**
	 * Constraint text; getAllDEDs parses it through ValueConstraint in enforce mode, and toString
	 * prints it verbatim.
	 */
	public String condition = null;
	
	
	
	/**
	 * Exactly one flag must be true, otherwise AddValueConstraintException is thrown.
	 */
	public AddValueConstraint(String id, int sourceMajor,int sourceMinor,int targetMajor,int targetMinor,String tableName, String condition, boolean check, boolean enforce, boolean declare) throws AddValueConstraintException{
		super(id,sourceMajor,sourceMinor,targetMajor,targetMinor);
		this.tableName = tableName;
		this.condition = condition;
		
		if(check && !enforce && !declare)
			this.check=true;
		else if(!check && enforce && !declare)
			this.enforce=true;
		else if(!check && !enforce && declare)
			this.declare=true;
		else
			throw new AddValueConstraintException("The AddValueConstraint exception cannot be check,enforce and declare at the same time");
		
	}
	
	/**
	 * Type must equal CHECK, ENFORCE or DECLARE exactly; no version numbers are set here.
	 */
	public AddValueConstraint(String id, String tableName,String condition, String type) throws AddValueConstraintException{
		
		this.id=id;
		
		this.tableName=tableName;
		this.condition = condition;
		
		if(type.equals("CHECK"))
			check=true;
		else if(type.equals("ENFORCE"))
			enforce=true;
		
		else if(type.equals("DECLARE"))
			declare=true;
		else
			throw new AddValueConstraintException("The AddValueConstraint exception type not recognized!");
	}

	
	/**
	 * All mode flags start false and the condition null.
	 */
	public AddValueConstraint(String icmoType) {
		super(icmoType);
	}
	
	public void setCheck(){
		this.check=true;
		this.enforce=false;
		this.declare=false;
	}
	
	public void setEnforce(){
		this.check=false;
		this.enforce=true;
		this.declare=false;
	}
	
	public void setDeclare(){
		this.check=false;
		this.enforce=false;
		this.declare=true;
	}
	
		
	
	public boolean isCheck() {
		return check;
	}

	public boolean isEnforce() {
		return enforce;
	}

	public boolean isDeclare() {
		return declare;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	
	@Override
	public DEDSet getAllDEDs (Schema schema) throws ExpressionParsignErrorException, ComplexValueCosntraintNotImplementedException, SchemaErrorException {
		if(!(schema instanceof ICSchema))
			throw new SchemaErrorException("You are trying to apply an ICMO on a Schema object, use an ICSchema object instead");
		ICSchema inputSchema = (ICSchema) schema;
		DEDSet ds = new DEDSet (this.getSourceMajor(), this.getSourceMinor(), this.getTargetMajor(), this.getTargetMinor());
		// Declare and check add identity DEDs with a null table list; declare then reaches the
		// final return with the same result.
		if(this.declare){
			ds.addAll(this.getIdentityDEDs(inputSchema, null));
		}
		
		else if(this.check){
			ds.addAll(this.getIdentityDEDs(inputSchema, null));
			return ds;
		}
		
		else if(this.enforce){
			// Here identity DEDs are requested with a list holding only the operator's table.
			Vector<String> identityTables = new Vector<String> (); 
			identityTables.add(getTableName()); 
			ds.addAll(this.getIdentityDEDs(inputSchema, identityTables)); 
			//first one is dm
			String dedId =null;
			Vector<String> sourceTables = new Vector<String> (); 
			sourceTables.add(getTableName()); 
			Vector<String> targetTables = new Vector<String> (); 
			targetTables.add(getTableName()); 
			// Each genDed call gets a fresh clone because genDed applies this operator to the
			// schema it receives, and a fresh parse of the condition because genDed swaps >
			// predicates in place.
			genDed(inputSchema.clone(), ds,dedId, this.id, true,sourceTables,targetTables,getTableName(),new Disjunctive(ValueConstraint.createPredicateFromString(this.condition)));
			//second one is qr
			genDed(inputSchema.clone(), ds,dedId, this.id, false,targetTables,sourceTables,getTableName(),new Disjunctive(ValueConstraint.createPredicateFromString(this.condition)));
			
			//third and fourth ones map the violating tuples to the viol table
			targetTables = new Vector<String> ();
			// The violation table is named table__viol_id, e.g. emp__viol_vc1 for table emp and id
			// vc1.
			targetTables.add(getTableName()+"__viol_"+this.id);
			genDed(inputSchema.clone(), ds,dedId, this.id, true,sourceTables,targetTables,getTableName()+"__viol_"+this.id,new Disjunctive(ValueConstraint.negatedPredicate(ValueConstraint.createPredicateFromString(this.condition))));
			
			genDed(inputSchema.clone(),ds, dedId,this.id, false,sourceTables,targetTables,getTableName()+"__viol_"+this.id,new Disjunctive(ValueConstraint.negatedPredicate(ValueConstraint.createPredicateFromString(this.condition))));
		
			//apply the Mars suffix to all constants in the DED set
			try {
				// Runs only in enforce mode; on failure the trace is printed and the set is still
				// returned.
				MarsSpecificFix.addSuffixToConstants(ds);
			} catch (MarsConstantsSuffixException e) {
				e.printStackTrace();
			} 
		}
		
			
		return ds;
	}
	
	
	
	
	// builds a DED mapping the operator's table to outputTableName column by column, adding the condition on the dm side
	private void genDed(Schema s,DEDSet ds,String dedId, String dedName, boolean chaseFlag,
			Vector<String> sourceTables, Vector<String> targetTables,String outputTableName, Disjunctive cond) {
		
		// The name becomes id_output_dm or id_output_qr, e.g. vc1_emp_dm or vc1_emp__viol_vc1_qr;
		// dedId is passed through as given, which is null from getAllDEDs.
		dedName += "_"+outputTableName;
		if(chaseFlag)
			dedName+="_dm";
		else
			dedName+="_qr";
		DED ded = new DED (dedId,dedName,chaseFlag,sourceTables,targetTables,null);
		
		Quantifier qq=null;
		// The dm DED ranges R0 over the source-version input table and the qr DED over the
		// target-version output table, named v<major>m<minor>_<table> such as v1m0_emp; R1 below
		// takes the other side.
		if(chaseFlag)
			 qq = new Quantifier("all", "R0", "v"+getSourceMajor()+"m"+getSourceMinor()+"_"+getTableName());	 
		else
			qq = new Quantifier("all", "R0", "v"+getTargetMajor()+"m"+getTargetMinor()+"_"+outputTableName);	
		
		ded.globalQuantifiers.quantifiers.add(qq);
		
		QuantifiedDisjunctive ds1 = new QuantifiedDisjunctive();
		// A single then-clause holds one conjunction that collects the column equalities and any
		// condition atoms.
		ded.thenClauses.add(ds1);
		
		if(chaseFlag)
			 qq = new Quantifier("some", "R1", "v"+getTargetMajor()+"m"+getTargetMinor()+"_"+outputTableName);	 
		else
			qq = new Quantifier("some", "R1", "v"+getSourceMajor()+"m"+getSourceMinor()+"_"+getTableName());	
		
		ds1.quantifiers.add(qq);
		
		Conjunctive cc1 = new Conjunctive();
		ds1.disjunctive.add(cc1);
		cc1.predicates=new Vector<Predicate>();
		
		
		// Input columns are read before applyOperator changes the schema, output columns after, so
		// the output table is the one the operator leaves.
		Table inTable = s.getTable(this.getTableName());
		
		try {
			// Errors are only printed, and the DED is still built from whatever the schema then
			// holds.
			s.applyOperator(this);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		} catch (ExpressionParsignErrorException e) {
			e.printStackTrace();
		} catch (SchemaErrorException e) {
			e.printStackTrace();
		}
		
		Table outputTable = s.getTable(outputTableName);
		
		Iterator<String> inColumns = inTable.getColumns().iterator();
		Iterator<String> outColumns = outputTable.getColumns().iterator();
		
		
		// Pairs columns by position, R0's first with R1's first and so on; the output table needs
		// at least as many columns as the input, else next() throws NoSuchElementException.
		while(inColumns.hasNext()){
			String inCol = inColumns.next();
			String outCol = outColumns.next();
			
			Predicate predicate = new Predicate();
			cc1.predicates.add(predicate);
			predicate.term1 = new Term("R0",inCol);
			predicate.term2 = new Term("R1",outCol);
			predicate.op="=";
		}
	
		// Only dm DEDs carry the condition, and the predicates of every conjunctive go into the
		// single conjunction cc1.
		if(chaseFlag){
			for(Conjunctive conCond:cond.conjunctives){
				// Counts the < predicates within one conjunctive to name their aliases y0, y1 and
				// so on.
				int index=0;
				
				for(Predicate pr:conCond.predicates){
					boolean switched=false;
					// Rewrites a > b as b < a so that only the < case needs a relation atom.
					if(pr.op.equals(">")){
						switched=true;
						pr.op="<";
						Term term1 = pr.term1;
						pr.term1=pr.term2;
						pr.term2=term1;
					}
						
					if(pr.op.equalsIgnoreCase("<")){
						// A < comparison becomes an existential atom over the relation REFConstant
						// gives for the target version's less, binding its a0 and a1 columns.
						String relation = REFConstant.getREF(2, getTargetMajor(), getTargetMinor(), "less");	
						String relationAlias ="y"+index;
						index++;
						qq = new Quantifier("some", relationAlias, relation);
						ds1.quantifiers.add(qq);
						// With a constant, the column side goes to a0 and the constant, wrapped in
						// double quotes unless it already starts with one, goes to a1; e.g. salary
						// < 100 gives y0.a0 = R0.salary and y0.a1 = "100".
						if(pr.term2.constant!=null || pr.term1.constant!=null){
							if(!switched){
								Term temp = pr.term2.clone();
								if(!temp.constant.startsWith("\""))
									temp.constant="\""+temp.constant+"\"";
								cc1.predicates.add(new Predicate(new Term(relationAlias,"a0"),"=",new Term("R0",pr.term1.columnName)));
								cc1.predicates.add(new Predicate(new Term(relationAlias,"a1"),"=",temp));
							}
							else{
								Term temp = pr.term1.clone();
								if(!temp.constant.startsWith("\""))
									temp.constant="\""+temp.constant+"\"";
								cc1.predicates.add(new Predicate(new Term(relationAlias,"a0"),"=",new Term("R0",pr.term2.columnName)));
								cc1.predicates.add(new Predicate(new Term(relationAlias,"a1"),"=",temp));
							}
						}
						else{
							// Between two columns, a0 takes the left column and a1 the right.
							cc1.predicates.add(new Predicate(new Term(relationAlias,"a0"),"=",new Term("R0",pr.term1.columnName)));
							cc1.predicates.add(new Predicate(new Term(relationAlias,"a1"),"=",new Term("R0",pr.term2.columnName)));
						}
					}
					else{
						// Other operators keep their form with R0's column on the left; e.g. dept
						// = 5 gives R0.dept = "5".
						if(pr.term2.constant!=null){
							Term temp = pr.term2.clone();
							if(!temp.constant.startsWith("\""))
								temp.constant="\""+temp.constant+"\"";
							cc1.predicates.add(new Predicate(new Term("R0",pr.term1.columnName),pr.op,temp));
						}
						else
							cc1.predicates.add(new Predicate(new Term("R0",pr.term1.columnName),pr.op,pr.term2));
					}
				}
			}
		}
		
		ds.add(ded);	
		
	}

	@Override
	public SMOSequence getBestCandidateInverses(Schema s)
			throws SchemaErrorException {
		if(!(s instanceof ICSchema))
			throw new SchemaErrorException("You are trying to add constraints to a non-ic-aware Schema object");
		
		
		// Swapped versions make the drop run from target back to source, e.g. 2.0 to 1.0 for an
		// add from 1.0 to 2.0.
		DropValueConstraint dvc = new DropValueConstraint(this.id,this.getTargetMajor(),this.getTargetMinor(),this.getSourceMajor(), this.getSourceMinor(),this.tableName);
		dvc.setSourceMajor(this.getTargetMajor());
		dvc.setSourceMinor(this.getTargetMinor());
		dvc.setTargetMajor(this.getSourceMajor());
		dvc.setTargetMinor(this.getSourceMinor());
		ICMOSMOSequence iss = new ICMOSMOSequence();
		iss.sourceVersion=this.getTargetMajor();
		iss.targetVersion=this.getSourceMajor();
		iss.getMos().add(dvc);
		return iss;
	}

	@Override
	public String toString() {		
		// Example: table emp, id vc1, condition salary<100 and check give ALTER TABLE emp ADD
		// VALUE CONSTRAINT "vc1" salary<100 CHECK followed by a newline.
		String text="ALTER TABLE "+this.tableName+" ADD VALUE CONSTRAINT \""+this.id+"\" ";
		
		text+=this.condition;
		
		if(this.check)
			text += " CHECK\n";
		if(this.enforce)
			text += " ENFORCE\n";
		if(this.declare)
			text += " DECLARE\n";
		
		
		return text;
	}

	@Override
	public boolean isInfPreserving(Schema currentSchema) {
		// Only check mode reports information preservation.
		if(this.check)
			return true;
		else if(this.enforce)
			return false;
		else if(this.declare)
			return false;
		
		return false;
	}


	@Override
	public String getOperatorType() {
		// Returns null when no mode flag is set, as after the single-argument constructor.
		if(this.check)
			return "ADD VALUE CONSTRAINT CHECK";
		else if(this.enforce)
			return "ADD VALUE CONSTRAINT ENFORCE";
		else if(this.declare)
			return "ADD VALUE CONSTRAINT DECLARE";
		return null;
	}


}
