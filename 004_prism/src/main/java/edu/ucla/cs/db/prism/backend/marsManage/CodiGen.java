/*
 * Generates scripts for the Codi chase engine as text: type and schema declarations, DEDs, the
 * input queries as val bindings, and Query commands that compile, chase, translate or backchase
 * them. Before the queries are written, < and > comparisons in each SQL are rewritten in place
 * into joins with a ref2_less relation. The prelude that scans relation names must therefore run
 * after that rewrite so that ref2_less gets declared. Every query is named Q plus its union name,
 * and the step writers chain through a shared suffix scheme: _compiled feeds step 0, and step n
 * reads _chased(n-1) and writes _chasedn. Most methods append to a BufferedWriter supplied by the
 * caller; the HTML prelude returns a string instead.
 */
package edu.ucla.cs.db.prism.backend.marsManage;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.REFConstant;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds no state: every member is static, so callers pass the same writer through the helpers in
 * the order the script needs.
 */
public class CodiGen {
	// Writes a Codi script with the prelude, the DEDs, the input queries and the chase commands.
	public static void generateOneCodiScriptMultipleQueries(
			SQLUnionSet sqlUnions, SchemaHistory schemaHistory,
			SMOSequenceHistory smoSequenceHistory, DEDSet deds, int numSteps,
			String codiScriptFileName) {
		BufferedWriter out = null;
		try {
			// FileWriter truncates an existing file of that name, so each call replaces the whole
			// script.
			out = new BufferedWriter(new FileWriter(codiScriptFileName));
			// The comparison rewrite must come before the prelude. The prelude collects relation
			// names from FROM lists, and only after this step does ref2_less appear there and get
			// declared (the 2 after ref gives 2 args, so type3).
			convertLessIntoRelationEncodedFunction(sqlUnions);
			writeCodiPrelude(sqlUnions, deds, out);
			// The DEDs go after the declarations they rely on and before the queries.
			out.write(deds.toStringNoMetadata());
			// writeInputQueries repeats the rewrite, which changes nothing the second time because
			// every rewritten predicate now uses '='.
			writeInputQueries(sqlUnions, out);
			writeChaseCommandsOld(sqlUnions, numSteps, out);
			out.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Declares record types by arity and the root, child, tag, text and attr collections. Each
	 * intermediate step i gets its own s<i>-prefixed child, tag, text and attr, but no root of its
	 * own.
	 */
	protected static void writeSchemaDeclaration(int numSteps,
			BufferedWriter out) {
		try {

			out.write("Type OneArgTy = Record [ a0 : String ];\n");
			out.write("Type TwoArgTy = Record [ a0 : String, a1 : String ];\n");
			out.write("Type ThreeArgTy = Record [ a0 : String, a1 : String, a2 : String ];\n\n");

			// Initial schema
			out.write("Schema root: Coll { SET of OneArgTy };\n");
			out.write("Schema child: Coll { SET of TwoArgTy };\n");
			out.write("Schema tag: Coll { SET of TwoArgTy };\n");
			out.write("Schema text: Coll { SET of TwoArgTy };\n");
			out.write("Schema attr: Coll { SET of ThreeArgTy };\n");

			// Schemas in intermediate steps.
			for (int i = 1; i <= numSteps; i++) {
				out.write("Schema s" + i + "child: Coll { SET of TwoArgTy };\n");
				out.write("Schema s" + i + "tag: Coll { SET of TwoArgTy };\n");
				out.write("Schema s" + i
						+ "text: Coll { SET of TwoArgTy };\n");
				out.write("Schema s" + i
						+ "attr: Coll { SET of ThreeArgTy };\n");
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Binds each union as val Q<name>, the same Q-prefixed name that every command writer below
	 * refers to. The SQL is printed with toString after the comparison rewrite.
	 */
	public static void writeInputQueries(SQLUnionSet sqlUnions,
			BufferedWriter out) {
		convertLessIntoRelationEncodedFunction(sqlUnions);
		int i = 0;
		try {
			for (i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				// For a union named 1 this writes "val Q1 = " on one line and the SQL followed by
				// ';' on the next.
				out.write("val Q"
						+ sqlUnions.sqlUnions.get(i).name
						+ " = \n"
						+ sqlUnions.sqlUnions.get(i).toString() + ";\n");
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Applies the comparison rewrite to every SQL of every union, changing the objects in place.
	 */
	protected static void convertLessIntoRelationEncodedFunction(
			SQLUnionSet sqlUnions) {
		for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
			convertLessIntoRelationEncodedFunction(sqlUnions.sqlUnions.get(i));
		}
	}

	private static void convertLessIntoRelationEncodedFunction(SQLUnion sqlUnion) {
		for (int i = 0; i < sqlUnion.sqls.size(); i++) {
			convertLessIntoRelationEncodedFunction(sqlUnion.sqls.get(i));
		}
	}

	/**
	 * Replaces each < or > predicate of the first WHERE conjunctive with a join against ref2_less:
	 * a new FROM entry "ref2_less yN" plus yN.a0 = left side and yN.a1 = right side. For example,
	 * a.x > b.y is first flipped to b.y < a.x and then becomes ref2_less y1 with y1.a0 = b.y and
	 * y1.a1 = a.x. Aliases number from y1 again in each SQL, and other conjunctives and operators
	 * are left as they are.
	 */
	private static void convertLessIntoRelationEncodedFunction(SQL sql) {
		// A missing WHERE or an empty list of conjunctives leaves nothing to rewrite.
		if(sql.where == null)
			return;
		if(sql.where.conjunctives.size() == 0)
			return;

		int index=1;
		//only process the first conjunctive
		Conjunctive conjunctive = sql.where.conjunctives.get(0);
		//conjunctive.predicates grows in the for loop, so size is increased along with it
		int size = conjunctive.predicates.size();
		// Trace with [p0 '<', p1 '='] and size 2: at i=0, p0 becomes two predicates, giving [A, B,
		// p1]. size becomes 3 and i is stepped past B, so the next check is p1 at index 2.
		for(int i=0; i<size; i++)
		{
			Predicate p=conjunctive.predicates.get(i);
			//Only handle < and > for now
			if(p.op.equals(">"))
			{
				// Swapping the operands turns x > y into y < x, so only the '<' branch below has
				// to build the join.
				p.op="<";
				Term term=p.term1;
				p.term1=p.term2;
				p.term2=term;
			}
			if(p.op.equals("<"))
			{
				String relation = "ref2_less";
				String relationAlias = "y" + (index++);
				sql.from.relationDeclarations.add(new RelationDeclaration(relation,relationAlias));
				// Removing and then inserting at i and i+1 keeps the two replacements where the
				// comparison stood.
				conjunctive.predicates.remove(i);
				conjunctive.predicates.add(i,new Predicate(new Term(relationAlias,"a0"),"=",p.term1));
				conjunctive.predicates.add(i+1,new Predicate(new Term(relationAlias,"a1"),"=",p.term2));
				//skip the second added predicate
				i++;
				size++;
			}
		}
	}

	/**
	 * For each query, emits a Compile into Q<name>_compiled and a Translate of that against a
	 * fixed target list, then one Print over all translated queries. The list names v1root through
	 * v1attr and v2xb1 through v2xb10, the collections declared by the writer-only
	 * writeCodiPrelude.
	 */
	private static void writeRewritingCommands(SQLUnionSet sqlUnions,
			int finalStep, BufferedWriter out) {
		// Assume an input program of maximum 10 arguments in XBind atoms.
		int maxArg = 10;
		try {
			String translateTarget = "";
			translateTarget += "v1root, v1child, v1tag, v1text, v1attr, ";
			// Builds "v2xb1, ..., v2xb10" with ", " between entries and nothing after the last.
			for (int i = 1; i <= maxArg; i++) {
				translateTarget += "v2xb" + i;
				if (i < maxArg) {
					translateTarget += ", ";
				}
			}
			translateTarget = "[" + translateTarget + "]";

			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				String queryName = "Q" + sqlUnions.sqlUnions.get(i).name;
				out.write("\nQuery " + queryName + "_compiled" + "= Compile "
						+ queryName + ";\n");
				out.write("Query " + queryName + "_translated" + "= Translate "
						+ queryName + "_compiled against " + translateTarget
						+ ";\n");
			}
			// One Print lists every translated query separated by commas, e.g.
			// Print[Q1_translated,Q2_translated];
			out.write("Print[");
			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				String queryName = "Q" + sqlUnions.sqlUnions.get(i).name;
				out.write(queryName + "_translated");

				if (i < sqlUnions.sqlUnions.size() - 1) {
					out.write(",");
				}
			}
			out.write("];\n\n");
		} catch (IOException e) {
		}

	}

	/**
	 * Compiles and chases each query in one pass and names the result Q<name>_chased without an
	 * index. This differs from the indexed chain of writeChaseCommands. It ends with a single
	 * Print of all chased queries.
	 */
	protected static void writeChaseCommandsOld(SQLUnionSet sqlUnions,
			int finalStep, BufferedWriter out) {
		try {
			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				String queryName = "Q" + sqlUnions.sqlUnions.get(i).name;
				out.write("\nQuery " + queryName + "_compiled" + "= Compile "
						+ queryName + ";\n");
				out.write("Query " + queryName + "_chased" + "= Chase "
						+ queryName + "_compiled;\n");
			}
			out.write("Print[");
			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				String queryName = "Q" + sqlUnions.sqlUnions.get(i).name;
				out.write(queryName + "_chased");

				if (i < sqlUnions.sqlUnions.size() - 1) {
					out.write(",");
				}
			}
			out.write("];\n\n");
		} catch (IOException e) {
		}
	}

	/**
	 * Starts the indexed chain: Q<name>_compiled is what step 0 of chase, translate or backchase
	 * reads. It must follow the val bindings from writeInputQueries, since it compiles Q<name>.
	 */
	public static void writeCompileCommands(SQLUnionSet sqlUnions,
			BufferedWriter out) {
		try {
			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				String queryName = "Q" + sqlUnions.sqlUnions.get(i).name;
				out.write("\nQuery " + queryName + "_compiled" + " = Compile "
						+ queryName + ";\n");
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Step chaseIndex reads the previous step's output, so calls must use 0, 1, 2, ... in order.
	 * Chase, translate and backchase steps can be mixed because they share the same names. For
	 * example, chaseIndex 2 writes "Query Q1_chased2 = Chase Q1_chased1;".
	 */
	public static void writeChaseCommands(SQLUnionSet sqlUnions,
			BufferedWriter out, int chaseIndex) {
		try {
			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				String inputQueryName = "Q" + sqlUnions.sqlUnions.get(i).name;
				// Index 0 has no earlier step, so it reads the compiled query.
				if(chaseIndex == 0){
					inputQueryName += "_compiled";
				}else{
					inputQueryName += "_chased" + (chaseIndex-1);
				}
				String outputQueryName = "Q" + sqlUnions.sqlUnions.get(i).name
						+ "_chased" + chaseIndex;
				out.write("Query " + outputQueryName + " = Chase "
						+ inputQueryName + ";\n");
			}
		} catch (IOException e) {
		}
	}

	
	//translate the chased query against the source table list
	// sourceTablesForTranslate is used as the table list if it is not null
	public static void writeTranslateCommands(SQLUnionSet sqlUnions,
			BufferedWriter out, int chaseIndex, SchemaHistory schemaHistory,
			DEDSetHistory dedSetHistory, int sourceVersion,
			int sourceMinorVersion, Vector<String> sourceTablesForTranslate) {
		// The target list names the collections the translated query may use: the source tables
		// first, either as given or derived from the schema version, then every REF relation found
		// in any DED of the history or in the queries.
		String srcTableList = "";
		
		if(sourceTablesForTranslate != null){
			//initialize from the given source tables
			for(int i=0; i<sourceTablesForTranslate.size();i++){
				srcTableList += sourceTablesForTranslate.get(i);
				if (i < sourceTablesForTranslate.size() - 1) {
					srcTableList += ",";
				}
			}

		}else{
			// Names follow the prelude's v<version>m<minor>_<table> form; version 3, minor 0 with
			// tables A and B gives "v3m0_A,v3m0_B".
			Schema srcSchema = schemaHistory.getSchemaByVersion(sourceVersion,
					sourceMinorVersion);
	
			// List every relation of the source schema.
			for (int i = 0; i < srcSchema.getTables().size(); i++) {
				srcTableList += "v" + sourceVersion + "m" + sourceMinorVersion
						+ "_" + ((Table) srcSchema.getTables().get(i)).getTableName();
				if (i < srcSchema.getTables().size() - 1) {
					srcTableList += ",";
				}
			}
	
		}

		// Scans both the universal quantifiers and the then-clause quantifiers of each DED.
		// Vector.contains keeps one copy of each name, in first-seen order.
		Vector<String> refRelations = new Vector<String>();
		for (int i = 0; i < dedSetHistory.size(); i++) {
			DEDSet dedSet = dedSetHistory.dedSets.get(i);
			for (int j = 0; j < dedSet.size(); j++) {
				DED ded = dedSet.deds.get(j);
				for (int k = 0; k < ded.globalQuantifiers.size(); k++) {
					String relationName = ded.globalQuantifiers.get(k).relation;
					if (REFConstant.hasREFPrefix(relationName)) {
						if (!refRelations.contains(relationName)) {
							refRelations.add(relationName);
						}
					}
				}
				for (int k = 0; k < ded.thenClauses.size(); k++) {
					QuantifiedDisjunctive qd = ded.thenClauses.get(k);
					for (int k2 = 0; k2 < qd.quantifiers.size(); k2++) {
						String relationName = qd.quantifiers.get(k2).relation;
						if (REFConstant.hasREFPrefix(relationName)) {
							if (!refRelations.contains(relationName)) {
								refRelations.add(relationName);
							}
						}
					}
				}

			}
		}
		//REF relations in query
		Vector<String> refRelationsInQuery = REFConstant.getREFRelationNames(sqlUnions);
		// REF relations from the queries are appended after those from the DEDs, skipping names
		// already present.
		for(int i=0;i<refRelationsInQuery.size();i++){
			if(!refRelations.contains(refRelationsInQuery.get(i))){
				refRelations.add(refRelationsInQuery.get(i));
			}
		}
		
		String refList = "";
		for (int i = 0; i < refRelations.size(); i++) {
			refList += refRelations.get(i);
			if (i < refRelations.size() - 1) {
				refList += ", ";
			}
		}
		// The REF part gets a leading ", " only when it is non-empty. So tables v3m0_A,v3m0_B with
		// one REF relation R become [v3m0_A,v3m0_B, R].
		if (refList.length() > 0) {
			refList = ", " + refList;
		}

		srcTableList = "[" + srcTableList + refList + "]";

		try {
			// Uses the same input and output naming as the chase writer, so translate can take any
			// place in the step sequence.
			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				String inputQueryName = "Q" + sqlUnions.sqlUnions.get(i).name;
				if(chaseIndex == 0){
					inputQueryName += "_compiled";
				}else{
					inputQueryName += "_chased" + (chaseIndex-1);
				}
				String outputQueryName = "Q" + sqlUnions.sqlUnions.get(i).name
						+ "_chased" + chaseIndex;
				out.write("Query " + outputQueryName + " = Translate "
						+ inputQueryName + " against " + srcTableList + ";\n");
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Follows the same naming chain as the chase writer, but each step applies First_Sip_Backchase
	 * instead of Chase.
	 */
	public static void writeBackchaseCommands(SQLUnionSet sqlUnions,
			BufferedWriter out, int chaseIndex) {
		try {
			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				String inputQueryName = "Q" + sqlUnions.sqlUnions.get(i).name;
				if(chaseIndex == 0){
					inputQueryName += "_compiled";
				}else{
					inputQueryName += "_chased" + (chaseIndex-1);
				}
				String outputQueryName = "Q" + sqlUnions.sqlUnions.get(i).name
						+ "_chased" + chaseIndex;
				// backchase is invoked as "First_Sip_Backchase"
				out.write("Query " + outputQueryName
						+ " = First_Sip_Backchase " + inputQueryName + ";\n");
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Prints the output of the step before chaseIndex, so pass the index the next step would have:
	 * after steps 0 and 1, chaseIndex 2 prints Q<name>_chased1 for every query.
	 */
	public static void writePrintCommands(SQLUnionSet sqlUnions,
			BufferedWriter out, int chaseIndex) {
		try {
			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
				String queryName = "Q" + sqlUnions.sqlUnions.get(i).name;
				out.write("Print[" + queryName + "_chased" + (chaseIndex - 1)
						+ "];\n");
			}
			out.write("\n");
		} catch (IOException e) {
		}
	}

	/**
	 * Declares only the relations actually used: names from every FROM list and every DED
	 * quantifier, each mapped to a record type by its name prefix. It also makes generic typeN
	 * records, sized by the largest argument count seen among ref and const names.
	 */
	public static void writeCodiPrelude(SQLUnionSet sqlUnions, DEDSet dedSet,
			BufferedWriter out) {
		REFConstant.getRelationEncodedFunctionPrefix();
		int maxNumArgs = 0;
		try {
			// type declaration
			String typeDeclaration = "";
			{
				String schemaDeclaration = "";
				//Collect all relations in the SQL to be checked
				Hashtable<String, String> relationsFound = new Hashtable<String, String>();
				for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {
					SQLUnion sqlUnion = sqlUnions.sqlUnions.get(i);
					for (int j = 0; j < sqlUnion.sqls.size(); j++) {
						SQL sql = sqlUnion.sqls.get(j);
						for (int k = 0; k < sql.from.relationDeclarationsSize(); k++) {
							RelationDeclaration rd = sql.from.relationDeclarations.get(k);
							if (rd.relation != null)
								relationsFound.put(rd.relation, "");
						}
					}
				}

				//Collect all relations in the DED to be checked
				for (int i = 0; i < dedSet.size(); i++) {
					DED ded = dedSet.get(i);
					for (int j = 0; j < ded.globalQuantifiers.size(); j++) {
						Quantifier q = ded.globalQuantifiers.quantifiers.get(j);
						relationsFound.put(q.relation, "");
					}
					for (int k = 0; k < ded.thenClauses.size(); k++) {
						QuantifiedDisjunctive tc = ded.thenClauses.get(k);
						for (int j = 0; j < tc.quantifiers.size(); j++) {
							Quantifier q = tc.quantifiers.get(j);
							relationsFound.put(q.relation, "");
						}
					}
				}

				// Each name found yields at most one Schema line.
				Enumeration<String> e = relationsFound.keys();
				while(e.hasMoreElements()) {
					String relation = e.nextElement();
					String oneSchemaDeclaration = null;
					// The prefix tests run in this order, so a name is typed by its first match; a
					// name matching none is not declared.
					if (relation.startsWith("v")) {
						oneSchemaDeclaration = "Schema " + relation + ": Coll { SET of typedb };\n";
					} else
					if (relation.startsWith("tab_")) {
						oneSchemaDeclaration = "Schema " + relation + ": Coll { SET of typetablerow };\n";
					} else
					if (relation.startsWith("row")) {
						oneSchemaDeclaration = "Schema " + relation + ": Coll { SET of typetablerow };\n";
					} else
					if (relation.startsWith("col_")) {
						oneSchemaDeclaration = "Schema " + relation + ": Coll { SET of typecol };\n";
					} else
					if (relation.startsWith("ref")) {
						// The arity is the digits between 'ref' and the first '_': ref2_less gives
						// 2 args and a three-field type3. The name must contain '_' preceded by
						// digits that parse as an int.
						int index = relation.indexOf('_');
						int numArgs = Integer.parseInt(relation.substring(3,index));
						if (numArgs > maxNumArgs) {
							maxNumArgs = numArgs;
						}
						oneSchemaDeclaration = "Schema " + relation + ": Coll { SET of type" + (numArgs + 1) + "};\n";	
					} else
					if (relation.startsWith("const")) {
						int index = relation.indexOf('_');
						// const names carry the count right after 'const' and get no extra field:
						// const2_x uses type2.
						int numConst = Integer.parseInt(relation.substring(5, index));
						if (numConst > maxNumArgs) {
							maxNumArgs = numConst;
						}
						oneSchemaDeclaration = "Schema " + relation + ": Coll { SET of type" + numConst +"};\n";
					} else {
						continue;
					}
					//add the declaration to the output if it is needed
					schemaDeclaration += oneSchemaDeclaration;
				}
				schemaDeclaration += "\n";

				// Every typeK gets the same width maxNumArgs+1, which is at least K fields. With
				// maxNumArgs 2, type1 to type3 each have a0, a1 and a2. With no ref or const
				// names, only type1 with a0 is produced.
				for(int i = 1; i<= maxNumArgs + 1; i++) {
					String str = "Type type" + i + " = Record [ ";
					for(int j = 1; j<= maxNumArgs + 1; j++) {
						str += "a" + (j-1) + " : String";
						if (j < maxNumArgs + 1) {
							str += ", ";
						}
					}
					str += " ];\n";
					typeDeclaration += str;
				}
				// Fixed records for the v, tab_/row and col_ prefixes; typetablerow and typecol
				// add par, and typecol also adds text.
				typeDeclaration += "Type typedb = Record [ el : String, ts : String, te : String ];\n" +
									"Type typetablerow = Record [ par : String, el : String, ts : String, te : String ];\n" +
									"Type typecol = Record [ par : String, el : String, ts : String, te : String, text : String ];\n";
				typeDeclaration += "\n";

				// Types are written before schemas because the Schema lines refer to them.
				out.write(typeDeclaration);
				out.write(schemaDeclaration);
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Declares one record type per distinct table across the whole schema history and a collection
	 * for each table of each version. Each REF relation from the DEDs and the input queries gets a
	 * collection with a type_attr_N record of matching width.
	 */
	public static void writeCodiPrelude(SchemaHistory schemaHistory,
			DEDSetHistory dedSetHistory, SQLUnionSet inputSQLUnionSet, BufferedWriter out) {
		String integrityConstraintsDec = "";		
		
		// type declaration
		// 1. collect the tables in the schemas
		Schema schemaForTypeDef = new Schema();
		// containsTable decides when two versions share a table, and such tables reuse one type.
		// Type numbers start at 0 in first-seen order.
		for (int i = 0; i < schemaHistory.size(); i++) {
			Schema schema = schemaHistory.getSchema(i);
			for (int j = 0; j < schema.size(); j++) {
				Table table = schema.getTable(j);
				if (!schemaForTypeDef.containsTable(table)) {
					schemaForTypeDef.addTable(table);
				}
			}
		}
		
		//Type declaration then...
		String typeDec = "";
		for (int i = 0; i < schemaForTypeDef.size(); i++) {
			// A table with columns id and name gives "Type type0 = Record [ id : String, name :
			// String ];".
			typeDec += "Type type" + i + " = Record [";
			Table table = (Table) schemaForTypeDef.getTable(i);
			for (int j = 0; j < table.getNumColumns(); j++) {
				typeDec += " " + table.getColumn(j) + " : String";
				if (j < table.getNumColumns() - 1) {
					typeDec += ",";
				}
			}
			typeDec += " ];\n";
		}
		typeDec += "Type relational = Record [ a0 : String, a1 : String ];\n";
		int typeIndex = -1;

		// Schema declaration
		String schemaDec = "";
		for (int i = 0; i < schemaHistory.size(); i++) {
			Schema schema = schemaHistory.getSchema(i);
			for (int j = 0; j < schema.getTables().size(); j++) {
				Table table = (Table) schema.getTables().get(j);
				// indexOf looks the table up in the deduplicated schema to find its type number.
				typeIndex = schemaForTypeDef.indexOf(table);

				// HTable schemas get a vh prefix to keep their names apart from plain versions:
				// version 2, minor 1, table T gives v2m1_T or vh2m1_T.
				if (schema.isHTableSchema) {
					schemaDec += "Schema vh" + schema.versionID;
				} else {
					schemaDec += "Schema v" + schema.versionID;
				}
				schemaDec += "m" + schema.minorVersionID + "_"
						+ table.getTableName() + " : Coll { SET of type"
						+ typeIndex + " };\n";
			}
		}
		
		typeIndex++;
		
		//REF relations.
		//Collect first the schema transformation dependencies.
		Vector<String> refRelations = new Vector<String>();
		// Collects REF names from both quantifier lists of every DED, as the translate writer
		// does, so the declared names match its target list.
		for (int i = 0; i < dedSetHistory.size(); i++) {
			DEDSet dedSet = dedSetHistory.dedSets.get(i);
			for (int j = 0; j < dedSet.size(); j++) {
				DED ded = dedSet.deds.get(j);
				for (int k = 0; k < ded.globalQuantifiers.size(); k++) {
					String relationName = ded.globalQuantifiers.get(k).relation;
					if (REFConstant.hasREFPrefix(relationName)) {
						if (!refRelations.contains(relationName)) {
							refRelations.add(relationName);
						}
					}
				}
				for (int k = 0; k < ded.thenClauses.size(); k++) {
					QuantifiedDisjunctive qd = ded.thenClauses.get(k);
					for (int k2 = 0; k2 < qd.quantifiers.size(); k2++) {
						String relationName = qd.quantifiers.get(k2).relation;
						if (REFConstant.hasREFPrefix(relationName)) {
							if (!refRelations.contains(relationName)) {
								refRelations.add(relationName);
							}
						}
					}
				}

			}
		}
		
		//Collect the REF relations of the input query as well
		Vector<String> refRelationsInQuery = REFConstant.getREFRelationNames(inputSQLUnionSet);
		for(int i=0;i<refRelationsInQuery.size();i++){
			if(!refRelations.contains(refRelationsInQuery.get(i))){
				refRelations.add(refRelationsInQuery.get(i));
			}
		}

		// getNumOfArgs gives the argument count, and one more attribute is added, so a 2-argument
		// REF relation becomes type_attr_3 with a0, a1 and a2. numAttrs keeps each width once, so
		// each type is declared a single time even when many relations share it.
		Vector<Integer> numAttrs = new Vector<Integer>();
		for (int i = 0; i < refRelations.size(); i++) {
			// The number of attributes of the REF relations.
			// It is numArg+1.
			int numArg = REFConstant.getNumOfArgs(refRelations.get(i));
			int numAttr = numArg + 1;
			if (!numAttrs.contains(new Integer(numAttr))) {
				numAttrs.add(new Integer(numAttr));
			}
			schemaDec += "Schema " + refRelations.get(i)
					+ " : Coll { SET of type_attr_" + (numArg + 1) + " };\n";
		}

		for (int i = 0; i < numAttrs.size(); i++) {
			int numAttr = ((Integer) numAttrs.get(i)).intValue();
			String oneTypeDec = "Type type_attr_" + numAttr + " = Record [ ";
			for (int j = 0; j < numAttr; j++) {
				oneTypeDec += "a" + j + " : String";
				if (j < numAttr - 1) {
					oneTypeDec += ", ";
				}
			}
			oneTypeDec += " ];\n";
			typeDec += oneTypeDec;
		}
		
		try {
			// Types first, then schemas, each block followed by a blank line.
			out.write(typeDec + "\n" + schemaDec + "\n" + integrityConstraintsDec);
		} catch (Exception e){};
	}
	
	//HTML version of the Codi prelude
	public static String writeHTMLCodiPrelude(SchemaHistory schemaHistory,
			DEDSetHistory dedSetHistory) {

		// Builds the same text as the history-based prelude, with <br> for line breaks, and
		// returns it rather than writing it. REF relations here come only from the DEDs, not from
		// any query.
		String output = "";
		
		// type declaration
		// collect the tables in the schemas
		Schema schemaForTypeDef = new Schema();
		for (int i = 0; i < schemaHistory.size(); i++) {
			Schema schema = schemaHistory.getSchema(i);
			for (int j = 0; j < schema.size(); j++) {
				Table table = schema.getTable(j);
				if (!schemaForTypeDef.containsTable(table)) {
					schemaForTypeDef.addTable(table);
				}
			}
		}

		String typeDec = "";
		for (int i = 0; i < schemaForTypeDef.size(); i++) {
			typeDec += "Type type" + i + " = Record [";
			Table table = (Table) schemaForTypeDef.getTable(i);
			for (int j = 0; j < table.getNumColumns(); j++) {
				typeDec += " " + table.getColumn(j) + " : String";
				if (j < table.getNumColumns() - 1) {
					typeDec += ",";
				}
			}
			typeDec += " ];<br>";
		}
		typeDec += "Type relational = Record [ a0 : String, a1 : String ];<br>";
		int typeIndex = -1;

		String schemaDec = "";
		for (int i = 0; i < schemaHistory.size(); i++) {
			Schema schema = schemaHistory.getSchema(i);
			for (int j = 0; j < schema.getTables().size(); j++) {
				Table table = (Table) schema.getTables().get(j);
				typeIndex = schemaForTypeDef.indexOf(table);

				if (schema.isHTableSchema) {
					schemaDec += "Schema vh" + schema.versionID;
				} else {
					schemaDec += "Schema v" + schema.versionID;
				}
				schemaDec += "m" + schema.minorVersionID + "_"
						+ table.getTableName() + " : Coll { SET of type"
						+ typeIndex + " };<br>";
			}
		}
		typeIndex++;

		// Same REF collection as the file prelude, in first-seen order without duplicates.
		Vector<String> refRelations = new Vector<String>();
		for (int i = 0; i < dedSetHistory.size(); i++) {
			DEDSet dedSet = dedSetHistory.dedSets.get(i);
			for (int j = 0; j < dedSet.size(); j++) {
				DED ded = dedSet.deds.get(j);
				for (int k = 0; k < ded.globalQuantifiers.size(); k++) {
					String relationName = ded.globalQuantifiers.get(k).relation;
					if (REFConstant.hasREFPrefix(relationName)) {
						if (!refRelations.contains(relationName)) {
							refRelations.add(relationName);
						}
					}
				}
				for (int k = 0; k < ded.thenClauses.size(); k++) {
					QuantifiedDisjunctive qd = ded.thenClauses.get(k);
					for (int k2 = 0; k2 < qd.quantifiers.size(); k2++) {
						String relationName = qd.quantifiers.get(k2).relation;
						if (REFConstant.hasREFPrefix(relationName)) {
							if (!refRelations.contains(relationName)) {
								refRelations.add(relationName);
							}
						}
					}
				}

			}
		}

		Vector<Integer> numAttrs = new Vector<Integer>();
		for (int i = 0; i < refRelations.size(); i++) {
			int numArg = REFConstant.getNumOfArgs(refRelations.get(i));
			int numAttr = numArg + 1;
			if (!numAttrs.contains(new Integer(numAttr))) {
				numAttrs.add(new Integer(numAttr));
			}
			schemaDec += "Schema " + refRelations.get(i)
					+ " : Coll { SET of type_attr_" + (numArg + 1) + " };<br>";
		}

		for (int i = 0; i < numAttrs.size(); i++) {
			int numAttr = ((Integer) numAttrs.get(i)).intValue();
			String oneTypeDec = "Type type_attr_" + numAttr + " = Record [ ";
			for (int j = 0; j < numAttr; j++) {
				oneTypeDec += "a" + j + " : String";
				if (j < numAttr - 1) {
					oneTypeDec += ", ";
				}
			}
			oneTypeDec += " ];<br>";
			typeDec += oneTypeDec;
		}

		output += typeDec + "<br>" + schemaDec + "<br>";
		
		return output;
	}

	/**
	 * Fixed prelude for XBind programs of up to ten arguments. It declares ten types, each with
	 * ten fields a0..a9, and collections v2xb1..v2xb10, where v2xbK uses typeK. It also declares
	 * root, child, tag, text and attr for v1 and v2, using type1, type2 and type3.
	 */
	private static void writeCodiPrelude(BufferedWriter out) {
		// Assume an input program of maximum 10 arguments in XBind atoms.
		int maxArg = 10;

		try {
			// Type declaration
			for (int i = 1; i <= maxArg; i++) {
				String str = "Type type" + i + " = Record [ ";
				for (int j = 1; j <= maxArg; j++) {
					str += "a" + (j - 1) + " : String";
					if (j < maxArg) {
						str += ",";
					}
				}
				str += " ];\n";
				out.write(str);
			}

			// Schema of view v2
			for (int i = 1; i <= maxArg; i++) {
				out.write("Schema v2xb" + i + ": Coll { SET of type" + i
						+ "};\n");

			}

			// Initial schema
			out.write("Schema v1root: Coll { SET of type1 };\n");
			out.write("Schema v1child: Coll { SET of type2 };\n");
			out.write("Schema v1tag: Coll { SET of type2 };\n");
			out.write("Schema v1text: Coll { SET of type2 };\n");
			out.write("Schema v1attr: Coll { SET of type3 };\n");

			out.write("Schema v2root: Coll { SET of type1 };\n");
			out.write("Schema v2child: Coll { SET of type2 };\n");
			out.write("Schema v2tag: Coll { SET of type2 };\n");
			out.write("Schema v2text: Coll { SET of type2 };\n");
			out.write("Schema v2attr: Coll { SET of type3 };\n\n");
		} catch (IOException e) {
		}

	}

	/**
	 * Compiles Q2 into Qi, which the chase and translate epilogues both read, so this must be
	 * written before them.
	 */
	private static void writeCodiEpilogueCompile(BufferedWriter out) {
		try {
			out.write("\nQuery Qi = Compile Q2;\n");
		} catch (IOException e) {
		}
	}

	/**
	 * Chases the compiled Qi into Qc and prints it.
	 */
	private static void writeCodiEpilogueChase(BufferedWriter out) {
		try {
			out.write("Query Qc = Chase Qi;\n");
			out.write("Print[Qc];\n");
		} catch (IOException e) {
		}
	}

	/**
	 * Translates Qi against the v1 root, child, tag, text and attr collections plus xb1..xb10,
	 * then prints the result as Qo.
	 */
	private static void writeCodiEpilogueTranslate(BufferedWriter out) {
		int maxArg = 10;
		try {
			String translateTarget = "";
			translateTarget += "v1root, v1child, v1tag, v1text, v1attr, ";
			for (int i = 1; i <= maxArg; i++) {
				translateTarget += "xb" + i;
				if (i < maxArg) {
					translateTarget += ", ";
				}
			}
			translateTarget = "[" + translateTarget + "]";

			out.write("Query Qo = Translate Qi against " + translateTarget
					+ ";\n");
			out.write("Print[Qo];\n");
		} catch (IOException e) {
		}
	}
}
