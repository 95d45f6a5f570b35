package edu.ucla.cs.db.prism.backend.rewrite.update;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SelectAttribute;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.exception.UnimplementedFeatureException;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.rewrite.RewriteEngineAdaptor;
import edu.ucla.cs.db.prism.backend.rewrite.RewritingCacheManager;
import edu.ucla.cs.db.prism.backend.rewrite.update.exception.UnexpectedNegationException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableNotInSchemaException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.update.Update;

/**
 * Rewrites INSERT, UPDATE and DELETE statements written against queriedSchema. Each statement is
 * first expressed as pairs of SELECT queries. The RewriteEngineAdaptor rewrites those queries, and
 * the result is turned back into statements of the same kind. Results are cached by the exact
 * statement text.
 */
public class UpdateRewriteEngine {
	
	ICSchema queriedSchema = null;
	ICSchema sourceSchema = null;
	ICMOSMOSequence mosequence = null;
	boolean isInverse;
	RewriteEngineAdaptor rea;
	RewritingCacheManager rcm;
	
	public UpdateRewriteEngine(ICSchema queriedSchema, ICSchema sourceSchema, ICMOSMOSequence sequence, boolean isInverse) {
		this.queriedSchema = queriedSchema;
		this.sourceSchema = sourceSchema;
		this.mosequence = sequence;
		this.isInverse = isInverse;
		rea = new RewriteEngineAdaptor(queriedSchema, sourceSchema, sequence, isInverse);
		rcm = new RewritingCacheManager();
	}
	
	public String rewriteUpdate(String update) throws TableNotInSchemaException, UnexpectedNegationException, UnimplementedFeatureException, ErrorRewritingException, JSQLParserException {
		
		// The lookup is keyed by the literal statement text, so a hit skips parsing and rewriting
		// entirely. Text differing only in spacing is a separate entry.
		String rewriting = rcm.lookupQuery(update);
		if(rewriting!=null) return rewriting;
		
		QueryBasedUpdateRep querypairs = update2query(update);
		
		// Both queries of every pair are rewritten in place, so query2update only ever sees
		// rewritten SQL. The pair order set by the prepare methods is kept.
		for(QueryPair qp : querypairs.querypairs) {
			qp.query1 = rea.rewrite(qp.query1);
			qp.query2 = rea.rewrite(qp.query2);
		}
		
		String updateSQLStatement = query2update(querypairs);
		
		// The cache is filled only after every step has succeeded, so a thrown exception leaves it
		// unchanged.
		rcm.addRewritingByQuery(update, updateSQLStatement);
		
		return updateSQLStatement;
	}
	
	/**
	 * Translate a QueryPairs structure into an updating statement.
	 * @param querypairs The QueryPairs structure to be translated.
	 * @return An updating statement that provides the same effect within the target schema, or null for other statement kinds.
	 * @throws UnexpectedNegationException 
	 * @throws UnimplementedFeatureException 
	 */
	private String query2update(QueryBasedUpdateRep querypairs) throws UnexpectedNegationException, UnimplementedFeatureException {
		
		if(querypairs.statement instanceof Delete) return postprocessDelete(querypairs);
		if(querypairs.statement instanceof Update) return postprocessUpdate(querypairs);
		if(querypairs.statement instanceof Insert) return postprocessInsert(querypairs);
		return null;
	}
	
	/**
	 * Translates an update on the target schema into a QueryPairs structure whose querypairs are in a
	 * predictable order, the first QueryPair being the one that explicitly records the updating operation.
	 * @param update The updating statement as SQL text.
	 * @return The QueryPairs structure, or null if the statement is not an UPDATE, INSERT or DELETE.
	 * @throws TableNotInSchemaException Fires when the table being updated is not present in the target schema.
	 * @throws UnimplementedFeatureException 
	 * @throws JSQLParserException Fires when the statement cannot be parsed.
	 */
	public QueryBasedUpdateRep update2query(String update) throws TableNotInSchemaException, UnimplementedFeatureException, JSQLParserException {
		CCJSqlParserManager pm = new CCJSqlParserManager();
		try {
			Statement statement = pm.parse(new StringReader(update));    
	        if(statement instanceof Update) return prepareUpdate((Update)statement);
	        if(statement instanceof Insert) return prepareInsert((Insert)statement);
	        if(statement instanceof Delete) return prepareDelete((Delete)statement);
		} catch (JSQLParserException e) {
			throw e;
		}
		return null;
	}
	
