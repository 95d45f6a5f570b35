package com.welromex.fsa;

import com.welromex.schema.AbstractParticle;
import com.welromex.schema.AllCompositor;
import com.welromex.schema.ChoiceCompositor;
import com.welromex.schema.Compositor;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.GroupReference;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SequenceCompositor;
import com.welromex.schema.Term;
import com.welromex.schema.UnresolvedReferenceExceptionImpl;
import com.welromex.schema.UserComplexType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntRangeSet;
import net.sf.saxon.sort.IntSet;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
*
* A finite state machine compiled from the content model of a complex type in the schema.
* It is used for evaluating whether one type is a valid restriction of another.
* A distinction is made between an NDFA (non-deterministic finite state machine), built from
* NonDeterminizedState objects, and a DFA (deterministic finite state machine), built from
* DeterminizedState objects, which never has two transitions leaving a state with the same label.
 */


public class FiniteStateMachine {

     /**
      * The number of positions used so far in the states array
      */

     private int statesUsed = 0;

     /**
      * The initial state of the state-machine
      */

     private AutomatonState initialState;

     /**
      * The states in this automaton, indexed by state number
      */

     private AutomatonState[] states = new AutomatonState[20];

     /**
      * The alphabet (excluding lambda transitions) is kept as a set of Terms, which are always
      * either ElementDecl's or ElementWildcard's, including the members of substitution groups.
      */

     private Set alphabet = new HashSet(20);

    /**
      * Constructor creates an empty state-machine consisting of only the initial state
      * @param deterministic true if the finite state machine is to be deterministic
      */

    public FiniteStateMachine(boolean deterministic) {
        if (deterministic) {
            initialState = new DeterminizedState(this);
        } else {
            initialState = new NonDeterminizedState(this);
        }
    }

    /**
     * Allocate a unique number to a state, and register the state under that number
     */

    public void allocateStateNumber(AutomatonState state) {
        // The array grows only when every slot is filled, and doubling statesUsed then doubles its
        // length; for example, the 21st state grows 20 slots to 40. The array index always equals
        // stateNumber, which getState relies on.
        if (statesUsed > states.length-1) {
            AutomatonState[] n2 = new AutomatonState[statesUsed * 2];
            System.arraycopy(states, 0, n2, 0, statesUsed);
            states = n2;
        }
        states[statesUsed] = state;
        state.stateNumber = statesUsed++;
    }

    /**
     * Get the number of states defined in the state machine
     */

    public int getNumberOfStates() {
        return statesUsed;
    }

    /**
     * Get the initial state of the state machine
     */

    public AutomatonState getInitialState() {
        return initialState;
    }

    /**
     * Set the initial state of the state machine
     */

    public void setInitialState(AutomatonState state) {
        initialState = state;
    }

    /**
     * Get a particular state in the state machine
     */

    public AutomatonState getState(int number) {
        return states[number];
    }


    /**
     * Compile a particle of the content model into a new state, by constructing
	 * transitions leading to a given state. Occurrence limits above those configured
     * in the compiler are reduced, with a warning.
     * @param compiler The SchemaCompiler, used for occurrence limits and for reporting warnings.
     * @param particle The particle to be compiled (including both the term and occurrence properties)
	 * @param start The state reached after the particle has been matched.
     * @param parentType the type whose content model is being compiled. Used for error reporting
     * and for registering the type with the elements it uses.
     * @param nfa the state machine being built
     * @return The new state from which the particle is matched.
    */

