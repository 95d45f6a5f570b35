package edu.ucla.cs.db.prism.backend.rewrite;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.SQL.SelectAttribute;
import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.exception.RewritingOptimizationException;
import edu.ucla.cs.db.prism.backend.marsManage.MarsRunManage;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;

import java.util.Vector;

/**
 * This class implements the rewrite engine with the primary strategy, i.e.:
 * 1. DEDs are organized and segmented into dedHistory
 * 2. Each SQL query goes through 2 passes:
 *    1st pass: gather query footprint
 *    2nd pass: 
 *      for each DED segment used: extract target relational elements
 *      call MarsRunManage with each source-target version's schema and associated footprint
 */
public class PrimRewriteEngine 
{
	// used to check for correctness when user enters a query
	// if the user input query is not correct based on the target version tag
	// then we should notify the user of the mistake.
	final boolean checkInputQueryCorrectness = true;
	
	// this class will work with these 2 data structures to produce
	// an SQL
	private SchemaHistory schemaHistory;
	private DEDSetHistory dedSetHistory;
	
	public PrimRewriteEngine()
	{
		
	}
	
	public PrimRewriteEngine(SchemaHistory schemaHistory, DEDSetHistory dedSetHistory)
	{
		this.schemaHistory = schemaHistory;
		this.dedSetHistory = dedSetHistory;
	}
	