	/**
	 * An updating statement deleting tuples from certain table. If the table being targeted with the statement
	 * is in the target schema, a QueryPairs structure is generated otherwise an exception is thrown. The second
	 * query in the pair specifies the universe of tuples from which the condition of the updating statement 
	 * selects certain ones to delete, while the first query identifies the tuples to be deleted. Both queries
	 * select all columns of the table; only the first one carries the WHERE condition of the statement.
	 * @param statement The deleting statement being proceessed.
	 * @return A QueryPairs structure capturing the deleting statement.
	 * @throws TableNotInSchemaException Fires when the table being updated is not present in the target schema.
	 */
	private QueryBasedUpdateRep prepareDelete(Delete statement) throws TableNotInSchemaException {
		
		QueryBasedUpdateRep res = new QueryBasedUpdateRep(statement);
		Table table = statement.getTable();
		if(queriedSchema.getTable(table.getName())==null) throw new TableNotInSchemaException("Table " + table.getName() + " is not present in the target schema");			
		Vector<String> columns = queriedSchema.getTable(table.getName()).getColumns();
			
		String query1="SELECT ";
		for(String col : columns)
			query1+=table.getName()+"."+col+", ";
		// Aliasing the table by its own name lets the "T.col" references in the SELECT list and in
		// the aliased WHERE match the "FROM T T" written below.
		table.setAlias(table.getName());
		Expression p = statement.getWhere();
		if(p!=null) ExpressionAliasInjectorVisitor.aliasExpression(p, table, queriedSchema.getTable(table.getName()));	
		// Drops the trailing ", " after the last column.
		query1 = query1.substring(0, query1.length()-2);
		query1 += " FROM "+table.getName() + " "+table.getName();
		if(p!=null) query1 += " WHERE "+p.toString();
		
		String query2 = "SELECT ";
		for(String col : columns)
			query2+=table.getName()+"."+col+", ";
		query2 = query2.substring(0, query2.length()-2);
		query2 += " FROM "+table.getName() + " "+table.getName();
		
		// The third argument sets negated1, which postprocessDelete requires before it emits
		// anything. The fourth sets negated2, which must stay false or it throws.
		res.add(new QueryPair(query1, query2, true, false));		
		return res;
	}
	
	/**
	 * Process an insert statement, which is first translated into a QueryPair structure. When the inserting tuple is specified explicitly
	 * in its VALUES clause, the first query in the QueryPairs structure directly converts the tuple to be insert into a single-tuple relation by
	 * selecting all values from it. When a subquery is employed to specify the data to be inserted, the first query in the QueryPairs
	 * structure is the subquery with aliases injected. In the second query, the columns listed in the insert statement are selected.
	 * This query is in charge of connecting the inserted data to the schema. 
	 * @param statement The insert statement being processed.
	 * @return A QueryPairs structure that captures the insert statement.
	 * @throws UnimplementedFeatureException 
	 */
	private QueryBasedUpdateRep prepareInsert(Insert statement) throws UnimplementedFeatureException {
		
		QueryBasedUpdateRep res = new QueryBasedUpdateRep(statement);
		Table table = statement.getTable();
		List<Column> columns = statement.getColumns();
		ItemsList values = statement.getItemsList();
		
		String query1 = "";
		String query2 = "";
		
		if(values instanceof ExpressionList) {
			// A VALUES tuple becomes a SELECT of its expressions over the target table. For
			// example, "VALUES (1,'x')" on table T gives "SELECT 1, 'x' FROM T T".
			query1 = "SELECT";
			for(Object exp : ((ExpressionList)values).getExpressions())
				query1 += " "+exp.toString()+",";
			query1 = query1.substring(0,query1.length()-1);
			query1 += " FROM "+table.getName()+" "+table.getName();
		}
				
		if(values instanceof SubSelect) {
			SelectFromTableVisitor s = new SelectFromTableVisitor();
			((SubSelect)values).getSelectBody().accept(s);
			// Every table named in the subquery gets its column references qualified, using that
			// table's definition from queriedSchema.
			for(Table ta : s.tables) {
				SelectAliasInjectorVisitor v = new SelectAliasInjectorVisitor(ta, queriedSchema.getTable(ta.getName()));
				((SubSelect)values).getSelectBody().accept(v);
			}
			// " AS " is dropped so aliases appear in the bare "table alias" form used by the other
			// generated queries.
			query1 = ((SubSelect)values).getSelectBody().toString().replaceAll(" AS ", " ");
		}
				
		query2 = "SELECT ";
		// Only the columns listed in the INSERT are projected, so the i-th column of query2 pairs
		// with the i-th value of query1.
		if(columns!=null)
			for(Column o : columns)
				query2+=table.getName()+"."+o.getColumnName()+", ";
		else
			for(String col : queriedSchema.getTable(table.getName()).getColumns())
				query2+=table.getName()+"."+col+", ";
		query2 = query2.substring(0, query2.length()-2);
		query2 += " FROM "+table.getName() + " "+table.getName();
		
		res.querypairs.add(new QueryPair(query1, query2, false, false));
		
		return res;
	}
	
