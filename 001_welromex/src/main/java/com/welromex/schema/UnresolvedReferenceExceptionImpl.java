package com.welromex.schema;

import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * This exception indicates an attempt to access a reference that has never been resolved. It may be because
 * the name of the referenced component is actually unknown; or because an attempt was made to use an existing
 * component before it has been declared.
* @see ComponentReference#getTarget
 */

public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

    private ComponentReference reference;

    public UnresolvedReferenceExceptionImpl(ComponentReference reference) {
        // This fixed text is not what callers see, because getMessage is overridden to build the
        // detailed message.
        super("Unresolved reference to schema component");
        this.reference = reference;
    }

    /**
     * Get the component reference that could not be resolved
      * @return the component reference that has no target
     */

    public ComponentReference getComponentReference() {
        return reference;
    }

    /**
     * Get error message giving details of the unresolved reference.
     */

    public String getMessage() {
        // The name can be null if the reference reports a symbol space with no known name.
        String symbolSpaceName = SymbolSpace.getSymbolSpaceName(reference.getSymbolSpace());
        // This needs the reference's configuration to have been set, because the name pool comes
        // from it and the Clark name is looked up by fingerprint.
        String clarkName = reference.getConfiguration().getNamePool().getClarkName(reference.getFingerprint());
        return "The schema contains an unresolved reference to " + symbolSpaceName + ' ' + clarkName +
                " at line " + reference.getLineNumber() +
                " in " + reference.getSystemId();
    }
}
