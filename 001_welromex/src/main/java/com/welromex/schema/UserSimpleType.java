/*
 * Base for user-defined simple types. It stores an optional facet collection and provides facet
 * lookup, whitespace handling, facet checking and derivation tests to subclasses such as
 * UserAtomicType. When a type has no facets of its own, facet queries fall through to a user
 * simple base type unless the derivation is by list, so facet checking sees the inherited facets.
 * isTypeDerivationOK recurses up the base chain and into the member types of a union. fixup always
 * succeeds, and validate only checks that the base is a simple type that permits the derivation.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import net.sf.saxon.Err;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * A <b>UserSimpleType</b> is a simple type defined in a schema: an atomic, list or union type.
 * It holds the facets of the type; the subclasses say how a value is validated.
 */

public abstract class UserSimpleType extends SchemaTypeImpl implements SimpleType, UserSchemaComponent {

    /**
     * Null means the type has no facets of its own.
     */
    private FacetCollection facets = null;

    public Facet getFacet(String name) {
        Iterator iter = getFacets(name);
        return iter.hasNext() ? (Facet)iter.next() : null;
    }

    public FacetCollection getFacetCollection() {
        return facets;
    }

    public void setFacetCollection(FacetCollection facets) {
        this.facets = facets;
    }

    public Iterator getFacets() {
        if (facets == null) {
            // Derivation by list does not inherit the base's facets. When nothing is inherited, an
            // empty iterator is returned.
            return (getBaseType() instanceof UserSimpleType && getDerivationMethod() != SchemaType.DERIVATION_LIST)
                    ? ((UserSimpleType)getBaseType()).getFacets() : new FacetListIterator(new ArrayList(0), null);
        }
        return facets.getFacets();
    }

    public Iterator getFacets(String name) {
        if (facets == null) {
            return (getBaseType() instanceof UserSimpleType && getDerivationMethod() != SchemaType.DERIVATION_LIST)
                    ? ((UserSimpleType)getBaseType()).getFacets(name) : new FacetListIterator(new ArrayList(0), null);
        }
        return facets.getFacets(name);
    }

    /**
     * Unlike getFacets, returns only this type's own facets, or a new empty list when there are
     * none.
     */
    public List getFacetList() {
        return facets == null ? new ArrayList(5) : facets.getFacetList();
    }

    public String getName() {
        return getLocalName();
    }

    public String getTargetNamespace() {
        return getNameCode() == -1 ? null : getNamePool().getURI(getNameCode());
    }

    public boolean isSimpleType() {
        return true;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    /**
     * Get the built-in type from which this type is derived, by following the base types
     */

    public SchemaType getBuiltInBaseType() {
        SchemaType base = getBaseType();
        while (base instanceof UserSimpleType) {
            base = base.getBaseType();
        }
        return base;
    }

    /**
     * Get the whitespace action (preserve, replace, collapse): that of this type's whiteSpace
     * facet, else that of the base type. List types always collapse.
     */

    public int getWhitespaceAction(TypeHierarchy th) {
        // Order: lists collapse, then this type's own whiteSpace facet applies, then the base
        // type's action. For example, a restriction with no facet of its own over a collapsing
        // base also collapses. The base != this test stops a self-based type from recursing.
        if (isListType()) {
            return Whitespace.COLLAPSE;
        }
        Facet f = getFacet("whiteSpace");
        if (f instanceof WhitespaceFacet) {
            return ((WhitespaceFacet)f).getWhitespaceAction();
        }
        SchemaType base = getBaseType();
        if (base instanceof SimpleType && base != this) {
            return ((SimpleType)base).getWhitespaceAction(th);
        }
        return Whitespace.PRESERVE;
    }

    /**
     * Test a value against all the facets of this type and its base types
     * @return null if the value satisfies them, otherwise the error
     */

    public ValidationException checkAgainstFacets(AtomicValue value, CharSequence lexical) {
        // Stops at the first failing facet. The message quotes the lexical form when one is given
        // and the value's string form otherwise.
        Iterator iter = getFacets();
        while (iter.hasNext()) {
            Facet f = (Facet)iter.next();
            if (!f.testAtomicValue(value)) {
                return new ValidationException("Value " + Err.wrap(lexical == null ? value.getStringValueCS() : lexical, Err.VALUE) +
                        " violates the " + f.getName() + " facet " + Err.wrap(f.getValue()) +
                        " of the type " + getDescription());
            }
        }
        return null;
    }

    /**
     * Test whether a simple type is validly derived from a base type, given the derivations
     * that are blocked
     * @return null if the derivation is OK, otherwise a message saying why not
     */

    public static String isTypeDerivationOK(SimpleType derived, SchemaType base, int derivation) {
        // Accepts the same type. Once restriction is blocked it rejects any other derivation,
        // since every step below is a restriction. It accepts the bases with fingerprints 572 and
        // 573, a direct base, any ancestor reached through a base other than fingerprint 573, and
        // any member of a union base.
        if (derived.isSameType(base)) {
            return null;
        }
        if ((derivation & SchemaType.DERIVATION_RESTRICTION) != 0) {
            return "Derivation by restriction is blocked";
        }
        int fp = base.getFingerprint();
        if (fp == 572 || fp == 573) {
            return null;
        }
        SchemaType b = derived.getBaseType();
        if (b != null && b.isSameType(base)) {
            return null;
        }
        if (b instanceof SimpleType && b != derived && b.getFingerprint() != 573
                && isTypeDerivationOK((SimpleType)b, base, derivation) == null) {
            return null;
        }
        if (base instanceof UserUnionType) {
            Iterator members = ((UserUnionType)base).iterateMemberTypeReferences();
            while (members.hasNext()) {
                SchemaType m = (SchemaType)((TypeReference)members.next()).getTarget();
                if (isTypeDerivationOK(derived, m, derivation) == null) {
                    return null;
                }
            }
        }
        return "The type " + derived.getDescription() + " is not validly derived from " + base.getDescription();
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        String message = isTypeDerivationOK(this, type, block);
        if (message != null) {
            throw new SchemaException(message);
        }
    }

    public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        return getTypedValue(node.getStringValueCS(), new InscopeNamespaceResolver(node),
                getConfiguration().getNameChecker());
    }

    public Value atomize(NodeInfo node) throws XPathException {
        return new SequenceExtent(getTypedValue(node));
    }

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env) throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, env, kind);
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Simple types have no references to resolve here, so fixup marks the type VALIDATED and
        // succeeds.
        setFixupStatus(SchemaComponent.VALIDATED);
        return true;
    }

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
    }

    /**
     * Check the type: its base type must be a simple type that allows this derivation
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // A null base passes both checks, as does a type whose base is itself for the derivation
        // check.
        SchemaType base = getBaseType();
        if (base != null && base.isComplexType()) {
            compiler.error("The base type of the simple type " + getDescription() + " is not a simple type", this);
            return false;
        }
        if (base != null && base != this && !base.allowsDerivation(getDerivationMethod())) {
            compiler.error("The base type of the type " + getDescription() + " disallows this derivation", this);
            return false;
        }
        return true;
    }
}
