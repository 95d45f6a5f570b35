package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;

/**
 * This class represents a user-defined union type
 */

public class UserUnionType extends UserSimpleType {

    // members
    private List memberTypeReferences = null;    // list of references to simple type definitions

    /**
     * Constructor
     */

    public UserUnionType(SchemaAwareConfiguration config) {
        setConfiguration(config);
        setNamePool(config.getNamePool());
        memberTypeReferences = new ArrayList(3);
    }

    /**
     * Get the lowest common atomic supertype of the member types of this union.
     * If the member types have no common atomic supertype other than xs:anyAtomicType,
     * xs:anyAtomicType is returned.
     */

    public AtomicType getCommonAtomicType() {
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        // Taking element 0 requires at least one member; an empty member list throws
        // IndexOutOfBoundsException here rather than returning a type.
        AtomicType common = ((SimpleType) ((TypeReference)(memberTypeReferences.get(0))).getTarget()).getCommonAtomicType();
        for (int i=1; i<memberTypeReferences.size(); i++) {
            ItemType t2 = ((SimpleType) ((TypeReference)(memberTypeReferences.get(i))).getTarget()).getCommonAtomicType();
            ItemType s = Type.getCommonSuperType(common, t2, th);
            // Once the running supertype widens to xs:anyAtomicType no later member can narrow it,
            // so the loop stops early. For example, xs:integer and xs:decimal give xs:decimal, but
            // adding xs:string then gives xs:anyAtomicType.
            if (s.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                return (AtomicType)s;
            }
            // A common supertype that is not atomic cannot be held in an AtomicType, so
            // xs:anyAtomicType is the answer.
            if (!s.isAtomicType()) {
                return BuiltInAtomicType.ANY_ATOMIC;
            }
            common = (AtomicType)s;
        }
        return common;
    }


    /**
     * The supplied list is stored as is, not copied, so later changes by the caller show through
     * here.
     */
    public void setMemberTypeReferences(List refs) {
        memberTypeReferences = refs;
    }

    public List getMemberTypeReferences() {
        return memberTypeReferences;
    }

    public Iterator iterateMemberTypeReferences() {
        return memberTypeReferences.iterator();
    }

    /**
     * Test whether this Schema component is an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Test whether this is a built-in type or a user-defined type
     */

    public boolean isBuiltInType(){
        return false;
    }

    /**
     * Test whether this Simple Type is a list type
     */

    public boolean isListType() {
        return false;
    }

    /**
     * Test whether this Simple Type is a union type
     */

    public boolean isUnionType() {
        return true;
    }

    /**
     * Return true if the type contains a namespace-sensitive primitive type
     */

