/*
 * Adds a foreign key from columns of a source table to columns of a target table, in exactly one
 * of three modes: check, enforce or declare. The mode decides the rendered statement, the operator
 * type, whether the operator is reported as information-preserving, and which DEDs describe the
 * move between schema versions. Both getAllDEDs and getBestCandidateInverses require an ICSchema.
 * In enforce mode getDEDs calls genDed twice, once for query rewriting and once for chasing, and
 * genDed applies this operator to its own cloned schema to learn the output table's columns.
 */
package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddForeignKeyException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Iterator;
import java.util.Vector;

public class AddForeignKey extends ICMOImpl {
	/**
	 * The first two constructors and the setters leave exactly one flag set; the ICMOType
	 * constructor leaves all three false.
	 */
	public boolean check=false,enforce=false,declare=false;
	/**
	 * The two lists are paired by position: toString and genDed read targetColumns at each index
	 * of sourceColumns.
	 */
	public Vector<String> sourceColumns=null;
	public Vector<String> targetColumns=null;

	public AddForeignKey(	String id,
							int source_Major,
							int source_Minor,
							int target_Major,
							int target_Minor,
							String sourceTableName,
							String targetTableName,
							Vector<String> sourceColumns,
							Vector<String> targetColumns,
							boolean check,
							boolean enforce,
							boolean declare) throws AddForeignKeyException
	{
		super(id,source_Major, source_Minor, target_Major, target_Minor);
		this.tableName=sourceTableName;
		this.tableName2=targetTableName;
		this.sourceColumns=sourceColumns;
		this.targetColumns=targetColumns;
		// Only one true flag is accepted. All three false, or any two true, throws.
		if(check==true && enforce==false && declare==false)
			this.check=true;
		else if(check==false && enforce==true && declare==false)
			this.enforce=true;
		else if(check==false && enforce==false && declare==true)
			this.declare=true;
		else
			throw new AddForeignKeyException("The AddForeignKey exception cannot be check,enforce and declare at the same time");
	}
	
	/**
	 * Constructor for initialization of the id, table names, column names, and the type of addForeignKey operators.
	 * @param id
	 * @param sourceTableName
	 * @param targetTableName
	 * @param sourceColumns
	 * @param targetColumns
	 * @param type
	 * @throws AddForeignKeyException
	 */
	public AddForeignKey(String id, String sourceTableName, String targetTableName, Vector<String>sourceColumns, Vector<String> targetColumns, String type) throws AddForeignKeyException{
		// The version numbers are not set here, and the type string must be an exact,
		// case-sensitive "CHECK", "ENFORCE" or "DECLARE".
		this.id = id;
		this.tableName = sourceTableName;
		this.tableName2 = targetTableName;
		this.sourceColumns = sourceColumns;
		this.targetColumns = targetColumns;
		if (type.equals("CHECK"))
			check = true;
		else if (type.equals("ENFORCE"))
			enforce = true;
		else if (type.equals("DECLARE"))
			declare = true;
		else
			throw new AddForeignKeyException("The AddForeignKey exception type not recognized!");
	}

	public AddForeignKey(String ICMOType) {
		super(ICMOType);
	}

	/**
	 * Each setter clears the other two flags, so exactly one mode stays set.
	 */
	public void setCheck() {
		check = true;
		enforce = false;
		declare = false;
	}
	
	public void setEnforce(){
		check = false;
		enforce = true;
		declare = false;
	}
	
