/*
 * Validates the text content of an element whose type has simple content, including complex types
 * with simple content, whose attribute group is passed to the inherited attribute checks.
 * Character data is added to a buffer as it is passed down the pipeline. A child element is
 * reported as an error and forwarded as xs:anyType, and getChildValidator supplies an
 * AnyTypeValidator for it. At endElement the buffer is judged: a nil element must not have a fixed
 * value, and an empty element takes the default or fixed value. Non-empty content must equal any
 * fixed value; otherwise it must conform to the simple type.
 */
package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.type.ValidationFailure;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * ContentValidator for elements with simple content.
 */

public class SimpleContentValidator extends AttributeValidator {

    private SchemaType schemaType;
    private SimpleType simpleType;
    private Value fixedValue = null;
    private String defaultValue = null;
    /**
     * Decides whether default or fixed values are checked against simpleType before use; the
     * constructor sets it last.
     */
    private boolean needToValidateConstraint = false;

    /**
     * Construct a ContentValidator for a simple content
     * @param decl the element declaration. The value may be null if an anonymous type is used
     * @param simpleType the type to which content is required to conform. Must not be null.
     */

    public SimpleContentValidator(ElementDecl decl, SchemaType simpleType)
    throws ValidationException {

        // Must run first: setSchemaType sets needToValidateConstraint to true, and the assignments
        // below overwrite it.
        setSchemaType(simpleType);

        if (decl != null) {
            defaultValue = decl.getDefaultValue();
            fixedValue = decl.getFixedValue();
            // nillability: 1 = nillable, 2 = not nillable
            setNillability(decl.isNillable() ? 1 : 2);
            // we don't need to validate the default or fixed value if it comes from the element declaration,
            // only if it has been overridden
            needToValidateConstraint = (simpleType != decl.getType());
        } else {
            needToValidateConstraint = false;
        }
    }

