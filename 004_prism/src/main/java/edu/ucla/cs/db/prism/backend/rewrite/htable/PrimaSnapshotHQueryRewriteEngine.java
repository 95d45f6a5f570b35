/*
 * Translates queries between the ordinary tables of a schema version (T-tables) and a split form
 * (H-tables). In the split form each T-table becomes one table holding its key columns, plus one
 * table per non-key column holding the key columns and that column. For each direction the code
 * builds the split schema and a set of DEDs: mappings between the two forms, plus key constraints
 * on the T side or inclusion constraints on the H side. It prefixes the query's relations with a
 * version tag, passes everything to MarsRunManage and removes the tags from the result. rewrite
 * chains three steps: H-to-T on the target version, PrimRewriteEngine across versions, then T-to-H
 * on the source version. The two history fields are the only shared state, and the H/T mapping
 * DEDs are rebuilt on every call.
 */
package edu.ucla.cs.db.prism.backend.rewrite.htable;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.marsManage.MarsRunManage;
import edu.ucla.cs.db.prism.backend.rewrite.PrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.REFConstant;

import java.util.Vector;

public class PrimaSnapshotHQueryRewriteEngine {

	/** Whether to perform checking on correctness of input query */
	final boolean checkInputQueryCorrectness = true;

	/** True: use T constraint for translation; False: otherwise */
	final boolean useTConstraints = true;

	/** True: use Hconstraint for translation; False: otherwise */
	final boolean useHConstraints = true;

	/** True: backchase during H-to-T rewriting; False: otherwise */
	final boolean backchaseInHtoTRewriting = true;

	/** True: backchase during T-to-H rewriting; False: otherwise */
	final boolean backchaseInTtoHRewriting = true;
	

	/**
	 * Looked up by (version, minor version) to get the T schema that both H/T directions
	 * decompose; it is also handed to PrimRewriteEngine for the cross-version step.
	 */
	private SchemaHistory schemaHistory;
	/**
	 * Only the cross-version step in rewrite uses this history; the H/T rewrites build their own
	 * one-entry history from snapshot DEDs.
	 */
	private DEDSetHistory dedSetHistory;
	
	public PrimaSnapshotHQueryRewriteEngine(SchemaHistory schemaHistory,DEDSetHistory dedSetHistory){
		this.schemaHistory = schemaHistory;
		this.dedSetHistory = dedSetHistory;
	}
	

	/**
	 * Three steps, in this order: the H query is moved down to T-tables of the target version,
	 * PrimRewriteEngine moves it to the source version, and it is lifted back to H-tables there.
	 * If PrimRewriteEngine throws, the stack trace is printed and null is returned.
	 */
	public SQLUnion rewrite(SQL hSQLTargetVersion, int sourceVersion,int sourceMinorVersion,	int targetVersion,int targetMinorVersion){
		SQLUnion tSQLUnionTargetVersion = rewriteHtoT(hSQLTargetVersion, targetVersion, targetMinorVersion);
		
		System.out.println("tSQLUnion on Target Version:\n"+tSQLUnionTargetVersion+"\n");
		
				
		// A new PrimRewriteEngine is built on each call, over the same two histories this engine
		// was given.
		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, dedSetHistory);
		SQLUnion tSQLUnionSourceVersion = null;
		
		try {
			tSQLUnionSourceVersion = pre.rewrite(tSQLUnionTargetVersion, sourceVersion, sourceMinorVersion, targetVersion, targetMinorVersion);
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
			return null;
		}
		
		System.out.println("tSQLUnion on Source Version:\n"+tSQLUnionSourceVersion+"\n");
		