	/**
	 * Process an update statement to generate a QueryPairs structure that captures the update statement.
	 * The first query in the returned QueryPairs structure specifies the new values, which is the projection imposed by the SET clause 
	 * of the updating statement over the tuples that matches the WHERE condition.
	 * @param statement The update statement to be processed.
	 * @return A QueryPairs structure that captures the update statement.
	 * @throws UnimplementedFeatureException 
	 * @throws TableNotInSchemaException When the updated table is not in the target schema.
	 */
	private QueryBasedUpdateRep prepareUpdate(Update statement) throws UnimplementedFeatureException, TableNotInSchemaException {
		
		QueryBasedUpdateRep res = new QueryBasedUpdateRep(statement);
		Table table = statement.getTable();
		statement.getWhere();
		List<Column> updatedcolumns = statement.getColumns();
		List<Expression> expressions = statement.getExpressions();
		
		table.setAlias(table.getName());
		for(Expression p : expressions)
			ExpressionAliasInjectorVisitor.aliasExpression(p, table, queriedSchema.getTable(table.getName()));
		if(queriedSchema.getTable(table.getName())==null) throw new TableNotInSchemaException("Table " + table.getName() + " is not present in the target schema");
		Vector<String> columns = queriedSchema.getTable(table.getName()).getColumns();
		
		String query1="SELECT ";
		String query2="SELECT ";
		// For each schema column, query1 takes the SET expression if the column is assigned and
		// the unchanged column otherwise, while query2 always takes the column. For example,
		// T(a,b) with "UPDATE T SET b=b+1 WHERE a=3" gives query1 "SELECT T.a, T.b + 1 FROM T T
		// WHERE T.a = 3" and query2 "SELECT T.a, T.b FROM T T WHERE T.a = 3".
		for(String col : columns) {
			boolean processed = false;
			int i;
			for(i=0; i<updatedcolumns.size(); i++) {
				// If a column is assigned more than once, the break makes the first SET item win.
				if(updatedcolumns.get(i).getColumnName().equals(col)) {
					query1+=expressions.get(i).toString() + ", ";
					processed = true;
					break;
				}
			}
			if(processed==false) {
				query1+=table.getName()+"."+col+", ";
			}
			query2+=table.getName()+"."+col+", ";
		}
				
		table.setAlias(table.getName());
		Expression p = statement.getWhere();
		if(p!=null) ExpressionAliasInjectorVisitor.aliasExpression(p, table, queriedSchema.getTable(table.getName()));	
		query1 = query1.substring(0, query1.length()-2);
		query1 += " FROM "+table.getName() + " "+table.getName();
		if(p!=null) query1 += " WHERE "+p.toString();

		query2 = query2.substring(0, query2.length()-2);
		query2 += " FROM "+table.getName() + " "+table.getName();
		if(p!=null) query2 += " WHERE "+p.toString();
		
		// The second pair holds copies of the old-value query, both flagged true.
		// postprocessUpdate reads only the first pair.
		String query3 = new String(query2);
		String query4 = new String(query2);
		res.add(new QueryPair(query1, query2, false, false));
		res.add(new QueryPair(query3, query4, true, true));
		
		return res;
	}
	