    public SimpleType getSimpleType() {
        return simpleType;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(SchemaType type) throws ValidationException {
        schemaType = type;
        if (type.isSimpleType()) {
            // A simple type is used as the content type directly.
            simpleType = (SimpleType)type;
        } else {
            // Any type that is not simple must be a UserComplexType, or the cast throws
            // ClassCastException.
            UserComplexType cType = (UserComplexType)type;
            simpleType = cType.getSimpleContentType();

            // the attributes of the complex type must also be checked during validation
            setAttributeGroup(cType.getCombinedAttributeGroup());
        }
        // The annotation always comes from the content's simple type, even when a complex type was
        // given.
        setAnnotation(simpleType.getFingerprint());
        // Any call after construction forces later default and fixed values to be checked against
        // the new type.
        needToValidateConstraint = true;
    }

    /**
     * Gathers all text of the element across every characters call, so endElement sees the whole
     * content.
     */
    private FastStringBuffer buffer = new FastStringBuffer(50);

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // The child is still passed on, annotated xs:anyType, so the rest of the pipeline receives
        // it.
        reportValidationError(
                "Invalid child element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                ", " + getContainingElementName() + " must have simple content", true, locationId);
        super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
    }

    protected ContentValidator getChildValidator() {
        return new AnyTypeValidator();  // used for validating any complex child elements, e.g. erroneous ones
    }

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        buffer.append(chars);
        // When nil is allowed, the downstream character event carries the NILLABLE_ELEMENT flag.
        if (getNillability()==NIL_ALLOWED) {
            properties |= ReceiverOptions.NILLABLE_ELEMENT;
        }
        super.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {

        // A nil element without a fixed value skips every content check below.
        if (isNil()) {
            if (fixedValue != null) {
                reportValidationError(
                    "Element " + getContainingElementName() + " has a fixed value so it must not be nil",
                    true, getContainingElementLocationId());
                super.endElement();
                return;
            }
        } else {
            // The default applies only when no text arrived; when a default is declared, it takes
            // precedence over the fixed-value branch for empty content.
            if (defaultValue != null && buffer.length()==0) {
                // element has a default value and is empty
                if (needToValidateConstraint) {
                    // Returning early after the error means the default is not inserted into the
                    // content.
                    ValidationFailure err = simpleType.validateContent(defaultValue,
                                                getNamespaceResolver(),
                                                getConfiguration().getNameChecker());
                    if (err != null) {
                        String message = "The default value " + Err.wrap(defaultValue, Err.VALUE) + " for " +
                                getContainingElementName() +
                                " does not match the type " + simpleType.getDescription() + ": " + err.getMessage();
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                        reportValidationError(ve, true, getContainingElementLocationId());
                        super.endElement();
                        return;
                    }
                }
                // Sent through characters, so the default is added to the buffer and forwarded
                // downstream as if it appeared in the document, with location 0.
                characters(defaultValue, 0, 0);

            } else if (fixedValue != null) {

                if (buffer.length() == 0) {
                    // fixed value given, element is empty

                    if (needToValidateConstraint) {
                        // The fixed value is checked through its canonical lexical form, which is
                        // also the text inserted below.
                        ValidationFailure err = simpleType.validateContent(fixedValue.getCanonicalLexicalRepresentation(),
                                                    getNamespaceResolver(),
                                                    getConfiguration().getNameChecker());

                        if (err != null) {
                            String message = "The fixed value " + Err.wrap(fixedValue.getStringValueCS(), Err.VALUE) + " for " +
                                getContainingElementName() +
                                " does not match the type " + simpleType.getDescription() + ": " + err.getMessage();
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                            reportValidationError(ve, true, getContainingElementLocationId());
                            super.endElement();
                            return;
                        }
                    }
                    characters(fixedValue.getCanonicalLexicalRepresentation(), 0, 0);

                } else {
                    if (simpleType.isAtomicType()) {
                        AtomicValue value;
                        // Namespace-sensitive types need the namespace resolver to turn the text
                        // into a value; other atomic types are converted from the string alone.
                        if (simpleType.isNamespaceSensitive()) {
                            value = (AtomicValue)simpleType.getTypedValue(buffer,
                                    getNamespaceResolver(), getConfiguration().getNameChecker()).next();
                        } else {
                            value = StringValue.convertStringToAtomicType(buffer, (AtomicType)simpleType, null).asAtomic();
                        }

                        // Compares by schema-comparable values, not by text, so differently
                        // written forms of an equal value still match the fixed value.
                        if (!value.getSchemaComparable().equals(((AtomicValue)fixedValue).getSchemaComparable())) {
                            String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                                    " does not match the fixed value " + Err.wrap(fixedValue.getStringValue(), Err.VALUE);
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                            // A mismatch does not return early; the element is still ended
                            // normally below.
                            reportValidationError(ve, true, getContainingElementLocationId());
                        }

                    } else { // list or union type
                        Configuration config = getConfiguration();
                        NamespaceResolver nsResolver = (simpleType.isNamespaceSensitive() ? getNamespaceResolver() : null);
                        // For list and union types, both sides are typed sequences, compared item
                        // by item using codepoint collation.
                        SequenceIterator iter = simpleType.getTypedValue(buffer, nsResolver, config.getNameChecker());
                        if (!DeepEqual.deepEquals(fixedValue.iterate(), iter,
                                        new GenericAtomicComparer(CodepointCollator.getInstance(), config.getConversionContext()),
                                        config, 0)) {
                            String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                                    " does not match the fixed value " + Err.wrap(fixedValue.getStringValue(), Err.VALUE);
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                            reportValidationError(ve, true, getContainingElementLocationId());
                        }
                    }
                }

            } else {
                // There is no fixed value
                ValidationFailure err = simpleType.validateContent(buffer,
                        getNamespaceResolver(), getConfiguration().getNameChecker());
                if (err != null) {
                    String message = "The content " + Err.wrap(buffer, Err.VALUE) +
                        " of " + getContainingElementName() +
                        " does not match the declared simple type. " + err.getMessage();
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(ve, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                }
            }
        }

        super.endElement();
    }


}
