package com.welromex.schema;

import net.sf.saxon.om.NamePool;
import com.welromex.sdoc.SchemaElement;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Err;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Represents an enumeration facet
 */

public class EnumerationFacet extends Facet {

    NamespaceResolver namespaceContext = null;

    /**
     * Get the lexical name of the facet, for example "maxInclusive"
     * @return the name of the facet
     */

    public String getName() {
        return "enumeration";
    }



    /**
     * Set the textual value of the facet, as written in the original Schema source
     * @param value the original value
     */

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get the decoded facet value as an AtomicValue
     * @param baseType the item type which this facet constrains
     * @return an AtomicValue representing the value of the facet
     */

    /*@NotNull*/
    public ConversionResult getTypedValue(/*@NotNull*/ UserAtomicType baseType)
    throws SchemaException, UnresolvedReferenceException {
        SchemaAwareConfiguration config = baseType.getConfiguration();
        NameChecker nc = config.getNameChecker();
        // QName and NOTATION values need a namespace context to turn the prefix into a URI; all
        // other types are converted directly from the lexical value.
        if (baseType.isNamespaceSensitive()) {
            try {
                String[] parts = nc.getQNameParts(value);
                if (namespaceContext==null) {
                    throw new SchemaException("No namespace context available for expanding enumeration QName");
                }
                // The boolean argument asks for the default namespace to be used for an unprefixed
                // name.
                String uri = namespaceContext.getURIForPrefix(parts[0], true);
                if (uri==null) {
                    throw new SchemaException("Namespace prefix " + Err.wrap(parts[0]) + " is not defined");
                }
                AtomicValue val;
                if (config.getTypeHierarchy().isSubType(baseType, BuiltInAtomicType.QNAME)) {
                    val = new QNameValue(parts[0], uri, parts[1], baseType, nc);
                    // The derived type label checks the value against the facets of baseType, and
                    // a failure is raised as an exception rather than returned.
                    ConversionResult labelled = baseType.setDerivedTypeLabel(val, value, true);
                    if (labelled instanceof ValidationFailure) {
                        throw ((ValidationFailure)labelled).makeException();
                    }
                    val = (AtomicValue)labelled;
                } else {                    
                    // The type must be NOTATION
                    val = new NotationValue(parts[0], uri, parts[1], nc);
                    // This assumes the namespace context is an in-scope resolver on a schema
                    // element, since the containing schema is needed for the notation lookup.
                    PreparedSchema schema = ((SchemaElement)((InscopeNamespaceResolver)namespaceContext).getNode()).getSchema();
                    // Notations are looked up by fingerprint, the low 20 bits of the allocated
                    // name code.
                    int notation = schema.getNamePool().allocate(parts[0], uri, parts[1]) & NamePool.FP_MASK;
                    if (schema.getNotation(notation) == null) {
                        throw new SchemaException("Notation " + value +
                                " is not declared in any xs:notation element in the containing schema");
                    }
                    ConversionResult labelled = baseType.setDerivedTypeLabel(val, value, true);
                    if (labelled instanceof ValidationFailure) {
                        throw ((ValidationFailure)(labelled)).makeException();
                    }
                }
                // In the NOTATION branch the value returned is the unlabelled NotationValue; the
                // labelled copy is used only to check it.
                return val;
            } catch (QNameException err) {
                // A badly formed lexical QName becomes a schema error that quotes a truncated form
                // of the value.
                throw new SchemaException("Invalid QName in enumeration facet " + Err.wrap(value, Err.VALUE));
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
        } else {
            return StringValue.convertStringToAtomicType(value, baseType, nc);
        }

    }


    /**
     * Check whether this Facet is consistent with a given base type
     *
     * @param Ost the current Type
     * @param Bst the base type
     * @throws net.sf.saxon.type.SchemaException if the (base,final) combination is invalid
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *                                     if an unresolved reference is encoutered
     *                                     (this cannot happen if fixup has been completed)
     */

    public void checkFacetRestriction(UserSimpleType Ost, SimpleType Bst)
            throws SchemaException, UnresolvedReferenceException {

        if (Bst instanceof UserAtomicType) {
            UserAtomicType target = (UserAtomicType)Bst;
            // For NOTATION or QName types, getTypedValue throws rather than returning an error
            // value, so the instanceof check applies only on the string conversion path.
            ConversionResult val = getTypedValue(target);
            if (val instanceof ValidationFailure) {
                throw new SchemaException(
                        "Enumeration value " +
                        Err.wrap(value, Err.VALUE) +
                        " does not match required type. " +
                        ((ValidationFailure)val).getMessage());
            }
        } else {
            // base type is not a user-defined atomic type
            if (namespaceContext==null && Bst.isNamespaceSensitive()) {
                // A namespace-sensitive base type cannot check a QName without a context, so this
                // fails before validateContent is called.
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }
            ValidationFailure err = Bst.validateContent(value, namespaceContext, Ost.getConfiguration().getNameChecker());
            if (err != null) {
                throw new SchemaException(
                        "Enumeration value " +
                        Err.wrap(value) +
                        " is not permitted by the base type " +
                        Bst.getDescription() + ": " + err.getMessage());
            }
        }

    }

    /**
     * Set the namespace context. This is needed for the facets that contain QNames or NOTATIONS
     * @param context the namespace context
     */

    public void setNamespaceContext(NamespaceResolver context) {
        this.namespaceContext = context;
    }

    /**
     * Test whether an atomic value satisfies this facet
     *
     * @param value the value to test
     * @return always true
     */

    public boolean testAtomicValue(AtomicValue value) {
        // A single enumeration value cannot decide membership on its own; the merged
        // EnumerationFacetSet does the actual test.
        return true;
    }

}
