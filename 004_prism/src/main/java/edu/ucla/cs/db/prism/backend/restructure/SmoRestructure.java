/*
 * Turns a parsed schema-change declaration into an SMOSequence of SMOImpl steps. The declaration
 * method reads the source and target version numbers and hands the statement list to the list
 * method. The list method converts each statement and gives it a version pair. The per-statement
 * method asks SMOFactory for an SMOImpl keyed by the first two keywords, then fills table, column,
 * condition and type fields from fixed child positions of the parse tree. Two helpers turn an id
 * list into a string vector and a column type into a type string.
 */
package edu.ucla.cs.db.prism.backend.restructure;

import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Node;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeChoice;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeListOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeSequence;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeToken;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Smo;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SmoDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SmoList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.atomic_aggregate;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.column_list;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.column_type;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.expression;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.final_value;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.function_call;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.id_list;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;

import java.util.Vector;

public class SmoRestructure {
	/**
	 * Tokens f3 and f5 must be integer literals, or parseInt throws NumberFormatException. The
	 * versions are copied onto the sequence after the list is built, so the sequence and its steps
	 * carry the same numbers.
	 */
	public static SMOSequence restructure(SmoDeclaration n) {
		int sourceVersion = Integer.parseInt(n.f3.tokenImage);
		int targetVersion = Integer.parseInt(n.f5.tokenImage);
		SMOSequence ret = restructure(n.f9, sourceVersion, targetVersion);
		ret.sourceVersion = sourceVersion;
		ret.targetVersion = targetVersion;
		return ret;
	}

	public static SMOSequence restructure(SmoList n, int sourceVersion,
			int targetVersion) {
		SMOSequence ret = new SMOSequence();
		// Each step advances a minor version inside the source major version, and only the last
		// step jumps to the target major version. For three statements with source 5 and target 6:
		// 5.0→5.1, 5.1→5.2, 5.2→6.0.
		for (int i = 0; i < n.f0.nodes.size(); i++) {
			// Each list element is a sequence whose first child is the statement node.
			Node node = ((NodeSequence) n.f0.nodes.get(i)).elementAt(0);

			Smo smoNode = (Smo) node;
			SMOImpl newSmo = restructure(smoNode);
			newSmo.setSourceMajor(sourceVersion);
			newSmo.setSourceMinor(i);
			if (i < n.f0.nodes.size() - 1) {
				newSmo.setTargetMajor(sourceVersion);
				newSmo.setTargetMinor(i + 1);
			} else {
				newSmo.setTargetMajor(targetVersion);
				newSmo.setTargetMinor(0);
			}
			if (newSmo != null)
				ret.add(newSmo);
		}
		return ret;
	}

