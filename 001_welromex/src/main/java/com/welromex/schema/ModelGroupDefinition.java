package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
* This class represents a named model group definition at the schema level.
*/

public class ModelGroupDefinition extends Compositor {

    private String name = null;
    private int fingerprint;

    private ModelGroupDefinition redefinedModelGroupDefinition;

    /**
     * The name starts as null and is set later with setName; the configuration is taken from the
     * schema passed in.
     */
    public ModelGroupDefinition(PreparedSchema sc, SourceLocator locator) {
        setName(null);
        setLocator(locator);
        setConfiguration(sc.getConfiguration());
    }

    /**
     * Set the name of this model group definition
     * @param name the model group name
     */

    public void setName(String name) {
        this.name = name;
    }

    public void setRedefinedModelGroupDefinition(ModelGroupDefinition mgd) {
        this.redefinedModelGroupDefinition = mgd;
    }

    /**
    * Set the fingerprint of this model group definition.
    * @param fingerprint the fingerprint of the name pool entry
    */

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Get the fingerprint of the model group definition.
     * @return the fingerprint
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the name of the model group definition
     * @return the name
     */

    public String getName() {
        return name;
    }

    /**
     * Ask whether one or more instances of this model group could be empty
     * @return true if the model group is emptiable
     * @throws net.sf.saxon.type.UnresolvedReferenceException if the model group references a component such
     *    as a named type that is not yet resolved
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // Short-circuits when the group can occur zero times; otherwise every particle must be
        // emptiable, and an empty content model counts as emptiable.
        if (getMinOccurs() == 0) return true;
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle)iter.next();
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine whether this particle is pointless. A particle is pointless if it appears in a sequence,
     * choice, or all compositor, and the particle is neither a group reference nor a wildcard
     * but has minOccurs=maxOccurs=1, and the containing compositor is not serving merely as a
     * wrapper around a group reference.
     * @param parentCompositor If the parent particle is a compositor, the parent particle, otherwise null
     * @return true if the particle satisfies the conditions for pointlessness
     */

    public boolean isPointless(Particle parentCompositor) {

        // An empty content model is always pointless, whatever its occurrence limits.
        if (contentModel.size()==0) {
            // If empty sequence or all compositor:
            return true;
        }

        if (getMinOccurs()==1 && getMaxOccurs()==1) {
            if (contentModel.size() == 1) {
                // child sequence with a single child particle
                return true;
            }
            if (parentCompositor instanceof SequenceCompositor) {
                // grandchild sequence in sequence

                // TODO: the extra condition for pointlessness is that the child sequence is not serving merely
                // as a wrapper around a group reference
                return true;
            }
        }
        return false;
    }

    /**
     * lookForCycles() - to avoid infinite recursion, each model group component implements a method for
     * detecting composition cycles
     */

    public void lookForCycles(Stack compositors, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Seeing this group already on the stack means it contains itself. The content model is
        // replaced with an empty list before throwing, so later passes over this group do not
        // recurse again.
        if (compositors.contains(this)) {
            String err = "The definition of group " + Err.wrap(getConfiguration().getNamePool().getDisplayName(getFingerprint())) + " is circular";
            contentModel = new ArrayList(20);
            throw new SchemaException(err, this);
        } else {
            super.lookForCycles(compositors, compiler);
        }
    }

    /**
     * Check that the component is valid
     *
     * @param compiler  The schema compiler
     * @return true if the component is valid, false if it is invalid
     * @throws net.sf.saxon.type.SchemaException
     *          for example if the type in a union cannot be resolved
     * @throws net.sf.saxon.type.ValidationException
     *          if the value doesn't match its type
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Status VALIDATING (in progress) and VALIDATED return true, so a recursive visit does not loop;
        // status INVALID returns false, and a group already found invalid is not reported twice.
        int status = getValidationStatus();
        switch (status) {
            case 3:
                return true;
            case 4:
                return false;
            case 2:
                return true;
            default:
                // Marked in progress before validating, so recursion through nested group
                // references stops at the switch above.
                setValidationStatus(SchemaComponent.VALIDATING);
                if (contentModel == null || contentModel.isEmpty()) {
                    compiler.error("The group should contain 'all' or 'sequence' or 'choice'", this);
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                } else {
                    boolean ok = true;
                    // if this group redefines a group in the base schema, check that the redefinition
                    // is legal.

                    if (redefinedModelGroupDefinition != null) {
                        // we're going to do this by creating two complex types, one for this group and one
                        // for the redefined definition, and checking that the old one subsumes the new one.
                        TypeReference anyType = new TypeReference(572, getConfiguration(), this);
                        anyType.setTarget(AnyType.getInstance());
                        UserComplexType newBase = new UserComplexType(compiler.getPreparedSchema(), this);
                        newBase.setParticle(this);
                        newBase.setBaseTypeReference(anyType);
                        newBase.validate(compiler);

                        UserComplexType oldBase = new UserComplexType(compiler.getPreparedSchema(), redefinedModelGroupDefinition);
                        oldBase.setParticle(redefinedModelGroupDefinition);
                        oldBase.setBaseTypeReference(anyType);
                        oldBase.validate(compiler);

                        // Returns null when the redefinition is a valid restriction, otherwise a
                        // message explaining why not.
                        String err = oldBase.subsumes(newBase, compiler);
                        if (err != null) {
                            compiler.error("Group " + getName() + " is not a valid restriction of the group " +
                                "that it redefines. " + err, this);
                            ok = false;
                        }
                    }


                    // Non-short-circuit & makes the superclass validation run even after the
                    // redefinition check has failed, so its errors are reported too.
                    ok = ok & super.validate(compiler);
                    setValidationStatus(ok ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
                    return ok;
                }
        }
    }

    /**
     * Determine if two group definitions represent the same group: they have the same
     * name and the same location in the same schema document.
     */
    public boolean isSameGroup(ModelGroupDefinition mgd) {
        // Two groups count as the same only if they share a fingerprint and the exact line, column
        // and system id; getSystemId must not return null here.
        if (this == mgd) return true;
        return (getFingerprint() == mgd.getFingerprint() &&
                getLineNumber() == mgd.getLineNumber() &&
                getColumnNumber() == mgd.getColumnNumber() &&
                getSystemId().equals(mgd.getSystemId()));
    }


     /**
     * Method to serialize this structure to the serial output stream
     *
     * @param serializer A SchemaSerializer object to serialize this schema structure
     * @throws IOException If an error occurs
     */
    public void serialize(SchemaSerializer serializer) throws IOException {
        serializer.emitNameCode(getFingerprint());
        // Written in a fixed order (name, minOccurs, maxOccurs, particles) that the reader has to
        // follow.
        serializer.emitInt(getMinOccurs());
        serializer.emitInt(getMaxOccurs());
        serializer.emitListOfLinks(contentModel);
    }

    public int getComponentTypeCode(){
        return SerializableSchemaComponent.MODEL_GROUP;
    }

}
