package edu.ucla.cs.db.prism.backend.restructure;

import edu.ucla.cs.db.prism.backend.parser.syntaxtree.ComputeCommand;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.IntegerValueList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeSequence;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;

import java.util.Vector;

public class ComputeCommandRestructure {
	/**
	 * Infer the source schema versions of this command. It may be explicitly given, or
	 * taken from the history
	 */
	public static Vector<Integer> getSourceSchemaVersions(
			ComputeCommand n,
			SchemaHistory schemaHistory,
			SMOSequenceHistory smoSequenceHistory
			) throws CommandRestructureException {
		
		Vector<Integer> sourceVersions = null;
		
		// f10 -> [ PerformOn() ]
		if (n.f10.present()) {
			NodeSequence n2 = (NodeSequence) n.f10.node;
			
			// f3 -> IntegerValueList()
			sourceVersions = restructure((IntegerValueList) n2.nodes.get(3));
			
			// Check if version is declared. Throw error if not.
			for (int i = 0; i < sourceVersions.size(); i++) {
				// Every listed version must be declared in the schema history; the first
				// undeclared one is printed to stderr and aborts the command.
				if (schemaHistory.getSchemaByVersion(sourceVersions.get(i).intValue(),0) == null) {
					System.err.println("Error: query target version "+sourceVersions.get(i)+" is undefined");
					throw new CommandRestructureException(
							"Error: query target version "+sourceVersions.get(i)+" is undefined");
				}
			}
			
		} else {
			// No PERFORM ON clause, so use all source versions from the SMO history
			sourceVersions = smoSequenceHistory.getAllSourceVersions();
		}
		
		// Both branches return ascending order; duplicates in an explicit list are kept.
		sort(sourceVersions);
		return sourceVersions;
	}
	
	/**
	 * Get the query's input schema version
	 */
	public static int getInputQuerySchemaVersion(ComputeCommand n) {
		// Throws NumberFormatException if the token text is not a decimal int.
		return Integer.parseInt(n.f8.tokenImage);
	}
	
	/**
	 * Get the query's name
	 */
	public static String getInputQueryName(ComputeCommand n) {
		return n.f4.tokenImage;
	}
	
	/**
	 * This function is where we convert the parse tree for the IntegerValueList into right AST
	 * @param n the parser parsetree of IntegerValueList
	 * @return Vector <Integer>
	 */	
	private static Vector<Integer> restructure(IntegerValueList n) {
		Vector<Integer> numbers = new Vector<Integer>();
		
		// Recursion keeps source order: "3, 1, 2" gives [3, 1, 2], with one call per element.
		numbers.add( new Integer(n.f0.tokenImage) );
		if (n.f1.present()) {
			NodeSequence n2 = (NodeSequence)n.f1.node;		
			Vector<Integer> numbers2 = ComputeCommandRestructure.restructure((IntegerValueList) n2.nodes.get(1));
			numbers.addAll(numbers2);
		}
		
		return numbers;
	}
	
	/**
	 * Simple exchange sort, ascending, in place.
	 */
	private static void sort(Vector<Integer> numbers) {
		for (int i = 0; i < numbers.size(); i++) {
			for (int j = i + 1; j < numbers.size(); j++) {
				if (numbers.get(i) > numbers.get(j)) {
					// Removing j before i keeps index i valid; re-adding at i first puts j back in
					// its slot. Example: [3, 1] becomes [1, 3].
					Integer tempj = numbers.remove(j);
					Integer tempi = numbers.remove(i);
					numbers.add(i,tempj);
					numbers.add(j,tempi);
				}
			}
		}
	}
}
