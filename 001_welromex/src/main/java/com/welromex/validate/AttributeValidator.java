package com.welromex.validate;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.ValidationFailure;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * This abstract class holds functionality that is common to validators for complex types.
 * Such a validator holds the set of attributes that are permitted, and the set that are
 * required; it does attribute validation in respect of these; and it supplies each
 * 'missing' attribute that has a fixed or default value.
 */

public abstract class AttributeValidator extends ContentValidator {

    /**
     * requiredAttributes holds a list of required attributes, filled in by setAttributeGroup().
     * Entries are removed from the list as the attributes are found.
     * As an optimization, the list is null if no attributes are required
     */

    private IntHashSet requiredAttributes = null;

    /**
     * defaultedAttributes holds a list of attributes for which a default or fixed value has
     * been defined in the schema. As for requiredAttributes, removing an entry from the list
     * signifies that the attribute has been found.
     * As an optimization, the list is null if no attributes have a default or fixed value
     */

    private IntHashMap defaultedAttributes = null;


    /**
     * A HashMap of all attibutes declared in the model, indexed by fingerprint.
     */
    private IntHashMap declaredAttributes;

    /**
     * This is null when the group has no attribute wildcard. In that case every undeclared
     * attribute outside the xsi namespace is rejected.
     */
    private AttributeWildcard wildcard = null;

    /**
     * Record the number of ID attributes found: there must be at most one.
     */

    private int idAttributes = 0;


    /**
     * setAttributeGroup sets the information held in this object that depends on the
     * attribute group
     *
     */

    public void setAttributeGroup(AttributeGroupDecl attributeGroup) throws ValidationException {

        try {

            // A null group leaves every table null. No attribute is then required or defaulted,
            // and any non-xsi attribute is rejected.
            if (attributeGroup != null) {

	            wildcard = attributeGroup.getAttributeWildcard(null);

                Iterator iter = attributeGroup.getAttributeUses();

                declaredAttributes = attributeGroup.getDeclaredAttributes();
                
                while (iter.hasNext()) {
                    AttributeUse attributeUse = (AttributeUse)iter.next();
                    int precomputedFingerprint = attributeUse.getFingerprint();
                    if (attributeUse.isRequired()) {
                        if (requiredAttributes == null)
                            requiredAttributes = new IntHashSet(10);
                        requiredAttributes.add(precomputedFingerprint);
                    }
                    if (attributeUse.getUnderlyingDefaultValue()!=null) {
                        if (defaultedAttributes == null)
                            defaultedAttributes = new IntHashMap(10);
                        defaultedAttributes.put(precomputedFingerprint, attributeUse);
                    }
                    // A use with both a default and a fixed value is stored once, since both puts
                    // use the same key. These tables are filled only here and emptied by
                    // attribute(), so handling another element needs this method to be called
                    // again.
                    if (attributeUse.getUnderlyingFixedValue()!=null) {
                        if (defaultedAttributes == null)
                            defaultedAttributes = new IntHashMap(10);
                        defaultedAttributes.put(precomputedFingerprint, attributeUse);
                    }
                }
            }
        } catch (UnresolvedReferenceException err) {
            throw new ValidationException(err);
        }
    }


