/*
 * Collects table dependency subgraphs as vertices of an undirected simple graph; only vertices are
 * ever added, and iterator walks them in vertex-set order.
 */
package edu.ucla.cs.SMOsTranslator;

import java.util.Iterator;

import org.jgrapht.UndirectedGraph;
import org.jgrapht.graph.SimpleGraph;

public class IsolationGraph {
	private  UndirectedGraph<TableDependenciesGraph,DependenciesGraphEdge> isolationGraph;
	public IsolationGraph(){
		isolationGraph=new SimpleGraph<TableDependenciesGraph, DependenciesGraphEdge>(DependenciesGraphEdge.class);
	}
	
	public void addSubgraph(TableDependenciesGraph t){
		isolationGraph.addVertex(t);
	}
	
	public Iterator<TableDependenciesGraph> iterator(){
		return isolationGraph.vertexSet().iterator();
	}

}