	/**
	 * Rewrites a query set written against the target version so it reads the source version's
	 * tables. It walks from the target version back toward the source, one DED set per step,
	 * collecting a minimal DED set and a schema subset per step, then runs MARS once over all of
	 * them. Returns null if the query does not fit the target schema.
	 */
	public SQLUnionSet rewrite(SQLUnionSet inputSQLUnionSet, int sourceVersion, int sourceMinorVersion, 
			int targetVersion, int targetMinorVersion) throws ErrorRewritingException
	{
		// check that the inputSQLUnion's tables are correct, just in case the user has enter the wrong
		// thing.
		boolean correctQuery =  checkInputQueryFootprintCorrectnessAgainstTargetVersionSchema(inputSQLUnionSet,
					schemaHistory.getSchemaByVersion(targetVersion, targetMinorVersion));
		// An ill-posed query is reported by returning null, not by throwing, so callers must check
		// for null.
		if(!correctQuery)
		{
			System.err.println("the input query is ill-posed against the target schema " +
					"version: " + targetVersion + ":" + targetMinorVersion);
			return null;
		}
		
		// version the inputSQLUnion set
		inputSQLUnionSet.versionTag(targetVersion, targetMinorVersion);
		
		// FIRST PASS: gather query's table footprint
		Vector<String> queryFootprint = getTables(inputSQLUnionSet);

		// SECOND PASS:
		// as long as target isn't equivalent to source
		// 	 1) GET: the best possible source and target version pair from dedSetHistory
		//       use: dedSetHistory.get(source, target)
		//   2) MERGE: for each source-target version pair:
		//       2a) MAKE: tempDEDSet by extracting DEDs from dedSetHistory's target version 
		//           (= minimal part of the DED in the DED Set using query footprint). 
		//       2b) MAKE: and ADD tempSchema (for source version and for target version) to the 
		//           query's footprint union
		//       		using this.getSchemaForTables(schemaHistory, version, tables) 
		//       2c) MAKE: tempTargetVersion same as tempSourceVersion
		//       2c) BUILD: new queryFootprint using footprint only with respect to target 
		//           version THIS NEED TO LOOK AT TEMPDEDSET
		int sourceVersionFull[] = {sourceVersion, sourceMinorVersion};
		// Placeholder only; the first loop iteration overwrites it.
		int tempSourceVersion[] = {-1,-1};
		int tempTargetVersion[] = {targetVersion, targetMinorVersion};
		Vector<String> tempTargetVersionFootprint = queryFootprint;
		DEDSet tempDEDSet = null;
		DEDSet minTempDEDSet = null;
		DEDSetHistory minDEDSetHistory = new DEDSetHistory();
		Schema tempSchema = null;
		SchemaHistory queryFootprintSchemaHistory = new SchemaHistory();
		
		// Each iteration handles one DED set and moves tempTargetVersion to that set's source. The
		// loop ends only when the chosen source equals sourceVersionFull.
		while(true)
		{
			// GET: the best possible source and target version pair
			// format of a source or target version is: tempSourceVersion[0] = major version
			// tempSourceVersion[1] = minor version
			tempSourceVersion = getBestTempSourceVersion(dedSetHistory, sourceVersionFull,
															  tempTargetVersion);
			// Null means tempTargetVersion already equals the source. Falling back to the source
			// makes this iteration the last one.
			if(tempSourceVersion == null)
			{
				System.err.println("ERROR PrimRewriteEngine.getBestTempSourceVersion: tempSourceVersion was null");
				tempSourceVersion = sourceVersionFull;
			}
			
			// for each source-target version pair:
			tempDEDSet = dedSetHistory.get(tempSourceVersion, tempTargetVersion);
			if(tempDEDSet == null)
			{
				throw new ErrorRewritingException("NO DED IN THE dedSetHistory for versions:" + tempSourceVersion[0] + "." + tempSourceVersion[1] + " to " + 
						tempTargetVersion[0] + "." + tempTargetVersion[1]);
			}
			
			// MAKE tempDEDSet
			minTempDEDSet = extractDEDsUsingTargetFootprint(tempDEDSet, tempTargetVersionFootprint);
			
			// the queryFootprint is used to run MARS
			// and the dedHistory was already built before this
			// so I need to:
			// 1. update the queryFootprint by adding each dedHistory that needs to be chased
			//    for each tempDEDSet
			// 2. update the queryDEDHistory by adding each minTempSourceVersion,
			//    minTempTargetVersion, minTempdedSet
			minDEDSetHistory.add(minTempDEDSet);
			// Adds the target-side schema of this step, restricted to the tables the query still
			// touches.
			tempSchema = getSchemaForTables(schemaHistory, 
					tempTargetVersion, 
					tempTargetVersionFootprint);
			queryFootprintSchemaHistory.addSchema(tempSchema);
			
			// MAKE tempTargetVersionFootPrint with respect to source version
			tempTargetVersionFootprint = getSourceFootprint(minTempDEDSet);
			
			// break IF we are at sourceVersion
			if(compareVersions(tempSourceVersion, sourceVersionFull) == 0)
			{
				// ADD source schema to the footprint
				tempSchema = getSchemaForTables(schemaHistory, sourceVersionFull, tempTargetVersionFootprint);
				// Only the last step also adds the source schema. The history then holds one
				// target-side schema per step plus the source schema.
				queryFootprintSchemaHistory.addSchema(tempSchema);
				break;
			}
			// This step's source becomes the next step's target, so the chain of DED sets is
			// walked hop by hop.
			tempTargetVersion = tempSourceVersion;
		}
		
		// THIRD PASS:
		//  run MARS with the queryFootprint, the query, and the dedHistory
		//  and the best and only schemaHistory
		//  NOW RUN MARS
		SQLUnionSet rewrittenSQLUnionSet = null;
		// MARS gets the caller's full source and target versions, not the per-step ones.
		rewrittenSQLUnionSet =  MarsRunManage.marsRunManage(inputSQLUnionSet, queryFootprintSchemaHistory,
		        minDEDSetHistory, sourceVersion, sourceMinorVersion, targetVersion, targetMinorVersion,
				null, false);
		
		// unversion the returned SQL
		if(rewrittenSQLUnionSet != null)
			rewrittenSQLUnionSet.versionUntag();
		return rewrittenSQLUnionSet;
	}
	
	public SQLUnion rewrite(SQLUnion inputSQLUnion, int sourceVersion, int sourceMinorVersion, 
			int targetVersion, int targetMinorVersion) throws ErrorRewritingException
	{
		// An unnamed query gets the default name "q1" before it is wrapped.
		if(inputSQLUnion.name == null)
			inputSQLUnion.name = "q1";
		SQLUnionSet inputSQLUnionSet = new SQLUnionSet();
		inputSQLUnionSet.sqlUnions.add(inputSQLUnion);
		SQLUnionSet rewrittenSQLUnionSet = rewrite(inputSQLUnionSet, sourceVersion, sourceMinorVersion,
								 			 targetVersion, targetMinorVersion);	
		if(rewrittenSQLUnionSet == null)
			return null;
		// Only the first union of the result is returned. An empty result becomes null, the same
		// as a rejected query.
		if(rewrittenSQLUnionSet.sqlUnions.isEmpty())
			return null;
		return rewrittenSQLUnionSet.sqlUnions.get(0);
	}
	
