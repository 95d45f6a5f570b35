package com.welromex.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.Term;
import com.welromex.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.type.SchemaException;

/**
* A state in a finite state machine. The state is represented by edges between
* states, each edge labelled with a term (element declaration or wildcard) in the regular
* expression. Allowed transitions are represented in two ways.
* <p>The specificTransitions field holds the transitions specific to particular element
* declarations. It is either a single Edge, a List of Edges, or an IntHashMap of Edges
* keyed by element fingerprint once the list has grown beyond eight entries. <br>
* The wildcardEdges field holds the transitions representing
* wildcard matches: it is an Edge[] array.</p>
* <p>The isFinalState field is true if this state is a final state.</p>
*/

public abstract class AutomatonState {

    /**
     * Only displayState uses this number; display assigns its own sequence numbers.
     */
    int stateNumber;              // a number unique to the state, simplifies display of state tables

    // the representation of the specific transitions varies depending on how many there are

    private Object specificTransitions = null;
    // if a single specific transition, an Edge
    // if a list with up to 8 members, a List of Edge objects
    // beyond that, an IntHashMap in which the key is the
    // element fingerprint, and the value is the Edge

    protected Edge[] wildcardEdges;      // edges representing transitions on wildcard matches

    private boolean isFinalState = false;

    public static final Edge[] EMPTY_EDGE_ARRAY = new Edge[0];

    /**
    * Constructor: registers the state with the machine, which allocates its state number
    * @param finiteStateMachine the FiniteStateMachine to which this state belongs
    */

    public AutomatonState(FiniteStateMachine finiteStateMachine) {
        // Registration runs in this superclass constructor, before any subclass field
        // initialisers.
        finiteStateMachine.allocateStateNumber(this);
    }

    public boolean isFinalState() {
        return isFinalState;
    }

    /**
    * Declare this a final state in the automaton, i.e. once all the input has been read
    * the automaton can terminate in this state
    */
    public void setFinalState(boolean isFinal) {
        this.isFinalState = isFinal;
    }

    /**
    * Add a specific transition (an edge labelled with a specific element declaration)
    */