    public static NonDeterminizedState compileParticle(SchemaCompiler compiler, Particle particle,
            NonDeterminizedState start, UserComplexType parentType, FiniteStateMachine nfa)
                        throws SchemaException, UnresolvedReferenceException {

	    // The machine is built backwards. start is the state reached after the particle, each
	    // compiled copy is placed in front of the previous one, and the state returned is the
	    // entry point.
	    NonDeterminizedState chaseState = start;
        int min = particle.getMinOccurs();
        int max = particle.getMaxOccurs();

        // limits[0] caps minOccurs and limits[1] caps maxOccurs. Each bounded occurrence gets its
        // own copy of the term's subgraph, so these caps bound the NFA size. For example, with a
        // cap of 250, maxOccurs 1000 becomes one loop instead of 1000 copies.
        int[] limits = compiler.getOccurrenceLimits();
        if (max > limits[1]) {
            compiler.warning(
                    "maxOccurs value of " + max + " treated as unbounded",
                    parentType);
            max = AbstractParticle.UNBOUNDED;
        }
        if (min > limits[0]) {
            compiler.warning(
                    "minOccurs value of " + min + " treated as " + limits[0],
                    parentType);
            min = limits[0];
        }

        // Unbounded occurrences use one copy of the term with a loop. copyEnd is the entry of the
        // copy: its lambda to chaseState lets the term be skipped, and the lambda from copyStart
        // (reached after a match) back to copyEnd lets it repeat. Any minOccurs copies are then
        // put in front.
        if (max == AbstractParticle.UNBOUNDED) {
            // optional repetition loop back to the start
            NonDeterminizedState copyStart = new NonDeterminizedState(nfa);
            NonDeterminizedState copyEnd = compileTerm(compiler, particle.getTerm(), copyStart, parentType, nfa);
		    copyEnd.addLambdaTransition(chaseState);         // lambda transition allowing the term to be skipped
		    copyStart.addLambdaTransition(copyEnd);   // lambda transition allowing the term to be repeated
            chaseState = copyEnd;
        } else if (particle.getTerm() instanceof AllCompositor) {
            // An all group of n particles is compiled as n optional copies of a choice among its
            // particles, each able to jump straight to start. This admits up to n selections in
            // any order, and the minOccurs copies then go in front.
            int copies = ((AllCompositor)particle.getTerm()).getContentModelSize();
            for (int i=0; i<copies; i++) {
                NonDeterminizedState newChaseState =
                compileTerm(compiler, particle.getTerm(), chaseState, parentType, nfa);
                newChaseState.addLambdaTransition(start) ;     // lambda transition back to the start state
                chaseState = newChaseState;
            }
       } else {
            // optional occurrences: each copy of the term can be skipped by a lambda
            // transition to the start state
            for (int i=0; i<max-min; i++) {
                NonDeterminizedState newChaseState =
                compileTerm(compiler, particle.getTerm(), chaseState, parentType, nfa);
                newChaseState.addLambdaTransition(start);
                chaseState = newChaseState;
            }
        }

        // put in the mandatory transitions

	    for (int i=0;i<min;i++) {
		    chaseState = compileTerm(compiler, particle.getTerm(), chaseState, parentType, nfa);
        }
        return chaseState;
    }

    /**
     * Add a subgraph to the automaton for a given term
     */