	public SQLUnion rewrite(SQL inputSQL, int sourceVersion, int sourceMinorVersion, 
			int targetVersion, int targetMinorVersion) throws ErrorRewritingException
	{
		SQLUnion inputSQLUnion = new SQLUnion();
		inputSQLUnion.sqls.add(inputSQL);
		return rewrite(inputSQLUnion, sourceVersion, sourceMinorVersion,
				 	   targetVersion, targetMinorVersion);
	}
	
	/**
	 * Within one union, names are de-duplicated. Across several unions the lists are simply
	 * concatenated, so a table shared by two unions appears twice.
	 */
	private Vector<String> getTables(SQLUnionSet sqlUnionSet)
	{
		if(sqlUnionSet.sqlUnions.size() == 1)
			return getTables(sqlUnionSet.sqlUnions.get(0));
		Vector<String> tables = new Vector<String>();
		for(int i = 0; i < sqlUnionSet.sqlUnions.size(); i++)
			tables.addAll(getTables(sqlUnionSet.sqlUnions.get(i)));
		return tables;
	}
	
	private Vector<String> getTables(SQLUnion sqlUnion)
	{
		Vector<String> tables = new Vector<String>();
		for(int i = 0; i < sqlUnion.sqls.size(); i++)
		{
			SQL sql = sqlUnion.sqls.get(i);
			for(int j = 0; j < sql.from.relationDeclarationsSize(); j++)
			{
				RelationDeclaration rd = sql.from.relationDeclarations.get(j);
				if(!tables.contains(rd.relation))
					tables.add(rd.relation);
			}
		}
		return tables;
	}
	
	/**
	 * Keeps each DED that mentions a footprint table on the DED set's target-version side. That
	 * side is targetRelations when chaseDEDFlag is set and sourceRelations otherwise. The version
	 * numbers are copied so getSourceFootprint can build source prefixes.
	 */
	private DEDSet extractDEDsUsingTargetFootprint(DEDSet dedSet, Vector<String> tempTargetVersionFootprint)
	{
		DEDSet minDEDSet = new DEDSet();
		minDEDSet.sourceVersion = dedSet.sourceVersion;
		minDEDSet.minorSourceVersion = dedSet.minorSourceVersion;
		minDEDSet.targetVersion = dedSet.targetVersion;
		minDEDSet.minorTargetVersion = dedSet.minorTargetVersion;
		
		// loop through tables in dedSet and look for the right table
		// based on the version # of the schema in the schemaHistory
		String versionPrefix = null;
		for(int i = 0; i < dedSet.size(); i++)
		{
			DED ded = dedSet.get(i);
			Vector<String> testTables = null;
			versionPrefix = "v" + dedSet.targetVersion + "m" + dedSet.minorTargetVersion + "_";
			if(ded.chaseDEDFlag)
			{
				testTables = ded.targetRelations;
			}
			else
			{
				testTables = ded.sourceRelations;
			}
			
			for(int j = 0; j < testTables.size(); j++)
			{
				if(tempTargetVersionFootprint.contains(versionPrefix + testTables.get(j)))
				{
					minDEDSet.add(ded);
					// Stop at the first match so a DED is added only once.
					break;
				}
			}
		}
		return minDEDSet;
	}
	
	/**
	 * Reads the opposite side from extractDEDsUsingTargetFootprint, prefixes it with the set's
	 * source version, and drops duplicates.
	 */
	private Vector<String> getSourceFootprint(DEDSet dedSet)
	{
		Vector<String> sourceTables = new Vector<String>();
		for(int i = 0; i < dedSet.size(); i++)
		{
			DED ded = dedSet.get(i);
			Vector<String> tempSourceTables = null;
			String versionPrefix = "v" + dedSet.sourceVersion + "m" + dedSet.minorSourceVersion + "_";
			if(ded.chaseDEDFlag)
			{
				tempSourceTables = ded.sourceRelations;
			}
			else
			{
				tempSourceTables = ded.targetRelations;
			}
			
			for(int j = 0; j < tempSourceTables.size(); j++)
			{
				if(!sourceTables.contains(versionPrefix + tempSourceTables.get(j)))
				{
					sourceTables.add(versionPrefix + tempSourceTables.get(j));
				}
			}
		}
		return sourceTables;
	}
	
