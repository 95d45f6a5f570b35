package edu.ucla.cs.db.prism.backend.restructure;

import edu.ucla.cs.db.prism.backend.icmo.AddForeignKey;
import edu.ucla.cs.db.prism.backend.icmo.AddPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.AddValueConstraint;
import edu.ucla.cs.db.prism.backend.icmo.DropForeignKey;
import edu.ucla.cs.db.prism.backend.icmo.DropPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.DropValueConstraint;
import edu.ucla.cs.db.prism.backend.icmo.ICMOFactory;
import edu.ucla.cs.db.prism.backend.icmo.ICMOImpl;
import edu.ucla.cs.db.prism.backend.icmo.ICMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Icmo;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Node;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeChoice;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeListOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeSequence;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeToken;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.column_list;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.column_type;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.expression;

import java.util.Vector;

/**
 * Builds ICMO objects from parse trees; the factory picks the class from three upper-cased
 * keywords, and fields are then filled from fixed item positions.
 */
public class IcmoRestructure {

	/**
	 * Translate the parse tree node representation of the ICMO into
	 * a usable object.
	 * 
	 * @param IcmoNode the parser parsetree of the ICMO
	 * @return the ICMO, or null if it could not be built
	 */
	public static ICMOImpl restructure(Icmo IcmoNode) {
		/**
		 * grammar:
		 * 	f0 -> ( "ADD" "PRIMARY" "KEY" <IDENTIFIER> ( "ON" <IDENTIFIER> )? ( "CHECK" | "ENFORCE" | "DECLARE" )? "("
        *      column_list() ")" | "ADD" "FOREIGN" "KEY" <IDENTIFIER> "FROM" <IDENTIFIER>
        *      "." "(" column_list() ")" "TO" <IDENTIFIER> "." "(" column_list() ")" ( "CHECK" |
        *      "ENFORCE" | "DECLARE" )? | "ADD" "VALUE" "CONSTRAINT" <IDENTIFIER> ( "ON" <IDENTIFIER>
        *      )? ( "CHECK" | "ENFORCE" | "DECLARE" )? expression() | "DROP"
        *      ( "PRIMARY" "KEY" <IDENTIFIER> ( "ON" <IDENTIFIER> )? | "FOREIGN" "KEY" <IDENTIFIER> ( "ON"
        *      <IDENTIFIER> )? | "VALUE" "CONSTRAINT" <IDENTIFIER> ) )
		 */
		NodeSequence icmo = (NodeSequence)IcmoNode.f0.choice;
		
		//initialize
		String icmoType1 = "";
		String icmoType2 = "";
		String icmoType0 = "";
			
		//Reject node sequences too short to be an ICMO
		if ( icmo.nodes.size() < 6 ) {
			System.out.println("Not enough nodes to be an ICMO, early reject: " + icmo.nodes.toString());
			return null;
		}
		
		// Item 3 is compared against DROP and ADD; keywords are upper-cased so the comparison
		// ignores case, while names read elsewhere keep their case.
		icmoType0 = getNodeValue(icmo, 3, true);
		if ( icmoType0.equals("DROP") ) {
			//the DROP target is optional; reject if it is missing
			NodeOptional nn0 = (NodeOptional)icmo.nodes.get(4);
			if ( (NodeChoice)(nn0.node) == null ) {
				return null;
			}
			NodeSequence nn1  = (NodeSequence)((NodeChoice)nn0.node).choice;
			
			//take icmoType1, icmoType2 from the DROP target
			icmoType1 = ((NodeToken) nn1.nodes.get(0)).tokenImage.toUpperCase().toString();
			icmoType2 = ((NodeToken) nn1.nodes.get(1)).tokenImage.toUpperCase().toString();
		} else {
			// ADD
			icmoType1 = getNodeValue(icmo, 4, true);
			icmoType2 = getNodeValue(icmo, 5, true);
		}
		
		ICMOImpl newIcmo = null;
		try {
			// Keywords are joined by single spaces, e.g. "ADD FOREIGN KEY"; an unknown type is
			// printed and the method returns null below.
			newIcmo = ICMOFactory.createICMO(icmoType0 + " " + icmoType1 + " " + icmoType2);
		} catch (ICMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		if ( newIcmo == null ) {
			return null;
		}
		

			
		if ( icmoType0.equals("ADD") && icmoType1.equals("PRIMARY") ) {
			
			newIcmo.setTableName(getNodeValue(icmo, 2, false));
			
			//error prevention if badly formed primary IMCO.  Don't fool
			//yourself into thinking this will prevent all.
			if (
					newIcmo == null ||
					icmo.nodes == null ||
					icmo.nodes.get(6) == null ||
					((NodeOptional) icmo.nodes.get(6)).node == null ||
					((NodeChoice) ((NodeOptional) icmo.nodes.get(6)).node).choice == null ||
					((NodeToken) ((NodeChoice) ((NodeOptional) icmo.nodes.get(6)).node).choice).tokenImage == null
					) {
				return null;
			}
			// The ID is the token chosen at item 6; the check above returns null when it is
			// missing. A quoted ID ("pk1", as toString writes it) is taken without its quotes.
			newIcmo.setId(((NodeToken) ((NodeChoice) ((NodeOptional) icmo.nodes.get(6)).node).choice).tokenImage.replace("\"", ""));
			
			//verify if check, enforce, or declare
			NodeOptional nn0 = (NodeOptional)icmo.nodes.get(8);
			NodeToken nn1 = null;
			// Without a CHECK, ENFORCE or DECLARE word, check is set; this code sets at most one
			// of the three flags.
			if ( (NodeChoice)(nn0.node) != null ) {
				nn1 = (NodeToken)((NodeChoice)nn0.node).choice;
			}
			if ( nn1 != null ) {
				if ( nn1.tokenImage.toUpperCase().toString().equalsIgnoreCase("CHECK") ) {
					((AddPrimaryKey)newIcmo).check = true;
				} else if ( nn1.tokenImage.toUpperCase().toString().equalsIgnoreCase("ENFORCE") ) {
					((AddPrimaryKey)newIcmo).enforce = true;
				} else if ( nn1.tokenImage.toUpperCase().toString().equalsIgnoreCase("DECLARE") ) {
					((AddPrimaryKey)newIcmo).declare = true;
				}
			} else {
				//default to check
				((AddPrimaryKey)newIcmo).check = true;
			}
			
			//get columns
			NodeOptional n3 = (NodeOptional) icmo.nodes.get(7);
			// Walks the right-recursive column_list: f0 is the name, f2 the optional tail whose
			// item 1 is the next list. "(a, b)" gives [a, b].
			if (n3.present()) {
				NodeOptional n4 = (NodeOptional)((NodeSequence)n3.node).nodes.get(1);
				column_list n5 = ((column_list) n4.node);
				Vector<String> columnNameList = new Vector<String>();
				((AddPrimaryKey) newIcmo).columns = columnNameList;
				while (n5 != null) {
					columnNameList.add(n5.f0.tokenImage);
					if (!n5.f2.present()) {
						n5 = null;
					} else {
						NodeSequence ns = (NodeSequence) n5.f2.node;
						n5 = (column_list) ns.nodes.get(1);
					}
				}
				
				// Without a column group the ICMO still reaches the final return, with columns
				// unset.
				return newIcmo;
			}
		} else if ( icmoType0.equals("DROP") && icmoType1.equals("PRIMARY") ) {
			// DROP forms read the identifier from item 5, not 6.
			newIcmo.setId(((NodeToken) ((NodeChoice) ((NodeOptional) icmo.nodes.get(5)).node).choice).tokenImage.replace("\"", ""));
			((DropPrimaryKey)newIcmo).setTableName(getNodeValue(icmo, 2, false));
		} else if ( icmoType0.equals("DROP") && icmoType1.equals("FOREIGN") ) {
			newIcmo.setId(((NodeToken) ((NodeChoice) ((NodeOptional) icmo.nodes.get(5)).node).choice).tokenImage.replace("\"", ""));
			((DropForeignKey)newIcmo).setTableName(getNodeValue(icmo, 2, false));
		} else if ( icmoType0.equals("DROP") && icmoType1.equals("VALUE") ) {
			newIcmo.setId(((NodeToken) ((NodeChoice) ((NodeOptional) icmo.nodes.get(5)).node).choice).tokenImage.replace("\"", ""));
			((DropValueConstraint)newIcmo).setTableName(getNodeValue(icmo, 2, false));
		} else if ( icmoType0.equals("ADD") && icmoType1.equals("FOREIGN") ) {
			//get source table name from index 2, target table name from index 9
			/*
			 * ADD FOREIGN KEY constraint_id
				FROM Orders.(a,b) TO Customer.(z,x)
			
				and 
			
				ADD FOREIGN KEY constraint_id FROM table.(column) 
				TO table.(column)
			 */
			newIcmo.setTableName(getNodeValue(icmo, 2, false));
			// Layout: ID at item 6, source columns 7, target table 9, target columns 10,
			// enforcement word 11.
			newIcmo.setTableName2(getNodeValue(icmo, 9, false));
			newIcmo.setId(((NodeToken) ((NodeChoice) ((NodeOptional) icmo.nodes.get(6)).node).choice).tokenImage.replace("\"", ""));
			
			//enforcement type
			//verify if check, enforce, or declare
			if ( ((NodeOptional)icmo.nodes.get(11)).node != null ) {
				NodeOptional nn0 = (NodeOptional)icmo.nodes.get(11);
				NodeToken nn1 = (NodeToken)((NodeChoice)nn0.node).choice;
				if ( nn1.tokenImage.toUpperCase().toString().equalsIgnoreCase("CHECK") ) {
					((AddForeignKey)newIcmo).check = true;
				} else if ( nn1.tokenImage.toUpperCase().toString().equalsIgnoreCase("ENFORCE") ) {
					((AddForeignKey)newIcmo).enforce = true;
				} else if ( nn1.tokenImage.toUpperCase().toString().equalsIgnoreCase("DECLARE") ) {
					((AddForeignKey)newIcmo).declare = true;
				}
			} else {
				//default to check
				((AddForeignKey)newIcmo).check = true;
			}
			
			//get columns
			NodeOptional n3 = (NodeOptional) icmo.nodes.get(7);
			if (n3.present()) {
				NodeOptional n4 = (NodeOptional)((NodeSequence)n3.node).nodes.get(1);
				column_list n5 = ((column_list) n4.node);
				Vector<String> columnNameList = new Vector<String>();
				((AddForeignKey) newIcmo).sourceColumns = columnNameList;
				while (n5 != null) {
					columnNameList.add(n5.f0.tokenImage);
					if (!n5.f2.present()) {
						n5 = null;
					} else {
						NodeSequence ns = (NodeSequence) n5.f2.node;
						n5 = (column_list) ns.nodes.get(1);
					}
				}
			}
			
			// Target columns use the same walk as source columns, so both lists keep source order.
			n3 = (NodeOptional) icmo.nodes.get(10);
			if (n3.present()) {
				NodeOptional n4 = (NodeOptional)((NodeSequence)n3.node).nodes.get(1);
				column_list n5 = ((column_list) n4.node);
				Vector<String> columnNameList = new Vector<String>();
				((AddForeignKey) newIcmo).targetColumns = columnNameList;
				while (n5 != null) {
					columnNameList.add(n5.f0.tokenImage);
					if (!n5.f2.present()) {
						n5 = null;
					} else {
						NodeSequence ns = (NodeSequence) n5.f2.node;
						n5 = (column_list) ns.nodes.get(1);
					}
				}
				
				return newIcmo;
			}
		} else if ( icmoType0.equals("ADD") && icmoType1.equals("VALUE") ){
			newIcmo.setTableName(getNodeValue(icmo, 2, false));
			// ID from item 6, enforcement from item 8; the condition at item 7 is stored as the
			// string form of its Disjunctive.
			newIcmo.setId(((NodeToken) ((NodeChoice) ((NodeOptional) icmo.nodes.get(6)).node).choice).tokenImage.replace("\"", ""));
			
			//verify if check, enforce, or declare
			NodeOptional nn0 = (NodeOptional)icmo.nodes.get(8);
			if ( (NodeChoice)(nn0.node)  != null ) {
				NodeToken nn1 = (NodeToken)((NodeChoice)nn0.node).choice;
				if ( nn1.tokenImage.toUpperCase().toString().equalsIgnoreCase("CHECK") ) {
					((AddValueConstraint)newIcmo).check = true;
				} else if ( nn1.tokenImage.toUpperCase().toString().equalsIgnoreCase("ENFORCE") ) {
					((AddValueConstraint)newIcmo).enforce = true;
				} else if ( nn1.tokenImage.toUpperCase().toString().equalsIgnoreCase("DECLARE") ) {
					((AddValueConstraint)newIcmo).declare = true;
				}
			} else {
				//default to check
				((AddValueConstraint)newIcmo).check = true;
			}
			((AddValueConstraint)newIcmo).condition = ExpressionRestructure.restructure(
					(expression) icmo.nodes.get(7)).toString();
		}
			
		return newIcmo;
	}

	/**
	 * 
	 * @param n the parser parsetree of column_type
	 * @return String
	 */
	static String restructure(column_type n) {
		// Example: words CHAR, length 10, then NOT NULL give "CHAR(10) NOT NULL"; no space comes
		// before the parenthesis.
		String type = "";
		for (int i = 0; i < n.f0.nodes.size(); i++) {
			NodeToken nt = (NodeToken) n.f0.nodes.get(i);
			type = type + nt.tokenImage;
			if (i < n.f0.nodes.size() - 1) {
				type = type + " ";
			}
		}
		if (n.f1.present()) {
			type = type + "(";
			NodeSequence ns = (NodeSequence) n.f1.node;
			NodeToken integerNodeToken = (NodeToken) ((NodeChoice) ns.nodes.get(1)).choice;
			type = type + integerNodeToken.tokenImage;
			// further sizes or quoted values after a comma: DECIMAL(8,2), ENUM('a','b')
			for (Node more : ((NodeListOptional) ns.nodes.get(2)).nodes) {
				type = type + "," + ((NodeToken) ((NodeChoice) ((NodeSequence) more).nodes.get(1)).choice).tokenImage;
			}
			type = type + ")";
		}
		// Trailing f2 words follow after one space and are separated by single spaces.
		for (int i = 0; n.f2.present() && i < n.f2.nodes.size(); i++) {
			if (i == 0) {
				type = type + " "; // the first case
			}
			NodeToken nt = (NodeToken) n.f2.nodes.get(i);
			type = type + nt.tokenImage;
			if (i < n.f2.nodes.size() - 1) {
				type = type + " ";
			}
		}
		return type;
	}
	
	/**
	 * 
	 * @param icmo - The node sequence
	 * @param tokenno - which token to get
	 * @param capitalize - whether to capitalize or not.
	 * @return returnString String
	 */
	public static String getNodeValue(NodeSequence icmo, int tokenno, boolean capitalize) {
		// On a missing index or a non-token item the stack trace is printed and the empty string
		// is returned.
		String sRetVal = "";			
		try {
			if ( capitalize == true ) {
				sRetVal = ((NodeToken) icmo.nodes.get(tokenno)).tokenImage.toUpperCase().toString();
			} else {
				sRetVal = ((NodeToken) icmo.nodes.get(tokenno)).tokenImage.toString();
			}
		} catch ( Exception e) {
			e.printStackTrace();
		}
		return sRetVal;

	}
}