    private static NonDeterminizedState compileTerm(SchemaCompiler compiler, Term term,
                                NonDeterminizedState chaseState, UserComplexType parentType,
                                FiniteStateMachine nfa)
                                throws SchemaException, UnresolvedReferenceException {

        if (term instanceof ElementWildcard) {
            // Every term that gets an edge is added to the alphabet, because determinize tries
            // transitions only on alphabet members.
            nfa.alphabet.add(term);
            NonDeterminizedState returnState = new NonDeterminizedState(nfa);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setTargetState(chaseState);
            returnState.addWildcardTransition(edge);
            return returnState;
        } else if (term instanceof ElementDecl) {
            nfa.alphabet.add(term);
            NonDeterminizedState returnState = new NonDeterminizedState(nfa);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setTargetState(chaseState);
            returnState.addSpecificTransition(edge);
            int headFingerprint = ((ElementDecl)term).getFingerprint();

            // add transitions for each member of the substitution group - except for the head
            // which we did already. These transitions lead to the same target state as
            // the head element.

            Iterator iter = ((ElementDecl)term).iterateSubstitutionGroup();
            while (iter.hasNext()) {
                ElementDecl decl = (ElementDecl)(iter.next());
                if (decl.getFingerprint() != headFingerprint) {
                    nfa.alphabet.add(decl);
                    edge = new Edge();
                    edge.setTerm(decl);
                    edge.setTargetState(chaseState);
                    returnState.addSpecificTransition(edge);
                }
                decl.registerComplexTypeUsingThisElement(parentType);
            }
            return returnState;
        } else if (term instanceof ChoiceCompositor || term instanceof AllCompositor) {
            // each particle of the group is compiled separately, and a new state is created
            // with a lambda transition to the start of each of them
            NonDeterminizedState returnState = new NonDeterminizedState(nfa);
            Iterator parts = ((Compositor)term).iterateParticles();
            while (parts.hasNext()) {
                Particle part = (Particle)(parts.next());
                NonDeterminizedState copy = compileParticle(
                        compiler, part, chaseState, parentType, nfa);
                returnState.addLambdaTransition(copy);
            }
            return returnState;
        } else {
            if (term instanceof GroupReference) {
                GroupReference reference = (GroupReference)term;
                term = reference.getGroup();
                // An unresolved group reference is thrown rather than compiled as empty content.
                if (term==null) {
                    // the group reference has not been resolved
                    throw new UnresolvedReferenceExceptionImpl(reference);
                }
            }
            if (term instanceof SequenceCompositor || term instanceof ModelGroupDefinition) {
                // the particles are compiled in reverse order, each leading to the state built for the next
                NonDeterminizedState currentState = chaseState;
                Iterator parts = ((Compositor)term).iterateParticles();
                // Particles are reversed because the graph is built from the end. For (a, b, c), c
                // is compiled first, leading to chaseState; then b, leading to c's entry; then a,
                // whose entry is returned.
                List partList = new ArrayList(10);
                while (parts.hasNext()) {
                    partList.add(0, parts.next());
                }
                for (Iterator iter = partList.iterator(); iter.hasNext();) {
                    Particle part = (Particle)iter.next();
                    currentState = compileParticle(
                            compiler, part, currentState, parentType, nfa);
                }
                return currentState;
            } else {
                // Only wildcards, element declarations, choice, all and sequence groups, and named
                // groups reached directly or through a reference are accepted.
                throw new IllegalStateException("Unknown type of term " + term.getClass());
            }
        }
    }

    /**
     * Show the finite state machine for diagnostics
     */

    public void display() {
        System.err.println("Initial state: " + initialState.stateNumber);
        for (int i=statesUsed-1; i>=0; i--) {
            states[i].displayState();
        }
    }

    /**
     * Determine whether one finite state machine implements a restriction of another.
     * Return null if the definitions are correct; otherwise return a string containing
     * a diagnostic message describing the schema error.
    */