	/**
	 * Copies the version IDs and looks up each table after cutting everything up to the first
	 * underscore. For example, "v2m0_emp_dept" becomes "emp_dept", and a name with no underscore
	 * is kept whole.
	 */
	private Schema getSchemaForTables(SchemaHistory schemaHistory, int[] version, Vector<String> tables)
	{
		// get schema for version
		Schema schema = schemaHistory.getSchemaByVersion(version);

		// build a new schema with the appropriate table names
		// and the columns
		Schema schemaSubset = new Schema();
		schemaSubset.versionID = schema.versionID;
		schemaSubset.minorVersionID = schema.minorVersionID;
		for(int i = 0; i < tables.size(); i++)
		{
			// grab table name without version prefix
			int index = tables.get(i).indexOf("_");
			String tableNameWithoutVersionPrefix = tables.get(i).substring(index + 1);
		
			schemaSubset.addTable(schema.getTable(tableNameWithoutVersionPrefix));
		}
		return schemaSubset;
	}
	
	// this function is very important as it decides which DED set
	// to work from given
	// 1) the user set source version
	// 2) the user set target version
	// 3) the list of available DED sets
	// 4) looks for the DED set which has targetVersion == targetVersion
	//    and whose source version lies between sourceVersion and targetVersion,
	//    as close to sourceVersion as possible
	public static int[] getBestTempSourceVersion(DEDSetHistory dedSetHistory, 
												 int[] sourceVersion, 
												 int[] targetVersion) throws RewritingOptimizationException
	{
		// bestSourceVersion starts at the target, so if no DED set qualifies the target itself is
		// returned.
		int[] sourceVersionFull = sourceVersion;
		int[] bestSourceVersion = targetVersion;
		boolean targetGreaterThanSource = false;
		
		int test = compareVersions(targetVersion, sourceVersionFull);
		// Null is returned only when source and target are the same version.
		if(test == 0)
			return null;
		if(test > 0)
			targetGreaterThanSource =true;
		
		// FORWARD (upgrading from source to target version)
		if(targetGreaterThanSource)
		{
			// iterate backwards = on the fly latest dedSets
			for(int i = dedSetHistory.size() - 1; i >= 0; i--)
			{
				// grab setnumber from dedSetHistory
				// extract temporary source and target version
				DEDSet dedSet = dedSetHistory.get(i);
				// Forward case: picks the smallest source version that is at least sourceVersion
				// and below the target. For example, with source 1.0, target 3.0 and sets 2.0→3.0
				// and 1.0→3.0, it picks 1.0. Among equal sources, the one found first from the end
				// of the history is kept.
				int[] tempTargetVersion = {dedSet.targetVersion, dedSet.minorTargetVersion};
				int[] tempSourceVersion = {dedSet.sourceVersion, dedSet.minorSourceVersion};
				
				// only dedSets whose targetVersion equals targetVersion matter
				if(compareVersions(tempTargetVersion, targetVersion) == 0)
				{
					// smallest possible source version seen so far
					if(compareVersions(tempSourceVersion, bestSourceVersion) < 0)
					{
						// and the tempSourceVersion is >= the sourceVersion
						if(compareVersions(sourceVersionFull, tempSourceVersion) <= 0)
							bestSourceVersion = tempSourceVersion;
					}
				}
			}
			return bestSourceVersion;	// could be = targetVersion, which means: no work to be done
		}
		
		// BACKWARD (downgrading from source to target version)
		// iterate forwards
		for(int i = 0; i < dedSetHistory.size(); i++)
		{
			// grab setnumber from dedSetHistory
			// extract temporary source and target version
			DEDSet dedSet = dedSetHistory.get(i);
			int[] tempTargetVersion = {dedSet.targetVersion, dedSet.minorTargetVersion};
			int[] tempSourceVersion = {dedSet.sourceVersion, dedSet.minorSourceVersion};
			
			// only dedSets whose targetVersion equals targetVersion matter
			if(compareVersions(tempTargetVersion, targetVersion) == 0)
			{
				// Backward case mirrors the forward one: the largest source that is at most
				// sourceVersion and above the target. Among equal sources, the earliest in the
				// history is kept.
				if(compareVersions(tempSourceVersion, bestSourceVersion) > 0)
				{
					// and the tempSourceVersion is <= the sourceVersion
					if(compareVersions(sourceVersionFull, tempSourceVersion) >= 0)
						bestSourceVersion = tempSourceVersion;
				}
			}
		}
		return bestSourceVersion;
	}
	
