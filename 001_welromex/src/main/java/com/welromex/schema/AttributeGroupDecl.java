package com.welromex.schema;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * An attributeGroup definition in the schema
 */


public final class AttributeGroupDecl extends SchemaStructure implements UserSchemaComponent {

    private AttributeWildcard anyAttribute = null;  // indicates if xs:anyAttribute appears as one of the subcomponents
    private List attributes;     // list of AttributeUse objects containing local attribute declarations
    private List references;     // list of AttributeGroupReference objects refering to other attribute groups
    private int nameCode = -1;
    private IntHashMap declaredAttributes = null;  // hash table of Attribute Uses (in this group), indexed by fingerprint
    private AttributeGroupDecl redefinedAttributeGroup;   // set if xs:redefine present

    /**
     * Construct an empty attribute group definition
     */

    public AttributeGroupDecl(SchemaAwareConfiguration config) {
        // The initial capacity of 10 is only a sizing hint. Both lists start empty, so a group
        // with no content yields no attribute uses and no wildcard.
        setConfiguration(config);
        attributes = new ArrayList(10);
        references = new ArrayList(10);
    }

    /**
     * Add an attribute declaration to the attributeGroup definition. Local attributes are added one at a time;
     * the attribute target may not have been fixed up or validated at this stage
     * @param attribute the attribute declaration to be added
     */

    public void addAttribute(AttributeUse attribute) {
        // A null argument is ignored rather than stored. This keeps later passes from meeting null
        // entries in the list.
        if (attribute==null) return;   // recovering from earlier error
        attributes.add(attribute);
    }

    /**
     * Add a reference to an attributeGroup-reference to the attributeGroup definition.
     * Local attributeGroup references are added one at a time; the target is usually not resolved
     * at this stage.
     * @param ref the attributeGroup reference to be added
     */

    public void addReference(AttributeGroupReference ref) {
        if (ref==null) return;   // recovering from earlier error
        references.add(ref);
    }

    /**
     * Add a redefined AttributeGroupDecl for xs:redefine handling. Usually called during the construction
     * of the xs:redefine object
     */

    public void setRedefinedAttributeGroupDecl(AttributeGroupDecl decl) {
        redefinedAttributeGroup = decl;
    }

    /**
     * Get an iterator to return the local attributes (actual declarations), not including those in
     * attributeGroup in this group implied by a ref
     * @return the iterator
     */

    public Iterator getLocalAttributes() {
        return attributes.iterator();
    }

    /**
     * Get an iterator to return the local attributeGroup references, not including those in
     * attributeGroup in this group implied by a ref in a subgroup
     * @return the iterator
     */
    public Iterator getLocalAttributeGroupReferences() {
        return references.iterator();
    }

    /**
     * Method used in cycle detection: follow outward pointers until we've traversed the whole graph (in which
     * case there are no cycles), or we come back to a node already visited (in which case the
     * data structure is cyclic). Note this doesn't include inline content of simpleType and complexType
     * definitions.
     * @param stack the names of the types and attributeGroups visited on the current path from the root
     * @param compiler the SchemaComplier used while building the schema
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException {
        // The stack holds both groups and references on the current path. A cycle G -> ref -> G is
        // caught here when G is entered a second time.
        if (stack.contains(this)) {
            throw new SchemaException(
                    "The definition of attribute group " +
                            Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) +
                            " is circular", this);
        }
        Iterator attributeGroups = getLocalAttributeGroupReferences();
        // This group is pushed before its references are followed and popped after them, so the
        // stack holds only the current path. When the exception is thrown, the stack is left as it
        // is.
        stack.push(this);
        while (attributeGroups.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)attributeGroups.next();
            ref.lookForCycles(stack, compiler);
        }
        stack.pop();
    }

    /**
     * Get the attribute wildcard associated with this attributeGroup (xs:anyAttribute). Return null if
     * no xs:anyAttribute was present.
     * @return the AttributeWildcard object representing the xs:anyAttribute that appears directly within
     * the attributeGroup definition.
     */

    public AttributeWildcard getLocalAttributeWildcard() {
        return anyAttribute;
    }

