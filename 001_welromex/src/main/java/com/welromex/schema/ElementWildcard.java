/*
 * Models an xs:any element wildcard as a particle that is its own term, holding occurrence bounds
 * and answering per-element-name queries by testing the name's namespace URI against the
 * wildcard's namespace constraint. Type lookup depends on processContents: skip gives AnyType,
 * strict gives the global declaration's type or null, and lax gives that type or falls back to
 * AnyType. Fixup always succeeds and compile does nothing, so a wildcard needs no reference
 * resolution before being queried.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import java.io.IOException;
import java.util.ArrayList;

import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/*****************************************************************************************

 The subclass of Wildcard that represents an element wildcard definition in the schema text,
 that is <xs:any/>

  @see Wildcard
  */

public class ElementWildcard
        extends Wildcard
        implements UserSchemaComponent, Particle, Term {

    /**
     * Both bounds default to 1, so a wildcard with no occurrence settings matches exactly one
     * element.
     */
    private int minOccurs = 1;

    private int maxOccurs = 1;

    public ElementWildcard() {
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }


    /**
     * The wildcard term itself always consumes an element, so only minOccurs 0 makes the particle
     * emptiable.
     */
    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }

    public boolean isPointless(Particle parent) {
        return false;
    }

    public Term getTerm() {
        return this;
    }

    /**
     * A wildcard refers to no other component, so fixup marks it VALIDATED at once and reports
     * success.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        setFixupStatus(SchemaComponent.VALIDATED);
        return true;
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // no action
    }

    /**
     * The namespace URI of the name code decides everything; a URI outside the wildcard's
     * constraint yields null whatever processContents says.
     */
    public SchemaType getElementParticleType(int nameCode) {
        String ns = getConfiguration().getNamePool().getURI(nameCode);
        if (matches(ns)) {
            if (getProcessContents().equals("skip")) {
                return AnyType.getInstance();
            } else if (getProcessContents().equals("strict")) {
                // Strict processing looks the name up among the global element declarations of the
                // configuration's super schema; with no declaration, no type is returned.
                ElementDecl edecl = getConfiguration().getSuperSchema().getElementDecl(nameCode);
                if (edecl == null) {
                    return null;
                } else {
                    try {
                        return edecl.getType();
                    } catch (UnresolvedReferenceException e) {
                        // An unresolved reference is rethrown unchecked because this method
                        // declares no checked exceptions.
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            } else { // lax
                // Lax processing uses the declared type when one exists and otherwise accepts any
                // content.
                ElementDecl edecl = getConfiguration().getSuperSchema().getElementDecl(nameCode);
                if (edecl == null) {
                    return AnyType.getInstance();
                } else {
                    try {
                        return edecl.getType();
                    } catch (UnresolvedReferenceException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * A matching namespace gives the occurrence range built from minOccurs and maxOccurs; any
     * other name gives 0, meaning it cannot appear through this wildcard.
     */
    public int getElementParticleCardinality(int nameCode) throws SchemaException, ValidationException {
        String ns = getConfiguration().getNamePool().getURI(nameCode);
        if (matches(ns)) {
            return AbstractParticle.computeParticleCardinality(minOccurs, maxOccurs);
        } else {
            return 0;
        }
    }

    public void gatherAllPermittedElements(IntHashSet list) throws SchemaException, ValidationException {
        // a wildcard adds no element names
    }

    public void serialize(SchemaSerializer out) throws IOException {
        // The serialized form holds no name or link: just the occurrence bounds, then
        // processContents, then the disallowed namespace, then the explicit namespace list if any.
        out.emitInt(minOccurs);
        out.emitInt(maxOccurs);
        out.emitString(getProcessContents());
        out.emitString(getDisallowedNamespace());
        // The presence flag lets a reader tell whether a namespace list follows; with a null list
        // only false is written.
        out.emitBoolean(allowedNamespaces != null);
        if (allowedNamespaces != null) {
            out.emitListOfStrings(new ArrayList(allowedNamespaces));
        }
    }

    public int getComponentTypeCode() {
        return SerializableSchemaComponent.ELEMENT_WILDCARD;
    }

}
