package com.welromex.validate;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
* LaxValidator: class to handle validation of an element, at least at the schema-assessed level.
* This is a subclass of ContentValidator even though it doesn't really validate the content of
* the element, because it needs to validate attributes.
*/

public class LaxValidator extends ContentValidator {

    ContentValidator childValidator;

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        try {
            // The child validator's annotation becomes the type of the new element.
            childValidator = makeValidator(nameCode, locationId, xsiType, 2, getPipelineConfiguration());
        } catch (ValidationException err) {
            String msg = err.getMessage();
            // -1 means there is no containing element, so the message is given no "In content of"
            // prefix.
            if (getContainingElement()!=-1) {
                msg = "In content of " + getContainingElementName() + ": " + msg;
            }
            reportValidationError(msg, true, locationId);
            childValidator = new StripValidator();
        }
        // nil can only have been set by an earlier xsi:nil attribute, so any child element after
        // it breaks the nil rule.
        if (nil) {
            ValidationException err = new ValidationException("No child elements are allowed when xsi:nil is true");
            err.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(err, true, locationId);
        }
        super.startElement(nameCode, childValidator.getAnnotation(), locationId, properties);
    }

    public ContentValidator getChildValidator() {
        return childValidator;
    }


    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {
       if ((nameCode & NamePool.FP_MASK) == StandardNames.XSI_NIL) {
            // NIL_DISALLOWED is reported as not nillable; the value is still read below.
            if (getNillability() == NIL_DISALLOWED) {
                ValidationException err = new ValidationException("The element is not nillable, so xsi:nil must not be present");
                err.setConstraintReference(1, "cvc-elt", "3.1");
                reportValidationError(err, true, locationId);
            }
            // Surrounding whitespace is ignored; "false", "0" or anything else leaves nil as it
            // was.
            String s = value.toString().trim();
            if (getNillability()!=NIL_IGNORED) {
                if (s.equals("true") || s.equals("1")) {
                    nil = true;
                }
            }
        }
        super.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, value, locationId, properties);
    }

    /**
    * The characters() method is called to report character content.
    */

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        // Whitespace-only text is still allowed under xsi:nil.
        if (nil) {
            if (!Whitespace.isWhite(chars)) {
                ValidationException err = new ValidationException("No character content is allowed when xsi:nil is true");
                err.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(err, true, locationId);
            }
        }
        super.characters(chars, locationId, properties);
    }
}
