package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A user-defined list data type.<BR>
 * This class represents simpleType declarations in a schema document where the method of derivation is by 'list'.
 */

public class UserListType extends UserSimpleType implements ListType {

    /**
     * Stays null until setItemTypeReference is called. Every method that goes through getItemType
     * fails before then with a NullPointerException, not an UnresolvedReferenceException.
     */
    private TypeReference itemType = null;

/**
 * Create a userListType
 * @param config the Saxon configuration
 */

    public UserListType(SchemaAwareConfiguration config) {
        setConfiguration(config);
        setNamePool(config.getNamePool());
    }

    /**
     * Returns true if this SchemaType is an atomic type
     * @return true if this type is atomic
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Returns true if this is a built-in type
     * @return false, since this is a user-defined type
     */

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Returns true if this SchemaType is a list type
     * @return true if this is a list type
     */

    public boolean isListType() {
        return true;
    }

    /**
     * Get a reference to the simple type used as the item type of this list type
     * @return a reference to the simple type used as the item type of this list type
     */

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    /**
     * Get the simple type used as the item type of this list type
     * @return the simple type used as the item type of this list type
     * @throws net.sf.saxon.type.UnresolvedReferenceException if the reference has never been resolved to an actual type
     */

    public SimpleType getItemType() throws UnresolvedReferenceException {
        // The cast assumes the reference's target is a SimpleType. The target can be any
        // SchemaType, so a complex type would cause a ClassCastException here.
        return (SimpleType) itemType.getTarget();
    }

    /**
     * Get the most specific atomic type common to the items of this list type.
     * @return the common atomic type of the item type
     */

    public AtomicType getCommonAtomicType() {
        // Throws UnresolvedReferenceException if the item type reference was never resolved.
        return getItemType().getCommonAtomicType();
    }

    /**
     * Set the item type of the list
     * @param itemType the simple type used as the item type of the list
     */

    public void setItemTypeReference(TypeReference itemType) throws SchemaException {
        this.itemType = itemType;
    }

    /**
     * test whether a String is valid for this simpleType
     * @param content the String to be validated
     * @param nsResolver resolves prefixes to URIs
     * @param checker used to check names
     */

    public ValidationFailure validateContent(CharSequence content, NamespaceResolver nsResolver, NameChecker checker) {
        // split the string into tokens and validate each one

        ValidationFailure err = null;
        // The item type is resolved before any token is read, so an unresolved reference throws
        // even for empty content.
        SimpleType it = getItemType();
        // Splits the content into whitespace-separated tokens. Empty or all-whitespace content
        // produces no tokens, which gives length 0.
        StringTokenIterator st = new StringTokenIterator(content.toString());
        int length = 0;

        while (true) {
            StringValue val = (StringValue) st.next();
            if (val == null) {
                break;
            }
            // Stops at the first invalid token and returns its error, so the length and
            // whole-list facets are never checked for that input.
            err = it.validateContent(val.getStringValueCS(), nsResolver, checker);
            if (err != null) {
                return err;
            }
            // Counts items, not characters. For example, " a  b c " gives length 3, and that
            // is the figure the length facets are tested against.
            length++;
        }
        Iterator iter = getFacets();
        while (iter.hasNext()) {
            Facet f = (Facet) iter.next();
            // Every facet gets the item count. The facets decide for themselves whether a
            // length test applies to them.
            boolean ok = f.testLength(length);
            if (!ok) {
                return new ValidationFailure("Length of list (" + length +
                        ") violates " + f.getName() + " facet " + Err.wrap(f.getValue()));
            }
            // Pattern and enumeration style facets see the whole list as one string.
            // Collapsing the whitespace first means "a  b" and " a b " are tested as "a b".
            if (f.appliesToWholeList()) {
                // test the whole list, with its whitespace collapsed
                boolean b = f.testAtomicValue(StringValue.makeStringValue(Whitespace.collapseWhitespace(content)));
                if (!b) {
                    return new ValidationFailure("List " + Err.wrap(content) +
                            " violates the " + f.getName() + " facet " + Err.wrap(f.getValue()));
                }
            }
        }
        return err;
    }

    /**
     * Get a SequenceIterator over the atomic values represented by a string, assumed to be valid against the type
     * @param lexicalContent the string, assumed (but not checked) to be valid against this type.
     * @param resolver A NamespaceResolver used to resolve namespace prefixes if the type is namespace sensitive.
     * @param checker used to check names
     * @return an iterator over the atomic sequence.
     */

    public SequenceIterator getTypedValue(CharSequence lexicalContent,
                                          NamespaceResolver resolver,
                                          NameChecker checker)
            throws ValidationException {
        // Nothing is checked here. Each token is converted lazily when the iterator is advanced,
        // so a bad token only fails part-way through iteration.
        StringTokenIterator st = new StringTokenIterator(lexicalContent.toString());
        UserListMappingFunction function = new UserListMappingFunction();
        function.resolver = resolver;
        // The item type is resolved once, when the iterator is built, so an unresolved reference
        // fails here rather than during iteration.
        function.simpleType = getItemType();
        function.nameChecker = checker;
        return new MappingIterator(st, function);
    }

    /**
     * An implementation of the MappingFunction class which maps a StringValue representing a simple value
     * onto an AtomicValue of the desired type
     */

    private static class UserListMappingFunction implements MappingFunction {

        public NamespaceResolver resolver;
        public SimpleType simpleType;
        public NameChecker nameChecker;

        /**
         * Each token can map to a sequence rather than a single value, and MappingIterator
         * flattens those sequences into one atomic sequence.
         */
        public SequenceIterator map(Item item) throws XPathException {
            try {
                return simpleType.getTypedValue(item.getStringValueCS(), resolver, nameChecker);
            } catch (ValidationException e) {
                // The ValidationException is wrapped as a DynamicError because map may only throw
                // XPathException.
                throw new DynamicError(e);
            }
        }
    }

    /**
     * Determine whether the type is namespace-sensitive (derived from or containing xs:QName or xs:NOTATION)
     * @return true if the type is namespace-sensitive
     */

    public boolean isNamespaceSensitive() {
        // A list is namespace-sensitive exactly when its item type is, for example a list of
        // xs:QName.
        return getItemType().isNamespaceSensitive();
    }

    /**
     * Serialize a schema component, that is, write the binary data defining a particular object to a stream in learnable
     * format.
     *
     * <p>The data is preceded by a format code that indicates the object's type and version, so only the object- defining
     * data is expected to be written.</p>
     *
     * @param out The stream to which the data is to be written.
     */

    public void serialize(SchemaSerializer out) throws IOException {
        out.emitNameCode(getNameCode());
        // Writing the link needs a resolved item type, so serializing before resolution throws
        // UnresolvedReferenceException.
        out.emitLink(getItemType());
        out.emitListOfLinks(getFacetList());
    }

    /**
     * Get a code identifying the kind of component, as required by the SchemaComponent interface.
     */
    public int getComponentTypeCode() {
        // A fixed code for this kind of component; Unique returns 19.
        return SerializableSchemaComponent.LIST_TYPE;
    }

}