    /**
     * attribute method does attribute validation:
     *
     * remove the attribute name from the lists of required and defaulted attributes
     * check that the attribute name is known to the model group
     * check the value against any simple type defined in the model group
     * count attributes of type xs:ID
     * check against any fixed value for the attribute
     *
     * @exception XPathException if a validation error is reported
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {

        // The name is removed from the required and defaulted sets before any check. An undeclared
        // or invalid attribute therefore still counts as present, so it raises no "missing" error
        // and no default is added for it.
        int nc = nameCode & NamePool.FP_MASK; // extract fingerprint from namecode
        // The attribute keeps the incoming type code unless its value validates against a
        // declaration.
        int validatedType = typeCode;

        // remove it from the list of required attributes

        if (requiredAttributes != null) requiredAttributes.remove(nc);

        // remove it from the list of defaulted attributes

        if (defaultedAttributes != null) defaultedAttributes.remove(nc);

        // check that the attribute is declared

        AttributeUse typeDecl = declaredAttributes == null ? null : (AttributeUse)declaredAttributes.get(nc);

        AttributeDecl decl = null;

        // A prohibited use is treated as undeclared, so it falls through to the xsi, wildcard and
        // rejection checks.
        if (typeDecl != null && !typeDecl.isProhibited()) {
            decl = (AttributeDecl) typeDecl.getTarget();
        } else {

            // Handle the xsi schema-defined attributes
			
			String uri = getNamePool().getURI(nameCode);
            // xsi attributes are handled here only when the type does not declare them itself.
            if (uri.equals("http://www.w3.org/2001/XMLSchema-instance")) {
            	
                switch (nc) {
                    case StandardNames.XSI_TYPE:
                    case StandardNames.XSI_SCHEMA_LOCATION:
                    case StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION:
                        // these xsi attributes are accepted without checking here
                        break;
                    case StandardNames.XSI_NIL:
                        // xsi:nil
                        if (getNillability() == NIL_DISALLOWED) {
                            ValidationException err = new
                                    ValidationException("The element is not nillable, so xsi:nil must not be present");
                            err.setConstraintReference(1, "cvc-elt", "3.1");
                            reportValidationError(err, true, locationId);
                        }
                        // Only "true" or "1", after trimming, sets nil. Any other value leaves it
                        // unchanged.
                        String stringValue = value.toString().trim();
                        if (getNillability() != NIL_IGNORED &&
                                (stringValue.equals("true") || stringValue.equals("1"))) {
                            // remember that xsi:nil appeared as an attribute for this element
                            nil = true;
                        }
                        break;
                    default:
                        String message = "Attribute " +
                                Err.wrap(getNamePool().getDisplayName(nameCode),Err.ATTRIBUTE) +
                                " is not allowed on " + getContainingElementName();
                        ValidationException err = new ValidationException(message);
                        err.setConstraintReference(1, "cvc-complex-type", "3");
                        reportValidationError(err, true, locationId);
                }
            } else if (wildcard != null) {
                if (!wildcard.matches(uri)) {
                    String message = "Attribute " +
                            Err.wrap(getNamePool().getDisplayName(nameCode),Err.ATTRIBUTE) +
                            " is not allowed on " + getContainingElementName();
                    ValidationException err = new ValidationException(message);
                    err.setConstraintReference(1, "cvc-complex-type", "3.2.1");
                    reportValidationError(err, false, locationId);
                }

                // With "skip", no declaration is looked up and the attribute keeps its incoming
                // type code. With "lax", a missing declaration is accepted, and only "strict"
                // reports it.
                String vcode = wildcard.getProcessContents();

                if (!vcode.equals("skip")) {

                    decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(nameCode&NamePool.FP_MASK);

                    if (decl == null && vcode.equals("strict")) {
                        String message = "The <xs:anyAttribute> that matches " +
                                "attribute " +
                                Err.wrap(getNamePool().getDisplayName(nameCode),Err.ATTRIBUTE) +
                                " requires strict validation, but no attribute declaration is available";
                        ValidationException err = new ValidationException(message);
                        err.setConstraintReference(1, "cvc-wildcard", "2");
                        reportValidationError(err, false, locationId);
                    }
                }
                // otherwise the component is lax && a decl of the right name could not be found,
                // so accept without validation
            } else {
                String message = "Attribute " +
                        Err.wrap(getNamePool().getDisplayName(nameCode),Err.ATTRIBUTE) +
                        " is not allowed on " + getContainingElementName();
                ValidationException err = new ValidationException(message);
                err.setConstraintReference(1, "cvc-complex-type", "3");
                reportValidationError(err, true, locationId);
            }
        }

        if (decl != null) {

            // check the attribute against the declared simple type in the model

            SimpleType stype = decl.getSimpleType();

            // Warn if there is more than one ID attribute
            if (stype.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                // The count is reset in startElement. The error is raised at the second ID only,
                // so a third ID adds no further message.
                idAttributes++;
                if (idAttributes == 2) {
                    ValidationException err = new ValidationException("Element has more than one ID attribute");
                    err.setConstraintReference(1, "cvc-complex-type", "5");
                    reportValidationError(err, false, locationId);
                }
            }
            // check the validity of the attribute value.

            ValidationFailure failure = stype.validateContent(
                    value, getNamespaceResolver(), getConfiguration().getNameChecker());
            ValidationException err = (failure == null ? null : failure.makeException());
            // On failure, validatedType stays as passed in, so the attribute is forwarded without
            // the declared type's annotation.
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                reportValidationError(err, false, locationId);
            } else {
                validatedType = stype.getFingerprint();

                boolean valueOK;
                // The use's fixed value takes precedence; the declaration's own fixed value is
                // used only when typeDecl is null.
                if (typeDecl != null) {
                    valueOK = typeDecl.testFixedValue(value, getNamespaceResolver());
                } else {
                    // this only happens with an attribute matched by an anyAttribute wildcard
                    valueOK = decl.testFixedValue(value, getNamespaceResolver());
                }

                if (!valueOK) {
                    Value fixedValue;
                    if (typeDecl != null) {
                        fixedValue = typeDecl.getUnderlyingFixedValue();
                    } else {
                        // this only happens with an attribute matched by an anyAttribute wildcard
                        fixedValue = decl.getFixedValue();                    
                    }
                    // The fixed value is quoted only when it is atomic; otherwise the message ends
                    // after "fixed value".
                    String message = "The actual value " +
                            Err.wrap(value, Err.VALUE) +
                            " of attribute " +
                            Err.wrap(getNamePool().getDisplayName(nameCode),Err.ATTRIBUTE) +
                            " does not match the required fixed value " +
                            ((fixedValue instanceof AtomicValue) ?
                                    Err.wrap(fixedValue.getStringValue(), Err.VALUE) : "");
                    ValidationException reason = new ValidationException(message);
                    reason.setConstraintReference(1, "cvc-au", "0");
                    reportValidationError(reason, false, locationId);
                }
            }
        }

        // The attribute is always forwarded, whether or not an error was reported.
        nextReceiver.attribute(nameCode, validatedType, value, locationId, properties);
    }


    /**
     * startElement method resets the count of ID attributes, and reports
     * child elements of an element whose xsi:nil is true
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Starting an element clears the ID count. While nil is set by an earlier xsi:nil
        // attribute, any element start is an error.
        idAttributes = 0;
        if (nil) {
            ValidationException err = new
                    ValidationException("No child elements are allowed when xsi:nil is true");
            err.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(err, true, locationId);
        }
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * startContent() method is called before any calls on content event
     * methods, but after any attribute values have been passed. AttributeValidator
     * supplies any attributes that have default or fixed values declared for them
     * in the model but are not present, and reports any missing required attributes.
     */

