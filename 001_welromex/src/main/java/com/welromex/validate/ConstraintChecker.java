package com.welromex.validate;

import com.welromex.extra.WatchManager;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Unique;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.trans.XPathException;

/**
 * This filter performs constraint validation. It is a filter because it uses watches, and the watches
 * rely on finding the element declaration to validate the current element by receiving a "notify" event.
 */

public class ConstraintChecker extends WatchManager {

    /**
     * Kept separate from the watches so a caller can mark the whole check as failed.
     */
    private boolean invalid = false;

    /**
     * Indicate that we have now reached the element whose declaration is given by "decl". This will
     * cause the appropriate watches to be set up to check identity constraints.
     *
     * @param decl the element declaration
     * @throws net.sf.saxon.trans.XPathException if an error occurs accessing the document being validated
     *
     */

    public void setElementDeclaration(ElementDecl decl) throws XPathException {

        // Set up the appropriate triggers to be fired

        Iterator keyRefs = decl.getIdentityConstraints();
        // Keyref watches are added in a first pass so the key watches added in the second pass can
        // find them in watchList.
        while (keyRefs.hasNext()) {
            IdentityConstraint id = (IdentityConstraint)keyRefs.next();
            if (id instanceof KeyRef) {
                RefSelectorWatch trigger = new RefSelectorWatch(this, id);
                addWatch(trigger);
            }
        }

        // Second pass over the same constraints, this time for unique and key constraints.
        Iterator keys = decl.getIdentityConstraints();
        while (keys.hasNext()) {
            IdentityConstraint id = (IdentityConstraint)keys.next();
            if (id instanceof Unique || id instanceof Key) {
                KeySelectorWatch key = new KeySelectorWatch(this, id);
                addWatch(key);
                // detect any matching keyrefs            
                for (Watch keyRefWatch : (List<Watch>)watchList) {
                    if (keyRefWatch instanceof RefSelectorWatch) {
                        KeyRef keyRef = (KeyRef)((RefSelectorWatch)keyRefWatch).getIdentityConstraint();
                        if (keyRef.getReferFingerprint() == id.getFingerprint()) {
                            key.addKeyRef((RefSelectorWatch)keyRefWatch);
                        }
                    }
                }
            }
        }
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isInvalid() {
        return invalid;
    }
}