		// Lifting uses the source version's T schema, so the H-tables in the result are split
		// according to the source version's keys and columns.
		SQLUnion hSQLUnionSourceVersion = rewriteTtoH(tSQLUnionSourceVersion, sourceVersion, sourceMinorVersion);
		return hSQLUnionSourceVersion;
	}
	
	
	/**
	 * Concatenates the per-table T-to-H DEDs of every table in the schema, tagging each with the
	 * schema's own versionID and minorVersionID.
	 */
	private DEDSet getTtoHMappings(Schema snapshotTSchema){
		DEDSet dedSet = new DEDSet();
		for (int i=0;i<snapshotTSchema.size();i++){
			DEDSet tempDEDSet = getTtoHMappings(snapshotTSchema.getTable(i),snapshotTSchema.versionID,snapshotTSchema.minorVersionID);
			dedSet.addAll(tempDEDSet);
		}
		return dedSet;
	}
	
	/**
	 * Produces 2 + 2·(number of non-key columns) DEDs for one table. Each DM DED states that every
	 * T-table tuple has a matching H tuple, and the QR DED beside it states the reverse. For the
	 * key H-table the tuples match on all key columns; for each non-key H-table they match on the
	 * key columns and that column.
	 */
	private DEDSet getTtoHMappings(Table table, int version,int minorVersion){
		DEDSet dedSet = new DEDSet();
		DED ded = null;
		QuantifiedDisjunctive tc = null;
		Predicate p = null;
		
		// For version 3, minor 1 and table emp these give the DED prefix "TtoH_v3m1_emp", the T
		// relation "v3m1_emp" and H relations starting "vh3m1_emp_". The tags must agree with what
		// versionTag and getSourceTablesForTranslate produce.
		String dedNameCommon = "TtoH_v"+version+"m"+minorVersion+"_"+table.getTableName();
		String tVersionTag = "v"+version+"m"+minorVersion;
		String hVersionTag = "vh"+version+"m"+minorVersion;
		
		// forward direction of datamapping
		ded = new DED();
		dedSet.add(ded);
		// The key H-table is named after this representative key column, as in
		// getSnapshotHTableSchema. If the two disagreed, the DEDs would name a relation absent
		// from the H schema.
		String leastKeyColumns = table.getLeastPrimaryKeyColumn();
		ded.dedName = dedNameCommon + "_key_"+leastKeyColumns+"_DM";
		ded.globalQuantifiers.quantifiers.add(new Quantifier("all","S0",tVersionTag+"_"+table.getTableName()));
		tc = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc); 
		tc.quantifiers.quantifiers.add(new Quantifier("some","T0",hVersionTag+"_"+table.getTableName()+"_"+leastKeyColumns));
		tc.disjunctive.conjunctives.add(new Conjunctive());
		// One equality per key column, all in the single conjunctive, so a composite key is
		// matched column by column.
		for (int j=0;j<table.getPrimaryKeysColumns().size();j++){
			p = new Predicate();
			tc.disjunctive.conjunctives.get(0).add(p);
			String keyColumn = table.getPrimaryKeysColumns().get(j);
			p.term1 = new Term("S0",keyColumn);
			p.op = "=";
			p.term2 = new Term("T0",keyColumn);
		}
		
		// forward query rewrite
		ded = new DED();
		dedSet.add(ded);
		ded.dedName = dedNameCommon + "_key_"+leastKeyColumns+"_QR";
		// This is the reverse implication: every key H-table tuple has a T-table tuple with the
		// same key. The chase needs both directions to move atoms either way.
		ded.globalQuantifiers.quantifiers.add(new Quantifier("all","T0",hVersionTag+"_"+table.getTableName()+"_"+leastKeyColumns));
		tc = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc); 
		tc.quantifiers.quantifiers.add(new Quantifier("some","S0",tVersionTag+"_"+table.getTableName()));
		tc.disjunctive.conjunctives.add(new Conjunctive());
		for (int j=0;j<table.getPrimaryKeysColumns().size();j++){
			p = new Predicate();
			tc.disjunctive.conjunctives.get(0).add(p);
			String keyColumn = table.getPrimaryKeysColumns().get(j);
			p.term1 = new Term("S0",keyColumn);
			p.op = "=";
			p.term2 = new Term("T0",keyColumn);
		}
		
		// Columns are visited in table order, and key columns are skipped, so each non-key column
		// gets exactly one DM/QR pair.
		for (int i = 0;i<table.getColumns().size();i++){
			if (!table.isInPrimaryKey(table.getColumns().get(i))){
				String nonKeyColumn = table.getColumns().get(i);
				
				// data mapping from the T-table to the H-table of this non-key column
				ded = new DED();
				dedSet.add(ded);
				ded.dedName = dedNameCommon + "_nonkey_"+nonKeyColumn+"_DM";
				ded.globalQuantifiers.quantifiers.add(new Quantifier("all","S0",tVersionTag+"_"+table.getTableName()));
				tc = new QuantifiedDisjunctive();
				ded.thenClauses.add(tc); 
				tc.quantifiers.quantifiers.add(new Quantifier("some","T0",hVersionTag+"_"+table.getTableName()+"_"+nonKeyColumn));
				tc.disjunctive.conjunctives.add(new Conjunctive());
				
				for (int j=0;j<table.getPrimaryKeysColumns().size();j++){
					p = new Predicate();
					tc.disjunctive.conjunctives.get(0).add(p);
					String keyColumn = table.getPrimaryKeysColumns().get(j);
					p.term1 = new Term("S0",keyColumn);
					p.op = "=";
					p.term2 = new Term("T0",keyColumn);
				}
				
				// Besides the key, the split table must carry the same value in this column as the
				// T tuple.
				p = new Predicate();
				tc.disjunctive.conjunctives.get(0).add(p);
				p.term1 = new Term("S0",nonKeyColumn);
				p.op = "=";
				p.term2 = new Term("T0",nonKeyColumn);
				
				// query rewrite from the H-table of this non-key column back to the T-table
				ded = new DED();
				dedSet.add(ded);
				ded.dedName = dedNameCommon + "_nonkey_"+nonKeyColumn+"_QR";
				ded.globalQuantifiers.quantifiers.add(new Quantifier("all","T0",hVersionTag+"_"+table.getTableName()+"_"+nonKeyColumn));
				tc = new QuantifiedDisjunctive();
				
				ded.thenClauses.add(tc);
				tc.quantifiers.quantifiers.add(new Quantifier("some","S0",tVersionTag+"_"+table.getTableName()));
				tc.disjunctive.conjunctives.add(new Conjunctive());
				for (int j=0;j<table.getPrimaryKeysColumns().size();j++){
					p = new Predicate();
					tc.disjunctive.conjunctives.get(0).add(p);
					String keyColumn = table.getPrimaryKeysColumns().get(j);
					p.term1 = new Term("S0",keyColumn);
					p.op = "=";
					p.term2 = new Term("T0",keyColumn);
				}
				
				p = new Predicate();
				tc.disjunctive.conjunctives.get(0).add(p);
				p.term1 = new Term("S0",nonKeyColumn);
				p.op = "=";
				p.term2 = new Term("T0",nonKeyColumn);
			}
		}
		return dedSet;
	}
	
	private DEDSet getHtoTMappings(Schema snapshotTSchema){
		DEDSet dedSet = new DEDSet();
		for (int i=0;i<snapshotTSchema.size();i++){
			DEDSet tempDEDSet = getHtoTMappings(snapshotTSchema.getTable(i),snapshotTSchema.versionID,snapshotTSchema.minorVersionID);
			dedSet.addAll(tempDEDSet);
		}
		return dedSet;
	}
	
	/**
	 * Builds two DEDs for one table, mirroring getTtoHMappings in reverse. The DM DED quantifies
	 * universally over the key H-table (S0) and each non-key H-table (S1..Sn), and its if-clause
	 * joins them all on the key columns. It then asserts a T tuple with those keys and every
	 * non-key value taken from the matching Si. The QR DED asserts that every T tuple splits into
	 * such a joined set of H tuples.
	 */
	private DEDSet getHtoTMappings(Table table, int version,int minorVersion){
		DEDSet dedSet = new DEDSet();
		DED ded = null;
		QuantifiedDisjunctive tc = null;
		Predicate p = null;
		
		String dedNameCommon = "HtoT_v"+version+"m"+minorVersion+"_"+table.getTableName();
		String tVersionTag = "v"+version+"m"+minorVersion;
		String hVersionTag = "vh"+version+"m"+minorVersion;
		
		// forward direction of datamapping
		ded = new DED();
		dedSet.add(ded);
		String leastKeyColumns = table.getLeastPrimaryKeyColumn();
		ded.dedName = dedNameCommon + "_DM";
		ded.globalQuantifiers.quantifiers.add(new Quantifier("all","S0",hVersionTag+"_"+table.getTableName()+"_"+leastKeyColumns));
		
		tc = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc); 
		tc.quantifiers.quantifiers.add(new Quantifier("some","T0",tVersionTag+"_"+table.getTableName()));
		
		// The if-clause conjunctive is created up front even though only the non-key loop below
		// fills it. For a table with only key columns it stays empty.
		ded.ifClause.disjunctive.conjunctives.add(new Conjunctive());
		tc.disjunctive.conjunctives.add(new Conjunctive());
		for (int j=0;j<table.getPrimaryKeysColumns().size();j++){
			p = new Predicate();
			tc.disjunctive.conjunctives.get(0).add(p);
			String keyColumn = table.getPrimaryKeysColumns().get(j);
			p.term1 = new Term("S0",keyColumn);
			p.op = "=";
			p.term2 = new Term("T0",keyColumn);
		}
		
		// The counter is incremented before use, so S0 keeps naming the key H-table. For emp(id,
		// name, sal) with key id, S1 is vh…_emp_name and S2 is vh…_emp_sal.
		int nonKeyColumnIndex = 0;
		for (int i = 0;i<table.getColumns().size();i++){
			if (!table.isInPrimaryKey(table.getColumns().get(i))){
				String nonKeyColumn = table.getColumns().get(i);
				nonKeyColumnIndex++;
				// join the key H-table with the H-table of this non-key column on the key
				ded.globalQuantifiers.quantifiers.add(new Quantifier("all","S"+nonKeyColumnIndex,hVersionTag+"_"+table.getTableName()+"_"+nonKeyColumn));
				
				for (int j=0;j<table.getPrimaryKeysColumns().size();j++){
					p = new Predicate();
					ded.ifClause.disjunctive.conjunctives.get(0).add(p);
					String keyColumn = table.getPrimaryKeysColumns().get(j);
					p.term1 = new Term("S0",keyColumn);
					p.op = "=";
					p.term2 = new Term("S"+nonKeyColumnIndex,keyColumn);
				}
				
				p = new Predicate();
				tc.disjunctive.conjunctives.get(0).add(p);
				p.term1 = new Term("S"+nonKeyColumnIndex,nonKeyColumn);
				p.op = "=";
				p.term2 = new Term("T0",nonKeyColumn);
			}
		}
		
		// forward query rewrite
		ded = new DED();
		dedSet.add(ded);
		ded.dedName = dedNameCommon + "_QR";
		ded.globalQuantifiers.quantifiers.add(new Quantifier("all","T0",tVersionTag+"_"+table.getTableName()));
		
		tc = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc); 
		tc.quantifiers.quantifiers.add(new Quantifier("some","S0",hVersionTag+"_"+table.getTableName()+"_"+leastKeyColumns));
		
		ded.ifClause.disjunctive.conjunctives.add(new Conjunctive());
		tc.disjunctive.conjunctives.add(new Conjunctive());
		for (int j=0;j<table.getPrimaryKeysColumns().size();j++){
			p = new Predicate();
			tc.disjunctive.conjunctives.get(0).add(p);
			String keyColumn = table.getPrimaryKeysColumns().get(j);
			p.term1 = new Term("S0",keyColumn);
			p.op = "=";
			p.term2 = new Term("T0",keyColumn);
		}
		
		// Restarted so the QR DED uses the same S1..Sn numbering. Here the Si are existential
		// ("some") in the then-clause instead of universal.
		nonKeyColumnIndex = 0;
		for (int i = 0;i<table.getColumns().size();i++){
			if (!table.isInPrimaryKey(table.getColumns().get(i))){
				String nonKeyColumn = table.getColumns().get(i);
				nonKeyColumnIndex++;
				tc.quantifiers.quantifiers.add(new Quantifier("some","S"+nonKeyColumnIndex,hVersionTag+"_"+table.getTableName()+"_"+nonKeyColumn));
				
				for (int j=0;j<table.getPrimaryKeysColumns().size();j++){
					p = new Predicate();
					tc.disjunctive.conjunctives.get(0).add(p);
					String keyColumn = table.getPrimaryKeysColumns().get(j);
					p.term1 = new Term("S0",keyColumn);
					p.op = "=";
					p.term2 = new Term("S"+nonKeyColumnIndex,keyColumn);
				}
				
				p = new Predicate();
				tc.disjunctive.conjunctives.get(0).add(p);
				p.term1 = new Term("S"+nonKeyColumnIndex,nonKeyColumn);
				p.op = "=";
				p.term2 = new Term("T0",nonKeyColumn);
			}
		}
		
		return dedSet;
	}
	
	/**
	 * Produces one primary-key DED per T-table, tagged with the schema's version IDs.
	 */
	private DEDSet getTConstraints(Schema snapshotTSchema){
		DEDSet allDEDs = new DEDSet();
		for (int i=0;i<snapshotTSchema.getTables().size();i++){
			DED ded = getTConstraints(snapshotTSchema.getTables().get(i),snapshotTSchema.versionID,snapshotTSchema.minorVersionID);
			allDEDs.add(ded);
		}
		return allDEDs;
	}
	
	/**
	 * Two tuples S0, S1 of the same T-table that agree on every key column must agree on every
	 * non-key column. For emp(id, name, sal) keyed on id, S0.id = S1.id implies S0.name = S1.name
	 * and S0.sal = S1.sal. With no non-key columns the then-conjunctive stays empty.
	 */
	private DED getTConstraints(Table tTable,int version,int minorVersion){
		DED ded = null;
		QuantifiedDisjunctive tc = null;
		Predicate p = null;
		String dedNameCommon = "T_v"+version+"m"+minorVersion+"_"+tTable.getTableName();
		String tVersionTag = "v"+version+"m"+minorVersion;
		
		ded = new DED();
		ded.dedName = dedNameCommon + "_PrimaryKeyConstraint";
		tc = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc); 
		ded.ifClause.disjunctive.conjunctives.add(new Conjunctive());
		tc.disjunctive.conjunctives.add(new Conjunctive());
		Vector<String> keys = tTable.getPrimaryKeysColumns();
		ded.globalQuantifiers.quantifiers.add(new Quantifier("all","S0",tVersionTag+"_"+tTable.getTableName()));
		ded.globalQuantifiers.quantifiers.add(new Quantifier("all","S1",tVersionTag+"_"+tTable.getTableName()));
		for (int i=0;i<keys.size();i++){
			p = new Predicate();
			p.term1 = new Term("S0",keys.get(i));
			p.op = "=";
			p.term2 = new Term("S1",keys.get(i));
			ded.ifClause.disjunctive.conjunctives.get(0).add(p);
		}
		for (int i=0;i<tTable.getColumns().size();i++){
			if (!tTable.isInPrimaryKey(tTable.getColumns().get(i))){
				String nonKeyCol = tTable.getColumns().get(i);
				p = new Predicate();
				p.term1 = new Term("S0",nonKeyCol);
				p.op="=";
				p.term2 = new Term("S1",nonKeyCol);
				tc.disjunctive.conjunctives.get(0).add(p);
			}
		}
		return ded;
	}
	
	/**
	 * Gathers the H-side constraints of all tables. These accompany the H-to-T mappings in
	 * rewriteTtoH, as the T-constraints accompany the T-to-H mappings in rewriteHtoT.
	 */
	private DEDSet getHConstraints(Schema snapshotTSchema){
		DEDSet allDEDs = new DEDSet();
		for (int i=0;i<snapshotTSchema.getTables().size();i++){
			DEDSet tempDEDs = getHConstraints(snapshotTSchema.getTables().get(i),snapshotTSchema.versionID,snapshotTSchema.minorVersionID);
			allDEDs.addAll(tempDEDs);
		}
		return allDEDs;
	}
	
	/**
	 * Two DEDs per non-key column; a table made only of key columns contributes none.
	 */
	private DEDSet getHConstraints(Table tTable,int version,int minorVersion){
		DEDSet allDEDs = new DEDSet();
		for (int i=0;i<tTable.getColumns().size();i++){
			if (!tTable.isInPrimaryKey(tTable.getColumns().get(i))){
				String nonKeyCol = tTable.getColumns().get(i);
				DEDSet tempDEDs = getHConstraints(tTable, nonKeyCol, version, minorVersion);
				allDEDs.addAll(tempDEDs);
			}
		}
		return allDEDs;
	}
	
	/**
	 * Two inclusion DEDs link the key H-table with the H-table of one non-key column, on all key
	 * columns. KTtoNKT says each key tuple has a matching column tuple, and NKTtoKT says the
	 * converse. For emp and column sal, the DEDs relate vh…_emp_id and vh…_emp_sal on id.
	 */
	private DEDSet getHConstraints(Table tTable,String nonKeyCol,int version,int minorVersion){
		DEDSet dedSet = new DEDSet();
		DED ded = null;
		QuantifiedDisjunctive tc = null;
		Predicate p = null;
		String dedNameCommon = "H_v"+version+"m"+minorVersion+"_"+tTable.getTableName();
		String hVersionTag = "vh"+version+"m"+minorVersion;
		
		ded = new DED();
		dedSet.add(ded);
		ded.dedName = dedNameCommon + "_"+nonKeyCol+"_ForeignKeyConstraint_KTtoNKT";
		tc = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc); 
		ded.ifClause.disjunctive.conjunctives.add(new Conjunctive());
		tc.disjunctive.conjunctives.add(new Conjunctive());
		Vector<String> keys = tTable.getPrimaryKeysColumns();
		String repKeyCol = tTable.getLeastPrimaryKeyColumn();
		ded.globalQuantifiers.quantifiers.add(new Quantifier("all","S0",hVersionTag+"_"+tTable.getTableName()+"_"+repKeyCol));
		tc.quantifiers.quantifiers.add(new Quantifier("some","T0",hVersionTag+"_"+tTable.getTableName()+"_"+nonKeyCol));
		for (int i=0;i<keys.size();i++){
			p = new Predicate();
			p.term1 = new Term("S0",keys.get(i));
			p.op = "=";
			p.term2 = new Term("T0",keys.get(i));
			tc.disjunctive.conjunctives.get(0).add(p);
		}
		
		
		ded = new DED();
		dedSet.add(ded);
		ded.dedName = dedNameCommon + "_"+nonKeyCol+"_ForeignKeyConstraint_NKTtoKT";
		tc = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc); 
		ded.ifClause.disjunctive.conjunctives.add(new Conjunctive());
		tc.disjunctive.conjunctives.add(new Conjunctive());
		// Read again from the same table, so the values equal those of the first DED.
		keys = tTable.getPrimaryKeysColumns();
		repKeyCol = tTable.getLeastPrimaryKeyColumn();
		ded.globalQuantifiers.quantifiers.add(new Quantifier("all","T0",hVersionTag+"_"+tTable.getTableName()+"_"+nonKeyCol));
		tc.quantifiers.quantifiers.add(new Quantifier("some","S0",hVersionTag+"_"+tTable.getTableName()+"_"+repKeyCol));
		for (int i=0;i<keys.size();i++){
			p = new Predicate();
			p.term1 = new Term("S0",keys.get(i));
			p.op = "=";
			p.term2 = new Term("T0",keys.get(i));
			tc.disjunctive.conjunctives.get(0).add(p);
		}
		
		return dedSet;
	}
	
	
	/**
	 * Wraps the single query in a one-member union; the result is null under the same conditions
	 * as the union overload.
	 */
	public SQLUnion rewriteHtoT(SQL hSQL,int version,int minorVersion){
		SQLUnion hSQLUnion = new SQLUnion();
		hSQLUnion.sqls.add(hSQL);
		SQLUnion rewrittenSQLUnion = rewriteHtoT(hSQLUnion,version,minorVersion);
		return rewrittenSQLUnion;
	}
	
	public SQLUnion rewriteHtoT(SQLUnion hSQLUnion,int version,int minorVersion){
		// A missing union name is set to "Q1" before the set is built.
		if (hSQLUnion.name==null)
			hSQLUnion.name = "Q1";
		SQLUnionSet hSQLUnionSet = new SQLUnionSet();
		hSQLUnionSet.sqlUnions.add(hSQLUnion);
		SQLUnionSet rewrittenSQLUnionSet = rewriteHtoT(hSQLUnionSet,version,minorVersion);
		// Only the first union of the result is returned. Null results, and results with a null or
		// empty union list, both yield null.
		if (rewrittenSQLUnionSet==null || rewrittenSQLUnionSet.sqlUnions==null || rewrittenSQLUnionSet.sqlUnions.size()==0)
			return null;
		return rewrittenSQLUnionSet.sqlUnions.get(0);
	}
		
	/**
	 * Rewrites queries over the version's H-tables into queries over its T-tables. The DEDs are
	 * the T-to-H mappings plus the T key constraints. Both the T schema and its derived H schema
	 * go into a fresh SchemaHistory, and the rewriting itself is done by MarsRunManage.
	 */
	public SQLUnionSet rewriteHtoT(SQLUnionSet hSQLUnionSet,int version,int minorVersion){
		Schema tSchema = schemaHistory.getSchemaByVersion(version, minorVersion);
		DEDSet dedSet = getTtoHMappings(tSchema);
		DEDSet tConstraints = getTConstraints(tSchema);
		dedSet.addAll(tConstraints);
		
		// Query relations get the "vh" prefix so they match the H relation names used in the DEDs.
		// T relations use the plain "v" prefix, which keeps the two forms distinct although they
		// share version numbers.
		hSQLUnionSet.versionTag("vh"+version+"m"+minorVersion);
		// This local history holds only the snapshot DEDs built above and shadows the field of the
		// same name.
		DEDSetHistory dedSetHistory = new DEDSetHistory();
		dedSetHistory.add(dedSet);
		SchemaHistory schemas = new SchemaHistory();
		Schema snapshotHTableSchema = getSnapshotHTableSchema(tSchema);
		schemas.addSchema(tSchema);
		schemas.addSchema(snapshotHTableSchema);
		// The names listed here are passed to MarsRunManage as the translation's source tables:
		// every T-table with its "v" prefix, then any REF relations the query uses.
		Vector<String> sourceTablesForTranslate = getSourceTablesForTranslate(tSchema, "v"+version+"m"+minorVersion);
		// The conversions must run before REF names are collected, because the names are read from
		// the converted query.
		hSQLUnionSet.convertFunctionToREF(0,0);
		hSQLUnionSet.convertInequalityToREF(0,0);
		Vector<String> refRelationsInQuery = REFConstant.getREFRelationNames(hSQLUnionSet);
		sourceTablesForTranslate.addAll(refRelationsInQuery);
		SQLUnionSet rewrittenSQLUnionSet = MarsRunManage.marsRunManage(hSQLUnionSet, schemas, dedSetHistory, 0, 0, 0, 0, sourceTablesForTranslate, true);
		// The prefixes are removed only from a non-null result; null is passed through to the
		// caller.
		if (rewrittenSQLUnionSet!=null)
			rewrittenSQLUnionSet.versionUntag();
		return rewrittenSQLUnionSet;
	}
	
	/**
	 * Wraps a single T query in a one-member union; null results follow the union overload.
	 */
	public SQLUnion rewriteTtoH(SQL tSQL,int version,int minorVersion){
		SQLUnion tSQLUnion = new SQLUnion();
		tSQLUnion.sqls.add(tSQL);
		SQLUnion rewrittenSQLUnion = rewriteTtoH(tSQLUnion,version,minorVersion);
		return rewrittenSQLUnion;
	}
	
	/**
	 * A missing union name is set to "Q1"; the result is null or the first returned union, as in
	 * rewriteHtoT.
	 */
	public SQLUnion rewriteTtoH(SQLUnion tSQLUnion,int version,int minorVersion){
		if (tSQLUnion.name==null)
			tSQLUnion.name = "Q1";
		SQLUnionSet tSQLUnionSet = new SQLUnionSet();
		tSQLUnionSet.sqlUnions.add(tSQLUnion);
		SQLUnionSet rewrittenSQLUnionSet = rewriteTtoH(tSQLUnionSet,version,minorVersion);
		if (rewrittenSQLUnionSet==null || rewrittenSQLUnionSet.sqlUnions==null || rewrittenSQLUnionSet.sqlUnions.size()==0)
			return null;
		return rewrittenSQLUnionSet.sqlUnions.get(0);
	}
	
	/**
	 * Mirror of the set-level rewriteHtoT. The DEDs are the H-to-T mappings plus the H inclusion
	 * constraints, and query relations get the "v" prefix.
	 */
	public SQLUnionSet rewriteTtoH(SQLUnionSet tSQLUnionSet,int version,int minorVersion){
		Schema tSchema =schemaHistory.getSchemaByVersion(version, minorVersion);
		DEDSet dedSet = getHtoTMappings(tSchema);
		DEDSet hConstraints = getHConstraints(tSchema);
		dedSet.addAll(hConstraints);
		tSQLUnionSet.versionTag("v"+version+"m"+minorVersion);
		DEDSetHistory dedSetHistory = new DEDSetHistory();
		dedSetHistory.add(dedSet);
		SchemaHistory schemas = new SchemaHistory();
		Schema snapshotHTableSchema = getSnapshotHTableSchema(tSchema);
		schemas.addSchema(tSchema);
		schemas.addSchema(snapshotHTableSchema);
		// In this direction the source tables are the H-tables, each with the "vh" prefix,
		// followed by the query's REF relations.
		Vector<String> sourceTablesForTranslate = getSourceTablesForTranslate(snapshotHTableSchema,"vh"+version+"m"+minorVersion);
		tSQLUnionSet.convertFunctionToREF(0,0);
		tSQLUnionSet.convertInequalityToREF(0,0);
		Vector<String> refRelationsInQuery = REFConstant.getREFRelationNames(tSQLUnionSet);
		sourceTablesForTranslate.addAll(refRelationsInQuery);
		SQLUnionSet rewrittenSQLUnionSet = MarsRunManage.marsRunManage(tSQLUnionSet, schemas, dedSetHistory, 0, 0, 0, 0, sourceTablesForTranslate, true);
		if (rewrittenSQLUnionSet!=null)
			rewrittenSQLUnionSet.versionUntag();
		return rewrittenSQLUnionSet;
	}
	
	/**
	 * Derives the H schema by splitting every table in order. It copies the version IDs and sets
	 * isHTableSchema on the result.
	 */
	private Schema getSnapshotHTableSchema(Schema snapshotTSchema){
		Schema snapshotHTableSchema = new Schema();
		for (int i=0;i<snapshotTSchema.size();i++){
			Vector<Table> snapshotHTables = getSnapshotHTableSchema(snapshotTSchema.getTable(i));
			snapshotHTableSchema.getTables().addAll(snapshotHTables);
		}
		snapshotHTableSchema.versionID = snapshotTSchema.versionID;
		snapshotHTableSchema.minorVersionID = snapshotTSchema.minorVersionID;
		snapshotHTableSchema.isHTableSchema = true;
		return snapshotHTableSchema;
	}
	
	/**
	 * For emp(id, name, sal) keyed on id, whose least key column is id, this yields emp_id(id),
	 * emp_name(id, name) and emp_sal(id, sal). The key table comes first, and the non-key tables
	 * follow column order.
	 */
	private Vector<Table> getSnapshotHTableSchema(Table tTable){
		Vector<Table> tables = new Vector<Table>();
		Vector<String> keys = tTable.getPrimaryKeysColumns();
		String repKeyCol = tTable.getLeastPrimaryKeyColumn();
		// A table without a key, or without a least key column, ends the whole process with exit
		// status 1 instead of throwing.
		if (keys==null || repKeyCol==null){
			System.err.println("T-Table "+tTable.getTableName()+" does not have a key.");
			System.exit(1);
		}
		Table table = null;
		table = new Table(tTable.getTableName()+"_"+repKeyCol);
		table.getColumns().addAll(keys);
		tables.add(table);
		
		for (int i=0;i<tTable.getColumns().size();i++){
			if (!keys.contains(tTable.getColumns().get(i))){
				String nonKeyCol = tTable.getColumns().get(i);
				table = new Table(tTable.getTableName()+"_"+nonKeyCol);
				table.getColumns().addAll(keys);
				table.getColumns().add(nonKeyCol);
				tables.add(table);
			}
		}
		
		return tables;
	}
	
	/**
	 * Prefixes each table name with the tag; tag "v2m0" and table emp give "v2m0_emp", which
	 * matches the relation names in the DEDs.
	 */
	private Vector<String> getSourceTablesForTranslate(Schema sourceSchema,String versionTag){
		Vector<String> sourceTables = new Vector<String>();
		for (int i=0;i<sourceSchema.getTables().size();i++){
			sourceTables.add(versionTag+"_"+sourceSchema.getTables().get(i).getTableName());
		}
		return sourceTables;
	}
}
