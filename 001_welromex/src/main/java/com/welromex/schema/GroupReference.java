package com.welromex.schema;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Cardinality;

/**
 * A reference to a named model group definition. It is a particle in its own right, and
 * it points to a {@link ModelGroupDefinition}, which supplies the term of the particle.
 */
public class GroupReference extends AbstractParticle implements ComponentReference, UserSchemaComponent {

    /**
     * The name of the referenced group as a fingerprint; the target is filled in lazily by
     * tryToResolve.
     */
    private int fingerprint;
     private ModelGroupDefinition target;

    /**
     * Create a group reference
     * @param schema the prepared schema to which the group reference belongs
     * @param loc the location of the declaration of the group reference in a source schema document
     */

    public GroupReference(/*@NotNull*/ PreparedSchema schema, SourceLocator loc) {
        setLocator(loc);
        setConfiguration(schema.getConfiguration());
    }

    public boolean isResolved() {
        return target != null;
    }

    public ModelGroupDefinition getGroup() throws UnresolvedReferenceException {
        return (ModelGroupDefinition)getTarget();
    }

    /**
     * Set the fingerprint of the name referenced by this group reference
     * @param fingerprint the name of the model group being referenced
     */

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Get the fingerprint of the model group referenced by this particle
     * @return the name of the the model group being referenced
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the symbol space of the referenced component
     * @return the symbol space code
     */

    public int getSymbolSpace() {
        // Symbol space of the referenced model group definition.
        return SymbolSpace.GROUP;
    }

    /**
     * Ask whether this particle is emptiable
     * @return true if this particle can generate an empty sequence
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        if (getMinOccurs() == 0) {
            return true;
        }
        // With minOccurs above 0 this needs the resolved group, and throws if the reference is
        // unresolved.
        return getGroup().isEmptiable();
    }

    public boolean fixup(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException {
        if (PreparedSchema.validateReference(this, compiler) == null) {
            setFixupStatus(SchemaComponent.INVALID);
            return false;
        } else {
            // A new stack is used for each fixup, so every reference starts its own cycle check.
            lookForCycles(new Stack(), compiler);
            setFixupStatus(SchemaComponent.VALIDATED);
            return true;
        }
    }

    /**
     * Look for circular group references
     *
     * @param s the stack of components being checked
     * @param compiler the compiler used to resolve the reference
     * @throws SchemaException if the group definition is circular
     */

    public void lookForCycles(/*@NotNull*/ Stack s, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // A cycle is found when this reference is already on the stack of components being
        // checked.
        if (s.contains(this)) {
            String msg = "The definition of group " +
                         Err.wrap(getConfiguration().getNamePool().getDisplayName(getFingerprint())) +
                         " is circular";
            throw new SchemaException(msg);
        } else {
            tryToResolve(compiler);
            if (isResolved()) {
                getGroup().lookForCycles(s, compiler);
            }
        }
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    public void tryToResolve(/*@NotNull*/ SchemaCompiler compiler) {
        if (target == null) {
            // The schema being compiled is searched first, then the configuration's super-schema.
            target = compiler.getPreparedSchema().getGroup(getFingerprint());
        }
        if (target == null) {
            target = compiler.getConfiguration().getSuperSchema().getGroup(getFingerprint());
        }
    }


    /**
     * Get the SchemaType associated with an element particle
     * @param elementName the element name
     * @return if found, the type of the local element; otherwise null
     */

    public SchemaType getElementParticleType(int elementName) {
        return getGroup().getElementParticleType(elementName);
    }

    /**
     * Get the occurrence-range associated with a particle within an element particle
     * @param elementName the element name
     * @return the cardinality of the element within the group, multiplied by the occurrence-range
     *         of this reference
     */

    public int getElementParticleCardinality(int elementName)
            throws SchemaException, ValidationException {
        int ec = getGroup().getElementParticleCardinality(elementName);
        int ec2 = AbstractParticle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        // Example: a group that allows the element at most once, referenced with
        // maxOccurs="unbounded", gives zero-or-more.
        return Cardinality.multiply(ec, ec2);
    }

    /**
     * Get a list of all the fingerprints of element names that can appear in this Particle. The
     * names are added to an existing list, which is supplied as an argument
     * @param list an existing list to which the element names will be added
     */

    public void gatherAllPermittedElements(IntHashSet list)
            throws SchemaException, ValidationException {
        getGroup().gatherAllPermittedElements(list);
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                // Unlike ElementParticle, a validation already in progress returns false here.
                return false;                    // validation already in progress
            case SchemaComponent.VALIDATED:
                return true;                     // nothing to do
            case SchemaComponent.INVALID:
                return false;                   // don't try again
        }
        ModelGroupDefinition mg = (ModelGroupDefinition)PreparedSchema.validateReference(this, compiler);
        if (isResolved()) {
            boolean ok = mg.validate(compiler);
            if (ok) {
                // maxOccurs -1 means unbounded; an xs:all group may appear at most once.
                if (getMaxOccurs() == -1 || getMaxOccurs() > 1) {
                    List list = mg.getListOfParticles(false);
                    // This assumes the definition always has at least one particle, since get(0)
                    // throws on an empty list.
                    if (list.get(0) instanceof AllCompositor) {
                        compiler.error("A group defined using <xs:all> cannot occur more than once", this);
                        ok = false;
                    }
                }
            }
            // On this path the status is never set to 3 or 4, so later calls validate the group
            // again.
            return ok;
        } else {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }
    }

    /**
     * Further validation of the schema to be performed when refs are fully resolved
     * @param  compiler the compiler used to compile the schema
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *          if the schema contains unresolved references
     * @throws net.sf.saxon.type.SchemaException
     *          if the schema is invalid
     */

    public void compile(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // This throws UnresolvedReferenceException if called before the reference has been
        // resolved.
        ModelGroupDefinition md = (ModelGroupDefinition)getTarget();
        md.compile(compiler);
    }

    /*==============================================================================*/
    // Methods defining particles
/*==============================================================================*/

    /**
     * Get the term of this particle
     *
     * @return the referenced model group definition
     */

    public Term getTerm() {
        return getGroup();
    }

    public void serialize(/*@NotNull*/ SchemaSerializer out) throws IOException {
        // The fingerprint is written in the name-code slot, and the order must match the reader's.
        out.emitNameCode(getFingerprint());
        out.emitInt(getMinOccurs());
        out.emitInt(getMaxOccurs());
        out.emitLink(getTarget());
    }

    public int getComponentTypeCode() {
        return SerializableSchemaComponent.MODEL_GROUP_REF;
    }
}