    /**
     * Get the attribute wildcard associated with this attributeGroup (xs:anyAttribute).
     * This includes xs:anyAttribute components
     * defined explicitly, plus any implied by a reference to another attributeGroup,
     * whether directly or indirectly.
     * @param compiler the SchemaCompiler used to build the schema
     * @return the AttributeWildcard object for this attributeGroup
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) throws UnresolvedReferenceException {
        // The result starts from the wildcard written directly in this group. Each referenced
        // group's effective wildcard is then combined in: the first non-null one is taken as it
        // is, and later ones are intersected with it. If no wildcard appears anywhere, the result
        // is null.
        AttributeWildcard a1 = getLocalAttributeWildcard();
        Iterator referencedGroups = getLocalAttributeGroupReferences();
        while (referencedGroups.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)referencedGroups.next();
            // This throws UnresolvedReferenceException if the reference cannot be resolved.
            AttributeWildcard a2 = ref.getAttributeWildcard(compiler);
            if (a2==null) {
                // no action
            } else if (a1==null) {
                a1 = a2;
            } else {
                a1 = AttributeWildcard.makeIntersection(a1, a2);
            }
        }
        return a1;
    }

    /**
     * Return the set of attribute uses in this group, including those indirectly made
     * through references to other attribute groups
     * @return  an iterator that allows the attributes to be retrieved
     */

    public Iterator getAttributeUses() {
        // A new list is built on every call, so callers that iterate repeatedly pay for the whole
        // walk each time.
        List attributes = new ArrayList(20);
        gatherAttributeUses(attributes);
        return attributes.iterator();
    }

    /**
     * Local routine to gather locally-specified and referenced attributes. All the locally specified
     * attributes are added before any referenced attributes.
     * @param attributes the list of attributes to be included in this attribute group
     */
    public void gatherAttributeUses(List attributes) {
        // Local uses go first, then each referenced group's uses, depth first in reference order.
        // An attribute reached by two paths appears twice. validate reports such duplicates as
        // errors.
        for(AttributeUse attributeDecl : (List<AttributeUse>)this.attributes) {
            attributes.add(attributeDecl);
        }
        for (int i=0; i<this.references.size(); i++) {
            AttributeGroupReference ref = (AttributeGroupReference)this.references.get(i);
            // getTarget throws if the reference is unresolved. The recursion has no cycle guard of
            // its own, so it depends on cycles having been rejected beforehand.
            AttributeGroupDecl decl = (AttributeGroupDecl)ref.getTarget();
            decl.gatherAttributeUses(attributes);
        }
    }

    /**
     * Get the name of the attributeGroup as it appears in the schema
     * @return the display name of the attributeGroup
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }


    /**
     * Set any attribute wildcard in the attributeGroup. Called when xs:anyAttribute is present
     * @param wild the AttributeWildcard object representing the xs:anyAttribute that appears within
     * the attributeGroup definition.
     */

    public void setAnyAttribute(AttributeWildcard wild) {
        anyAttribute = wild;
    }

