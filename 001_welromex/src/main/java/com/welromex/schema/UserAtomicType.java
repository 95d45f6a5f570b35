/*
 * Models a schema atomic type derived by restriction. A lexical value is whitespace-normalized,
 * converted to the built-in atomic type found by walking the base chain, and then checked against
 * the facets gathered through UserSimpleType. validateContent and getTypedValue start from a
 * lexical string and go through convertToBuiltInType, while validate and setDerivedTypeLabel start
 * from a value that is already typed. QName and NOTATION types need a namespace resolver to bind
 * the prefix to a URI. Queries on the type hierarchy, such as ordering and primitive type, are
 * delegated to the built-in base.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;
import java.io.IOException;
import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A <b>UserAtomicType</b> is an atomic type defined in a schema by restricting another atomic
 * type. A value is valid if it is a valid value of the built-in type from which the type is
 * derived and satisfies the facets of this type and of its user-defined base types.
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    public UserAtomicType() {
    }

    /**
     * Takes the name pool from the same configuration, so name codes of this type, used for
     * example by getTargetNamespace, resolve against that pool.
     */
    public void setConfiguration(SchemaAwareConfiguration config) {
        super.setConfiguration(config);
        setNamePool(config.getNamePool());
    }

    public boolean isAtomicType() {
        return true;
    }

    public boolean isBuiltInType() {
        return false;
    }

    public boolean isOrdered() {
        return getBuiltInAtomicType().isOrdered();
    }

    public boolean isAbstract() {
        return false;
    }

    public boolean isPrimitiveType() {
        return false;
    }

    /**
     * A user atomic type is its own common atomic type, and getAtomizedItemType likewise returns
     * this type.
     */
    public AtomicType getCommonAtomicType() {
        return this;
    }

    /**
     * Falls back to ANY_ATOMIC when getBuiltInBaseType does not end in a BuiltInAtomicType,
     * including when it returns null. Callers such as isOrdered and getPrimitiveType therefore
     * never see null.
     */
    private BuiltInAtomicType getBuiltInAtomicType() {
        SchemaType base = getBuiltInBaseType();
        return base instanceof BuiltInAtomicType ? (BuiltInAtomicType)base : BuiltInAtomicType.ANY_ATOMIC;
    }

    public int getPrimitiveType() {
        return getBuiltInAtomicType().getPrimitiveType();
    }

    public ItemType getPrimitiveItemType() {
        return getBuiltInAtomicType().getPrimitiveItemType();
    }

    public ItemType getSuperType(TypeHierarchy th) {
        return (ItemType)getBaseType();
    }

    public AtomicType getAtomizedItemType() {
        return this;
    }

    /**
     * Namespace sensitivity depends only on the primitive type: its code is compared with the
     * fingerprints of the built-in QNAME and NOTATION types.
     */
    public boolean isNamespaceSensitive() {
        int p = getPrimitiveType();
        return p == BuiltInAtomicType.QNAME.getFingerprint() || p == BuiltInAtomicType.NOTATION.getFingerprint();
    }

    /**
     * Matches only atomic values whose type label is this type or one of its subtypes in the
     * configuration's type hierarchy; allowURIPromotion is not consulted.
     */
    public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
        return item instanceof AtomicValue &&
                config.getTypeHierarchy().isSubType(((AtomicValue)item).getTypeLabel(), this);
    }

    public String toString(NamePool pool) {
        return getDescription();
    }

    /**
     * Convert a lexical value to a value of the built-in base type, resolving prefixes for
     * QName and NOTATION values
     */

    private ConversionResult convertToBuiltInType(CharSequence value, NamespaceResolver resolver, NameChecker checker) {
        BuiltInAtomicType base = getBuiltInAtomicType();
        // Uses this type's own whitespace action, so under collapse a lexical value "  12  "
        // reaches the built-in conversion as "12".
        CharSequence cs = Whitespace.applyWhitespaceNormalization(
                getWhitespaceAction(getConfiguration().getTypeHierarchy()), value);
        if (!isNamespaceSensitive()) {
            // The library conversion returns either the typed value or a ValidationFailure; both
            // pass straight back to the caller.
            return StringValue.convertStringToBuiltInType(cs, base, checker);
        }
        try {
            // parts[0] is the prefix and parts[1] the local name; the string is trimmed again
            // because the whitespace action may have been preserve.
            String[] parts = checker.getQNameParts(Whitespace.trim(cs));
            // With no resolver there is nothing to bind the prefix to, so uri stays null and the
            // value is reported as having an undeclared prefix.
            String uri = resolver == null ? null : resolver.getURIForPrefix(parts[0], true);
            if (uri == null) {
                return new ValidationFailure("Namespace prefix " + parts[0] + " has not been declared");
            }
            if (getPrimitiveType() == BuiltInAtomicType.QNAME.getFingerprint()) {
                return new QNameValue(parts[0], uri, parts[1], BuiltInAtomicType.QNAME, checker);
            } else {
                return new NotationValue(parts[0], uri, parts[1], checker);
            }
        } catch (QNameException err) {
            return new ValidationFailure("Invalid QName " + cs + ": " + err.getMessage());
        } catch (XPathException err) {
            return new ValidationFailure(err.getMessage());
        }
    }

    /**
     * Check that a value of the primitive type (converted from the given lexical form) is a valid
     * value of this type: valid for the built-in base type and within all the facets
     */

    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, NameChecker checker) {
        // A namespace-sensitive value is checked against the facets as given, because no resolver
        // is available here to reparse it. For any other type, the value the facets see is the
        // built-in form: it is cast from primValue when lexicalValue is null and reparsed from
        // lexicalValue otherwise.
        AtomicValue value = primValue;
        if (!isNamespaceSensitive()) {
            ConversionResult r = (lexicalValue == null)
                    ? primValue.convert(getBuiltInAtomicType(), true, null)
                    : convertToBuiltInType(lexicalValue, null, checker);
            if (r instanceof ValidationFailure) {
                return (ValidationFailure)r;
            }
            value = (AtomicValue)r;
        }
        ValidationException err = checkAgainstFacets(value, lexicalValue);
        return err == null ? null : new ValidationFailure(err.getMessage());
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {
        ConversionResult r = convertToBuiltInType(value, nsResolver, checker);
        if (r instanceof ValidationFailure) {
            return (ValidationFailure)r;
        }
        ValidationException err = checkAgainstFacets((AtomicValue)r, value);
        return err == null ? null : new ValidationFailure(err.getMessage());
    }

    /**
     * Unlike validateContent, a failure is thrown as a ValidationException. A valid value is
     * relabelled with this type and returned as a one-item sequence; no facet check is made here.
     */
    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker checker)
            throws ValidationException {
        ConversionResult r = convertToBuiltInType(value, resolver, checker);
        if (r instanceof ValidationFailure) {
            throw ((ValidationFailure)r).makeException();
        }
        return SingletonIterator.makeIterator(((AtomicValue)r).copyAsSubType(this));
    }

    /**
     * Label a value with this type, after checking it against the type if asked
     * @return the labelled value, or a ValidationFailure if the value is not valid
     */

    public ConversionResult setDerivedTypeLabel(AtomicValue value, CharSequence lexicalValue, boolean validate) {
        // Validation uses the configuration's name checker.
        if (validate) {
            ValidationFailure err = validate(value, lexicalValue, getConfiguration().getNameChecker());
            if (err != null) {
                return err;
            }
        }
        // Whether or not it was validated, the returned copy carries this type as its label.
        return value.copyAsSubType(this);
    }

    /**
     * Writes the name code, a link to the base type and the list of this type's own facets, in
     * that order.
     */
    public void serialize(SchemaSerializer out) throws IOException {
        out.emitNameCode(getNameCode());
        out.emitLink(getBaseType());
        out.emitListOfLinks(getFacetList());
    }

    public int getComponentTypeCode() {
        return ATOMIC_TYPE;
    }
}