    public final void startContent() throws XPathException {

        // Supply the attributes that have default or fixed values and were not present

        if (defaultedAttributes != null) {

            // Entries still present are attributes that did not appear. When a use has both
            // values, the default is supplied rather than the fixed value.
            IntIterator iter = defaultedAttributes.keyIterator();
            while (iter.hasNext()) {
                int ac = iter.next();

                AttributeUse decl = (AttributeUse)defaultedAttributes.get(ac);

                String value = decl.getUnderlyingDefaultValue();
                if (value == null) value = decl.getUnderlyingFixedValue().getStringValue();

                // Check validity of a namespace-sensitive value in the current namespace context
                if (decl.getAttributeDeclaration().getSimpleType().isNamespaceSensitive() &&
                    decl.getAttributeDeclaration().getSimpleType().validateContent(
                             value, 
                             getNamespaceResolver(),
                             getConfiguration().getNameChecker())!=null
                  ) {
                    // A namespace-sensitive value is resolved against the namespaces in scope on
                    // this element, so a value valid where the schema declared it can fail here.
                    reportValidationError(
                        new ValidationException("The namespace-sensitive default value is invalid in the namespace context where it is being used"),
                             true,
                             getContainingElementLocationId());
                }
                // Supplied attributes are annotated with the attribute type and have no location.
                // They must precede nextReceiver.startContent(), which marks the end of the
                // attributes.
                nextReceiver.attribute(
                       ac,
                       decl.getAttributeDeclaration().getSimpleType().getFingerprint(),
                       value,
                        0,
                    8);

            }
        }


        nextReceiver.startContent();

        // If the element is invalid, there may be a set of diagnostics to be displayed as comments.
        if (invalid && pendingMessages != null) {
            // Pending diagnostics are written after startContent(), so they appear as comments
            // inside the element's content.
            for (int i = 0; i < pendingMessages.size(); i++) {
                nextReceiver.comment((String)pendingMessages.get(i), 0, 0);
            }
        }

        // Missing required attributes are reported after the content has started, at the
        // containing element's location. For example, with a and b missing, the message is "2
        // required attributes are missing (a, b)", with names in set iteration order.
        if (requiredAttributes != null && requiredAttributes.size() > 0) {
            if (requiredAttributes.size() == 1) {
                IntIterator iter = requiredAttributes.iterator();
                if (iter.hasNext()) {
                    int fp = iter.next();
                    String ss = getNamePool().getDisplayName(fp);
                    String message = "Required attribute " +
                            Err.wrap(ss,Err.ATTRIBUTE) +
                            " is missing";
                    ValidationException reason = new ValidationException(message);
                    reason.setConstraintReference(1, "cvc-complex-type", "4");
                    reportValidationError(reason, true, getContainingElementLocationId());
                }
            } else {
                FastStringBuffer sb = new FastStringBuffer(100);
                IntIterator iter = requiredAttributes.iterator();
                while (iter.hasNext()) {
                    int code = iter.next();
                    String ss = getNamePool().getDisplayName(code);
                    sb.append(ss);
                    if (iter.hasNext()) {
                        sb.append(", ");
                    }
                }
                String message = requiredAttributes.size() +
                        " required attributes are missing (" + sb + ')';
                ValidationException reason = new ValidationException(message);
                reason.setConstraintReference(1, "cvc-complex-type", "4");
                reportValidationError(reason, true, getContainingElementLocationId());
            }
        }
    }

    /**
     * Check character data: non-whitespace content is reported as an error when xsi:nil
     * is true. The data is then passed on to the next receiver.
     * @param chars the character data
     * @param locationId Supplies an integer which, in conjunction with the systemId
     * available from <code>getSystemId()</code>, identifies the location of the text event
     * in the source document.
     * @param properties properties of the text event, passed on unchanged
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {

        // check whether the current element is nilled

        if (nil && !Whitespace.isWhite(chars)) {
            ValidationException err = new
                    ValidationException("No character content is allowed when xsi:nil is true");
            err.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(err, true, locationId);

        }
        // Text is forwarded even after an error. Whitespace-only text never triggers the nil
        // error.
        nextReceiver.characters(chars, locationId, properties);

    }

}