    /**
     * Fixup all references to schema components held within this Compiled Component
     * @param compiler the SchemaCompiler used to build the schema
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status VALIDATING marks fixup as in progress, so a recursive call that reaches this group again
        // skips the body. Every local attribute and every reference is processed even after one
        // fails, so that all failures are recorded.
        if (getFixupStatus() == SchemaComponent.INVALID) return false;
        if (getFixupStatus() == SchemaComponent.UNVALIDATED) {
            setFixupStatus(SchemaComponent.VALIDATING);
            for(AttributeUse attributeDecl : (List<AttributeUse>)attributes) {
                AttributeDecl decl = (AttributeDecl)PreparedSchema.validateReference(attributeDecl, compiler);
                if (decl==null) {
                    setFixupStatus(SchemaComponent.INVALID);
                } else if (!decl.fixup(compiler)) {
                    setFixupStatus(SchemaComponent.INVALID);
                }
            }
            for (AttributeGroupReference ref : (List<AttributeGroupReference>)references) {
                AttributeGroupDecl group = (AttributeGroupDecl)PreparedSchema.validateReference(ref, compiler);
                if (group==null) {
                    // The failed reference is marked as well as the group, so the reference's own
                    // validate later returns false without retrying.
                    ref.setFixupStatus(SchemaComponent.INVALID);
                    setFixupStatus(SchemaComponent.INVALID);
                } else if (!group.fixup(compiler)) {
                    setFixupStatus(SchemaComponent.INVALID);
                }
            }
            // status INVALID: fixup failed
            if (getFixupStatus()==SchemaComponent.INVALID) return false;

            // The cycle check runs only after all references have been fixed up, because it
            // follows them by name through the prepared schema.
            lookForCycles(new Stack(), compiler);
        }
        // Status VALIDATED is recorded once fixup has completed.
        setFixupStatus(SchemaComponent.VALIDATED);
        return true;
    }

    /**
     * Validate this schema component
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {

        boolean ok = true;

        if (getFixupStatus() == SchemaComponent.UNVALIDATED) {
            ok = fixup(compiler);
        }

        // A group whose fixup failed is marked as failed for validation too, and is not examined
        // further.
        if (getFixupStatus() == SchemaComponent.INVALID) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                // validation already in progress: we have come back round a cycle
                compiler.error("The definition of attribute group " +
                        Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) +
                        " is circular", this);
                return false;
            case SchemaComponent.INVALID:
                return false;
            case SchemaComponent.VALIDATED:
                return true;
            default:
                // not used
        }

        // Status VALIDATING stays set while the parts of this group are validated. If a cycle leads back
        // here, the case-2 branch above reports it instead of recursing forever.
        setValidationStatus(SchemaComponent.VALIDATING);

        for(UserSchemaComponent userSchemaComponent : (List<UserSchemaComponent>)attributes) {
            ok &= userSchemaComponent.validate(compiler);
        }

        for (AttributeGroupReference ref : (List<AttributeGroupReference>)references) {
            ok &= ref.validate(compiler);
        }

        // Leaving early here also keeps getAttributeWildcard and getAttributeUses away from
        // unresolved references, which they would report by throwing.
        if (!ok) {
            // there's no point trying to validate anything else
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        AttributeWildcard wild = getAttributeWildcard(compiler);
        if (wild!=null) {
            ok &= wild.validate(compiler);
        }

        if (ok) {
            // check ID attribute uniqueness
            String idName = null;
            Iterator attributeUses = getAttributeUses();
            IntHashSet seen = new IntHashSet(10);
            TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
            while (attributeUses.hasNext()) {
                AttributeUse a = (AttributeUse)attributeUses.next();
                ok &= a.validate(compiler);
                if (ok) {
                    // At most one attribute use may have an atomic type derived from xs:ID. The
                    // error names both the first ID attribute and the later one.
                    SimpleType t = ((AttributeDecl)a.getTarget()).getSimpleType();
                    if (t.isAtomicType() && t.getFingerprint()!=573 &&
                            th.isSubType((AtomicType)t, BuiltInAtomicType.ID)) {
                        if (idName!=null) {
                            compiler.error("Attribute group contains more than one ID attribute (" + idName + ", " + a.getDisplayName() + ")", this);
                            ok = false;
                        }
                        idName = a.getDisplayName();
                    }

                // Duplicate detection is by name fingerprint across both local and referenced
                // uses. For example, an attribute declared locally and again in a referenced group
                // is reported here.
                int f = a.getFingerprint();
                if (seen.contains(f)) {
                    compiler.error("Attribute " + Err.wrap(a.getDisplayName(), Err.ATTRIBUTE) +
                                           " appears more than once in attribute group", this);
                    ok = false;
                }
                seen.add(f);

                }

            }
        }

        // The redefinition check runs whenever xs:redefine supplied a base group, whatever the
        // outcome of the checks above.
        if (redefinedAttributeGroup != null) {
            ok &= isValidRestriction(redefinedAttributeGroup, compiler);
        }

        setValidationStatus(SchemaComponent.VALIDATED);
        return ok;
    }

    /**
     * Test whether this is a valid restriction of a redefined attribute group
     * @param baseGroup the attribute group being redefined
     * @return true if this AttributeGroupDecl is a valid restriction
     */

