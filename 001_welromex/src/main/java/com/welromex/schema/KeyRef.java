package com.welromex.schema;

import java.io.IOException;

import net.sf.saxon.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A key reference (within a key constraint) as represented within the schema compilation
 * phase.
 */

public class KeyRef extends IdentityConstraint implements ComponentReference {

    private int referFingerprint;
    private IdentityConstraint target;

    public KeyRef( String name, int referFingerprint) throws SchemaException {
        super(name);
        setReferFingerprint(referFingerprint);
    }

    public int getReferFingerprint(){
        return referFingerprint;
    }

    public void setReferFingerprint(int fingerprint){
        this.referFingerprint = fingerprint;
    }

    /**
     * Try to resolve the reference, without reporting an error if it cannot be resolved.
     */

    public void tryToResolve(SchemaCompiler compiler) {
        // The prepared schema is searched first, so a constraint declared there takes priority
        // over one of the same name in the super schema.
        target = compiler.getPreparedSchema().getIdentityConstraint(referFingerprint);
        if (target == null) {
            // try again in the super schema
            target = compiler.getConfiguration().getSuperSchema().getIdentityConstraint(referFingerprint);
        }
    }

    /**
     * Say whether the target of the reference has currently been resolved
     * @return true if it has been.
     */

    public boolean isResolved(){
        // Becomes true only after tryToResolve, validate or a successful fixup has set the target.
        return target != null;
    }

    /**
     * Get the component to which this component holds a reference
     * @return the object to which the reference is made
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     * if the target of the reference cannot be located
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            // Callers such as serialize reach this when the reference was never resolved, so
            // serializing an unresolved key reference throws.
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Method to return the symbol space code for the component referenced by this component
     */

    public int getSymbolSpace() {
        return SymbolSpace.IDENTITY_CONSTRAINT;
    }

    /**
     * Method to bind the schema object to related schema objects
     *
     * @param compiler The Schema compiler.
            * @return true if the fixup performed successfully
            * @throws SchemaException for example if a cycle of references is detected
             */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status UNVALIDATED means not yet fixed up; VALIDATING is set before recursing so that a re-entrant call
        // skips the work, INVALID marks failure and VALIDATED success.
        if (getFixupStatus() == SchemaComponent.UNVALIDATED) {
            setFixupStatus(SchemaComponent.VALIDATING);
            // This cast fails with ClassCastException if the reference resolves to something other
            // than an identity constraint.
            IdentityConstraint referredConstraint = (IdentityConstraint)PreparedSchema.validateReference(this, compiler);
            if (referredConstraint == null) {
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            // A keyref must point at a key or unique constraint; pointing at another keyref is
            // reported as a schema error.
            if (referredConstraint instanceof KeyRef) {
                compiler.error("The key reference " +
                        Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                        " refers to a key reference, not to a key or unique constraint", this);
                target = null;
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            // Fixup the definition of the referred constraint
            referredConstraint.fixup(compiler);
        }
        // Also reached when the status was already non-zero, so a repeated call overwrites an
        // earlier failure status INVALID with VALIDATED and returns true.
        setFixupStatus(SchemaComponent.VALIDATED);
        return true;
    }

    /**
     * Check that the component is valid
     *
     * @param compiler The Schema compiler.
     * @return true if valid
     * @throws SchemaException for example if the type in a union cannot be resolved
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The result of the superclass check is kept and combined with the checks below, so all
        // errors are reported, not just the first.
        boolean ok = super.validate(compiler);
        tryToResolve(compiler);
        // Returns at once, without the field-count check, because target has nothing to compare
        // against.
        if (target == null) {
            compiler.error("Identity constraint " +
                Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                " is referenced, but has not been declared", this);
            return false;
        }
        if (target instanceof KeyRef) {
            compiler.error("The key reference " +
                Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " refers to a key reference, not to a key or unique constraint", this);
            ok = false;
        } else if (getFields().size() != target.getFields().size()) {
            compiler.error("The key reference " +
                Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " has a different number of fields from the identity constraint that it references", this);
            ok = false;
        }
        return ok;
    }

    /**
     * Method to serialize this structure to the serial output stream
     *
     * @param serializer A SchemaSerializer object to serialize this schema structure
     * @throws IOException If an error occurs
     */
    public void serialize(SchemaSerializer serializer) throws IOException {
        serializer.emitNameCode(getFingerprint());
        // The target is written as a link, which throws if the reference was never resolved.
        serializer.emitLink(getTarget());
    }

    public int getComponentTypeCode(){
        return SerializableSchemaComponent.KEYREF;
    }
}
