package com.welromex.schema;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;
import java.io.IOException;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * A particle whose term is a referenced element declaration; the name code is held here and the
 * declaration is reached through the inherited target.
 */
public class ElementParticle extends SimpleComponentReference implements UserSchemaComponent, Particle {

    private int minOccurs = 1;
    private int maxOccurs = 1;

    /**
     * Create an element particle
     *
     * @param schema the prepared schema to which the element particle belongs
     * @param loc    location in source document
     */

    public ElementParticle(/*@NotNull*/ PreparedSchema schema, SourceLocator loc) {
        this.minOccurs = 1;
        this.maxOccurs = 1;
        // Marks the symbol space in which the reference is looked up; the value is fixed for every
        // element particle.
        symbolSpace = SymbolSpace.ELEMENT;
        setLocator(loc);
        setConfiguration(schema.getConfiguration());
    }

    /**
     * Get the name of the element particle
     *
     * @return the name (with optional prefix) of the element particle
     */

    public String getDisplayName() {
        // The display name comes from the name code, so it works before the reference is resolved,
        // unlike getNamespaceURI.
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Get the namespace URI of the ElementParticle
     *
     * @return the namespace
     */

    public String getNamespaceURI() {
        // This needs the resolved declaration and throws UnresolvedReferenceException before
        // fixup.
        return getDeclaration().getNamespaceURI();
    }

    /**
     * Get the local name of the element particle
     *
     * @return the local part of the name of the element particle
     */
    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the element declaration to which this reference refers
     *
     * @return the element declaration (after resolving)
     * @throws UnresolvedReferenceException
     *          if called before fixup
     * @throws ClassCastException           if the target of the reference is not an element declaration
     */

    public ElementDecl getDeclaration() throws UnresolvedReferenceException {
        return (ElementDecl) getTarget();
    }

    /**
     * Set the element declaration to which this reference refers
     *
     * @param decl the element declaration to which this reference refers
     */

    public void setReference(/*@NotNull*/ ElementDecl decl) {
        // The name code is copied first so that name lookups agree with the declaration that
        // becomes the target.
        setNameCode(decl.getNameCode());
        setTarget(decl);
    }

    /**
     * Ask whether this particle is emptiable
     *
     * @return true if this particle can match an empty sequence
     */

    public boolean isEmptiable() {
        // Only minOccurs is considered; an emptiable declared type does not make the particle
        // emptiable.
        return getMinOccurs() == 0;
    }

    /**
     * Ask whether this particle is pointless
     *
     * @param parent the parent particle: a particle is pointless if it is minOccurs=maxOccurs=1
     *               an it has the same minOccurs and maxOccurs as its parent.
     * @return true if this Particle can be removed without changing the effect of the schema.
     */

    public boolean isPointless(Particle parent) {
        return false; // an element particle is never pointless
    }

    /**
     * Fix up the element particle (resolve references to element declarations)
     * Early phase: fix references to the element declaration
     *
     * @param compiler the compiler
     * @return true if all references resolved, false if not
     * @throws SchemaException if an error occurs e.g. because of circular type definitions
     */

    public boolean fixup(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        boolean valid = true;
        // Fixup runs only from status UNVALIDATED; status VALIDATING is set before recursing so that a cycle back to
        // this particle skips the resolution step.
        if (getFixupStatus() == SchemaComponent.UNVALIDATED) {
            setFixupStatus(SchemaComponent.VALIDATING);
            ElementDecl ref = (ElementDecl) PreparedSchema.validateReference(this, compiler);
            if (ref == null) {
                // An unresolved reference leaves status INVALID and returns early, so status VALIDATED is never
                // set for it.
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            // The declaration's own fixup result is folded in, so a failure further down makes
            // this particle report false.
            valid &= ref.fixup(compiler);
        }
        // Reached both after fresh resolution and on re-entry, so any call with a status other
        // than 0 ends with status VALIDATED and returns true.
        setFixupStatus(SchemaComponent.VALIDATED);

        return valid;
    }

    /**
     * Validate the element particle after fixup
     *
     * @param compiler the compiler
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *          if the schema contains unresolved references
     * @throws net.sf.saxon.type.SchemaException
     *          if the schema is invalid
     */

    public boolean validate(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Status VALIDATING returns true so that recursive validation through a cycle does not fail;
        // statuses INVALID and INCOMPLETE are final failures.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                return true;                     // validation already in progress
            case SchemaComponent.VALIDATED:
                return true;                     // nothing to do
            case SchemaComponent.INVALID:
            case SchemaComponent.INCOMPLETE:
                return false;                   // don't try again
        }
        if (!isResolved()) {
            tryToResolve(compiler);
            if (!isResolved()) {
                // The error is reported only once, because status INCOMPLETE makes later calls return false
                // at the switch.
                compiler.error("Element " + Err.wrap(getDisplayName()) +
                        " is referenced, but has not been declared", this);
                setValidationStatus(SchemaComponent.INCOMPLETE);
                return false;
            }
        }
        // Status VALIDATING is set before the declaration is validated so that any re-entry stops at the
        // switch.
        setValidationStatus(SchemaComponent.VALIDATING);
        boolean ok = getDeclaration().validate(compiler);
        setValidationStatus(ok ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        return ok;
    }

    /**
     * Perform second phase of compilation, compiling the local element declarations
     *
     * @param compiler the compiler
     * @throws SchemaException     if the schema contains errors
     * @throws ValidationException
     */

    public void compile(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Only particles whose validation succeeded (status VALIDATED) compile their element's complex
        // type; others are skipped silently.
        if (getValidationStatus() != SchemaComponent.VALIDATED) {
            return;
        }
        SchemaType type = getDeclaration().getType();
        if (type instanceof UserComplexType) {
            ((UserComplexType) type).compile(compiler);
        }
    }

    /*==============================================================================*/
// Methods defining particles
/*==============================================================================*/

    /**
     * Get the maximum number of times that this particle can be repeated
     *
     * @return the maximum occurrences, -1 if unbounded
     */

    public final int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Get the minimum number of times that this particle can be repeated
     *
     * @return the minimum number of occurrences
     */

    public final int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Set the maximum number of times that this particle can be repeated.
     *
     * @param maxOccurs the maximum number of occurrences, -1 if unbounded
     */

    public final void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    /**
     * Set the minimum number of times that this particle can be repeated.
     *
     * @param minOccurs the minimum number of occurrences
     */

    public final void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    /**
     * Get the term of this particle
     *
     * @return the element declaration that is the Term of the particle
     */

    public Term getTerm() {
        return getDeclaration();
    }

    /**
     * Get the SchemaType associated with a particle within an element particle
     *
     * @param elementName the element name
     * @return if found, the type of the local element; otherwise null
     */

    public SchemaType getElementParticleType(int elementName) {
        ElementDecl decl;
        try {
            decl = (ElementDecl) getTarget();
            // Names are compared as fingerprints: the low 20 bits of the name code, with the
            // prefix bits masked off.
            if (elementName == (nameCode & NamePool.FP_MASK)) {
                return decl.getType();
            }

            // If the name does not match the declared element, any member of its substitution
            // group can supply the type.
            for (ElementDecl e : (Set<ElementDecl>) decl.getSubstitutionGroupMembers()) {
                if (e.getFingerprint() == elementName) {
                    return e.getType();
                }
            }

            // nothing found
            return null;
        } catch (UnresolvedReferenceException e) {
            // The target is expected to be resolved by now; an unresolved reference here becomes
            // an unchecked exception.
            throw new IllegalStateException(e.getMessage());
        }
    }


    /**
     * Get the occurrence-range associated with a particle within an element particle
     *
     * @param elementName the element name
     * @return if the name matches, the occurrence-range of this particle; otherwise 0
     */

    public int getElementParticleCardinality(int elementName) throws SchemaException, ValidationException {
        // Substitution group members are matched here, as in getElementParticleType; any
        // other name gives cardinality 0.
        if (elementName == (nameCode & NamePool.FP_MASK)) {
            return AbstractParticle.computeParticleCardinality(minOccurs, maxOccurs);
        } else {
            for (ElementDecl e : (Set<ElementDecl>) getDeclaration().getSubstitutionGroupMembers()) {
                if (e.getFingerprint() == elementName) {
                    return AbstractParticle.computeParticleCardinality(minOccurs, maxOccurs);
                }
            }
            return 0;
        }
    }

    /**
     * Get a list of all the fingerprints of element names that can appear in this Particle. The
     * names are added to an existing list, which is supplied as an argument
     *
     * @param list an existing list to which the element names will be added
     */

    public void gatherAllPermittedElements(IntHashSet list)
            throws SchemaException, ValidationException {
        ElementDecl templateElementParticle;
        try {
            templateElementParticle = (ElementDecl) getTarget();
            // The particle's own fingerprint is added first, then every substitution group member;
            // duplicates are absorbed by the set.
            list.add(nameCode & NamePool.FP_MASK);
            // Now do the same for all the members of the substitution group, if any
            for (ElementDecl substitute : (Set<ElementDecl>) templateElementParticle.getSubstitutionGroupMembers()) {
                list.add(substitute.getNameCode() & NamePool.FP_MASK);
            }
        } catch (UnresolvedReferenceException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public String toString() {
        return "ElementParticle " + getName();
    }

    public void serialize(/*@NotNull*/ SchemaSerializer serializer) throws IOException {
		// The fields are written in the order name code, minOccurs, maxOccurs, target link, and
		// readers must follow the same order.
		serializer.emitNameCode(getNameCode());
        serializer.emitInt(minOccurs);
        serializer.emitInt(maxOccurs);
        serializer.emitLink(getTarget());  		// the element declaration
    }

    public int getComponentTypeCode() {
        // Component type code for an element particle; ElementWildcard uses 11 and GroupReference
        // 17.
        return SerializableSchemaComponent.ELEMENT_PARTICLE;
    }
}
