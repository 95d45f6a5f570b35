package com.welromex.schema;

import net.sf.saxon.om.NamePool;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference from one schema component to another
 */

public class SimpleComponentReference
        extends SchemaStructure
        implements ComponentReference {

    /**
     * -1 marks a reference whose name has not been set; it is the value the no-argument
     * constructor leaves in place.
     */
    protected int nameCode = -1;
    protected int symbolSpace;
    /**
     * Stays null until tryToResolve or setTarget supplies a component, and isResolved and
     * getTarget both test for that null.
     */
    protected SchemaComponent target;

    protected SimpleComponentReference() {}

    /**
     * Constructor
     * @param symbolSpace identifies the symbol space containing this reference
     * @param nameCode the fully-qualified name of the referenced component
     * @param config the schema-aware configuration
     */

    public SimpleComponentReference(int symbolSpace, int nameCode, SchemaAwareConfiguration config) {
        this.symbolSpace = symbolSpace;
        this.nameCode = nameCode;
        setConfiguration(config);
    }

    /**
     * Determine whether the reference has been resolved
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Set the nameCode of the referenced component
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the fingerprint of the referenced component
     */

    public int getFingerprint() {
        // Only the low 20 bits of the nameCode are kept. The lookups in tryToResolve use this
        // fingerprint and ignore whatever the higher bits hold.
        return (nameCode & NamePool.FP_MASK);
    }

    /**
     * Get the nameCode of the type
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Get the symbol space in which this reference lies
     */

    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * Set the fully-resolved target component of a reference.
     * @param target the fully-resolved component
     */

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }

    /**
     * Get the target of the reference. This throws an UnresolvedReferenceException
     * if the reference has not been resolved.
     * @return the Schema component that is pointed to by this reference.
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Resolve the reference without raising an exception if it fails
     */

    public void tryToResolve(SchemaCompiler compiler) {
        // The prepared schema is searched first, and the configuration's super schema only if that
        // search finds nothing. A target set earlier is never overwritten.
        if (target==null) {
            tryToResolve(compiler.getPreparedSchema());
        }
        if (target==null) {
            tryToResolve(compiler.getConfiguration().getSuperSchema());
        }
    }

    /**
     * Handles only the attribute and element symbol spaces. Any other space throws
     * IllegalStateException instead of leaving the reference unresolved.
     */
    private void tryToResolve(PreparedSchema schema) {
        switch (symbolSpace) {
        case SymbolSpace.ATTRIBUTE:
            // Either lookup may return null. That leaves target unset, so the caller moves on to
            // the next schema.
            target = schema.getAttributeDecl(getFingerprint());
            return;
        case SymbolSpace.ELEMENT:
            target = schema.getElementDecl(getFingerprint());
            return;
        default:
            throw new IllegalStateException();
        }
    }

}