    public boolean isValidRestriction(AttributeGroupDecl baseGroup, SchemaCompiler compiler) throws SchemaException {
        boolean ok = true;
        // The checks below walk the effective attribute uses of both groups, that is local plus
        // referenced, not only the declarations written in each group.
        Iterator attributeUses = getAttributeUses();
        while (attributeUses.hasNext()) {
            AttributeUse a1 = (AttributeUse)attributeUses.next();
            // A prohibited use adds nothing to what the restriction allows, so it needs no
            // counterpart in the base.
            if (a1.isProhibited()) {
                // no action;
            } else {
                // the attribute must be allowed in the base, either by a declaration or by a wildcard
                int f = a1.getFingerprint();
                AttributeUse a2 = baseGroup.getAttributeUse(f);
                // An attribute that is absent or prohibited in the base is still acceptable if the
                // base's effective wildcard admits its namespace URI.
                if (a2==null || a2.isProhibited()) {
                    AttributeWildcard wild = baseGroup.getAttributeWildcard(compiler);
                    if (wild==null) {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(
                                a1.getDisplayName(), Err.ATTRIBUTE) + " is " +
                                (a2==null ? "not defined" : "prohibited") +
                                " in the base type", this);
                        ok = false;
                    } else {
                        String uri = compiler.getNamePool().getURI(f);
                        if (!wild.matches(uri)) {
                            compiler.error("Invalid restriction: attribute " + Err.wrap(
                                    a1.getDisplayName(), Err.ATTRIBUTE) + " is " +
                                    (a2==null ? "not defined" : "prohibited") +
                                    " in the base type", this);
                            ok = false;
                        }
                    }
                } else {
                    // a required base attribute must stay required
                    if (a2.isRequired() && !a1.isRequired()) {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(
                                a1.getDisplayName(), Err.ATTRIBUTE) + " is optional but the base " +
                                        "attribute is required", this);
                        ok = false;
                    }
                    // the type must be validly derived from the base attribute's type
                    AttributeDecl d1 = (AttributeDecl)a1.getTarget();
                    AttributeDecl d2 = (AttributeDecl)a2.getTarget();
                    String constraintViolation = UserSimpleType.isTypeDerivationOK(d1.getSimpleType(), d2.getSimpleType(),
                            0);
                    if (constraintViolation != null) {
                        compiler.error("Invalid restriction: attribute " + Err.wrap(
                                a1.getDisplayName(), Err.ATTRIBUTE) +
                                " is inconsistent with the base type. " + constraintViolation, this);
                        ok = false;
                    }
                    // a fixed value in the base must be kept
                    Value baseFixedValue = a2.getFixedValue();
                    if (baseFixedValue==null) {
                        baseFixedValue = d2.getFixedValue();
                    }
                    if (baseFixedValue !=null) {
                        // When the base is fixed, a default value in the restriction is an error
                        // in its own right, separate from the fixed-value checks that follow.
                        if (a1.getUnderlyingDefaultValue() != null) {
                            compiler.error("Invalid restriction: attribute " + Err.wrap(
                                    a1.getDisplayName(), Err.ATTRIBUTE) + " has a default value but the base " +
                                    "attribute is fixed", this);
                            ok = false;
                        }
                        Value fixedValue = a1.getUnderlyingFixedValue();
                        if (fixedValue==null) {
                            compiler.error("Invalid restriction: attribute " + Err.wrap(
                                    a1.getDisplayName(), Err.ATTRIBUTE) + " must have the same fixed value as " +
                                    "the base attribute", this);
                            ok = false;
                        } else if (!fixedValue.equals(baseFixedValue)) {
                            compiler.error("Invalid restriction: attribute " + Err.wrap(
                                    a1.getDisplayName(), Err.ATTRIBUTE) + " has a fixed value different from " +
                                    "that of the base attribute", this);
                            ok = false;
                        }

                    }
                }
            }
        }

        // every required attribute of the base must be present here

        Iterator baseAttributeUses = baseGroup.getAttributeUses();
        // This is the reverse direction: each required base attribute must have some counterpart
        // here. Whether that counterpart is itself required is checked in the loop above.
        while (baseAttributeUses.hasNext()) {
            AttributeUse a2 = (AttributeUse)baseAttributeUses.next();
            if (a2.isRequired()) {
                int f = a2.getFingerprint();
                AttributeUse a1 = getAttributeUse(f);
                if (a1 == null) {
                    compiler.error("Invalid restriction: base type has a required attribute " +
                            Err.wrap(a2.getDisplayName(), Err.ATTRIBUTE), this);
                    ok = false;
                }
            }
        }

        // Now check further constraints on the effect of xs:anyAttribute

        AttributeWildcard wild1 = getAttributeWildcard(compiler);  // test for this type
        // The wildcard checks stop at the first failure and return false at once, discarding the
        // result of the earlier checks.
        if (wild1!=null) {
            AttributeWildcard wild2 = baseGroup.getAttributeWildcard(compiler); // test for base type
            if (wild2 == null) {
                compiler.error("Invalid restriction: this type has an <xs:anyAttribute> but the base type does not",
                        this);
                return false;
            } else {
                // Check whether the namespaces in this type's wildcard form a subset of those from the base type
                Iterator namespaces = wild1.getAllowedNamespaces();
                // An explicit namespace list must be a subset of what the base allows. A null list
                // is handled by testing the single namespace the base disallows.
                if (namespaces != null) {
                    while (namespaces.hasNext()) {
                        String ns = (String) namespaces.next();
                        if (!wild2.matches(ns)) {
                            compiler.error("Invalid restriction: this type has an <anyAttribute> allowing namespace " +
                                    Err.wrap(ns) + ", which the base type does not allow", this);
                            return false;
                        }
                    }
                } else {
                    String ns = wild2.getDisallowedNamespace();
                    if (ns!=null && wild1.matches(ns)) {
                        // In the message, the empty namespace is shown as "##any".
                        if (ns.equals("")) {
                            ns = "##any";
                        }
                        compiler.error("Invalid restriction: this type has an <anyAttribute> allowing namespace " +
                                    Err.wrap(ns) + ", which the base type does not allow", this);
                            return false;
                    }
                }
                // check whether this type's wildcard allows a weaker or equal processContents than the base type
                if (!Wildcard.isNotStronger(wild2.getProcessContents(), wild1.getProcessContents())) {
                    compiler.error("Invalid <anyAttribute> restriction: this type has a weaker processContents " +
                            "than the base type", this);
                    return false;
                }

            }
        }
        return ok;
    }

    /**
     * Determine whether another declaration is the same as this one for purposes of inheritance
     * @param other  the other declaration
     * @return true if both declarations have the same name and the same location
     */

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        if (this==other) return true;
        // Two distinct objects count as the same declaration only if name fingerprint, line,
        // column and system ID all match. The system ID must not be null for this comparison.
        return getFingerprint()==other.getFingerprint() &&
                getLineNumber()==other.getLineNumber() &&
                getColumnNumber()==other.getColumnNumber() &&
                getSystemId().equals(other.getSystemId());
    }

    /**
     * Get the fingerprint of the attribute group name
     */
    public int getFingerprint() {
        // The fingerprint is the low 20 bits of the name code. For example, name code 0x300123
        // gives fingerprint 0x00123, and the unset value -1 gives 0xfffff.
        return nameCode & NamePool.FP_MASK;
    }
    /**
     * Set the name code of the attribute group name
     */
    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get a hash table containing all the attribute uses (local and referenced) defined in
     * this attributeGroup.
     * The hash table is indexed by the fingerprint of the attribute name.
     * @return a table of AttributeUse objects indexed by fingerprint
     */

    public IntHashMap getDeclaredAttributes() {
        // The table is built once and cached. Attributes or references added after the first call
        // are not reflected in it.
        if (declaredAttributes == null) {
            IntHashMap result = new IntHashMap(10);
            Iterator iter = getAttributeUses();
            while (iter.hasNext()) {
                AttributeUse a = (AttributeUse)iter.next();
                result.put(a.getFingerprint(), a);
            }
            declaredAttributes = result;
        }
        return declaredAttributes;
    }


    /**
     * Get a local or referenced attribute use, given its fingerprint.
     * @param fingerprint the fingerprint of the required attribute name
     * @return the required attribute use, or null if there is none
     */

    public final AttributeUse getAttributeUse(int fingerprint) {
        // This scans the gathered uses in order, so a local use wins over a referenced one with
        // the same fingerprint. Each call rebuilds the full list.
        Iterator uses = getAttributeUses();
        while (uses.hasNext()) {
            AttributeUse use = (AttributeUse)uses.next();
            if (use.getFingerprint() == fingerprint) {
                return use;
            }
        }
        return null;
    }
    /**
     * The schema is not recorded: this method does nothing
     */
    public void setSchema(PreparedSchema doc) {
    }

    /**
     * The schema is not recorded: always returns null
     */
    public PreparedSchema getSchema() {
        return null;
    }


    public void serialize(SchemaSerializer out) throws IOException {
        // The name code, the attribute uses and the references are written in this order, and any
        // reader must consume them in the same order.
        out.emitNameCode(nameCode);
        out.emitListOfLinks(attributes);
        out.emitListOfLinks(references);
    }

    /**
     * Return a code identifying the type of component.
     *
     * @return the fixed type code for this class of components.
     */
    public int getComponentTypeCode() {
        return SerializableSchemaComponent.ATTRIBUTE_GROUP;
    }

}
