package com.welromex.sdoc;

import net.sf.saxon.type.SchemaComponent;
import com.welromex.schema.Facet;
import com.welromex.schema.FacetCollection;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaSerializer;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserListType;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.UserUnionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A simpleType definition in the form of a UserSimpleType, with the additional capabilities
 * of handling fixups of forwards references.
 */

public class SimpleTypeDefinition extends UserSimpleType
    implements UserSchemaComponent {

    // Note that the loader for this item has two concerns:
    // - creating the internal SimpleType object to represent the validation rule;
    // - processing any nested definition of an anonymous type

    // we need to save the names of the base type and the components of the union or list,
    // so that fixups can take place without requiring resolution of namespace prefixes

    private boolean isSimpleContent = false;
    /**
     * Set only when the list form names its item type; stays null for atomic and union
     * definitions, which is how fixup skips the item-type pass.
     */
    private TypeReference itemTypeReference = null;
    /**
     * Raw TypeReference list of union members, created lazily on the first addMemberType call;
     * null means no memberTypes were declared.
     */
    private List members = null;
    /**
     * Compiled form built by makeSimpleTypeObject; stays null until fixup succeeds, and most
     * run-time calls delegate to it or refuse.
     */
    private UserSimpleType simpleType = null;

    /**
     * Constructor
     * @param schema The containing schema document
     */

    public SimpleTypeDefinition(PreparedSchema schema) {
        // Only the configuration is taken from the schema; the schema object itself is not
        // retained.
        setConfiguration(schema.getConfiguration());
    }

    /**
     * Set the item type of the list, as specified in the itemType attribute
     * @param ref Reference to the item type
     */

    public void setItemTypeReference(TypeReference ref) {
        itemTypeReference = ref;
    }

    /**
     * Say that this simple type definition contains simple content of a complex type
     * @param value either true (if this simple type is effectively the content type of a complex type); or false (otherwise)
     */

    public void setIsSimpleContent(boolean value) {
        isSimpleContent = value;
    }

    /**
     * Add a member type to a union
     * @param ref Reference to the member type
     */

    public void addMemberType(TypeReference ref) {
        // The list is created on first use, so an empty union is seen as null and reported as "has
        // no members" during compilation.
        if (members==null) {
            members = new ArrayList(5);
        }
        members.add(ref);
    }

    /**
     * Get the prepared simple type. Returned value is null if the loader never managed to
     * create the corresponding SimpleType.
     * @return the corresponding SimpleType
     */

    public UserSimpleType getSimpleType() {
        return simpleType;
    }

    /**
     * This definition never has a common atomic type of its own; callers must use the compiled
     * type from getSimpleType().
     */
    public AtomicType getCommonAtomicType() {
        throw new UnsupportedOperationException("Type is not compiled");
    }

    /**
     * Fixup references within this schema component.
     * This method is called to ensure that all intra-schema links between
     * components are resolved, and that all references to types and elements
     * are to the real type and element objects (which only have a name/id at
     * preparation time). Preparation time validation checking should also be
     * done.
     *
     * @param compiler An object representing the process of compiling
     *                 the schema
     * @return true if the fixup process has been completed; false if more
     *         passes are needed
     * @throws net.sf.saxon.type.SchemaException
     *          if a schema validity error is found
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {

        // fixup status: 0 = not started, 2 = in progress, 3 = complete, 4 = failed
        if (getFixupStatus()==SchemaComponent.UNVALIDATED) {
            // The status is set to in-progress before any reference is followed, so a cycle that
            // returns here through a base, item or member type falls into the final branch and
            // returns true instead of recursing forever.
            setFixupStatus(SchemaComponent.VALIDATING);

            // if no base type specified, it's anySimpleType
            if (getBaseTypeReference()==null) {
                // 573 is used elsewhere in this class as the fingerprint of xs:anySimpleType; the
                // target is set at once so the reference counts as resolved and the base-type
                // check below is skipped.
                TypeReference ref = new TypeReference(573, null, this);
                ref.setTarget(AnySimpleType.getInstance());
                setBaseTypeReference(ref);
            }

            // check the base type
            TypeReference baseRef = getBaseTypeReference();
            if (baseRef!=null && !baseRef.isResolved()) {
                // A null result means the reference could not be resolved; the compiler is taken
                // to have reported it, so fixup only marks failure.
                SchemaType s = (SchemaType)PreparedSchema.validateReference(baseRef, compiler);
                if (s==null) {
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
                }
                if (s instanceof UserSchemaComponent) {
                    // The base must be fixed up first so that its compiled simple type exists
                    // before this type is built on it.
                    if (!((UserSchemaComponent)s).fixup(compiler)) {
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                    if (s instanceof SimpleTypeDefinition) {
                        UserSimpleType sType =  ((SimpleTypeDefinition)s).getSimpleType();
                        if (sType!=null) {
                            // The reference is redirected from the definition to its compiled
                            // type, so makeSimpleTypeObject sees a real SimpleType; if the base
                            // failed to compile, the reference keeps the definition.
                            baseRef.setTarget(sType);
                        }
                    } else if (s.isComplexType()) {
                        if (isSimpleContent) {
                            if (s instanceof AnyType) {
                                // When simple content extends xs:anyType, the effective base is
                                // replaced by anySimpleType, using the same fingerprint as the
                                // default above.
                                TypeReference ref = new TypeReference(573, null, this);
                                ref.setTarget(AnySimpleType.getInstance());
                                setBaseTypeReference(ref);
                            } else {

                                if (!((ComplexType)s).isSimpleContent()) {
                                    compiler.error("A complex type with simple content " +
                                            Err.wrap(s.getDescription()) +
                                            " cannot have a type with complex content as its base type", this);
                                    setFixupStatus(SchemaComponent.INVALID);
                                    return false;
                                }
                                // the content type of a complex type is modeled (for convenience) as a SimpleTypeDefinition,
                                // so the base type of our type is allowed to be a complex type, provided it has simple content
                                if (s instanceof UserComplexType) {
                                    TypeReference str = ((UserComplexType)s).getSimpleContentTypeReference();
                                    if (str!=null) {
                                        // The return value is ignored; only isResolved() on the
                                        // reference decides whether fixup can go on.
                                        PreparedSchema.validateReference(str, compiler);
                                        if (!str.isResolved())  {
                                            setFixupStatus(SchemaComponent.INVALID);
                                            return false;
                                        }
                                    }

                                    // The base reference now points to the content type of the
                                    // complex base rather than the complex type itself. A null str
                                    // is stored unchanged.
                                    setBaseTypeReference(str);  //though any error messages will say 'base type'
                                }
                                // else means it's a simple content complex type in a built-in namespace
                                // we should be OK in this case (e.g. xs:string)
                            }
                        } else {
                            compiler.error("A simple type cannot have a complex type " +
                                    Err.wrap(s.getDescription()) +
                                    " as its base type", this);
                            setFixupStatus(SchemaComponent.INVALID);
                            return false;
                        }
                    } else if (isSimpleContent && getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION) {
                        compiler.error("A complex type with simple content " +
                                Err.wrap(s.getDescription()) +
                                " cannot be derived by restriction from a simple type", this);
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            }

            if (itemTypeReference!=null) {
                // The item type gets the same treatment as the base: resolve it, fix it up
                // recursively, then point the reference at the compiled type.
                SchemaType s = (SchemaType)PreparedSchema.validateReference(itemTypeReference, compiler);
                if (s==null) {
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
                }
                if (s instanceof UserSchemaComponent) {
                    if (!((UserSchemaComponent)s).fixup(compiler)) {
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                    if (s instanceof SimpleTypeDefinition) {
                        UserSimpleType sType = ((SimpleTypeDefinition)s).getSimpleType();
                        if (sType!=null) {
                            itemTypeReference.setTarget(sType);
                        }
                    } else if (s.isComplexType()) {
                        compiler.error("A list type cannot have a complex type " +
                                Err.wrap(s.getDescription()) +
                                " as its item type", this);
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            }

            if (members!=null) {
                for (int m=0; m<members.size(); m++) {
                    TypeReference memberRef = (TypeReference)members.get(m);
                    // Members are checked in declaration order; the first one that fails stops the
                    // whole fixup.
                    SchemaType t = (SchemaType)PreparedSchema.validateReference(memberRef, compiler);
                    if (t == null) {
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                    if (t instanceof SimpleTypeDefinition) {
                        // Only SimpleTypeDefinition members are fixed up here; other user
                        // components are accepted as they stand.
                        if (!((SimpleTypeDefinition)t).fixup(compiler)) {
                            setFixupStatus(SchemaComponent.INVALID);
                            return false;
                        }
                        UserSimpleType mType = ((SimpleTypeDefinition)t).getSimpleType();
                        if (mType != null) {
                            memberRef.setTarget(mType);
                        }
                    } else if (t.isComplexType()) {
                        compiler.error("A member of a union type cannot be a complex type " +
                                t.getDescription(), this);
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            }

            // The cycle check runs only after all references are resolved, since it walks the
            // resolved targets.
            lookForCycles(new Stack(), compiler);

            if (makeSimpleTypeObject(compiler)) {
                setFixupStatus(SchemaComponent.VALIDATED);
                return true;
            } else {
                setFixupStatus(SchemaComponent.INVALID);
                // On failure the validation status is also set to failed, so later validation does
                // not treat the type as usable.
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        } else {
            // Any status other than not-started returns true, including failed (4) and in-progress
            // (2); this is what lets recursive references end, but it also means a second call
            // does not report an earlier failure.
            return true;
        }
    }

    /**
     * Construct the SimpleType object based on the information in the schema document
     * @param compiler the schema compiler
     * @return true if a valid SimpleType was constructed, false if fixup failed as a
     * result of errors detected in the schema document
     * @throws net.sf.saxon.type.SchemaException
     *
     */

    private boolean makeSimpleTypeObject(SchemaCompiler compiler) throws SchemaException {
        // Each of the three branches below must leave simpleType non-null before the shared
        // enumeration merge after them.
        NamePool pool = getNamePool();
        if (getDerivationMethod() == SchemaType.DERIVATION_LIST) {
            if (!checkFacetsForListType(compiler)) {
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            // The item reference was retargeted in fixup, so its target is expected to be a
            // SimpleType here; a list definition with no itemType reference would
            // fail here with a NullPointerException.
            SimpleType iType = (SimpleType)itemTypeReference.getTarget();
            if (!iType.allowsDerivation(SchemaType.DERIVATION_LIST)) {
                compiler.error("The item type of the list type " + getDescription() +
                        " disallows derivation by list", this);
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            if (iType instanceof ListType) {
                compiler.error("The item type of the list type " + getDescription() +
                        " is itself a list type", this);
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            // The compiled list type copies its name, facets, final prohibitions, location and
            // containing declaration from this definition; the same set of copies is made in every
            // branch.
            UserListType st = new UserListType(getConfiguration());
            st.setBaseTypeReference(getBaseTypeReference());
            st.setItemTypeReference(itemTypeReference);
            st.setDerivationMethod(getDerivationMethod());
            st.setNameCode(getNameCode());
            FacetCollection facets = new FacetCollection(st, getFacetList());
            // Facet values are converted only after the collection is bound to the new type, since
            // the conversion depends on that owning type.
            facets.convertFacetValues();
            st.setFacetCollection(facets);
            st.setNamePool(pool);
            st.setFinalProhibitions(finalProhibitions);
            st.setSystemId(getSystemId());
            st.setLineNumber(getLineNumber());
            st.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            simpleType = st;
        } else if (getDerivationMethod() == SchemaType.DERIVATION_UNION) {
            if (members==null || members.size()==0) {
                compiler.error("The union type " + getDescription() +
                        " has no members", this);
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            for (int i=0; i<members.size(); i++) {
                TypeReference m = (TypeReference)members.get(i);
                SimpleType mt = (SimpleType)m.getTarget();
                // Members whose target is null are not checked here.
                if (mt!=null && !mt.allowsDerivation(SchemaType.DERIVATION_UNION)) {
                    compiler.error("The member type " + mt.getDescription() +
                            " of the type " + getDescription() +
                            " disallows derivation by union", this);
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
                }
            }
            // Unlike the other failure paths, this one leaves the fixup status unchanged.
            if (!checkFacetsForUnionType(compiler)) {
                return false;
            }
            UserUnionType st = new UserUnionType(getConfiguration());
            st.setBaseTypeReference(getBaseTypeReference());
            st.setMemberTypeReferences(members);
            st.setDerivationMethod(getDerivationMethod());
            st.setNameCode(getNameCode());
            FacetCollection facets = new FacetCollection(st, getFacetList());
            facets.convertFacetValues();
            st.setFacetCollection(facets);
            st.setNamePool(pool);
            st.setFinalProhibitions(finalProhibitions);
            st.setSystemId(getSystemId());
            st.setLineNumber(getLineNumber());
            st.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            simpleType = st;
        } else {
            // Restriction branch: the kind of base (list, union or atomic) decides which compiled
            // class is built.
            SchemaType base = getBaseType();
            if (base!=null && !base.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
                compiler.error("The base type of the type " + getDescription() +
                        " disallows derivation by restriction", this);
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            if (base instanceof SimpleTypeDefinition) {
                // A base that is still a definition is swapped for its compiled form when one
                // exists, so the instanceof tests below see the real type.
                if (((SimpleTypeDefinition)base).simpleType != null) {
                    base = ((SimpleTypeDefinition)base).simpleType;
                }
            }
            // 573 is the fingerprint of xs:anySimpleType
            if (base.getFingerprint() == 573 &&
                    !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                compiler.error("A simple type cannot be derived by restricting xs:anySimpleType", this);
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            if (base instanceof SimpleType) {
                try {
                    // Every facet is checked against the base; both exception kinds are turned
                    // into compiler errors.
                    checkFacetsForRestrictedType((SimpleType)base);
                } catch (SchemaException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
                } catch (ValidationException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
                }
                if (base instanceof ListType) {
                    if (!checkFacetsForListType(compiler)) {
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                    UserListType st = new UserListType(getConfiguration());
                    st.setBaseTypeReference(getBaseTypeReference());
                    if (base instanceof UserListType) {
                        // A restricted user list inherits its base's item reference. For a
                        // built-in list, a new reference is built from the item type's
                        // fingerprint.
                        st.setItemTypeReference(((UserListType)base).getItemTypeReference());
                    } else {
                        st.setItemTypeReference(new TypeReference(((ListType)base).getItemType().getFingerprint(),
                                compiler.getConfiguration(), this));
                    }
                    st.setDerivationMethod(getDerivationMethod());
                    st.setNameCode(getNameCode());
                    FacetCollection facets = new FacetCollection(st, getFacetList());
                    facets.convertFacetValues();
                    st.setFacetCollection(facets);
                    st.setNamePool(pool);
                    st.setFinalProhibitions(finalProhibitions);
                    st.setSystemId(getSystemId());
                    st.setLineNumber(getLineNumber());
                    st.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    simpleType = st;
                } else if (base instanceof UserUnionType) {
                    if (!checkFacetsForUnionType(compiler)) {
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                    UserUnionType st = new UserUnionType(getConfiguration());
                    st.setBaseTypeReference(getBaseTypeReference());
                    // The member list of the base union is reused as it stands, not copied, so
                    // later changes to that list are shared.
                    st.setMemberTypeReferences(((UserUnionType)base).getMemberTypeReferences());
                    st.setDerivationMethod(getDerivationMethod());
                    st.setNameCode(getNameCode());
                    FacetCollection facets = new FacetCollection(st, getFacetList());
                    facets.convertFacetValues();
                    st.setFacetCollection(facets);
                    st.setNamePool(pool);
                    st.setFinalProhibitions(finalProhibitions);
                    st.setSystemId(getSystemId());
                    st.setLineNumber(getLineNumber());
                    st.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    simpleType = st;
                }
            }

            // If no list or union type was built, the result is an atomic type; this also covers a
            // base that is not a SimpleType.
            if (simpleType == null) {
                UserAtomicType st = new UserAtomicType();
                st.setConfiguration(getConfiguration());
                st.setBaseTypeReference(getBaseTypeReference());
                st.setDerivationMethod(getDerivationMethod());
                st.setNameCode(getNameCode());
                FacetCollection facets = new FacetCollection(st, getFacetList());
                facets.convertFacetValues();
                st.setFacetCollection(facets);
                st.setNamePool(pool);
                st.setFinalProhibitions(finalProhibitions);
                st.setSystemId(getSystemId());
                st.setLineNumber(getLineNumber());
                st.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                simpleType = st;
            }
        }

        try {
        // Enumeration facets are merged after construction for all three kinds, and any error here
        // still fails the fixup.
        simpleType.getFacetCollection().mergeEnumerationFacets(compiler);
        } catch (SchemaException e) {
            compiler.error(e.getMessage(), this);
            setFixupStatus(SchemaComponent.INVALID);
            return false;
        }

        setFixupStatus(SchemaComponent.VALIDATED);

        // Anonymous types have no local name, so they are registered with the super-schema in
        // order to remain reachable.
        if (getLocalName() == null) {       // anonymous type
            getConfiguration().getSuperSchema().addAnonymousType(simpleType);
        }

        return true;
    }

    /**
     * Value-range and digit facets are rejected on lists; every other facet passes this check.
     */
    private boolean checkFacetsForListType(SchemaCompiler compiler) throws SchemaException {
        List f = getFacetList();
        for (int fa=0; fa<f.size(); fa++) {
            Facet fac = (Facet)f.get(fa);
            String fName = fac.getName();
            if (fName.equals("maxExclusive") ||
                fName.equals("maxInclusive") ||
                fName.equals("minExclusive") ||
                fName.equals("minInclusive") ||
                fName.equals("totalDigits") ||
                fName.equals("fractionDigits")) {
                compiler.error("The " + fName + " facet is not allowed on the list type " +
                        getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Only pattern and enumeration are accepted on unions; any other facet is rejected, and an
     * empty facet list passes.
     */
    private boolean checkFacetsForUnionType(SchemaCompiler compiler) throws SchemaException {
        List f = getFacetList();
        for (int fa=0; fa<f.size(); fa++) {
            Facet fac = (Facet)f.get(fa);
            String fName = fac.getName();
            if (fName.equals("pattern") ||
                fName.equals("enumeration")) {
            } else {
                compiler.error("The " + fName + " facet is not allowed on the union type " +
                getDescription(), this);
                return false;
            }
        }
        return true;
    }

    private void checkFacetsForRestrictedType(SimpleType type)
    throws SchemaException, ValidationException {
        List f = getFacetList();
        for (int fa=0; fa<f.size(); fa++) {
            Facet fac = (Facet)f.get(fa);
            // Each facet checks itself against the base; the first failure throws and stops the
            // loop.
            fac.checkFacetRestriction(this, type);
        }
    }

    /**
     * Validate this schema component
     *
     * @param compiler An object representing the process of compiling
     *                 the schema
     * @return true if the validation succeeded. False is returned if the component has previously been validated and
     * the validation failed.
     * @throws net.sf.saxon.type.SchemaException
     *          Schema validity errors are handled by calling ErrorHandler
     *          methods on the compiler object.
     * @throws ValidationException
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Returns false when compilation never produced a type, so the definition counts as
        // invalid.
        if (simpleType != null) {
            return simpleType.validate(compiler);
        } else {
            return false;
        }
    }

    // Methods below this point apply to a SimpleType but not a SimpleTypeDefinition

    public SequenceIterator getTypedValue( CharSequence value,
                                           NamespaceResolver resolver,
                                           NameChecker checker)
            throws ValidationException {
        throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
    }

    public boolean isBuiltInType() {
        return false;
    }

    public boolean isNamespaceSensitive() {
        throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
    }

    public ValidationFailure validateContent( CharSequence value,
                                                NamespaceResolver resolver,
                                                NameChecker nameChecker) {
        // Content can be validated only after compilation; before that the call throws.
        if (simpleType != null) {
            return simpleType.validateContent(value, resolver, nameChecker);
        } else {
            throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
        }
    }

    /**
     * Serialize this schema component
     *
     * @param serializer an object handling the process of writing the component to a file.
     *                   Note that to achieve complete serialization of a schema, the method should be called for
     *                   all components in the schema (not just for top-level elements in the schema)
     * @throws UnsupportedOperationException if serialization is not supported for this schema component
     */

    public void serialize(SchemaSerializer serializer) {
        throw new UnsupportedOperationException("SimpleTypeDefinition should have been resolved by now");
    }

    /**
     * Return a code identifying the type of component. This may be overridden by a user-defined component
     */

    public int getComponentTypeCode() {
        throw new UnsupportedOperationException("SimpleTypeDefinition should have been resolved by now");
    }

}
