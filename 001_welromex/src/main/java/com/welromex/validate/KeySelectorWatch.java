package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * Class KeySelectorWatch serves the role of a selector in an identity constraint, checking
 * that each tuple of field values is distinct. Each actual key found is also passed on to
 * the keyref selectors that refer to this key.
 */

public class KeySelectorWatch extends SelectorWatch {

    private List keyrefs;  // a list of RefSelectorWatch objects

    /**
     * Create a key selector and its constraint
     */

    public KeySelectorWatch(ConstraintChecker checker, IdentityConstraint identityConstraint) {
        super(checker, identityConstraint);
        keyrefs = new ArrayList(4);
    }

    /**
     * Add a watch on the originating key (for a keyRef selector)
     */

    public void addKeyRef(RefSelectorWatch refWatch) {
        keyrefs.add(refWatch);
    }

    /**
     * Runs the base check before notifying any keyref, so a row that fails it with an exception is
     * never passed on as an actual key.
     */
    protected void checkRow(Value[] row, boolean requiresNew, int threadNumber) throws ValidationException {
        super.checkRow(row, requiresNew, threadNumber);
        // Each registered keyref sees every accepted key row; a watch added twice is notified
        // twice.
        for (int r = 0; r < keyrefs.size(); r++) {
            ((RefSelectorWatch)keyrefs.get(r)).notifyActualKey(row);
        }
    }

}
