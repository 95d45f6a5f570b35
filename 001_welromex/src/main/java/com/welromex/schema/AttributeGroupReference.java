package com.welromex.schema;

import java.io.IOException;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Reference to a attributeGroup definition in the schema
 */


public final class AttributeGroupReference extends SchemaStructure implements ComponentReference, UserSchemaComponent {

    private int fingerprint;
    private AttributeGroupDecl target = null;

    /**
     * Construct an empty reference
     */

    public AttributeGroupReference(PreparedSchema schema, int fingerprint) {
        // The schema is used only for its configuration. The reference does not keep it.
        setConfiguration(schema.getConfiguration());
        setFingerprint(fingerprint);
    }

    /**
     * Return true if the reference has been successfully resolved.
     * @return true if the reference has been successfully resolved.
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Return the kind of object referenced, as a symbol space code.
     * @return the symbol space code for attribute groups
     */

    public int getSymbolSpace() {
        return SymbolSpace.ATTRIBUTE_GROUP;
    }

    /**
     * Set the fingerprint of the attributeGroup reference
     * @param fingerprint the fingerprint
     */

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Get the fingerprint of the attributeGroup reference
     * @return the fingerprint
     */
    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the attribute wildcard associated with this attributeGroup (xs:anyAttribute).
     * This includes xs:anyAttribute components
     * defined explicitly, plus any implied by a reference to another attributeGroup,
     * whether directly or indirectly.
     * @param compiler the SchemaCompiler used to build the schema
     * @return the AttributeWildcard for this attributeGroup
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) throws UnresolvedReferenceException {
        // The target is resolved on demand, so this can be called before fixup. A reference that
        // resolves nowhere raises an exception rather than returning null.
        tryToResolve(compiler);
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target.getAttributeWildcard(compiler);
    }

    /**
     * Fixup all references to schema components held within this reference
     * @param compiler the SchemaCompiler used to build the schema
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // If the reference cannot be resolved, it is marked as failed and no cycle check is made.
        // A successful fixup also settles the validation status, since a reference has nothing
        // further to validate.
        AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(this, compiler);
        if (decl==null) {
            setFixupStatus(SchemaComponent.INVALID);
            return false;
        } else {
            // check for cycles in the reference
            lookForCycles(new Stack(), compiler);
        }
        setFixupStatus(SchemaComponent.VALIDATED);
        setValidationStatus(SchemaComponent.VALIDATED);
        return true;
    }

    /**
     * Validate this schema component
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The outcome of fixup is cached in the status, so a repeat call returns the same answer
        // without resolving again.
        if (getFixupStatus() == SchemaComponent.UNVALIDATED) {
            if (fixup(compiler)) {
                setFixupStatus(SchemaComponent.VALIDATED);
                setValidationStatus(SchemaComponent.VALIDATED);
                return true;
            } else {
                setFixupStatus(SchemaComponent.INVALID);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        } else if (getFixupStatus()==SchemaComponent.INVALID) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        } else {
            setValidationStatus(SchemaComponent.VALIDATED);
            return true;
        }
    }

    /**
     * Method used in cycle detection: follow outward pointers until we've traversed the whole graph (in which
     * case there are no cycles), or we come back to a node already visited (in which case the
     * data structure is cyclic). Note this doesn't include inline content of simpleType and complexType
     * definitions.
     * @param stack the Stack of nodes that are currently visited
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        try {
            // References are pushed as well as groups, so this detects a path that re-enters
            // through the same reference.
            if (stack.contains(this)) {
                throw new SchemaException(
                        "The definition of attribute group " +
                                Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) +
                                " is circular");
            }
            int fp = getFingerprint();
            // A fingerprint of -1 is set by the catch block below after a cycle error. Returning
            // here keeps later traversals from reporting the same cycle again.
            if (fp == -1) {   // recovering from an earlier error
                return;
            }
            // Only the schema being compiled is consulted here, not the super schema.
            AttributeGroupDecl atGroup = compiler.getPreparedSchema().getAttributeGroup(fp);
            if (atGroup == null) {
                // nothing to follow for an unresolved reference
                return;
            }
            stack.push(this);
            atGroup.lookForCycles(stack, compiler);
            stack.pop();
        } catch (SchemaException err) {
            // mark the reference as broken so that later passes skip it
            setFingerprint(-1);
            throw err;
        }
    }

    /**
     * Try to resolve the reference, first against the schema being compiled, then against the
     * super schema of the configuration.
     * @param compiler the SchemaCompiler within whose scope the reference appears
     */

    public void tryToResolve(SchemaCompiler compiler) {
        if (compiler != null) {
            PreparedSchema schema = compiler.getPreparedSchema();
            // Once resolved, the target is kept and never looked up again. The super schema is
            // tried only if the schema being compiled has no such group, or no compiler is given.
            if (target == null) {
                 target = schema.getAttributeGroup(getFingerprint());
            }
        }
        if (target==null) {
            target = getConfiguration().getSuperSchema().getAttributeGroup(getFingerprint());
        }

    }

    /**
     * Get the resolved target
     * @return the target, which has been resolved
     */

    public SchemaComponent getTarget() {
        // This throws instead of returning null, so callers such as serialize and
        // gatherAttributeUses fail on an unresolved reference.
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }



    /**
     * Serialize this schema component to an external output stream
     * @param out the serializer to write to
     */

    public void serialize(SchemaSerializer out) throws IOException {
        // The target is written as a link, which requires the reference to have been resolved.
        out.emitNameCode(getFingerprint());
        out.emitLink(getTarget());
    }

    /**
     * Return a code identifying the type of component.
     *
     * @return the fixed type code for this class of components.
     */
    public int getComponentTypeCode() {
        return SerializableSchemaComponent.ATTRIBUTE_GROUP_REF;
    }

}
