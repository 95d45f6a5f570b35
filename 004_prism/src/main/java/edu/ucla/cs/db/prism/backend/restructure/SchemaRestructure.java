/*
 * Turns a parsed schema declaration into a Schema in which each relation becomes a Table with its
 * columns in declared order and its primary keys. The declaration's version token is parsed as an
 * integer.
 */
package edu.ucla.cs.db.prism.backend.restructure;

import edu.ucla.cs.db.prism.backend.parser.syntaxtree.AttrList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Node;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeListOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeSequence;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeToken;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Relation;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.RelationList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SchemaDeclaration;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;

import java.util.Enumeration;
import java.util.Vector;

public class SchemaRestructure {
	
	/**
	 * The tables are built first; Integer.parseInt then throws NumberFormatException if the
	 * version token is not a decimal integer.
	 */
	public static Schema restructure(SchemaDeclaration n0)
	{
		Schema schema = restructure(n0.f7);
		schema.versionID = Integer.parseInt(n0.f3.tokenImage);
		return schema;
	}

	public static Schema restructure(RelationList n0)
	{
		Schema schema = new Schema();
		// Each list element is a sequence whose element 0 is a Relation. Its f0 token names the
		// table and f2 lists its columns.
		for(int i = 0; i < n0.f0.nodes.size(); i++)
		{
			Node n = n0.f0.nodes.get(i);
			NodeSequence ns = (NodeSequence) n;
			n = ns.elementAt(0);
			Relation n1 = (Relation) n;
			n = n1.f0;
			NodeToken n2 = (NodeToken) n;
			Table table = new Table(n2.tokenImage);
			AttrList attrList = n1.f2;
			Vector<String> columns = restructure(attrList);
			for(int j = 0; j < columns.size(); j++)
			{
				table.addColumn(columns.get(j));
			}
			// The optional key clause is a sequence with its attribute list at element 4. Without
			// it, the primary keys are set to null rather than an empty vector.
			if(n1.f3.present())
			{
				ns = (NodeSequence) n1.f3.node;
				table.setPrimaryKeys(restructure((AttrList) ns.nodes.get(4)));
			}
			else
			{
				table.setPrimaryKeys(null);
			}
			schema.addTable(table);
		}
		return schema;
	}
	
	/**
	 * Collects the first attribute token, then element 1 of each trailing sequence. Three
	 * attributes a, b, c give [a, b, c], and a single attribute gives a one-element vector.
	 */
	public static Vector<String> restructure(AttrList n0)
	{
		Vector<String> result = new Vector<String>();
		result.add(n0.f0.tokenImage);
		NodeListOptional n1 = n0.f1;
		if(n1.present())
		{
			Enumeration<Node> e = n1.elements();
			while(e.hasMoreElements())
			{
				Node n2 = e.nextElement();
				NodeSequence n3 = (NodeSequence) n2;
				NodeToken n4 = (NodeToken) n3.nodes.get(1);
				result.add(n4.tokenImage);
			}
			return result;
		}
		return result;
	}
}