	/**
	 * Translate a QueryPairs structure capturing an updating statement using its first pair (q1, q2):
	 * 
	 *  	UPDATE q2.from
	 * 		SET <for each attribute where q2.ai differs from q1.ai and no equality q2.ai=q1.ai holds: q2.ai=q1.ai,
	 * 		     plus the attributes joined to q2.ai by equalities>
	 * 		WHERE q1.where
	 * 		AND NOT EXISTS (negative part of q1)
	 * @param querypairs The QueryPairs structure capturing the update.
	 * @return The UPDATE statement for the data source.
	 */
	private String postprocessUpdate(QueryBasedUpdateRep querypairs) {
		
		String output = "";
		// Only the first pair is read. prepareUpdate puts the new-value query and the old-value
		// query there.
		QueryPair qp = (QueryPair) querypairs.querypairs.elementAt(0);
		SQL q1neg = SQL.extractNegative(qp.query1);
		SQL q2neg = SQL.extractNegative(qp.query2);
		SQL q1pos = SQL.extractExternalPositive(qp.query1);
		SQL q2pos = SQL.extractExternalPositive(qp.query2);		
		output+="UPDATE " + q2pos.from.toTablesOnlyString() + " SET ";
		
		for(int i=0; i<q1pos.select.selectAttributesSize(); i++) {
			// A column gets an assignment only when its rewritten projection differs between the
			// two queries. For example, q1 selecting "T.b + 1" against q2 selecting "T.b" yields
			// "T.b=T.b + 1".
			if(!q2pos.select.get(i).toViewString().equals(q1pos.select.get(i).toViewString())) {
				Term t1, t2;
				if(q1pos.select.get(i).relationAlias!=null && q1pos.select.get(i).attribute!=null) {
					t1 = new Term(q1pos.select.get(i).relationAlias, q1pos.select.get(i).attribute);
				}
				else t1 = new Term(q1pos.select.get(i).toViewString());
				if(q2pos.select.get(i).relationAlias!=null && q2pos.select.get(i).attribute!=null) {
					t2 = new Term(q2pos.select.get(i).relationAlias, q2pos.select.get(i).attribute);
				}
				else t2 = new Term(q2pos.select.get(i).toViewString());
				Predicate test = new Predicate(t2, "=", t1);
				SelectAttribute a = q2pos.select.get(i);
				Vector<Predicate> vp = q2pos.where.getPredicatesByAttribute(a);
				// No assignment is emitted when q2's WHERE already equates this attribute with the
				// new value.
				if(!vp.contains(test)) {
					output+=q2pos.select.get(i).toViewString() + "=" + q1pos.select.get(i).toViewString() + ", ";
					// Each equality joining the attribute to another qualified column is repeated
					// as an assignment, so the joined column receives the same new value. The
					// attribute may stand on either side of the predicate, hence two checks.
					if(vp!=null && vp.isEmpty()==false) {
						for(Predicate p : vp) {
							/*If the attribute is in between an atom relation for the new schema,
							 * it can be rewritten using the equalities*/
							if(a.attribute.equals(p.term2.columnName) && a.relationAlias.equals(p.term2.tableName) && p.op.equals("=") && p.term1.columnName!=null && p.term1.tableName!=null)
								output+=p.term1.tableName + "." + p.term1.columnName + "=" + q1pos.select.get(i).toViewString() + ", ";
							if(a.attribute.equals(p.term1.columnName) && a.relationAlias.equals(p.term1.tableName) && p.op.equals("=") && p.term2.columnName!=null && p.term2.tableName!=null) 
								output+=p.term2.tableName + "." + p.term2.columnName + "=" + q1pos.select.get(i).toViewString() + ", ";
						}
					}
				}
			}
		}
		// Removes the ", " after the last assignment, so the loop above is expected to have added
		// at least one.
		output = output.substring(0, output.length()-2);
		// Rows are chosen by q1's WHERE, and rows matched by q1's negative part are excluded
		// through NOT EXISTS.
		output += " WHERE "+q1pos.where.toString();
		if(q1neg!=null)
			output += " AND NOT EXISTS ("+q1neg.toViewString(null)+")";
		output += ";";
		return output;
	}
	
