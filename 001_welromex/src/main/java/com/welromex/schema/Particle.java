package com.welromex.schema;

import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * The <b>Particle</b> interface represents an XSD Particle, which can be an element,
 * a choice, a sequence, or an "all", all defined at the schema level.
 */

public interface Particle extends UserSchemaComponent {

    /**
     * Get the maximum number of occurrences.
     *
     * @return the maxOccurs attribute of the particle. The value Integer.MAX_VALUE is used
     *         to represent the value "unbounded"
     */

    public int getMaxOccurs();

    /**
     * Get the minimum number of occurrences
     *
     * @return the minOccurs attribute of the particle.
     */

    public int getMinOccurs();

    /**
     * Set the min occurs
     *
     * @param min the minOccurs property
     */

    public void setMinOccurs(int min);

    /**
     * Get the term within the particle. If the particle was created from a reference such as
     * a group name or element name, this returns the target of the reference.
     *
     * @return the (immediate) term held in this particle
     */

    public Term getTerm();

    /**
     * Ask whether one or more instances of this particle could be empty
     *
     * @return true if the particle is emptiable
     */

    public boolean isEmptiable() throws UnresolvedReferenceException;

    /**
     * Get the simple or complex type of the element particle: that is, of the declaration
     * in the schema (or a substitute for that declaration), not the declared type. If the
     * particle is not an element particle, return null.
     *
     * @param code the name code of the element in the particle. This must be present in the
     *             NamePool
     * @return the type declared for this element. (Not the declared type).
     */

    public SchemaType getElementParticleType(int code);

    /**
     * Get the cardinality of an element particle with a given fingerprint.
     *
     * @param fingerprint the fingerprint of the element being tested
     * @return the cardinality (Cardinality.EMPTY, Cardinality.OPT, Cardinality.ONE, or
     *         Cardinality.UNBOUNDED) indicating the maximum occurrences of elements with
     *         this name (or with the same substitution group affiliation) within this particle.
     * @throws net.sf.saxon.type.SchemaException
     *          if there are two matching elements in the particle,
     *          and they are different (this error is reported only if the
     *          particle is deterministic, that is, if there aren't two elements
     *          with the same name in the substitution group)
     */

    public int getElementParticleCardinality(int fingerprint) throws SchemaException, ValidationException;

    /**
     * Gather all the element names that can possibly match this particle
     *
     * @param result The set of element names to be added to
     * @throws net.sf.saxon.type.SchemaException
     *          if there are two matching elements in the particle,
     *          and they are different (this error is reported only if the
     *          particle is deterministic, that is, if there aren't two elements
     *          with the same name in the substitution group)
     */

    public void gatherAllPermittedElements(IntHashSet result)
            throws SchemaException, ValidationException;

    /**
     * Compile the particle for runtime use
     *
     * @param compiler the Schema Compiler
     * @throws net.sf.saxon.type.SchemaException
     *          if invalid
     * @throws net.sf.saxon.type.ValidationException
     *          if invalid
     */

    void compile(SchemaCompiler compiler) throws SchemaException, ValidationException;


    /**
     * Determine whether this particle is pointless. A particle is pointless if it appears in a sequence,
     * choice, or all compositor, and the particle is neither a group reference nor a wildcard
     * but has minOccurs=maxOccurs=1, and the containing compositor is not serving merely as a
     * wrapper around a group reference.
     *
     * @param parentCompositor If the parent particle is a compositor, the parent particle, otherwise null
     * @return true if the particle satisfies the conditions for pointlessness
     */

    boolean isPointless(Particle parentCompositor);

}
