/*
 * Edge type for the table graphs; getSource and getTarget return the endpoints already cast to
 * String rather than Object.
 */
package edu.ucla.cs.SMOsTranslator;

import org.jgrapht.graph.DefaultEdge;

public class DependenciesGraphEdge extends DefaultEdge {
	private static final long serialVersionUID = 1722355214900914403L;
	public DependenciesGraphEdge(){
		super();
	}
	@Override
	public String getSource() {
		return (String) super.getSource();
	}

	@Override
	public String getTarget() {
		return (String) super.getTarget();
	}
}