    void addSpecificTransition(Edge edge) throws SchemaException {
        // Only called with edges whose term is an ElementDecl.
        ElementDecl element = (ElementDecl)edge.getTerm();
        int nameCode = element.getFingerprint();

        // Check that the new transition is consistent with existing transitions

        Edge existingTransition = getSpecificTransition(nameCode);
        // An identical term is ignored. A different declaration with the same fingerprint would
        // make the next element name lead to two edges, so it is rejected.
        if (existingTransition!=null) {
            if (existingTransition.getTerm()==element) {
                return;      // it's OK to have the same transition twice
            } else {
                throw new SchemaException("Ambiguous content model, element " +
                    Err.wrap(element.getDisplayName(), Err.ELEMENT) + " appears more than once");
            }
        } else if (wildcardEdges != null) {
            // it's ambiguous if a wildcard matches the element's namespace
            String uri = element.getNamespaceURI();
            // An element whose namespace is accepted by an existing wildcard could be matched two
            // ways, so that is also rejected.
            for (int i=0; i<wildcardEdges.length; i++) {
                ElementWildcard ew = (ElementWildcard)wildcardEdges[i].getTerm();
                if (ew.matches(uri)) {
                    throw new SchemaException("Ambiguous content model, element " +
                        Err.wrap(element.getDisplayName(), Err.ELEMENT) +
                        " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // The representation grows in stages: a single Edge, then a List of up to 8, then an
        // IntHashMap. For example, the 9th edge copies the 8 listed edges into a map and adds
        // itself as the 9th entry.
        if (specificTransitions == null) {
            specificTransitions = edge;
        } else if (specificTransitions instanceof Edge) {
            // convert to a list
            List list = new ArrayList(4);
            list.add(specificTransitions);
            list.add(edge);
            specificTransitions = list;
        } else if (specificTransitions instanceof List) {
            List list = (List)specificTransitions;
            if (list.size() < 8) {
                list.add(edge);   // fast linear search
            } else {
                // convert list to a hashMap for efficiency
                IntHashMap map = new IntHashMap(8);
                for (int i=0; i<list.size(); i++) {
                    Edge e = (Edge)list.get(i);
                    int nc = ((ElementDecl)e.getTerm()).getFingerprint();
                    // The checks above keep fingerprints unique, so no map entry overwrites
                    // another.
                    map.put(nc, e);
                }
                map.put(nameCode, edge);
                specificTransitions = map;
            }
        } else {
            ((IntHashMap)specificTransitions).put(nameCode, edge);
        }
    }

    /**
    * Add a transition representing a wildcard match
    */

    public void addWildcardTransition(Edge edge) throws SchemaException {
        // The first wildcard has nothing to overlap with, so it skips the overlap check but still
        // gets the specific-element check below.
        if (wildcardEdges == null) {
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            // check whether the new transition is consistent with existing wildcard transitions
            ElementWildcard wild = (ElementWildcard)edge.getTerm();
            for (int i=0; i<wildcardEdges.length; i++) {
                if (wild.overlaps((ElementWildcard)wildcardEdges[i].getTerm())) {
                    throw new SchemaException("Ambiguous content model, there are two <xs:any> wildcards "+
                            "that match overlapping sets of namespaces");
                }
            }
        }

        // check whether this transition is consistent with an existing specific match

        ElementWildcard wild = (ElementWildcard)edge.getTerm();
        // This is the reverse of the check in addSpecificTransition, so the order in which edges
        // are added does not affect which ambiguities are detected.
        if (specificTransitions != null) {
            Iterator iter = iterateSpecificTransitions();
            while (iter.hasNext()) {
                Edge spec = (Edge)iter.next();
                if (wild.matches(((ElementDecl)spec.getTerm()).getNamespaceURI())) {
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(((ElementDecl)spec.getTerm()).getDisplayName(), Err.ELEMENT) +
                            " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // The array grows by one per wildcard; the number of wildcards per state is expected to be
        // small.
        Edge[] newEdges = new Edge[wildcardEdges.length+1];
        System.arraycopy(wildcardEdges, 0, newEdges, 0, wildcardEdges.length);
        newEdges[newEdges.length-1] = edge;
        wildcardEdges = newEdges;
    }

    /**
    * Find an edge matching a supplied element name: a specific transition if there is one,
    * otherwise the first wildcard transition matching the element's namespace.
    * @param elementName the fingerprint of the element name
    * @param pool the name pool used to obtain the element's namespace URI
    */

    public Edge getTransition(int elementName, NamePool pool) {
        // A specific element edge always takes precedence over a wildcard. Among wildcards, the
        // first that matches the namespace wins. Null means the element is not allowed here.
        Edge edge = getSpecificTransition(elementName);
        if (edge != null) {
            return edge;
        }
        if (wildcardEdges != null) {
                String elementURI = pool.getURI(elementName);
                for (int j=0; j<wildcardEdges.length; j++) {
                    Edge w = wildcardEdges[j];
                    ElementWildcard wild = (ElementWildcard)w.getTerm();
                    if (wild.matches(elementURI)) {
                        return w;
                    }
                }
        }
        return null;
    }

    /**
    * Find an edge representing a specific element match
    */
    public Edge getSpecificTransition(int name) {
        // Null when no specific edge has this fingerprint, whatever the current representation.
        if (specificTransitions != null) {
            if (specificTransitions instanceof Edge) {
                if (((ElementDecl)((Edge)specificTransitions).getTerm()).getFingerprint() == name) {
                    return (Edge)specificTransitions;
                }
            } else if (specificTransitions instanceof List) {
                List list = (List)specificTransitions;
                for (int i=0; i<list.size(); i++) {
                    if (((ElementDecl)((Edge)list.get(i)).getTerm()).getFingerprint() == name) {
                        return (Edge)list.get(i);
                    }
                }
            } else {
                Edge transition = (Edge)(((IntHashMap)specificTransitions).get(name));
                if (transition != null) {
                    return transition;
                }
            }
        }
        return null;

    }

    /**
    * Get the edge (if any) associated with a given term
    * @param term the element declaration or wildcard
    */

    Edge getEdge(Term term) {
        if (term instanceof ElementDecl && specificTransitions != null) {
            int qname = ((ElementDecl)term).getFingerprint();
            Edge transitions = getSpecificTransition(qname);
            // The edge must carry this exact term object; a different declaration with the same
            // fingerprint gives null.
            return (transitions != null && transitions.getTerm()==term ? transitions : null);
        } else if (term instanceof ElementWildcard && wildcardEdges != null) {
            for (int i=0; i<wildcardEdges.length; i++) {
                if (wildcardEdges[i].getTerm() == term) {
                    return wildcardEdges[i];
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
    * Add an edge between states in the automaton, consisting of a term in the regular expression,
    * and a target state to be reached when that symbol is successfully matched.
    */

    void addEdge(Term term, AutomatonState targetState) throws SchemaException {
        // Adding the edge runs the ambiguity checks, so it may throw SchemaException, and in that
        // case leaves the state unchanged.
        Edge edge = new Edge();
        edge.setTerm(term);
        edge.setTargetState(targetState);
        if (term instanceof ElementDecl) {
            addSpecificTransition(edge);
        } else if (term instanceof Wildcard) {
            addWildcardTransition(edge);
        } else {
            throw new IllegalArgumentException("Term must be an ElementDecl or Wildcard");
        }
    }

    /**
    * List the elements that are allowed at this point in the content model. This is used
    * when an element is found that is not allowed, to produce an error message.
    * @return a list of element names that are allowed at this point
    */

    public CharSequence listAllowedElements() {
        List allowed = new ArrayList(10);
        getAllowedElements(allowed);
        // Example results are "Expected: a" for one name and "Expected one of: a, b" for several.
        // Specific elements are given as Clark names and wildcards by their toString form.
        if (allowed.size()==0) {
            return "No further elements are allowed at this position";
        } else {
            StringBuffer sb = new StringBuffer(allowed.size() * 30);
            sb.append("Expected");
            if (allowed.size() > 1) {
                sb.append(" one of");
            }
            sb.append(": ");
            Iterator iter = allowed.iterator();
            while (iter.hasNext()) {
                sb.append((String)iter.next());
                if (iter.hasNext()) {
                    sb.append(", ");
                }
            }
            return sb;
        }
    }

    private void getAllowedElements(List allowed) {
        if (specificTransitions != null) {
            Iterator iter = iterateSpecificTransitions();
            while (iter.hasNext()) {
                ElementDecl edec = (ElementDecl)((Edge)iter.next()).getTerm();
                allowed.add(edec.getConfiguration().getNamePool().getClarkName(edec.getFingerprint()));
            }
        }
        if (wildcardEdges != null) {
            for (int i=0; i<wildcardEdges.length; i++) {
                allowed.add(((ElementWildcard)wildcardEdges[i].getTerm()).toString());
            }
        }
    }

    /**
     * Concatenates two iterators. next() must be preceded by hasNext(), because hasNext() is what
     * moves on to the second iterator.
     */
    private static class EdgeIterator implements Iterator
    {
        Iterator[] iter;
        int which;

        public EdgeIterator(Iterator p1, Iterator p2) {
            iter = new Iterator[] {p1, p2};
            which = 0;
        }

        public boolean hasNext() {
            while (true) {
                if (iter[which].hasNext()) {
                    return true;
                }
                which++;
                if (which >= iter.length) {
                    return false;
                }
            }
        }

        public Object next() {
            return iter[which].next();
        }

        public void remove() {
            throw new UnsupportedOperationException("remove() not supported on EdgeIterator");
        }
    }

    /**
     * Precondition: specificTransitions is not null; every caller checks this first.
     */
    private Iterator iterateSpecificTransitions() {
        Iterator iter;
        if (specificTransitions instanceof Edge) {
            iter = new MonoIterator(specificTransitions);
        } else if (specificTransitions instanceof List) {
            iter = ((List)specificTransitions).iterator();
        } else {
            iter = (((IntHashMap)specificTransitions).valueIterator());
        }
        return iter;
    }

    public Edge[] getWildcardEdges() {
        // Returns the state's own array, so callers must not modify it.
        return (wildcardEdges == null ? EMPTY_EDGE_ARRAY : wildcardEdges);
    }

    /**
     * Get all the edges out of a state, specific transitions first, then wildcard transitions.
     * @return an iterator over the available {@link Edge} s; or an empty iterator if there are none
     */

    public Iterator getEdges() {
        if(this.specificTransitions==null) {
            if(this.wildcardEdges==null) {
                return Collections.EMPTY_LIST.iterator();
            } else {
                return Arrays.asList(this.wildcardEdges).iterator();
            }
        } else if(this.wildcardEdges==null) {
            return(iterateSpecificTransitions());
        } else {
            return(new EdgeIterator(iterateSpecificTransitions(),Arrays.asList(this.wildcardEdges).iterator()));
        }
    }

    /**
     * Depth-first dump to System.err. names maps each visited state to its sequence number, and
     * the header is printed only on the outermost call, when the map is empty.
     */
    public void display(HashMap names) {
        if (names.size() == 0) System.err.println("====== FINITE STATE MACHINE ======");
        int id = names.size();
        // The state is recorded before its edges are followed, so cycles in the automaton end the
        // recursion.
        names.put(this, new Integer(id));
        Iterator iter = getEdges();
        while (iter.hasNext()) {
            Edge edge = (Edge)iter.next();
            String termname;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl edec = (ElementDecl)edge.getTerm();
                termname = edec.getConfiguration().getNamePool().getDisplayName(edec.getFingerprint());
            } else {
                termname = ((ElementWildcard)edge.getTerm()).toString();
            }
            AutomatonState next = edge.getTargetState();
            Integer k = (Integer)names.get(next);
            if (k == null) {
                // names.size() is unchanged until the recursive call, which therefore assigns this
                // same number to the target state.
                k = new Integer(names.size());
                System.err.println(id + " " + termname + " -> " + k +
                        (next.isFinalState() ? "(F)" : ""));
                next.display(names);
            } else {
                System.err.println(id + " " + termname + " -> " + k +
                        (next.isFinalState() ? "(F)" : ""));
            }
        }
    }

    public void displayState() {
        System.err.println("State " + stateNumber + (isFinalState ? " (F)" : ""));
        displayLambdaTransitions();
        Iterator iter = getEdges();
        while (iter.hasNext()) {
            Edge edge = (Edge)(iter.next());
            String termname;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl edec = (ElementDecl)edge.getTerm();
                termname = edec.getConfiguration().getNamePool().getDisplayName(edec.getFingerprint());
            } else {
                termname = ((ElementWildcard)edge.getTerm()).toString();
            }
            AutomatonState next = (edge.getTargetState());
            System.err.println("    " + termname + " -> " + next.stateNumber +
                        (next.isFinalState() ? "(F)" : ""));
        }
    }

    public void displayLambdaTransitions() {
        // extension point
    }


}
