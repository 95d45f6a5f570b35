package com.welromex.validate;

import com.welromex.schema.Selection;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
* This class notifies identity constraint checkers of the values of the fields of the
* identity constraint. There will be one FieldWatch in operation for each key field each
* time the element holding the key value is stored.
*/


public class FieldWatch implements Watch {

    private Selection selection;
    private SelectorWatch parentWatch;
    private PipelineConfiguration pipe;
    private NamespaceResolver namespaceResolver;    // used for evaluating the field expression
    private Value[] currentRow;
    private int column;

    /* The originDepth is the element depth below the context node of the selector */
    private int originDepth;


    /**
    * Constructor
    * @param parentWatch The SelectorWatch that is the selector for this identity constraint
    * @param selection. the simple restriction of the path to the field value, expressed in the form
    * of a Selection object
    * @param currentRow An array representing the values found for the key fields belonging
    * to this row
    * @param column The key field whose value will receive identity constraint
    */

    public FieldWatch(SelectorWatch parentWatch, Selection selection, Value[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
    }

    /**
    * Return the Selection defining the subset of the document being watched
    */

    public Selection getSelection() {
        return selection;
    }

    /**
    * Give the watchManager a PipelineConfiguration
    */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
    * Supply the NamespaceResolver used to evaluate the field expression
    */

    public void setNamespaceResolver(NamespaceResolver namespaceResolver) {
        this.namespaceResolver = namespaceResolver;
    }

    /**
    * Get the element depth below the context node of the root element of the selection that is being watched.
    */

    public int getOriginDepth() {
        return originDepth;
    }

    /**
    * Set the element depth below the context node of the root element of the selection that is being watched.
    */

    public void setOriginDepth(int depth) {
        originDepth = depth;
    }

    /**
    * Activate a new node that satisfies the selection criteria. This method is
    * called when the startElement() or attribute() event satisfies the watched
    * selection criteria; however, the condition on the future events may mean
    * that no events are activated, so this isn't reported as an event. This
    * method must return a non-null receiver to receive the streamed representation
    * of the tree matching the selection; this feeds into the Checker associated
    * with the field.
     * @param depth the depth within the watched tree at which the event occurs
    */

    public Receiver activate(int depth) throws ValidationException {
        // A new FieldChecker is made for each matching node; all of them write into the same
        // currentRow slot given by column.
        FieldChecker checker = new FieldChecker(parentWatch, selection, currentRow, column);
        // The pipeline must be set before events arrive, since the checker uses it to resolve type
        // codes.
        checker.setPipelineConfiguration(pipe);
        checker.setNamespaceResolver(namespaceResolver);
        return checker;
    }

    /**
    * Deactivate the node that is no longer being watched.
    */

    public void deactivate(int depth) throws ValidationException {
    }

    public void close() {
    }
}
