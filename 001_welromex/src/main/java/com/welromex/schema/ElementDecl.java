package com.welromex.schema;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.ValidationFailure;
import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SubstitutionGroupTest;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * A <b>Saxon</b> implementation of a schema element declaration.
 */
public class ElementDecl extends SchemaStructure
    implements UserSchemaComponent, SchemaDeclaration, Term {

    private boolean global;
    private int block = 0;
    private UserComplexType containingComplexType = null;

    // the list of identity constraints (key, keyref etc)
    private List constraints = null;

    private String defaultValue = null;
      // later, when the declaration is used, the defaultValue
      // will (if necessary) be converted to a TypedValue
    private int finalProhibitions = 0;
    private Value fixed = null;

    private boolean isAbstract = false;
    private int nameCode = -1;
    private NamespaceResolver namespaceResolver;

    private boolean nillable = false;

    // name (fingerprint) if head of substitution group; -1 if none
    private SimpleComponentReference substitutionGroupOwner = null;

    // element declarations in the substitution group
    private Set substitutionGroupMembers = new HashSet(10);

    // The target namespace of the element declaration
    private String targetNamespace;

    // The element type or type reference. If null, conditionally use the head of the substitution group
    // to get the type info.
    private TypeReference typeReference = null;

    // Complex types that use this element in their content models
    private HashSet complexTypesUsingThisElement = new HashSet(20);

    public ElementDecl(PreparedSchema schema, String uri, boolean global,
                       SourceLocator locator) {

        this.setLocator(locator);
        this.targetNamespace = uri;
        this.global = global;
        setConfiguration(schema.getConfiguration());

        constraints = new ArrayList(3);
    }

    /**
     * Set a namespace resolver for use with QNames in the default value and fixed value
     * @param namespaceResolver
     */

    public void setNamespaceResolver(NamespaceResolver namespaceResolver) {
        this.namespaceResolver = namespaceResolver;
    }

    public void addIdentityConstraint(IdentityConstraint id) {
        if (id==null) return;
        constraints.add(id);
    }

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    public int getBlock() {
        return block;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get those values of the "final" attribute that prohibit derivation by substitution
     * @return those values of the "final" attribute that prohibit derivation by substitution
     */
    public int getSubstitutionGroupExclusions() {
        return finalProhibitions;
    }

    /**
     * Determine whether this type, in a given context, allows derivation (subtyping)
     *
     * @param disallowed a bit fingerprint identifying the bits corresponding to the kind of derivation
     *                   of interest (restriction, extension, substitution)
     * @return true if derivation of this type is allowed
     */
    public boolean allowsDerivation(int disallowed) {
        return (finalProhibitions & disallowed) == 0;
    }

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Get the fixed value of the element
     *
     * @return a Value if it is a legal fixed value, otherwise null
     */
    public Value getFixedValue() {
        return fixed;
    }

    public Iterator getIdentityConstraints() {
        return constraints.iterator();
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getNamespaceURI() {
        return targetNamespace;
    }

    public int getTypeFingerprint() {
        if (typeReference != null) {
            return typeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the schema type of this element. If there is no user-specified type, return xs:any
     *
     * @return the schema type
     * @throws UnresolvedReferenceException
     */

    public SchemaType getType() throws UnresolvedReferenceException {
        if (typeReference == null) {
            return AnyType.getInstance();
        } else {
            SchemaType t = (SchemaType)typeReference.getTarget();
            if (t instanceof SimpleTypeDefinition) {
                t = ((SimpleTypeDefinition)t).getSimpleType();
                typeReference.setTarget(t);
            }
            return t;
        }
    }

    public int getSubstitutionGroupHead() {
        return (substitutionGroupOwner == null ? -1 : substitutionGroupOwner.getFingerprint());
    }

    public ComponentReference getSubstitutionGroupOwnerReference() {
        return substitutionGroupOwner;
    }

    public ElementDecl getSubstitutionGroupOwner() throws UnresolvedReferenceException {
        return (substitutionGroupOwner==null ? null :
                (ElementDecl)substitutionGroupOwner.getTarget());
    }

    public Set getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    /**
     * Adds an element to this head's substitution group. Blocked or invalid membership gives a
     * warning and returns false rather than throwing. An element that is already a member returns
     * true without any checks. Adding a member recompiles every complex type registered as using
     * this element, so that their content models see the new member.
     */
    public synchronized boolean addSubstitutionGroupMember(ElementDecl element, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (!substitutionGroupMembers.contains(element)) {
            SchemaAwareConfiguration config = getConfiguration();
            if (element != this) {
                // Check that the element can participate in a substitution group with this element,
                // according to section 3.3.6 of the schema spec
                String msg = element.isValidlySubstitutable(this, block);
                if (msg != null) {
                    compiler.warning("Element " +
                            Err.wrap(compiler.getNamePool().getDisplayName(element.getNameCode()), Err.ELEMENT) +
                            " cannot participate in substitution group: " + msg, this);
                    return false;
                }
            }
            // substitution blocked
            if ((block & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
                compiler.warning("Substitution of element " + getName() +
                        " is blocked, so the substitution group membership of element " +
                        element.getName() + " has no effect", this);
                return false;
            }
            // restriction blocked
            if ((block & SchemaType.DERIVATION_RESTRICTION) != 0 && element.getTypeFingerprint() != -1) {
                try {
                    element.getType().checkTypeDerivationIsOK(getType(), block);
                } catch (SchemaException err) {
                    compiler.warning("Element " + getName() +
                            " blocks substitution using types derived by restriction, " +
                            "so element " + element.getName() +
                            " has not been added to this substitution group", this);
                    return false;
                }
            }
            // extension blocked
            if ((block & SchemaType.DERIVATION_EXTENSION) != 0 && element.getTypeFingerprint() != -1) {
                try {
                    element.getType().checkTypeDerivationIsOK(getType(), block);
                } catch (SchemaException err) {
                    compiler.warning("Element " + getName() +
                            " blocks substitution using types derived by extension, " +
                            "so element " + element.getName() +
                            " has not been added to this substitution group", this);
                    return false;
                }
            }

            // After a namespace is sealed its substitution groups cannot grow, because compiled
            // queries, stylesheets or validators may have used the old membership. This is thrown
            // as an error, not a warning.
            if (element != this && config.isSealedNamespace(getNamespaceURI())) {
                String msg = "It is not possible to add to the substitution group of element " + getName() +
                        " in namespace '" + getNamespaceURI() +
                        "', because the schema for that namespace has already been used for validating instance " +
                        "documents, or for compiling queries or stylesheets";
                SchemaException sex = new SchemaException(msg);
                sex.setLocator(element);
                throw sex;
            }
            substitutionGroupMembers.add(element);
            if (element != this) {
                // Complex types whose content models mention this element are recompiled because
                // the set of allowed element names has changed.
                Iterator affectedTypes = complexTypesUsingThisElement.iterator();
                while (affectedTypes.hasNext()) {
                    UserComplexType ct = (UserComplexType)affectedTypes.next();
                    ct.recompile(compiler);
                }
            }
        }
        return true;
    }

    /**
     * Register the fact that this element declaration may be referenced in the content model
     * of a given complex type.
     * @param ct the given complex type
     */

    public synchronized void registerComplexTypeUsingThisElement(UserComplexType ct) {
        complexTypesUsingThisElement.add(ct);
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public boolean isNillable() {
        return nillable;
    }

    public boolean isGlobal() {
        return global;
    }

    // The following methods are used for building the schema only

    /**
     * Set the value of the abstract attribute
     *
     * @param abstractval true if the abstract attribute is set to "yes", else false
     */
    public void setAbstract(boolean abstractval) {
        isAbstract = abstractval;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public void setFinalProhibitions(int finalProhibitions) {
        this.finalProhibitions = finalProhibitions;
    }

    public void setFixedValue(Value fixed) {
        this.fixed = fixed;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * Registers the element as a member of its own substitution group. makeSchemaNodeTest relies
     * on a group of size 1 meaning "only itself", so this must run before any members are added.
     */
    public void setNameCode(int code) {
        nameCode = code;
        substitutionGroupMembers.add(this);
    }

    public int getFingerprint() {
        // The low 20 bits of the name code form the fingerprint; the bits above them are dropped.
        return nameCode & NamePool.FP_MASK;  // local part & URI
    }

    public int getNameCode() {
        return nameCode;
    }

    public void setSubstitutionGroupHead(int head) {
        substitutionGroupOwner = new SimpleComponentReference(SymbolSpace.ELEMENT, head, getConfiguration());
        substitutionGroupOwner.setLocator(this);
    }

    /**
     * Iterator over the members of this substitution group
     *
     * @return an Iterator over the element declarations in the whole substitution group, including this one
     */
    public Iterator iterateSubstitutionGroup() {
        return substitutionGroupMembers.iterator();
    }

    public void setTypeReference(TypeReference typeName) {
        typeReference = typeName;
    }

    /**
     * Method called to fix up schema cross-references: only needed for elements and attributes
     *
     * @param compiler - The SchemaCompiler
     * @return true if fixup succeeded
     * @throws net.sf.saxon.type.SchemaException
     *          Exception indicating a schema failure in reference not found
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *          Unresolved reference, forward resolution will be done,
     *          fixup should be retried at this point
     */


    public boolean fixup(SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {

        boolean valid = true;
        if (getFixupStatus() == SchemaComponent.UNVALIDATED) {
            // Status VALIDATING marks the declaration as in progress, so a cyclic reference through the
            // head or type returns at once instead of recursing. VALIDATED means success and INVALID means
            // failure.
            setFixupStatus(SchemaComponent.VALIDATING);   // prevent recursion
            if (substitutionGroupOwner != null) {
                ElementDecl head = (ElementDecl)PreparedSchema.validateReference(substitutionGroupOwner, compiler);
                // An unresolved head or type ends fixup with status INVALID straight away, and the type
                // reference is not examined.
                if (head == null) {
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
                }
                valid &= head.fixup(compiler);
            }
            if (typeReference != null) {
                SchemaType type = (SchemaType)PreparedSchema.validateReference(typeReference, compiler);
                if (type == null) {
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
                }
                // fix up named types

                if (type instanceof UserSchemaComponent) {
                    valid &= ((UserSchemaComponent)type).fixup(compiler);
                }

            }
        }

        // Reached directly when fixup has already run. Any earlier status other than 0 is then
        // overwritten by 3, because valid is still true.
        setFixupStatus(valid ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        return valid;
    }

    // Convert an element declaration to a schema node test: a NameTest if the substitution group has
    // a single member, otherwise a SubstitutionGroupTest over the fingerprints of all members.

    public NodeTest makeSchemaNodeTest() {
        // A group of size 1 holds only this element, so a plain name test is enough. Larger groups
        // match any member's fingerprint.
        NodeTest nt;
        Set substitutionGroup = getSubstitutionGroupMembers();
        int fingerprint = getFingerprint();
        if (substitutionGroup.size() == 1) {
            nt = new NameTest(Type.ELEMENT, fingerprint, getConfiguration().getNamePool());
        } else {
            IntHashSet fingerprints = new IntHashSet(10);
            Iterator iter = substitutionGroup.iterator();
            while (iter.hasNext()) {
                ElementDecl ed = (ElementDecl)iter.next();
                fingerprints.add(ed.getFingerprint());
            }
            nt = new SubstitutionGroupTest(fingerprint, fingerprints);
        }
        return nt;
    }

    public boolean validate(SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // An earlier status of in progress or done returns true, and failed returns false. This
        // stops recursion through types that refer back to this element.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                return true;
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID:
                return false;
        }
        setValidationStatus(SchemaComponent.VALIDATING);
        boolean valid = true;

        boolean checkDerivation = true;
        // With no declared type, the element inherits the head's type. Derivation against the head
        // is then trivially satisfied, so that check is switched off.
        if (typeReference != null) {
            typeReference.tryToResolve(compiler);
        } else if (substitutionGroupOwner != null) {
            // Use the type of the substitution group head
            ElementDecl target = (ElementDecl)PreparedSchema.validateReference(substitutionGroupOwner, compiler);
            SchemaType head = target.getType();
            typeReference = new TypeReference(head.getFingerprint(), getConfiguration(), this);
            typeReference.setTarget(head);
            checkDerivation = false;
        }

        if (typeReference != null) {
            PreparedSchema.validateReference(typeReference, compiler);
            if (!typeReference.isResolved()) {
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        }

        SchemaType type = getType();
        if (type != null) {  // type may be null in the case of a spurious substitution group forward reference
            if (type.isComplexType()) {
                if (type instanceof UserComplexType) {
                    valid = ((UserComplexType)type).validate(compiler);
                }
            } else if (type.isSimpleType()) {
                SimpleType st = (SimpleType)type;
                // Check for a userType having an xs:ID as its built-in base type
                if (st instanceof UserSimpleType) {
                    valid = ((UserSimpleType)st).validate(compiler);
                }
                if (valid && (getFixedValue() != null || getDefaultValue() != null)) {
                    // 560 = xs:ID
                    if (st.getBuiltInBaseType().getFingerprint() == 560) {
                        compiler.error("An element of type xs:ID must have no fixed or default value", this);
                        valid = false;
                    }
                }
            }

            if (getFixedValue() != null) {
                valid &= validateSimpleValue(type, "fixed", compiler);
            }
            if (getDefaultValue() != null) {
                valid &= validateSimpleValue(type, "default", compiler);
            }
            // check the type derivation
            if (substitutionGroupOwner != null && checkDerivation) {
                // check type derivation is valid if type definition is not inherited from head.
                ElementDecl substGroupHead = (ElementDecl)PreparedSchema.validateReference(substitutionGroupOwner,
                        compiler);
                SchemaType headType = substGroupHead.getType();
                try {
                    compiler.getConfiguration().checkTypeDerivationIsOK(type, headType, substGroupHead.finalProhibitions);
                } catch (SchemaException se) {
                    compiler.error("Invalid substitution group membership. " + se.getMessage(), this);
                    valid = false;
                }
            }

            // defer checking the key declarations until the subsitution group and type ID are established
            for (int i = 0; i < constraints.size(); i++) {
                compiler.addPendingTypeCheck((IdentityConstraint)constraints.get(i), type);
            }
        }

		setValidationStatus(valid ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        return valid;
	}

    /**
     * Check whether this element declaration can be validly substituted for another one.
     * Note that this operation makes sense only for an element declaration E that actually is
     * a member of the substitution group of an element DH, for the purpose of checking whether
     * E can be validly substituted for another element declaration DS that is not the same
     * element declaration as E.
     *
     * The following checks that the substitutability of E for DS is valid:
     * <ul>
     * <li>DS must be a member of the substitution group headed by DH</li>
     * <li>An element cannot substitute for itself</li>
     * <li>If DH has [disallowed substitution] then DS is vetoed.</li>
     * <li>[Substitution group exclusions] of DS must not disallow the derivation. </li>
     * <li>[Substitution group disallowed subsitutions] of DS must not disallow the
     *    derivation methods by which the [type definition] of DS are derived from that
     *    of DH.</li>
     * </ul>

     * @param baseElement the element for whose participation in a substitution group
     *     we are checking
     * @param derivation A bit fingerprint indicating the types of derivation that are not
      *    allowed in this context
     * @return null if substitution is permitted, otherwise a string indicating the reason
     */
    private String isValidlySubstitutable(ElementDecl baseElement, int derivation)
             {
        // An element counts as substitutable for itself, since every head is also a member of its
        // own group.
        if (this == baseElement) {
            // it's OK for the base element to be a member of a substitution group of which it
             // is also the head.
            return null;
        }

        int disallowed = derivation;

        // check derivation constraints for the head of the substitution group (0x10 = substitution)
        if ((disallowed & 0x10) != 0) {
            return "substitution has been blocked";
        }

        // check that the element declaration is actually in the substitution group of
        // the element in the schema
        boolean inGroup = false;
        ElementDecl e = this;
        // Walks up the chain of substitution-group heads from this element. A membership that is
        // not reachable through the heads is rejected.
        while (e != null) {
            if (e == baseElement) {
                inGroup = true;
                break;
            }
            e = e.getSubstitutionGroupOwner();
        }
        if (!inGroup) {
            return "element declaration is not a member of the substitution group";
        }

        // check that there is a valid chain of derivation between the type definitions
        // of the two element declarations

        int required = 0;
        SchemaType typ = getType();
        // Climbs the type's base chain until it reaches the base element's type or xs:anyType.
        // Along the way it collects the derivation methods used and every block value met.
        while (true) {
            if (typ == null || typ == AnyType.getInstance()) {
                // the recursion has bottomed out in an incomplete schema, an xs:any type,
                // or a Java class wrapper
                break;
            }
            if (typ.isSameType(baseElement.getType())) {
                // the recursion has bottomed out in a successful match of type
                break;
            }
            // Find out how typ is derived
            required |= typ.getDerivationMethod();
            typ = typ.getBaseType();
            disallowed |= typ.getBlock();
        }

        // if the derivation is disallowed then vote against this declaration

        if ((required & disallowed) != 0) {
            return "required type derivation method (extension or restriction) has been blocked";
        }

        return null;
    }

    /**
     * Check that the simple value (fixed or default) is valid against the specified type
     *
     * @param elevatedType the head type, adjusted as necessary for mixed and simple content
     * @param valueType    "fixed" or "default" as appropriate
     * @param compiler     The Schema Compiler object
     * @return true if valid
     */

    private boolean validateSimpleValue(SchemaType elevatedType, String valueType, SchemaCompiler compiler)
        throws SchemaException, ValidationException {
        SimpleType content;
        if (elevatedType.isSimpleType()) {
            content = (SimpleType)elevatedType;
        } else if (((ComplexType)elevatedType).isSimpleContent()) {
            content = ((ComplexType)elevatedType).getSimpleContentType();
        } else if (((ComplexType)elevatedType).isMixedContent()) {
            if (((ComplexType)elevatedType).isEmptiable()) {
                content = BuiltInAtomicType.STRING;
            } else {
                compiler.error("An element with mixed content may have a " + valueType +
                        " value only if its type is emptiable", this);
                return false;
            }
        } else {
            compiler.error("An element with a " + valueType + " value must have simple or mixed content", this);
            return false;
        }
        String valueString;
        if (valueType.equals("fixed")) {
            try {
                valueString = getFixedValue().getStringValue();
            } catch (XPathException err) {
                // won't happen
                throw new IllegalStateException();
            }
        } else {
            valueString = getDefaultValue();
        }

        try {

            if (content instanceof SimpleTypeDefinition) {
                boolean valid = ((SimpleTypeDefinition)content).validate(compiler);
                if (!valid) return false;
                content = ((SimpleTypeDefinition)content).getSimpleType();
            }

            String normalizedValue = Whitespace.applyWhitespaceNormalization(
                            content.getWhitespaceAction(getConfiguration().getTypeHierarchy()),
                            valueString).toString();
            // A fixed value is kept as a typed value: a single atomic value for an atomic type,
            // otherwise a sequence. A default value is kept as its whitespace-normalized string.
            if (valueType.equals("fixed")) {
                // Validation uses the original string, while the typed value is built from the
                // normalized one.
                ValidationFailure problem = content.validateContent(valueString, namespaceResolver, compiler.getConfiguration().getNameChecker());
                if (problem != null) {
                    compiler.error("The fixed value " +
                            Err.wrap(valueString, Err.VALUE) +
                            " does not not conform to the element's content type: " + problem.getMessage(), this);
                    return false;
                }
                SequenceIterator iter =
                        content.getTypedValue(normalizedValue, namespaceResolver, compiler.getConfiguration().getNameChecker());
                try {
                    if (content.isAtomicType()) {
                       setFixedValue((AtomicValue)iter.next());
                    } else {
                        setFixedValue((Value)SequenceExtent.makeSequenceExtent(iter));
                    }
                } catch (XPathException err) {
                    // shouldn't happen
                    throw new IllegalStateException("Internal error while evaluating fixed value");
                }

            } else {
                ValidationFailure problem = content.validateContent(valueString, namespaceResolver, compiler.getConfiguration().getNameChecker());
                if (problem != null) {
                    compiler.error("The " + Err.wrap(valueType, Err.ATTRIBUTE) + " value " +
                                   Err.wrap(valueString, Err.VALUE) +
                                   " does not not conform to the element's content type: " + problem.getMessage(), this);
                    return false;
                }
                setDefaultValue(normalizedValue);
            }
            return true;
        } catch (ValidationException err) {
            compiler.error("The " + Err.wrap(valueType, Err.ATTRIBUTE) + " value " +
                           Err.wrap(valueString, Err.VALUE) +
                           " does not not conform to the element's content type", this);
            return false;
        }
    }

    /**
     * Fix up the substitution group for this element.
     * @param schema The schema being compiled
     * @param compiler The schema compiler
     * @throws SchemaException if the substitution group head is not found, or if the
     *    substitution group is circular
     */

    protected void fixupSubstitutionGroup(PreparedSchema schema, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (substitutionGroupOwner != null) {
            ElementDecl head = (ElementDecl)PreparedSchema.validateReference(substitutionGroupOwner, compiler);
            if (head == null) {
                String errMsg = "Element " +
                        Err.wrap(schema.getNamePool().getDisplayName(substitutionGroupOwner.getFingerprint()), Err.ELEMENT) +
                        " is referenced as head of the substitution group for " +
                        Err.wrap(getDisplayName()) + ", but is not declared in the schema";
                throw new SchemaException(errMsg);
            }
            // Joins the group of each ancestor head in turn, so that a member of a nested group
            // can substitute for every head above it. Meeting our own fingerprint on the way up
            // means the chain is circular.
            while (head != null) {
                if (head.getFingerprint() == getFingerprint()) {
                    throw new SchemaException(
                            "Circularity in substitution group involving element " +
                            Err.wrap(getDisplayName(), Err.ELEMENT));
                }
                boolean ok = head.addSubstitutionGroupMember(this, compiler);
                // If addSubstitutionGroupMember returns false, there must have been a warning message.
                if (!ok) break;
                ComponentReference gh = head.getSubstitutionGroupOwnerReference();
                if (gh == null) {
                    head = null;
                } else {
                    head = (ElementDecl)PreparedSchema.validateReference(gh, compiler);
                }
            }
        }
    }

    /**
     * Test whether another element declaration is the same element declaration
     * as this one
     * @param other the other element declaration
     * @return true if the two declarations are the same. This is true if either
     * they are the same object, or if they have the same name, line number, column number and
     * URI.
     */

    public boolean isSameDeclaration(ElementDecl other) {
        if (this == other) {
            return true;
        }

        // Declarations with different identities count as the same when their name and source
        // position all match.
        return (getFingerprint() == other.getFingerprint() &&
                getLineNumber() == other.getLineNumber() &&
                getColumnNumber() == other.getColumnNumber() &&
                getSystemId().equals(other.getSystemId()));
    }

    /**
     * Write the contents in compiled form
     *
     * @param serializer SchemaSerializer where the type will be written
     */
    public void serialize(SchemaSerializer serializer) throws IOException {
        // The fields are written in a fixed order, and a reader of the compiled form must consume
        // them in that same order.
        serializer.emitNameCode(nameCode);
        serializer.emitBoolean(isAbstract);
        serializer.emitString(defaultValue);
        serializer.emitInt(finalProhibitions);
        serializer.emitValue(getFixedValue());
        serializer.emitBoolean(nillable);
        serializer.emitLink(getSubstitutionGroupOwner());
        serializer.emitLink(getType());
        serializer.emitListOfLinks(constraints);
    }

    /**
    * Return the code identifying the kind of schema component
    */

    public int getComponentTypeCode() {
       return SerializableSchemaComponent.ELEMENT_DECL;
    }


}
