package edu.ucla.cs.SMOsTranslator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.ConnectivityInspector;
import org.jgrapht.graph.DefaultDirectedGraph;

 /**
  * This class represents the dependencies between tables; it is populated
  * with all dependencies and the connected components of the Dependencies Graph
  * are computed with the JgraphT library (http://jgrapht.org/)
  * 
  *
  */
public class TableDependenciesGraph {

	/**
	 * The edges are directed, but connectedSets treats the graph as weakly connected, so direction
	 * has no effect on the components.
	 */
	private DirectedGraph<String,DependenciesGraphEdge> dependenciesGraph;
	Logger log= Logger.getLogger(TableDependenciesGraph.class);
	public TableDependenciesGraph(){
		dependenciesGraph=new DefaultDirectedGraph<String, DependenciesGraphEdge>(DependenciesGraphEdge.class);
		
	}

	public void addTableToDependenciesGraph(String table){
		dependenciesGraph.addVertex(table);
		
	}
	/**
	 * 
	 * @return an iterator over all the nodes of the graph. Note that
	 * the order does not have any meaning.
	 */
	public Iterator<String> iterator(){
		return dependenciesGraph.vertexSet().iterator();
	}
	
	/**
	 * 
	 * @param table1
	 * @param table2
	 * 
	 * This function add the dependencies between two table.
	 * A multigraph is not used, it is sufficient to state that two tables are Dependent.
	 * 
	 */
	public void addDependencies(String table1,String table2){
		/**
		 * Just in case a Self-Loop or multiple edge is added
		 */
		if(!dependenciesGraph.containsEdge(table1, table2) && !table1.equalsIgnoreCase(table2))
			dependenciesGraph.addEdge(table1, table2);
	}
	
	
	/**
	 * 
	 * @param tables
	 * the tables affected by a statement; each of them is added to the graph
	 * and an edge is added between every pair of them
	 */
	public void addTablesToDependenciesGraph(List<String> tables){
		// The cast requires an ArrayList and fails on any other List implementation.
		ArrayList<String> dependentTable=(ArrayList<String>)tables;
		
		for(int i=0;i<dependentTable.size();i++)
			this.dependenciesGraph.addVertex(dependentTable.get(i));
		
		// This connects every pair of tables in the statement. For tables a, b, c it adds a-b, a-c
		// and b-c, so each statement forms a clique. Unlike addDependencies, nothing prevents a
		// self-loop here when a name repeats.
		for(int i=0;i< dependentTable.size()-1; i++){
			for(int j=i+1;j< dependentTable.size();j++){
				dependenciesGraph.addEdge(dependentTable.get(i), dependentTable.get(j));
			}
		}	
	}
	
	public   List<Set<String>> connectedComponents(){
		ConnectivityInspector<String, DependenciesGraphEdge> sci=new ConnectivityInspector<String, DependenciesGraphEdge>(dependenciesGraph);
		
		// The log message below says strongly connected, but these are weakly connected
		// components. Every vertex belongs to exactly one set, and an isolated table forms a set
		// of size one.
		List<Set<String>> connectedSubgraphs = sci.connectedSets();
		
		log.info("Strongly connected components computed");

		return connectedSubgraphs;
	}
	
	public	int getSize(){
		return dependenciesGraph.vertexSet().size();
		
	}
	
}