    public boolean isNamespaceSensitive() {
        for (int m=0; m<memberTypeReferences.size(); m++) {
            SimpleType mem = (SimpleType)((TypeReference)memberTypeReferences.get(m)).getTarget();
            if (mem.isNamespaceSensitive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether the schema component is valid. This involves checking constraints on properties
     * of the component, which may trigger the dynamic loading of other components.
     * If any errors are found they will be reported via the supplied compiler.
     *
     * @param schema The schema compiler used to report errors
     */

    public boolean validate(SchemaCompiler schema) throws SchemaException, ValidationException {

        switch (getValidationStatus()) {
        // Status VALIDATING is set below while members are being checked, so a re-entrant call with status
        // 2 means the definition refers back to itself.
        case SchemaComponent.VALIDATING:
            // reached again while this type is still being validated
            schema.error("The definition of the union type " + getDescription() + " is circular", this);
            return false;
        case SchemaComponent.VALIDATED:
        // Status VALIDATED or INVALID returns true without checking the members again.
        case SchemaComponent.INVALID:
            return true;
        default:
            break;
        }

        // validate this simple type definition

        boolean ok = true;
        // The inherited checks run before status VALIDATING is set, so re-entry during them is not reported
        // as circular by this method.
        super.validate(schema);

        // initialize the list of member types if not already done

        setValidationStatus(SchemaComponent.VALIDATING);

        if (memberTypeReferences == null) {
            // A null member list takes the base union's list by reference, so both types share one
            // list object. Any other base gives an immutable empty list.
            if (getBaseType() instanceof UserUnionType) {
                memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
            } else {
                memberTypeReferences = Collections.EMPTY_LIST;
            }
        }

        // go through each member

        for (int m=0; m<memberTypeReferences.size(); m++) {
            TypeReference ref = ((TypeReference)memberTypeReferences.get(m));
            SchemaType mem = (SchemaType)PreparedSchema.validateReference(ref, schema);
            // This walks each member's chain of base types up to the root. Meeting this union
            // anywhere on the chain makes the definition circular.
            while (mem != null) {
                if (mem == this) {
                    schema.error("The definition of the union type " + getDescription() + " is circular", this);
                    return false;
                } else {
                    mem = mem.getBaseType();
                }
            }
        }

        // Status VALIDATED is recorded only when every member passed the circularity check. The early
        // returns leave the status at 2.
        setValidationStatus(SchemaComponent.VALIDATED);
        return ok;
    }

    /**
     * Validate a string value against this type
     *
     * @param rawValue the value to be validated
     * @param nsResolver a NamespaceResolver, used to resolve any namespace prefixes appearing
     *                   in the value
     * @param checker a Namechecker used for checking syntax of names;
     *                null if no namechecking is required
     * @return a ValidationException describing the validation failure if the value is not valid,
     *         or null if validation succeeds
     */

    public ValidationFailure validateContent(CharSequence rawValue, NamespaceResolver nsResolver, NameChecker checker) {

        ValidationFailure err = null;
        boolean valid = false;
        Iterator iter = iterateMemberTypeReferences();
        // Members are tried in declared order and the first one that accepts the value wins.
        // Errors from members that reject it are not reported.
        while (iter.hasNext()) {
            SimpleType memberSchemaType = (SimpleType)((TypeReference)iter.next()).getTarget();
            err = memberSchemaType.validateContent(rawValue, nsResolver, checker);
            if (err==null) {
                valid = true;
                break;
            }
        }

        if (valid) {
            // The union's own facets are applied to the raw string only after some member has
            // accepted it.
            ValidationException failure = checkAgainstFacets(new StringValue(rawValue), rawValue);
            return failure == null ? null : new ValidationFailure(failure.getMessage());
        } else {
            String message = "Value " + Err.wrap(rawValue, Err.VALUE) +
                    " does not match any member of union type " + getDescription();
            return new ValidationFailure(message);
        }
    }

    /**
     * Get an iterator over the sequence of values that would be returned by the
     * schema-validated data() function applied to a value of this type. The caller
     * must check that the value is valid against this type before calling this method.
     *
     * @param rawValue the value being atomized
     * @param resolver a namespace resolver used to resolve any namespace prefixes
     *                contained within the value
     * @param checker a name checker used for checking Names / NCNames, null if
     *                no checking is required
     * @return an iterator over the atomic sequence
     * @throws ValidationException if the supplied value is not valid against this
     *                            type
     */

    public SequenceIterator getTypedValue(CharSequence rawValue, NamespaceResolver resolver, NameChecker checker) throws ValidationException {
        Iterator iter = iterateMemberTypeReferences();
        while (iter.hasNext()) {
            SimpleType memberSchemaType = (SimpleType)((TypeReference)iter.next()).getTarget();
            // Each member is validated before atomizing, so the result comes from the first member
            // that accepts the value. The same first-match order is used in validateContent.
            try {
                ValidationFailure err = memberSchemaType.validateContent(rawValue, resolver, checker);
                if (err==null) {
                    // Atomizing uses the configuration's name checker rather than the checker
                    // passed in.
                    return memberSchemaType.getTypedValue(rawValue, resolver, getConfiguration().getNameChecker());
                }
            } catch (ValidationException err) {
                // no match - try the next member type
            }
        }
        throw new ValidationException("Value " + Err.wrap(rawValue, Err.VALUE) +
                " does not match any member of union type " + getLocalName());
    }

    /**
     * Serialize the top-level element for this type definition
     * @param out the receiver of the serialized output
     */

    public void serialize(SchemaSerializer out) throws IOException {
        // Member references are resolved to their target types so that links to the type
        // definitions are emitted.
        List memberTypes = new ArrayList(10);
        Iterator iter = iterateMemberTypeReferences();
        while (iter.hasNext()) {
            SimpleType member = (SimpleType)((TypeReference)iter.next()).getTarget();
            memberTypes.add(member);
        }
        // The output is written in a fixed order: the name code, then the member types, then the
        // facets.
        out.emitNameCode(getNameCode());
        out.emitListOfLinks(memberTypes);
        out.emitListOfLinks(getFacetList());
    }

    /**
     * Get the code used to identify this kind of component when registering it
     * in the PreparedSchema
     */

    public int getComponentTypeCode() {
        return SerializableSchemaComponent.UNION_TYPE;
    }

}
