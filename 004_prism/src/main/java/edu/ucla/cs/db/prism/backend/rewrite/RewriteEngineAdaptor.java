package edu.ucla.cs.db.prism.backend.rewrite;

import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.icmo.AddPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;

import java.util.Vector;

/**
 * This Class is an Adaptor for the Rewrite Engine:
 * 		Input: 
 * 			- ICSchema queriedSchema -> the version of the Schema the query is formulated against
 *          - ICSchema sourceSchema -> the version of the Source / Stored Schema
 *          - ICMOSMOSeq sequence -> the sequence of transformations from queriedSchema
 *            to sourceSchema
 *          - boolean isInverse -> TRUE: we are moving data from sourceSchema to queriedSchema
 *                                 FALSE: we are moving data from queriedSchema to sourceSchema
 *                                 (FALSE is not implemented yet)
 *      Usage:
 *      	- rewrite -> returns rewritten sql
 */
public class RewriteEngineAdaptor {

	/* INPUT stuff:*/
	ICSchema queriedSchema=null;
	ICSchema sourceSchema=null;
	ICMOSMOSequence sequence=null;
	
	/* Internal Datastructures */
	ICSchemaHistory schemaHistory=null;
	DEDSetHistory deds=null;
	
	Vector<ICMOSMOSequence> portions=null;
	Vector<ICPrimRewriteEngine> engines=null;

	public RewriteEngineAdaptor(ICSchema queriedSchema, ICSchema sourceSchema, 
									ICMOSMOSequence sequence, boolean isInverse ) {
		// A false isInverse only logs. Construction still proceeds as the inverse case.
		if (!isInverse) { // still NOT IMPLEMENTED !!!!
			System.err.println("NOT IMPLEMENTED YET the NON INSERVE REWRITE");
		}

		// The history is built from sourceSchema in inverse direction, like the DEDs below.
		schemaHistory=sequence.generateICSchemaHistory(sourceSchema, true); // inverse !!!

		this.queriedSchema=queriedSchema;		
		this.sourceSchema=sourceSchema;
		this.sequence=sequence;

		/* Generate ALL DEDs -> inverse because we are rewriting with respect to sourceSchema*/
		deds = sequence.getAllDED(sourceSchema, true);
		
		
		engines = new Vector<ICPrimRewriteEngine>();
		/* Chop the sequence, not by CompletSchema equivalences, but by pk/fk */
		/* to support multiple engines */
		/* this code is for 1 PK/FK*/
		Vector<MOImpl> mos = sequence.getMos();
		// temp holds the index of the last enforced AddPrimaryKey cut, or 0 before any cut. Ranges
		// are counted from the end of the history and DED list.
		int temp=0;
		int i=0;
		for (i=0; i<mos.size(); i++){
			MOImpl icmo = mos.elementAt(i);
			// Each enforced AddPrimaryKey closes a segment. An engine for the MOs since the
			// previous cut is added, followed by the AddPkRewriteEngine for this key, so the order
			// of engines follows the MO order.
			if(icmo instanceof AddPrimaryKey
					&& ((AddPrimaryKey)icmo).enforce){ //CUT EVERYTHING
				try {
					ICSchemaHistory partialhist= schemaHistory.schemaSet(
							schemaHistory.size()-(i+1),
							schemaHistory.size()-temp);
					partialhist.reOrder();
					
					DEDSetHistory partialdeds = new DEDSetHistory
							(deds.dedSets.subList(deds.dedSets.size()-i,deds.dedSets.size()-temp));
					
					engines.add(new ICPrimRewriteEngine(partialhist, partialdeds));
					// AddPkRewriteEngine is stored in a Vector of ICPrimRewriteEngine, so it must
					// be a subtype of it.
					engines.add(new AddPkRewriteEngine((AddPrimaryKey)icmo,schemaHistory.schemas.get(i)));
				} catch (ErrorRewritingException e) {
					e.printStackTrace();
				}
				temp=i;
			}
		}
		//Remains
		try {
			// After the loop, i equals mos.size(). This builds the last segment from the final cut
			// to the end.
			ICSchemaHistory partialhist= schemaHistory.schemaSet(
					schemaHistory.size()-(i+1),
					schemaHistory.size()-temp);
			partialhist.reOrder();
			
			DEDSetHistory partialdeds = new DEDSetHistory
					(deds.dedSets.subList(deds.dedSets.size()-i,deds.dedSets.size()-temp));
			
			engines.add(new ICPrimRewriteEngine(partialhist, partialdeds));
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
		}
		
	}
	
	public String rewrite(String query) throws ErrorRewritingException {
		String tempquery=null;
		try {
		tempquery=query;
		// Engines run in the order they were added, and each one rewrites the previous engine's
		// output.
		for (ICPrimRewriteEngine eng : engines){
			tempquery=
				eng.rewriteWithNegationAndICMO(tempquery);
			System.out.println("\n\n"+tempquery);
		}

		} catch (ErrorRewritingException e) {
			throw e;
		}
		// If an engine throws, the exception reaches the caller instead of a partly rewritten
		// query.
		return tempquery;
	}

	@Override
	public String toString(){
		String out="================ \n";
		out+="QUERIED SCHEMA:" + this.queriedSchema + "\n";
		out+="SMO SEQUENCE:" + this.sequence + "\n";
		out+="SCHEMA HISTORY:" + this.schemaHistory.toStringWithMetadata() + "\n";
		out+="DED HISTORY:" + this.deds + "\n";
		out+="================ \n";
		return out;
	}
	

}