	/**
	 * Translate a QueryBasedUpdateRep structure capturing an INSERT statement back to insert statements directly executable in the
	 * data source, one per relation alias in querypairs[0].query2.from:
	 * 
	 *    1. When the insert statement has a VALUES clause, the constants from querypairs[0].query1 are associated with the
	 *       tables they are projected into:
	 *       
	 *               INSERT INTO <table> (<columns>) VALUES (<values from querypairs[0].query1>);
	 *    2. Otherwise the values are selected from querypairs[0].query1:
	 *    
	 *               INSERT INTO <table> (<columns>) SELECT <values> <querypairs[0].query1.from> WHERE <querypairs[0].query1.where>;
	 *               
	 *    Equalities in querypairs[0].query2.where propagate a value to the joined table as well.
	 * @param querypairs The QueryPairs structure capturing the insert.
	 * @return The insert statements for the data source, separated by newlines.
	 * @throws UnimplementedFeatureException
	 */
	private String postprocessInsert(QueryBasedUpdateRep querypairs) throws UnimplementedFeatureException {
		
		// Both branches build one INSERT per relation alias. They differ only on the value side:
		// constants in the VALUES form, versus column names or constants followed by q1's FROM and
		// WHERE in the SELECT form.
		if(((Insert)querypairs.statement).getItemsList() instanceof ExpressionList) {
			QueryPair onlypair = querypairs.querypairs.firstElement();
			SQL q1 = SQL.parseSQLString(onlypair.query1);
			SQL q2 = SQL.parseSQLString(onlypair.query2);
	
			String output = "";
			HashMap hmcolumn = new HashMap();
			HashMap hmvalue = new HashMap();
			
			// Each alias of the rewritten query2 gets its own statement prefix. Duplicate aliases
			// keep the first prefix.
			for(String alias : q2.from.getRelationAliases()) {
				if(!hmcolumn.containsKey(alias)) hmcolumn.put(alias, "INSERT INTO " + q2.from.getRelation(alias) + " " + "(");
				if(!hmvalue.containsKey(alias)) hmvalue.put(alias, " VALUES (");
			}
			
			for(int i=0; i<q2.select.selectAttributesSize(); i++) {
	
				SelectAttribute value = q1.select.get(i);
				SelectAttribute attribute = q2.select.get(i);
				
				//We collect the alias for the table where the insertion value will be projected into
				//by using the equalities recorded in querypairs[0].query2
				String alias2 = null;
				// An equality linking this attribute to another relation's column sends the same
				// column name and value to that relation's statement too. If several equalities
				// match, the last one wins.
				Vector<Predicate> vp = q2.where.getPredicatesByAttribute(attribute);
				if(vp!=null && vp.isEmpty()==false) {
					for(Predicate p : vp) {
						/*If the attribute is in between an atom relation for the new schema,
						 * it can be rewritten using the equalities*/
						if(attribute.attribute.equals(p.term2.columnName) && attribute.relationAlias.equals(p.term2.tableName) && p.op.equals("=") && p.term1.columnName!=null && p.term1.tableName!=null)
							alias2 = p.term1.tableName;
						if(attribute.attribute.equals(p.term1.columnName) && attribute.relationAlias.equals(p.term1.tableName) && p.op.equals("=") && p.term2.columnName!=null && p.term2.tableName!=null) 
							alias2 = p.term2.tableName;
					}
				}
				String alias = q2.select.get(i).relationAlias;
				// Every item ends with a comma, which is replaced by a closing parenthesis when
				// the output is assembled.
				hmcolumn.put(alias, hmcolumn.get(alias)+attribute.attribute+",");
				hmvalue.put(alias, hmvalue.get(alias)+value.getSingleQuoteConstant()+",");
				if(alias2!=null) {
					hmcolumn.put(alias2, hmcolumn.get(alias2)+attribute.attribute+",");
					hmvalue.put(alias2, hmvalue.get(alias2)+value.getSingleQuoteConstant()+",");
				}
			}
			
			// HashMap iteration order is unspecified, so the order of the emitted INSERT
			// statements is unspecified as well.
			for(Object o : hmcolumn.keySet()) {
				output+=(String)hmcolumn.get(o);
				// Swaps the final comma for ")". For example, "INSERT INTO R (a,b," becomes
				// "INSERT INTO R (a,b)".
				output = output.subSequence(0, output.length()-1)+")";
				output+=(String)hmvalue.get(o);
				output = output.subSequence(0, output.length()-1)+");"+"\n";
			}
			
			return output;
		}
		
		else {
			QueryPair onlypair = querypairs.querypairs.firstElement();
			SQL q1 = SQL.parseSQLString(onlypair.query1);
			SQL q2 = SQL.parseSQLString(onlypair.query2);
	
			String output = "";
			HashMap hmcolumn = new HashMap();
			HashMap hmvalue = new HashMap();
			
			for(String alias : q2.from.getRelationAliases()) {
				if(!hmcolumn.containsKey(alias)) hmcolumn.put(alias, "INSERT INTO " + q2.from.getRelation(alias) + " " + "(");
				if(!hmvalue.containsKey(alias)) hmvalue.put(alias, " SELECT ");
			}
			
			for(int i=0; i<q2.select.selectAttributesSize(); i++) {
	
				SelectAttribute value = q1.select.get(i);
				SelectAttribute attribute = q2.select.get(i);
				
				//We collect the alias for the table where the insertion value will be projected into
				//by using the equalities recorded in querypairs[0].query2
				String alias2 = null;
				Vector<Predicate> vp = q2.where.getPredicatesByAttribute(attribute);
				if(vp!=null && vp.isEmpty()==false) {
					for(Predicate p : vp) {
						/*If the attribute is in between an atom relation for the new schema,
						 * it can be rewritten using the equalities*/
						if(attribute.attribute.equals(p.term2.columnName) && attribute.relationAlias.equals(p.term2.tableName) && p.op.equals("=") && p.term1.columnName!=null && p.term1.tableName!=null)
							alias2 = p.term1.tableName;
						if(attribute.attribute.equals(p.term1.columnName) && attribute.relationAlias.equals(p.term1.tableName) && p.op.equals("=") && p.term2.columnName!=null && p.term2.tableName!=null) 
							alias2 = p.term2.tableName;
					}
				}
				String alias = q2.select.get(i).relationAlias;
				hmcolumn.put(alias, hmcolumn.get(alias)+attribute.attribute+",");
				// A projected column is copied by name; otherwise the value is written as a quoted
				// constant.
				if(value.attribute!=null) hmvalue.put(alias, hmvalue.get(alias)+value.attribute+",");
				else hmvalue.put(alias, hmvalue.get(alias)+value.getSingleQuoteConstant()+",");
				if(alias2!=null) {
					hmcolumn.put(alias2, hmcolumn.get(alias2)+attribute.attribute+",");
					if(value.attribute!=null) hmvalue.put(alias2, hmvalue.get(alias2)+value.attribute+",");
					else hmvalue.put(alias2, hmvalue.get(alias2)+value.getSingleQuoteConstant()+",");
				}
			}
			
			for(Object o : hmcolumn.keySet()) {
				output+=(String)hmcolumn.get(o);
				output = output.subSequence(0, output.length()-1)+")";
				output+=(String)hmvalue.get(o);
				// Every emitted statement repeats q1's FROM and WHERE, so each relation is filled
				// from the same source rows.
				output = output.subSequence(0, output.length()-1)+" "+q1.from+" WHERE "+q1.where+";"+"\n";
			}
			
			return output;
		}
	}
	

