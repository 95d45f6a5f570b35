package com.welromex.fsa;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.FastStringBuffer;

/**
 *
 * This class represents a state within a finite state machine for
 * schema validation, in the non-deterministic version of the FSA
 */


public class NonDeterminizedState extends AutomatonState {

    /**
     * The list of states that can be reached from this state on an empty
     * input.
     */

	private transient List lambdaTransitions = null;

	/**
	 * Constructor
     * @param fsa the finite-state machine of which this is a part
	 */


    public NonDeterminizedState(FiniteStateMachine fsa) {
        super(fsa);
    }

		/**
	 * Add a lambda (empty) transition to this state
     * @param newState the state to be reached by taking this transition
	 */

	public void addLambdaTransition(AutomatonState newState) {
        // Finality is copied from the target at the moment the transition is added. A target
        // marked final later does not update this state, so targets must be made final first.
        if (newState.isFinalState()) setFinalState(true);
        // The list is created lazily and stays null for states with no lambda transitions, so
        // callers have to check for null.
        if (lambdaTransitions==null) {
            lambdaTransitions = new ArrayList(3);
        }
        // Duplicate targets are ignored, so each appears only once in closure computation.
        if (!lambdaTransitions.contains(newState)) {
            lambdaTransitions.add(newState);
        }
	}

    /**
     * Get the list of lambda transitions leaving this state. The list may be
     * null. If it is non-null, it is a list of AutomatonState objects.
     */

    public List getLambdaTransitions() {
        return lambdaTransitions;
    }

        /**
     * Display lambda transitions
     */

	public void displayLambdaTransitions() {
        if (lambdaTransitions!=null) {
            FastStringBuffer b = new FastStringBuffer(80);
            b.append("   lambda transitions -> ");
            for (int i=0; i<lambdaTransitions.size(); i++) {
                b.append(((AutomatonState)lambdaTransitions.get(i)).stateNumber + (
                    (i<lambdaTransitions.size()-1) ? ", " : ""));
            }
            System.err.println(b);
        }
    }

}
