package com.welromex.fsa;

import com.welromex.schema.Term;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntSet;

/**
 * A state of the deterministic automaton, standing for a set of NonDeterminizedState states
 * identified by their numbers.
 */
public class DeterminizedState extends AutomatonState {

    /** the numbers of the {@link NonDeterminizedState} states from which this
    * determinized state was constructed (or null) */
    private transient IntSet provenance = null;

    /**
     * Create.
     * @param finiteStateMachine the FiniteStateMachine to which this state belongs
     */
    public DeterminizedState(FiniteStateMachine finiteStateMachine) {
        super(finiteStateMachine);
    }

    public void setProvenance(IntSet provenance) {
        this.provenance = provenance;
    }
    public IntSet getProvenance() {
        return this.provenance;
    }

     /**
    * Gets the set of Terms readable from this state
     * @param finiteStateMachine the FiniteStateMachine to which this state belongs
    * @return a set of Terms readable from this state.
    */
    Set originalTerms(FiniteStateMachine finiteStateMachine) {
        // Each provenance number must identify a NonDeterminizedState. The set removes terms
        // shared by several source states.
        Set originals = new HashSet(10);
        for (IntIterator pIter = this.provenance.iterator(); pIter.hasNext();) {
            NonDeterminizedState nds = (NonDeterminizedState)finiteStateMachine.getState(pIter.next());
            Iterator nextStates = nds.getEdges();
            while (nextStates.hasNext()) {
                originals.add(((Edge)nextStates.next()).getTerm());
            }
        }
        return(originals);
    }

    /**
     * Get the set of AutomatonState instances reached from the original states of this state on Term t.
     * @param t the Term
     * @param finiteStateMachine the FiniteStateMachine to which this state belongs
     * @return a set of AutomatonState instances reachable by traveling along an Edge t.
     */

    Set reachableStates(Term t, FiniteStateMachine finiteStateMachine) {
        // Matching is by term identity through getEdge. The result is empty when no source state
        // has an edge for t, and duplicate targets collapse into one entry.
        Set r = new HashSet(5);
        for (IntIterator pIter = this.provenance.iterator(); pIter.hasNext();) {
            Edge element = ((NonDeterminizedState)finiteStateMachine.getState(pIter.next())).getEdge(t);
            if (element!=null) r.add(element.getTargetState());
        }
        return(r);
    }
}
