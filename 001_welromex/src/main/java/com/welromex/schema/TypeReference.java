package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * This class represents a reference to a type that may not yet have been initialised
 */

public class TypeReference extends SchemaStructure implements ComponentReference {

    /**
     * Below 1024 this names a built-in type and the constructor resolves it immediately; any other
     * value waits for tryToResolve.
     */
    private int fingerprint;
    private SchemaType target;

    public TypeReference(int fingerprint,
                         SchemaAwareConfiguration config,
                         SourceLocator locator) {
        this.fingerprint = fingerprint;
        // A null locator leaves the inherited location unset, which makes the line number and
        // system id in any error message depend on the defaults.
        if (locator!=null) {
            setLocator(locator);
        }
        // fingerprints below 1024 denote built-in types
        if (fingerprint < 1024) {
            // Because a built-in type is resolved at construction, isResolved is already true for
            // it before any compiler runs.
            setTarget(BuiltInType.getSchemaType(fingerprint));
        }

        setConfiguration(config);
    }

    /**
     * Determine whether the reference has been resolved
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Set the target of this reference
     */

    public void setTarget(SchemaType target) {
        this.target = target;
    }

    /**
     * Get the fingerprint of the component
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the symbol space in which this reference lies
     * @return the symbol space
     */

    public int getSymbolSpace() {
        // Always TYPE: this class only ever refers to type definitions, unlike
        // SimpleComponentReference, which keeps its space in a field.
        return SymbolSpace.TYPE;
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
        if (target==null) {
            // The order matches SimpleComponentReference: the schema being compiled first, then
            // the super schema. An existing target is left alone.
            target = compiler.getPreparedSchema().getType(getFingerprint());
        }
        if (target==null) {
            // The super schema comes from this reference's own configuration, not from the
            // compiler's, so setConfiguration must have been called.
            target = getConfiguration().getSuperSchema().getType(getFingerprint());
        }
    }

    /**
     * Look for cycles of ownership that don't go via a reference object.
     */

    public void lookForCycles(PreparedSchema schema, Stack stack, ErrorListener listener) throws SchemaException {
        // no action: we've got to a leaf node in the XML schema object model;
    }
}
