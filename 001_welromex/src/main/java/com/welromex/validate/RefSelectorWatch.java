package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * Selector watch for a keyRef constraint: checks that each reference value matches
 * exactly one key value.
 */
public class RefSelectorWatch extends SelectorWatch {

    /**
     * Create a keyRef selector and its constraint
     */

    public RefSelectorWatch(ConstraintChecker checker, IdentityConstraint identityConstraint) {
        super(checker, identityConstraint);
    }

    /**
     * Notify the actual key to be matched
     */

    public void notifyActualKey(Value[] row) throws ValidationException {
        // Key rows go through the same checkRow path as references, always with requiresNew true
        // and thread 0.
        checkRow(row, true, 0);
    }


    /**
     * Override the method that's called at the end of the scope of an element (or document) to
     * perform checks that are pending to the end of scope.
     */

    public void close() throws ValidationException {
        Iterator iter = table.values().iterator();
        while (iter.hasNext()) {
            List list = (List)iter.next();
            for (int i=0; i<list.size(); i++) {
                ValueEntry ve = (ValueEntry)list.get(i);
                // Only entries with the low flag bit set are checked for a match count.
                if ((ve.flags & 1) != 0) {
                    // the upper 16 bits of the flags hold the number of matching keys
                    int matches = ve.flags >> 16;
                    // The first failing entry ends the check with an exception, so later entries
                    // are not reported.
                    if (matches == 0) {
                        ValidationException err = new ValidationException(
                            "No referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName()) + ": " +
                                displayRow(ve.values));
                        err.setConstraintReference(1, "cvc-identity-constraint", "4.3");
                        throw err;
                    } else if (matches > 1) {
                        // Unlike the zero-match case, this error carries no constraint reference.
                        throw new ValidationException(
                            "More than one referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName())
                                + ": " + displayRow(ve.values));
                    }
                }
            }
        }
    }


}