	/**
	 * Translates a QueryBasedUpdateRep structure capturing a DELETE statement into a normal DELETE statement built from
	 * querypairs[0].query1, whose first query must be negated:
	 *   1. With a single relation: DELETE query1.from WHERE query1.where
	 *   2. With several relations: DELETE <aliases> FROM <tables> WHERE query1.where
	 *   The negative part of query1, if any, is appended as AND NOT EXISTS (...).
	 * 
	 * @param querypairs The QueryPairs structure capturing the delete.
	 * @return The DELETE statement, or an empty string if the first query is not negated.
	 * @throws UnexpectedNegationException When the second query is negated.
	 * @throws UnimplementedFeatureException
	 */
	private String postprocessDelete(QueryBasedUpdateRep querypairs) throws UnexpectedNegationException, UnimplementedFeatureException {
		
		QueryPair onlypair = querypairs.querypairs.firstElement();
		String out = "";
		// The second query must never be negated. The first one must be, or an empty string is
		// returned.
		if(onlypair.negated2)
			throw new UnexpectedNegationException("The second query of a QueryPair shouldn't be negated");
		
		if(onlypair.negated1) {
			//First we get the query to extract all negation for query one, which are applied jointly as the negative part of 
			//the modified DELETE statement.
			SQL neg = SQL.extractNegative(onlypair.query1);
			SQL sql = SQL.extractExternalPositive(onlypair.query1);			
			// With one relation, the FROM text follows DELETE directly. With several, the aliases
			// come first, then FROM with the table list.
			if(sql.from.relationDeclarationsSize()==1) out = "DELETE " + sql.from.toString() + " WHERE " + sql.where;
			else out = "DELETE " + sql.from.toAliasString() + " FROM " + sql.from.toTablesOnlyString() + " WHERE " + sql.where;
			// The closing semicolon is added only together with the NOT EXISTS part.
			if(neg!=null)
				out+=" AND NOT EXISTS (" + neg.toViewString(null) + ");";
		}
		
		return out;
	}
	
	private String removequotes(String string) {
		if(string.charAt(0)=='"' && string.charAt(string.length()-1)=='"')
			return string.substring(1, string.length()-1);
		else return string;
	}
	
	public void printStatus() {
		System.out.println(rea.toString());
	}
}