	public void setDeclare(){
		check = false;
		enforce = false;
		declare = true;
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

	/**
	 * returns the target columns
	 * @return vector to strings
	 */
	public Vector<String> getTargetColumns(){
		return targetColumns;
	}
	
	/**
	 * returns the source columns
	 * @return vector to strings
	 */
	public Vector<String> getSourceColumns(){
		return sourceColumns;
	}
	
	/**
	 * The inverse is a DropForeignKey on the source table, with source and target versions
	 * swapped. The sequence therefore runs from the target major version back to the source major
	 * version.
	 */
	@Override
	public ICMOSMOSequence getBestCandidateInverses(
			Schema inputSchema) 
					throws SchemaErrorException{
		if(!(inputSchema instanceof ICSchema)){
			throw new SchemaErrorException("You are trying to add constraints to a non-ic-aware Schema object");
		}
		DropForeignKey dvc = new DropForeignKey(	this.id, 
				getTargetMajor(), 
				getTargetMinor(),
				getSourceMajor(),
				getSourceMinor(), 
				this.tableName);//Inverse is drop foreign key
		dvc.setSourceMajor(this.getTargetMajor());
		dvc.setSourceMinor(this.getTargetMinor());
		dvc.setTargetMajor(this.getSourceMajor());
		dvc.setTargetMinor(this.getSourceMinor());
		ICMOSMOSequence iss = new ICMOSMOSequence();
		iss.sourceVersion = this.getTargetMajor();
		iss.targetVersion = this.getSourceMajor();
		iss.getMos().add(dvc);
		return iss;
	}

	/**
	 * For example, source table T, id fk, columns (a,b), target U(c,d) in check mode gives: ALTER
	 * TABLE T ADD FOREIGN KEY "fk" (a,b) REFERENCES U(c,d) CHECK, followed by a newline.
	 */
	public String toString(){
		String text="ALTER TABLE "+tableName+" ADD FOREIGN KEY \""+id+"\" (";
		for(int i=0;i<sourceColumns.size();i++){
			text+=sourceColumns.elementAt(i);
			if(i<sourceColumns.size()-1){
				text+=",";
			}
		}
		text+=") REFERENCES "+tableName2+"(";
		for(int i=0;i<targetColumns.size();i++){
			text+=targetColumns.elementAt(i);
			if(i<targetColumns.size()-1){
				text+=",";
			}
		}
		text+=")";
		if(this.check){
			text+= " CHECK\n";
		}
		if(this.enforce){
			text+= " ENFORCE\n";
		}
		if(this.declare){
			text+= " DECLARE\n";
		}
		return text;
	}

	@Override
	public DEDSet getAllDEDs(Schema inputSchema) 
			throws SchemaErrorException {
		if(!(inputSchema instanceof ICSchema)){
			throw new SchemaErrorException("You are trying to apply an ICMO on a Schema.java object");
		}
		DEDSet ds = new DEDSet(this.getSourceMajor(),this.getSourceMinor(),this.getTargetMajor(),this.getTargetMinor());	
		// Declare and check add only identity DEDs for every table, since the exclude list is
		// null.
		if(this.declare){
			ds.addAll(getIdentityDEDs((ICSchema)inputSchema, null));
		}else if(this.check){
			ds.addAll(getIdentityDEDs((ICSchema)inputSchema, null));
		}else if(this.enforce){
			// In enforce mode the generated DEDs replace ds. Identity DEDs are then added for
			// every table except the source table and the table named with "__viol_" plus the id.
			Vector<String> excludeList = new Vector<String>();
			excludeList.add(getTableName());
			excludeList.add(getTableName()+"__viol_"+this.id);
			ds = getDEDs(((ICSchema)inputSchema).clone());
			ds.addAll(getIdentityDEDs((ICSchema)inputSchema, excludeList));
		}
		return ds;
	}

	public DEDSet getDEDs(ICSchema inputSchema) {
		DEDSet ds = new DEDSet(this.getSourceMajor(),this.getSourceMinor(),this.getTargetMajor(),this.getTargetMinor());	
		// genDed appends "_qr" or "_dm" to this base name.
		String dedName = "ADD_FK_"+this.getTableName()+"_"+this.getTableName2();		

		Vector<String> sourceTables = new Vector<String>();
		sourceTables.add(this.getTableName());
		sourceTables.add(this.getTableName2());
		
		Vector<String> targetTables = new Vector<String>();
		targetTables.add(this.getTableName());
		targetTables.add(this.getTableName2());
		// Only the target side lists the violation table, which is named from the target version,
		// for example T__viol_2_1.
		targetTables.add(this.getTableName()+"__viol_"+this.getTargetMajor()+"_"+this.getTargetMinor());

		// The first call builds the rewriting DED. The second builds the chase DED with the table
		// lists swapped. Each call gets its own clone because genDed applies this operator to the
		// schema it receives.
		genDed(inputSchema.clone(), ds, this.id, dedName, false, sourceTables, targetTables);
		genDed(inputSchema.clone(), ds, this.id, dedName, true, targetTables, sourceTables);
		
		return ds;
	}

	private void genDed(Schema inputSchema, DEDSet ds, String dedId, String dedName, boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables) {
		if (chaseFlag)
			dedName += "_dm";
		else
			dedName += "_qr";
		DED d = new DED(dedId, dedName, chaseFlag, sourceTables, targetTables, null);
		Quantifier q2=null;
		Quantifier q1;
		// With the chase flag, the DED is universal over the source-version source table (R0) and
		// target table (R1), and existential over the target-version source table (R2). Without
		// it, the DED is universal over the target-version source table (R0) and existential over
		// the source-version tables (R1, R2).
		if (chaseFlag) {
			q1 = new Quantifier("all", "R0", "v"+this.getSourceMajor()+"m"+this.getSourceMinor()+"_"+this.getTableName());
			q2 = new Quantifier("all", "R1", "v"+this.getSourceMajor()+"m"+this.getSourceMinor()+"_"+this.getTableName2());
			d.globalQuantifiers.add(q1);
			d.globalQuantifiers.add(q2);
		} else {
			q1 = new Quantifier("all", "R0", "v"+this.getTargetMajor()+"m"+this.getTargetMinor()+"_"+this.getTableName());
			d.globalQuantifiers.add(q1);
		}
		QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive();
		d.thenClauses.add(tc1);
		if (chaseFlag) {
			q1 = new Quantifier("some", "R2", "v"+this.getTargetMajor()+"m"+this.getTargetMinor()+"_"+this.getTableName());
			tc1.quantifiers.add(q1);
		} else {
			q1 = new Quantifier("some", "R1", "v"+this.getSourceMajor()+"m"+this.getSourceMinor()+"_"+this.getTableName());
			q2 = new Quantifier("some", "R2", "v"+this.getSourceMajor()+"m"+this.getSourceMinor()+"_"+this.getTableName2());
			tc1.quantifiers.add(q1);
			tc1.quantifiers.add(q2);
		}
		Conjunctive c1 = new Conjunctive();
		tc1.disjunctive.add(c1);
		c1.predicates=new Vector<Predicate>();
		
		Table in1 = null;
		Table in2 = null;
		Table outTab = null;

		
		// in1 and in2 are read before the operator is applied, and outTab after it, so the loops
		// below compare input columns against the resulting table's columns.
		in1 = inputSchema.getTable(this.getTableName());
		in2 = inputSchema.getTable(this.getTableName2());
		// Failures are only printed. outTab is then read from the schema in whatever state it is
		// left.
		try {
			inputSchema.applyOperator(this);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		} catch (ExpressionParsignErrorException e) {
			e.printStackTrace();
		} catch (SchemaErrorException e) {
			e.printStackTrace();
		}
		outTab = inputSchema.getTable(this.getTableName());
		Conjunctive c3 = new Conjunctive();
		Predicate p1 = null;
		// The key join goes into the if clause for chasing (R0.src = R1.tgt) and into the then
		// clause for rewriting (R1.src = R2.tgt). For example, with source column a and target
		// column x, chasing yields R0.a = R1.x.
		if (chaseFlag) {
			for (int i=0; i<sourceColumns.size(); i++)
				c3.predicates.add(
						new Predicate(new Term("R0",sourceColumns.elementAt(i)), "=", 
								new Term("R1",targetColumns.elementAt(i))));
			d.ifClause.disjunctive.add(c3);
		} else {
			for (int i=0; i<sourceColumns.size(); i++)
				c1.predicates.add(
						new Predicate(new Term("R1",sourceColumns.elementAt(i)), "=", 
								new Term("R2",targetColumns.elementAt(i))));
		}
		
		// Every source-table column whose name matches an output column, ignoring case, gets an
		// equality. That is R0 to R2 when chasing and R0 to R1 when rewriting.
		Iterator<String> inColumns1 = in1.getColumns().iterator();
		while(inColumns1.hasNext()){
			String inCol=inColumns1.next();
			Iterator<String> outColumns = outTab.getColumns().iterator();
			while(outColumns.hasNext()){
				String outCol=outColumns.next();
				if(outCol.equalsIgnoreCase(inCol)){
					p1 = new Predicate();
					c1.predicates.add(p1);
					if (chaseFlag) {
						p1.term1=new Term("R0",inCol);
						p1.term2=new Term("R2",outCol);					
					} else {
						p1.term1=new Term("R0",inCol);
						p1.term2=new Term("R1",outCol);
					}
					p1.op="=";
				}
			}
		}
		// Target-table columns get equalities only where an output column of the source table has
		// the same name, ignoring case. That is R1 to R2 when chasing and R0 to R2 when rewriting.
		Iterator<String> inColumns2 = in2.getColumns().iterator();
		while(inColumns2.hasNext()){
			String inCol=inColumns2.next();
			Iterator<String> outColumns = outTab.getColumns().iterator();
			while(outColumns.hasNext()){
				String outCol=outColumns.next();
				if(outCol.equalsIgnoreCase(inCol)){
					p1 = new Predicate();
					c1.predicates.add(p1);
					if (chaseFlag) {
						p1.term1=new Term("R1",inCol);
						p1.term2=new Term("R2",outCol);					
					} else {
						p1.term1=new Term("R0",inCol);
						p1.term2=new Term("R2",outCol);
					}
					p1.op="=";
				}
			}
		}
		ds.add(d);
	}	

	/**
	 * Only check mode reports true.
	 */
	@Override
	public boolean isInfPreserving(Schema currentSchema) {
		if(this.check){
			return true;
		}else if(this.enforce){
			return false;
		}else if(this.declare){
			return false;
		}
		return false;
	}

	/**
	 * Returns null when no mode flag is set, as after the ICMOType constructor.
	 */
	@Override
	public String getOperatorType() {
		if(this.check){
			return "ADD FOREIGN KEY CHECK";
		}else if(this.enforce){
			return "ADD FOREIGN KEY ENFORCE";
		}else if(this.declare){
			return "ADD FOREIGN KEY DECLARE";
		}
		return null;
	}

}