    public static String subsumesMachine(FiniteStateMachine sourceFSA,
                               FiniteStateMachine restrictedFSA,
                               SchemaCompiler compiler) {

        // This explores the product of the two machines. Each work item is a pair {base state,
        // restricted state} reached by the same input. Pairs are compared by identity and looked
        // up linearly in both lists, so each pair is processed once.
        List workList = new ArrayList(30);
        List done = new ArrayList(30);            // list of pairs of states that we have already done
        Set finalRestrictedStates = new HashSet(30);

        // if the restricted initial state is final, the base initial state must be final too

        if (restrictedFSA.initialState.isFinalState()) {
            finalRestrictedStates.add(restrictedFSA.initialState);
            if (!sourceFSA.initialState.isFinalState()) {
                return "The derived type permits empty content, but the base type does not";
            }
        }

        // Start with the pair of initial states

        workList.add(new AutomatonState[]{sourceFSA.getInitialState(), restrictedFSA.getInitialState()});

        while (workList.size() > 0) {
            AutomatonState[] node = (AutomatonState[])workList.get(0);
            Iterator restrictedEdges = node[1].getEdges();

            // Explore all transitions in the restricted FSA

            while (restrictedEdges.hasNext()) {
                Edge restrictedEdge = (Edge)restrictedEdges.next();
                if (restrictedEdge.getTargetState().isFinalState()) {
                    finalRestrictedStates.add(restrictedEdge.getTargetState());
                }

                // check this edge is matched by an edge in the base content model

                Edge sourceEdge = null;
                // Element edges are matched by name through getTransition, while wildcard edges
                // are tried against every wildcard edge of the base state.
                if (restrictedEdge.getTerm() instanceof ElementDecl) {
                    // Find the corresponding edge for the element, if there is one
                    sourceEdge = node[0].getTransition(((ElementDecl)restrictedEdge.getTerm()).getFingerprint(),
                            compiler.getNamePool());

                    String diagnostic = "No match";
                    if (sourceEdge==null) {
                        return "Restricted type allows element " +
                            compiler.getNamePool().getDisplayName(((ElementDecl)restrictedEdge.getTerm()).getFingerprint()) +
                            " where the base type does not";
                    } else {
                        diagnostic = sourceEdge.matches(restrictedEdge, compiler);
                        if (diagnostic != null) {
                            // The sentinel strings from Edge.matches are turned into messages
                            // naming the element. Any other text is a property mismatch and is
                            // appended as it stands.
                            if (diagnostic.equals("No match")) {
                                return "Restricted type allows element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)restrictedEdge.getTerm()).getFingerprint()) +
                                    " where the base type does not";
                            } else if (diagnostic.equals("Not final")) {
                                return "Restricted type allows the content to finish after element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)restrictedEdge.getTerm()).getFingerprint()) +
                                    " where the base type does not";
                            } else {
                                return "Definition of element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)restrictedEdge.getTerm()).getFingerprint()) +
                                    " differs between the restricted type and the base type. " + diagnostic;
                            }
                        }
                    }

                } else {
                    // Find the corresponding edge for the wildcard, if there is one

                    Edge[] sourceEdges = node[0].getWildcardEdges();

                    // Go through each edge in the source set, looking for the first one that matches.
                    boolean found = false;
                    String diagnostic = null;
                    // The first base wildcard that accepts the restricted wildcard is used, and
                    // only its target is followed.
                    for (int i=0; i<sourceEdges.length; i++) {
                        sourceEdge = sourceEdges[i];
                        diagnostic = sourceEdge.matches(restrictedEdge, compiler);
                        if (diagnostic == null) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return "Restricted type allows xs:any content that is not allowed by the base type. " + diagnostic;
                    }
                }

                // Check whether the destination pair of this edge has already been examined or is already
                // in the workList; if not, add it to the workList.

                boolean beenThere = false;
                // sourceEdge is set here, since both branches above return when no matching base
                // edge is found.
                AutomatonState[] newNode = new AutomatonState[]{sourceEdge.getTargetState(), restrictedEdge.getTargetState()};
                for (int i=0; i<workList.size(); i++) {
                    AutomatonState[] workNode = (AutomatonState[])workList.get(i);
                    if (workNode[0] == newNode[0] && workNode[1] == newNode[1]) {
                        beenThere = true;
                        break;
                    }
                }
                if (!beenThere) {
                    for (int i=0; i<done.size(); i++) {
                        AutomatonState[] doneNode = (AutomatonState[])done.get(i);
                        if (doneNode[0] == newNode[0] && doneNode[1] == newNode[1]) {
                            beenThere = true;
                            break;
                        }
                    }
                }
                if (!beenThere) {
                    workList.add(newNode);
                }

            }

            // at this point we've finished edges from this pair; keep it in the done list
            workList.remove(0);
            done.add(node);
        }

        // check that each final state in the restricted FSA is paired with a final state in the source FSA.

        for (Iterator finals = finalRestrictedStates.iterator(); finals.hasNext();) {
            AutomatonState rf = (AutomatonState)finals.next();
            boolean found = false;
            for (int j=0; j<done.size(); j++) {
                AutomatonState[] pair = (AutomatonState[])done.get(j);
                if (pair[1]==rf && pair[0].isFinalState()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return "Restricted type allows a final state that is not allowed by the base type";
            }
        }
        return null;
    }

    /**
     * Create a determinized automaton equivalent to a given non-determinized automaton
    */

    public static FiniteStateMachine determinize(FiniteStateMachine nfa) throws SchemaException {
        // This is subset construction. Each DFA state stands for the lambda closure of a set of
        // NFA state numbers, its provenance. doneSubsets is keyed by that set, so a closure seen
        // before reuses its DFA state.
        FiniteStateMachine dfa = new FiniteStateMachine(true);
        Set workList = new HashSet(20);
        HashMap doneSubsets = new HashMap(20);

        DeterminizedState startState = new DeterminizedState(dfa);
        dfa.setInitialState(startState);

        IntSet set0 = lambdaClosure(new MonoIterator(nfa.getInitialState()));
        startState.setProvenance(set0);
        startState.setFinalState(containsFinalState(nfa, set0));
        workList.add(startState);
        doneSubsets.put(set0, startState);

        // The work list is a HashSet, so processing order is arbitrary. Order changes only the
        // numbering of DFA states, not which subsets are found.
        while (workList.size() > 0) {
            DeterminizedState subset = (DeterminizedState)workList.iterator().next();
            workList.remove(subset);
            for (Iterator termIterator = nfa.alphabet.iterator(); termIterator.hasNext();) {
                Term term = (Term)termIterator.next();
                Set targets = subset.reachableStates(term, nfa);
                // Terms that reach no NFA state get no edge, so a missing edge stands for no
                // possible continuation.
                if (!targets.isEmpty()) {
                    IntSet targetPairing = lambdaClosure(targets.iterator());
                    DeterminizedState existingSubset =
                            (DeterminizedState)doneSubsets.get(targetPairing);
                    if (existingSubset==null) {
                        DeterminizedState newSubset = new DeterminizedState(dfa);
                        newSubset.setProvenance(targetPairing);
                        newSubset.setFinalState(containsFinalState(nfa, targetPairing));
                        workList.add(newSubset);
                        doneSubsets.put(targetPairing, newSubset);
                        subset.addEdge(term, newSubset);
                    } else {
                        subset.addEdge(term, existingSubset);
                    }
                }
            }
        }
        for (int i=dfa.getNumberOfStates()-1; i>=0; i--) {
            // free up space
            ((DeterminizedState)dfa.getState(i)).setProvenance(null);
        }
        return dfa;
    }

    /**
     * Ask whether a set of state numbers contains a final state of the given automaton
     */

    private static boolean containsFinalState(FiniteStateMachine nfa, IntSet set) {
        // The set holds NFA state numbers, translated back through getState; one final member
        // makes the whole subset final.
        for (IntIterator it = set.iterator(); it.hasNext();) {
            AutomatonState state = nfa.getState(it.next());
            if (state.isFinalState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Utility routine to calculate the epsilon closure of a given set of states, represented
     * as an iterator over the set.
     */

    private static IntSet lambdaClosure(Iterator iterator) {
        Stack stack = new Stack();
        IntRangeSet lambdaClosure = new IntRangeSet();
        while (iterator.hasNext()) {
            // Seed states are part of their own closure. Both seeds and lambda targets are cast to
            // NonDeterminizedState, so this applies only to NFA states.
            NonDeterminizedState st = (NonDeterminizedState)iterator.next();
            lambdaClosure.add(st.stateNumber);
            stack.push(st);
        }
        while (stack.size() > 0) {
            NonDeterminizedState state = (NonDeterminizedState)stack.pop();
            if (state.getLambdaTransitions() != null ) {
                for (Iterator transIter = state.getLambdaTransitions().iterator(); transIter.hasNext(); ) {
                    AutomatonState newState = (AutomatonState)transIter.next();
                    // Only states whose number is newly added are pushed, so each is expanded once
                    // and lambda cycles terminate.
                    if (lambdaClosure.add(newState.stateNumber)) {
                        stack.push(newState);
                    }
                }
            }
        }
        return lambdaClosure;
    }

}