	// assumes version is properly set up
	// versionID1 and versionID2 are in format of int[schemaVersion, schemaMinorVersion];
	public static int compareVersions(int[] versionID1, int[] versionID2)
	{
		// version 1 is larger
		if(versionID1[0] > versionID2[0])
		{
			// Compares by major version first, then minor, and returns only -1, 0 or 1. For
			// example, {2,5} against {3,0} gives -1. Both arrays need at least two elements.
			return 1;
		}
		// IF they're equal
		else if(versionID1[0] == versionID2[0])
		{
			if(versionID1[1] > versionID2[1])
			{
				return 1;
			}
			else if(versionID1[1] == versionID2[1])
			{
				return 0;
			}
		}
		return -1;
	}
	
	public static int compareVersions(int versionID1, int minorVersionID1,
			int versionID2, int minorVersionID2)
	{
		int[] versionIDArray1 = {versionID1, minorVersionID1};
		int[] versionIDArray2 = {versionID2, minorVersionID2};
		return compareVersions(versionIDArray1, versionIDArray2);
	}
	
	/**
	 * Every SQL of every union must pass. An empty set passes.
	 */
	private boolean checkInputQueryFootprintCorrectnessAgainstTargetVersionSchema(
			   SQLUnionSet sqlUnionSet, Schema schema)
	{
		for(int i = 0; i < sqlUnionSet.sqlUnions.size(); i++)
		{
			if(!checkInputQueryFootprintCorrectnessAgainstTargetVersionSchema(sqlUnionSet.sqlUnions.get(i), 
																			  schema))
				return false;
		}
		return true;
	}
	
	private boolean checkInputQueryFootprintCorrectnessAgainstTargetVersionSchema(
					   SQLUnion sqlUnion, Schema schema)
	{
		for(int i = 0; i < sqlUnion.sqls.size(); i++)
		{
			if(!checkInputQueryFootprintCorrectnessAgainstTargetVersionSchema(sqlUnion.sqls.get(i), 
																			  schema))
				return false;
		}	
		return true;
	}
	
	/**
	 * Builds a schema from the FROM relation names and the columns the query names, then tests
	 * that the target schema contains it.
	 */
	private boolean checkInputQueryFootprintCorrectnessAgainstTargetVersionSchema(
					   SQL sql, Schema schema)
	{
		// create a schema having only the names and the aliases of the tables/columns in the 
		// inputSQL
		Schema footprint = new Schema();
		
		// update the footPrint using the FROM
		for(int i = 0; i < sql.from.relationDeclarationsSize(); i++)
		{
			RelationDeclaration rd = sql.from.relationDeclarations.get(i);
			if(!footprint.containsTable(rd.relation))
				footprint.addTable(new Table(rd.relation));
		}
		
		// update the footPrint using the WHERE
		for(int i = 0; (sql.where.conjunctives.size() > 0) && (i < sql.where.conjunctives.get(0).size()); i++)
		{
			// Only the first conjunctive group is read. The size guard lets a query with no WHERE
			// predicates skip this loop.
			Predicate p = sql.where.conjunctives.get(0).get(i);
			if(p.term1.isRATerm())
			{
				// Aliases are resolved through FROM, so the table is one already added to the
				// footprint by the FROM loop above.
				String relation = sql.from.getRelation(p.term1.tableName);
				Table table = footprint.getTable(relation);
				if(!table.hasColumn(p.term1.columnName))
					table.addColumn(p.term1.columnName);
			}
			if(p.term2.isRATerm())
			{
				String relation = sql.from.getRelation(p.term2.tableName);
				Table table = footprint.getTable(relation);
				if(!table.hasColumn(p.term2.columnName))
					table.addColumn(p.term2.columnName);
			}
		}
		
		// update the footPrint using SELECT
		for(int i = 0; i < sql.select.selectAttributesSize(); i++)
		{
			SelectAttribute sa = sql.select.selectAttributes.get(i);
			// Select attributes missing a column or an alias are skipped and so are not checked.
			if(sa.attribute == null || sa.relationAlias == null)
				continue;
			String relation = sql.from.getRelation(sa.relationAlias);
			Table table = footprint.getTable(relation);
			if(!table.hasColumn(sa.attribute))
				table.addColumn(sa.attribute);
		}
		
		// footPrint is the schema within the inputSQLUnion
		// and it can be either a subset or not of the target version's schema
		// so look through inputQueryFootPrint schema and find its equivalent counterpart
		// from the target version's schema
		return schema.containsSchema(footprint);
	}
}
