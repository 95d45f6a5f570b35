/*
 * Serializable holder for a list of query strings in a raw Vector.
 */
package edu.ucla.cs.db.prism.gui.client;

import java.io.Serializable;
import java.util.Vector;

public class QueryList implements Serializable{

	public Vector queries = new Vector<String>();
	
}
