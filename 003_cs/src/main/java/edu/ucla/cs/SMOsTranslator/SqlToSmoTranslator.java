package edu.ucla.cs.SMOsTranslator;

import edu.ucla.cs.Exceptions.UndefinedApplicationParameterException;
import edu.ucla.cs.SMOsTranslator.Pattern.Exceptions.UnrecognizedPatternException;
import edu.ucla.cs.SMOsTranslator.Pattern.Pattern;
import edu.ucla.cs.SMOsTranslator.Pattern.PatternFactory;
import edu.ucla.cs.SMOsTranslator.Pattern.StatementLabelGenerator;
import edu.ucla.cs.SMOsTranslator.Pattern.visitor.TablesForStatementVisitor;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.exception.MergingDifferentTablesException;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.PrismSchemaLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.statement.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SqlToSmoTranslator {


	private TableDependenciesGraph tableDependenciesGraph=null;
	private ArrayList<String> translatedStmts = null;
	private ArrayList<Statement> stmts=null;
	private ArrayList<TablesPerStatement> tablesPerStatement;
	private static Logger logger=Logger.getLogger(SqlToSmoTranslator.class);

	/**
	 * SqlToSmoTranslator main: loads the application parameters and translates the evolution step.
	 * @param args
	 * @throws UnrecognizedPatternException 
	 */
		public static void main(String[] args) throws UnrecognizedPatternException{
			
			try {
				ApplicationParameters.loadApplicationParameters(args);
			} catch (UndefinedApplicationParameterException e) {
				logger.error(e);
				System.exit(-1);
			}
			SqlToSmoTranslator translator=new SqlToSmoTranslator();
			translator.translateEvolutionStep();
		}
		
	/**
	 * This method actually checks if the schema evolution can be mapped into
	 * a pattern or can be translated into a stand-alone SMO. In this method
	 * the dependency graph is built joining tables involved in a statement 
	 * and are farther split into connected components,that is each
	 * subgraph is a set of tables that are related to each other by at least
	 * a statement.After that for each subgraph with more than one table it
	 * looks for a matching pattern, in other case it
	 * translates every statement separately using the Translator factory.
	 */
	public void translateEvolutionStep(){
		
		 // This local shadows the stmts field, which stays untouched.
		 ArrayList<Statement> stmts=null;
		 StatementTranslator trans=null;
		 boolean multiTablesTranslation=false, patternMatch=false;
		 Schema schema=null;
		 ArrayList<String> smos=null;
		 Pattern pattern=null;
		 
		 logger.setLevel(Level.DEBUG);
		
		logger.info("Loading the schema......");
		schema=PrismSchemaLoader.loadSchemaFromDB(true, ApplicationParameters.getDbbasename());
		logger.info("Schema loaded......");
		stmts=EvolutionFileReader.parseStatements(ApplicationParameters.getEvolutionFile());
		logger.info("All the statement have been correctly parsed");
		// Each component is a set of table names linked through shared statements. A statement
		// whose visitor finds no table adds no vertex, so it falls in no component and is never
		// translated.
		List<Set<String>> connectedComponents=createTablesDependenciesGraph(stmts).connectedComponents();
		logger.info("dependencies graph created");
		
		
		/**
		 * Connected component found.
		 * For each connected component the algorithm looks for the corresponding SQL.
		 * After that it checks wheter the set of statements matches with one of the pattern
		 * provided by the system (see Pattern.PatternFactory) or if every statement composing
		 * the connected component can be translated into a stand-alone SMO.
		 */
		for (Set<String> component : connectedComponents) {
			logger.info("Analyzing connected component: " + component);
			 // multiTablesTranslation is reset at the end of every iteration, so it only describes
			 // the current component.
			 if(component.size() >1)
				multiTablesTranslation=true;
				
			 ArrayList<Statement> statementsByTable=new ArrayList<>();
			 smos=new ArrayList<>();
			 for(String connectedTable: component){
					// getStatementsByTable marks each statement as translated, so a statement
					// touching several tables of the component is collected only once.
					statementsByTable.addAll(getStatementsByTable(connectedTable, getTablesPerStatement(), stmts));
					logger.debug("All the statement for table "+ connectedTable+" retrieved.");
				}
			 // This restores file order by placing each statement at its index in stmts. For
			 // example, statements found in the order 3, 0 come out as 0, 3. indexOf finds the
			 // first equal element, so two equal statements would land in the same slot.
			 Statement[] orderedStmts= new Statement[stmts.size()];
			 
			 for(Statement stmt : statementsByTable)
				 orderedStmts[stmts.indexOf(stmt)] =stmt; 
			 
			 statementsByTable.clear();
			 for(Statement stmt :orderedStmts )
				 if(stmt!=null)
					 statementsByTable.add(stmt);
			 logger.info("Statements reordered");
			 /**
			  * This flag is true when the connected component contains more than one table.
			  */
				if(!multiTablesTranslation){					
					for(Statement stmt : statementsByTable)
						try {
							try {
								trans=StatementTranslatorDispatcher.getStatementTranslator(stmt,schema);
								// The dispatcher returns null for unsupported ALTER TABLE forms,
								// and the resulting NullPointerException is only logged.
								smos.addAll((ArrayList<String>)trans.translateStatement(stmt));
							} catch (UnknowStatementTranslatorException uEx) {
								logger.error("Unable to translate statement "+ stmt.toString());
							} catch (NullPointerException nEx){
								logger.error("No SMO from the current translation: ");
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
				}
				else{
					logger.info("Starting the pattern-matching mode");
					logger.info("Statements belonging to the connected subgraph");
					String labels[]=generateStatementLabel(statementsByTable);
					logger.info("Statemetn labels created");
					try {
						// Every pattern type is tried. patternMatch is never reset, so after one
						// component matches, later components skip the power-set search.
						for(PatternFactory.PatternType patternType : PatternFactory.PatternType.values()){
							pattern=PatternFactory.createPattern(patternType, schema);
							if(pattern.isPattern(labels,statementsByTable)){
								logger.info(pattern.getPatternRecognitionMessage());
								smos.addAll(pattern.translatePattern(statementsByTable));
								patternMatch=true;
							}
						}
						if(!patternMatch){
							logger.info("None of the previous pattern matched");
							logger.info("The system is looking for possible pattern in the current set of statement");
							// The subsets grow as 2^n. Ten statements already produce 1024
							// subsets, each checked against every pattern. Subsets found here are
							// only logged, and their SMOs are not added to smos.
							ArrayList<ArrayList<Statement>> powerSet=statementsPowerSet(statementsByTable);
							int powerSetCount=0;
							for(ArrayList<Statement> s : powerSet)
							{
								// The first subset is always empty, because 0 has no bits set.
								if(s.size()==0)
									continue;
								labels=generateStatementLabel(s);
							
								for(PatternFactory.PatternType patternType : PatternFactory.PatternType.values()){
									pattern=PatternFactory.createPattern(patternType, schema);
									try {
										if(pattern.isPattern(labels,s)){
											logger.info("========================================================");
											logger.info("Analyzing power set element: "+powerSetCount);
											logger.info(pattern.getPatternRecognitionMessage());
											logger.info("The statement composing the pattern are:");
											for (Statement st: s) {
												logger.info(st);
											}				
											ArrayList<String> smosPowerSet=pattern.translatePattern(s);
											logger.info("********************************************************");
											logger.info("SMO obtained translating the subset of the power set");
											try {
												for(String smoP : smosPowerSet)
													logger.info(smoP);
											} catch (NullPointerException nex){
												
											}
											logger.info("========================================================");
										}
									} catch (UnrecognizedPatternException p){
									}
								}
								powerSetCount++;
								}
						}
					} catch (UnrecognizedPatternException uEx) {
						logger.error(uEx.getMessage());
					} catch (MergingDifferentTablesException mEx){
						logger.error(mEx);
						logger.error("Review the SQL set and try again the translation");
					} catch (IllegalSMOException iEx) {
						iEx.printStackTrace();
						System.exit(-1);
					} catch (SQLException sEx) {
						logger.fatal(sEx);
					}
				}
				try {
					for(String smo : smos)
						logger.info("SMO: "+smo);
				} catch (NullPointerException nExP)
				{
					
				}
				
				try {
					// SMOs are applied to the in-memory schema in order, so components processed
					// later see the changes made by earlier ones.
					for(String smo : smos)
						schema.applySMO(SMOFactory.createSMOFromString(smo));	
				} catch (IllegalSMOException e) {
					logger.error(e);
					System.exit(-1);
				} catch (SMOParsingErrorException e) {
					logger.fatal("The following SMO has a wrong syntax, aborting the execution...",e);
					System.exit(-1);
				} catch (NullPointerException nex){
					
				}
				multiTablesTranslation=false;
			}
	}

	/**
	 * The labels are parallel to stmts: labels[i] describes stmts.get(i).
	 */
	private static String[] generateStatementLabel(ArrayList<Statement> stmts){
		String labels[]=new String[stmts.size()];
		for(int i=0;i< stmts.size(); i++)
			labels[i]=StatementLabelGenerator.getStatementLabel(stmts.get(i));
		return labels;
	}
	/**
	 * This method populates an helper class called TablesPerStatement,
	 * that records for each statement the tables it affects, and then
	 * adds those tables to the dependencies graph, connecting the
	 * tables affected by the same statement.
	 * 
	 * @param stmts the parsed statements
	 * @return the Tables dependencies graph
	 */
	
	private TableDependenciesGraph createTablesDependenciesGraph(ArrayList<Statement> stmts){
		
		TableDependenciesGraph tableDependenciesGraph=new TableDependenciesGraph();
		ArrayList<TablesPerStatement> tablesPerStatement=new ArrayList<>();
		
		for(Statement stmt : stmts) {
			
			TablesForStatementVisitor affectedTablesVisitor= new TablesForStatementVisitor();
			ArrayList<String> affectedTables=affectedTablesVisitor.getAffectedTablesFromStatement(stmt);
			
			TablesPerStatement tablesEntry=new TablesPerStatement();
			tablesEntry.setStatement(stmt);
			tablesEntry.setTables(affectedTables);
			
			tablesPerStatement.add(tablesEntry);
		}
		// This must be stored before the component loop, because translateEvolutionStep reads it
		// back through getTablesPerStatement.
		this.tablesPerStatement=tablesPerStatement;
		for(TablesPerStatement tbs : tablesPerStatement){
			tableDependenciesGraph.addTablesToDependenciesGraph(tbs.getTables());
		}
		return tableDependenciesGraph;
			
	}
	
	/**
	 * This has a side effect: it flags the returned entries as translated, so a second call for
	 * the same table returns nothing.
	 */
	private static List<Statement> getStatementsByTable(String table, ArrayList<TablesPerStatement> tablesList, ArrayList<Statement> stmts){
		List<Statement> stmtPerTable = new ArrayList<>();
		for(TablesPerStatement tbs : tablesList ){
			if(tbs.getTables().contains(table)){
				if(!tbs.isTranslated()){
					stmtPerTable.add(tbs.getStatement());
					tbs.setTranslated(true);
				}
			}
		}
		return stmtPerTable;
	}
	
	public TableDependenciesGraph getTableDependenciesGraph() {
		return tableDependenciesGraph;
	}

	public void setTableDependenciesGraph(
			TableDependenciesGraph tableDependenciesGraph) {
		this.tableDependenciesGraph = tableDependenciesGraph;
	}

	public ArrayList<String> getTranslatedStmts() {
		return translatedStmts;
	}

	public void setTranslatedStmts(ArrayList<String> translatedStmts) {
		this.translatedStmts = translatedStmts;
	}


	public ArrayList<Statement> getStmts() {
		return stmts;
	}


	public void setStmts(ArrayList<Statement> stmts) {
		this.stmts = stmts;
	}


	public ArrayList<TablesPerStatement> getTablesPerStatement() {
		return tablesPerStatement;
	}


	public void setTablesPerStatement(ArrayList<TablesPerStatement> tablesPerStatement) {
		this.tablesPerStatement = tablesPerStatement;
	}
	
	/**
     * Create the power set of the set
     * @param stmts the statements
     * @return the power set
     */
    private static ArrayList<ArrayList<Statement>> statementsPowerSet(ArrayList<Statement> stmts) {
        ArrayList<ArrayList<Statement>> power = new ArrayList<ArrayList<Statement>>();
        int elements = stmts.size();
        // Math.pow returns a double. When n reaches 31 the int cast clamps to Integer.MAX_VALUE
        // and the subset count is wrong.
        int powerElements = (int) Math.pow(2,elements);
        for (int i = 0; i < powerElements; i ++) {
            //each # from 0 to 2^n -1 represents a unique subset
            //its 1's in binary indicate the position of members in subset
            String binary = intToBinary(i, elements);
            ArrayList<Statement> innerSet = new ArrayList<Statement>();
            // Position j in the padded string maps to stmts.get(j), so the leftmost bit picks the
            // first statement. For example, with n=3 and i=1, "001" selects only the third
            // statement.
            for (int j = 0; j < binary.length(); j++) {
                if (binary.charAt(j) == '1')
                    innerSet.add(stmts.get(j));
            }
            power.add(innerSet);
        }
        return power;
    }
     
    /**
     * Convert int to binary display
     * @param binary the number to convert
     * @param digits the minimum number of digits, padded with leading zeros
     * @return the binary representation
     */
    private static String intToBinary(int binary, int digits) {
        // Integer.toBinaryString drops leading zeros; they are padded back to the requested width,
        // so 2 with 3 digits becomes "010".
        String temp = Integer.toBinaryString(binary);
        int foundDigits=temp.length();
        String returner = temp;
        for (int i = foundDigits; i < digits; i++) {
            returner = "0" + returner;
        }
        return returner;
    }	
}
