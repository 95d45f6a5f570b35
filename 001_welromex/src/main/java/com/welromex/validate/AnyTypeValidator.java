/*
 * Validates content of any kind while enforcing a fixed or default value taken from the element
 * declaration. Text is buffered only when such a value exists. endElement then either supplies the
 * value as text, when the element had no content, or compares the buffered text with the fixed
 * value. Child elements are errors only under a fixed value, and any child stops the default from
 * being supplied.
 */
package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import com.welromex.schema.ElementDecl;

import net.sf.saxon.Err;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
* Validator applied to complex types whose content model is (mixed, any), that is,
* content in which arbitrary element children and text nodes to arbitrary depth can occur.
* Attributes are handled conventionally.
*/

public class AnyTypeValidator extends LaxValidator {

    /**
     * Holds the string form of the declaration's fixed value. When it is non-null, child elements
     * are errors and text must match it exactly.
     */
    String fixedValue = null;
	String defaultValue = null;
	/**
	 * Created on the first text event when a fixed or default value applies, so null and empty
	 * both mean that no text was seen.
	 */
	FastStringBuffer buffer;
    boolean foundChildren = false;

    public AnyTypeValidator() {}
    
	public AnyTypeValidator(ElementDecl decl) {
		if (decl != null) {
            Value val = decl.getFixedValue();
            if (val != null) {
                fixedValue = ((AtomicValue)val).getStringValue();
            }
			defaultValue = decl.getDefaultValue();
		}
	}

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // After an error, the child is passed on as xs:anyType with no further checks.
        if (invalid) {
            nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
        } else {		
			NamePool pool = getConfiguration().getNamePool();
			if (fixedValue != null) {
				String message = "Element " + 
						Err.wrap(pool.getDisplayName(nameCode),Err.ELEMENT) +
						" cannot appear here, because the containing " +
						getContainingElementName() +
						" element has fixed content";
				ValidationException reason = new ValidationException(message);
				reason.setConstraintReference(1, "cvc-elt", "5.2.2.1");
				reportValidationError(reason, true, locationId);
			}
			// Set even when the fixed-value error is raised; it stops the default from being
			// supplied.
			foundChildren = true;
			super.startElement(nameCode, typeCode, locationId, properties);
        }
    }

	public void characters(CharSequence chars, 
						  int locationId, 
						  int properties) 
			throws XPathException {
		if (fixedValue != null || defaultValue != null) {
			if (buffer == null) {
				buffer = new FastStringBuffer(chars.length());
			}
			buffer.append(chars);        
		}	 
		super.characters(chars, locationId, properties);
	}
   
	public void endElement() throws XPathException {
		if (fixedValue != null) {
			// The supplied value goes through characters() and is appended to the buffer. So when
			// both values exist, the default check below sees content and adds nothing.
			if (buffer == null || buffer.length() == 0) {
				// no content: supply the fixed value
				characters(fixedValue, 0, 0);
			} else {
				// check the existing content

				if (!buffer.toString().equals(fixedValue)) {
					// The comparison is exact string equality with no whitespace handling, so
					// content "a " against the fixed value "a" is reported.
					String message = "The content of " + getContainingElementName() +
							" differs from the fixed value defined in the schema. Fixed value is " +
							Err.wrap(fixedValue,Err.VALUE) +
							", actual value is " +
							Err.wrap(buffer, Err.VALUE);
					ValidationException reason = new ValidationException(message);
					reason.setConstraintReference(1, "cvc-elt", "5.2.2.2");
					reportValidationError(reason, true, getContainingElementLocationId());
				}
			}
		}
		if (defaultValue != null) {
			// the default applies only when there are no children and no character content
			if (!foundChildren && (buffer == null || buffer.length() == 0)) {

				characters(defaultValue, 0, 0);
			}
		}
		super.endElement();
	}

}