	public static SMOImpl restructure(Smo n) {
		// Alternative 11 of the statement grammar becomes a NOP step without reading any tokens.
		if (n.f0.which == 11) {
			try {
				return SMOFactory.createSMO("NOP");
			} catch (SMOTypeUnknownException e) {
				e.printStackTrace();
			}
		}
		// Every other alternative is a token sequence whose first two tokens are the keywords.
		// They are upper-cased so matching ignores case, and they are joined into a factory key
		// such as "ADD COLUMN".
		NodeSequence sequence = (NodeSequence) n.f0.choice;
		String smoType0 = ((NodeToken) sequence.nodes.get(0)).tokenImage
				.toUpperCase();
		String smoType1 = ((NodeToken) sequence.nodes.get(1)).tokenImage
				.toUpperCase();
		SMOImpl newSmo = null;
		try {
			newSmo = SMOFactory.createSMO(smoType0 + " " + smoType1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		// An unknown keyword pair makes the factory throw; the stack trace is printed and null is
		// returned here.
		if (newSmo == null)
			return null;
		// The table name is token 2, and the optional parenthesised column block is child 3.
		if (smoType0.equals("CREATE") && smoType1.equals("TABLE")) {
			newSmo.setTableName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			NodeOptional columnsOptional = (NodeOptional) sequence.nodes.get(3);
			if (columnsOptional.present()) {
				NodeOptional listOptional = (NodeOptional) ((NodeSequence) columnsOptional.node).nodes
						.get(1);
				column_list columnNode = (column_list) listOptional.node;
				Vector<String> columnNameList = new Vector<String>();
				Vector<String> columnTypeList = new Vector<String>();
				newSmo.setColumnNameList(columnNameList);
				newSmo.setColumnTypeList(columnTypeList);

				// column_list is a chain: f0 is the name, f1 an optional type, and f2 an optional
				// ", rest" sequence whose child 1 is the next link. A column without a type gets
				// "varchar(255)", so the name and type vectors stay the same length and aligned by
				// index. For "(a int, b)" this gives names [a, b] and types [int, varchar(255)].
				while (columnNode != null) {
					columnNameList.add(columnNode.f0.tokenImage);
					if (columnNode.f1.present()) {
						columnTypeList.add(restructure((column_type) columnNode.f1.node));
					} else {
						columnTypeList.add("varchar(255)");
					}
					if (!columnNode.f2.present())
						columnNode = null;
					else {
						NodeSequence ns = (NodeSequence) columnNode.f2.node;
						columnNode = (column_list) ns.nodes.get(1);
					}
				}
				return newSmo;
			}
		} else if (smoType0.equals("DROP") && smoType1.equals("TABLE")) {
			newSmo.setTableName(((NodeToken) sequence.nodes.get(2)).tokenImage);
		} else if (smoType0.equals("RENAME") && smoType1.equals("TABLE")) {
			newSmo.setTableName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			newSmo.setTableName2(((NodeToken) sequence.nodes.get(4)).tokenImage);
		} else if (smoType0.equals("COPY") && smoType1.equals("TABLE")) {
			newSmo.setTableName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			newSmo.setTableName2(((NodeToken) sequence.nodes.get(4)).tokenImage);
		} else if (smoType0.equals("PARTITION") && smoType1.equals("TABLE")) {
			newSmo.setTableName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			newSmo.setTableName2(((NodeToken) sequence.nodes.get(4)).tokenImage);
			newSmo.setTableName3(((NodeToken) sequence.nodes.get(8)).tokenImage);
			newSmo.setTargetConditions2(ExpressionRestructure
					.restructure((expression) sequence.nodes.get(6)));
			newSmo.setTargetConditions3(ExpressionRestructure
					.restructure((expression) sequence.nodes.get(10)));
		} else if (smoType0.equals("MERGE") && smoType1.equals("TABLE")) {
			// Source tables are tokens 2 and 5, and the result table is token 8. Each source has
			// an optional condition clause (children 3 and 6); an absent clause stores null
			// explicitly.
			newSmo.setTableName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			newSmo.setTableName2(((NodeToken) sequence.nodes.get(5)).tokenImage);
			newSmo.setTableName3(((NodeToken) sequence.nodes.get(8)).tokenImage);
			NodeOptional conditionOptional = (NodeOptional) sequence.nodes
					.get(3);
			if (conditionOptional.present()) {
				NodeSequence conditionSequence = (NodeSequence) conditionOptional.node;
				newSmo.setTargetConditions2(ExpressionRestructure
						.restructure((expression) conditionSequence.nodes
								.get(1)));
			} else {
				newSmo.setTargetConditions2(null);
			}
			conditionOptional = (NodeOptional) sequence.nodes.get(6);
			if (conditionOptional.present()) {
				NodeSequence conditionSequence = (NodeSequence) conditionOptional.node;
				// The second table's condition goes to the third slot, as the inverse PARTITION
				// reads them.
				newSmo.setTargetConditions3(ExpressionRestructure
						.restructure((expression) conditionSequence.nodes
								.get(1)));
			} else {
				newSmo.setTargetConditions3(null);
			}
		} else if (smoType0.equals("ADD") && smoType1.equals("COLUMN")) {
			// Column name is token 2 and table name is token 6. Child 3 is an optional type,
			// defaulting to "varchar(255)" as in CREATE TABLE, and child 4 is an optional default
			// clause.
			newSmo.setColumnName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			newSmo.setTableName(((NodeToken) sequence.nodes.get(6)).tokenImage);
			NodeOptional nodeOptionalType = (NodeOptional) sequence.nodes.get(3);
			if (nodeOptionalType.present()) {
				column_type nodeType = (column_type) nodeOptionalType.node;
				newSmo.setColumnType(restructure(nodeType));
			} else {
				newSmo.setColumnType("varchar(255)");
			}
			NodeOptional defaultOptional = (NodeOptional) sequence.nodes.get(4);
			if (defaultOptional.present()) {
				NodeSequence defaultSequence = (NodeSequence) defaultOptional.node;
				NodeChoice defaultChoice = (NodeChoice) defaultSequence.nodes
						.get(1);

				// The default alternative picks the form. Choice 0 is a literal whose token is
				// stored as the constant, choice 1 is NULL, and choice 2 is a function call whose
				// name is either a plain token or an aggregate keyword.
				if (defaultChoice.which == 0) {
					newSmo.setDefaultConstant(((NodeToken) ((final_value) defaultChoice.choice).f0.choice).tokenImage);
				} else if (defaultChoice.which == 1) {
					// Null default value
					newSmo.setDefaultConstant(null);
				} else if (defaultChoice.which == 2) {
					function_call functionCall = (function_call) defaultChoice.choice;
					if (functionCall.f0.which == 0)
						newSmo.setFunctionName(((NodeToken) functionCall.f0.choice).tokenImage);
					else if (functionCall.f0.which == 1) {
						newSmo.setFunctionName(((NodeToken) ((atomic_aggregate) functionCall.f0.choice).f0.choice).tokenImage);
					}
					// The argument vector is created before arguments are read, so a call with no
					// arguments yields an empty list rather than null.
					newSmo.setFunctionArgs(new Vector<String>());
					// Arguments are read like an id_list: the first id, then child 1 of each
					// following sequence.
					NodeOptional argsOptional = functionCall.f2;
					if (argsOptional.present()) {
						id_list argList = (id_list) argsOptional.node;
						newSmo.getFunctionArgs().add(argList.f0.tokenImage);
						if (argList.f1.present()) {
							for (int j = 0; j < argList.f1.nodes.size(); j++) {
								NodeSequence argSequence = (NodeSequence) argList.f1.nodes.get(j);
								NodeToken argToken = (NodeToken) argSequence.nodes.get(1);
								newSmo.getFunctionArgs().add(argToken.tokenImage);
							}
							return newSmo;
						 }
					}
				}
			}
		} else if (smoType0.equals("DROP") && smoType1.equals("COLUMN")) {
			// Column name is token 2 and table name is token 4; RENAME adds the new column name
			// from token 6.
			newSmo.setColumnName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			newSmo.setTableName(((NodeToken) sequence.nodes.get(4)).tokenImage);
		} else if (smoType0.equals("RENAME") && smoType1.equals("COLUMN")) {
			newSmo.setColumnName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			newSmo.setTableName(((NodeToken) sequence.nodes.get(4)).tokenImage);
			newSmo.setColumnName2(((NodeToken) sequence.nodes.get(6)).tokenImage);
		} else if (smoType0.equals("JOIN") && smoType1.equals("TABLE")) {
			// Source tables are tokens 2 and 4, and the result table is token 6. The optional
			// WHERE at child 7 fills setTargetConditions; without it the field is left as the
			// factory made it.
			newSmo.setTableName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			newSmo.setTableName2(((NodeToken) sequence.nodes.get(4)).tokenImage);
			newSmo.setTableName3(((NodeToken) sequence.nodes.get(6)).tokenImage);
			NodeOptional whereClause = (NodeOptional) sequence.nodes.get(7);
			if (whereClause.present()) {
				newSmo.setTargetConditions(ExpressionRestructure
						.restructure((expression) ((NodeSequence) whereClause.node).nodes
								.get(1)));
			}
		} else if (smoType0.equals("DECOMPOSE") && smoType1.equals("TABLE")) {
			// Source table is token 2, and the result tables are tokens 4 and 9. Their column
			// lists are the id_lists at children 6 and 11.
			newSmo.setTableName(((NodeToken) sequence.nodes.get(2)).tokenImage);
			newSmo.setTableName2(((NodeToken) sequence.nodes.get(4)).tokenImage);
			newSmo.setTableName3(((NodeToken) sequence.nodes.get(9)).tokenImage);
			newSmo.setAttributeList2(restructure((id_list) sequence.nodes
					.get(6)));
			newSmo.setAttributeList3(restructure((id_list) sequence.nodes
					.get(11)));
		}
		return newSmo;
	}

	/**
	 * Collects f0, then the token at index 1 of each sequence in f1. "a, b, c" gives [a, b, c].
	 * The result always holds at least one name.
	 */
	static Vector<String> restructure(id_list n1) {
		Vector<String> ret = new Vector<String>();
		ret.add(n1.f0.tokenImage);
		if (n1.f1.present()) {
			for (int j = 0; j < n1.f1.nodes.size(); j++) {
				NodeSequence ns = (NodeSequence) n1.f1.nodes.get(j);
				NodeToken ntAttr = (NodeToken) ns.nodes.get(1);
				ret.add(ntAttr.tokenImage);
			}
			return ret;
		}
		return ret;
	}

	/**
	 * Builds a type string from the type words, an optional "(n)" or "(n,m)" size and trailing
	 * modifier words: "unsigned int", size 10 and modifier "not null" give "unsigned int(10) not null".
	 */
	static String restructure(column_type n1) {
		String type = "";
		// Type words are joined with single spaces, with none after the last.
		for (int i = 0; i < n1.f0.nodes.size(); i++) {
			NodeToken nt = (NodeToken) n1.f0.nodes.get(i);
			type += nt.tokenImage;
			if (i < n1.f0.nodes.size() - 1)
				type += " ";
		}
		if (n1.f1.present()) {
			type += "(";
			NodeSequence ns = (NodeSequence) n1.f1.node;
			// The first size entry is a choice whose chosen child is a single token.
			NodeToken integerNodeToken = (NodeToken) ((NodeChoice) ns.nodes.get(1)).choice;
			type += integerNodeToken.tokenImage;
			// further sizes or quoted values after a comma: decimal(8,2), enum('a','b')
			for (Node more : ((NodeListOptional) ns.nodes.get(2)).nodes)
				type += "," + ((NodeToken) ((NodeChoice) ((NodeSequence) more).nodes.get(1)).choice).tokenImage;
			type += ")";
		}

		// Modifier words get one leading space before the first and single spaces between, so the
		// string never ends in a space.
		for (int i = 0; n1.f2.present() && i<n1.f2.nodes.size (); i++ ) 
		{

		if(i == 0) type += " ";

		NodeToken nt = (NodeToken) n1.f2.nodes.get(i);
		type += nt.tokenImage; 
		if (i < n1.f2.nodes.size() - 1) type += " ";

		}
		
		return type;

	}
}
