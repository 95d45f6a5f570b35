package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Err;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
* This class is a wrapper for a ContentValidator applicable to elements
* with empty content. It does not allow child elements, and character data
* is only allowed if mixed=true. Its main function, however, is to perform
* checking of the "empty" and "nillable" properties.
*/

public class EmptyContentValidator extends AttributeValidator {

	/**
	 * True only for mixed content; otherwise any character data is an error.
	 */
	private boolean allowTextNodes;
	/**
	 * Remembered from the last child start tag so endElement() can locate the xsi:nil/fixed-value
	 * error; stays 0 if there was no child.
	 */
	private int locationId;

	/**
	* Constructor
	* @param complexType the complexType definition containing the content model we are validating
	*/

	public EmptyContentValidator(UserComplexType complexType) throws ValidationException {
		setAttributeGroup(complexType.getCombinedAttributeGroup());
		allowTextNodes = complexType.isMixedContent();
		setAnnotation(complexType.getFingerprint());
	}

	/**
	 * Get a ContentValidator to validate the children of this node
	 */
	public ContentValidator getChildValidator() {
		return new AnyTypeValidator();
	}

	public void startElement(int nameCode, int typeCode, int locationId, int properties)
			throws XPathException {
        this.locationId = locationId;
		String message = "Invalid child element " +
						 Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
						 ", " + getContainingElementName() + " has an empty content model";
		ValidationException err = new ValidationException(message);
		err.setConstraintReference(1, "cvc-complex-type", "2.1");
		reportValidationError(err, true, locationId);
		// force "anyType"; no further validation will take place
		buffer = null;
		// After reporting, the child is passed on with type code 572 so the superclass handles it
		// and its subtree without checking it against a content model.
		super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
	}

	/**
	 * Holds mixed text only when the declaration has a fixed or default value; stays null
	 * otherwise.
	 */
	private FastStringBuffer buffer;

	public void characters(CharSequence chars, int locationId, int properties)
			throws XPathException {
		if (allowTextNodes) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null && (decl.getFixedValue()!=null || decl.getDefaultValue() != null)) {
                // spool off the text to see if it matches the fixed value or default value
                if (buffer==null) {
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.append(chars);
            }
        } else {
			String message = "Character data is not allowed: " + getContainingElementName() + " has an empty content model";
			ValidationException err = new ValidationException(message);
			err.setConstraintReference(1, "cvc-complex-type", "2.1");
			reportValidationError(err, true, locationId);
		}
		// Checked for every chunk, so a nilled element with split text reports once per chunk.
		if (isNil()) {
			ValidationException err = new ValidationException("Character data is not allowed when xsi:nil='true'");
			err.setConstraintReference(1, "cvc-elt", "3.2.1");
			reportValidationError(err, true, locationId);
		}
		nextReceiver.characters(chars, locationId, properties);;
	}

	public void endElement() throws XPathException {
        if (isNil()) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null && decl.getFixedValue()!=null) {
		        ValidationException err = new ValidationException("An element with xsi:nil='true' must not have a fixed value");
               	err.setConstraintReference(1, "cvc-elt", "3.2.2");
	           	reportValidationError(err, true, locationId);
            }
        }
        if (allowTextNodes) {
            ElementDecl decl = getElementDeclaration();
            String defaultValue = (decl == null ? null : decl.getDefaultValue());
            CharSequence fixedValue = (decl == null || decl.getFixedValue()==null
                                          ? null
                                          : decl.getFixedValue().getCanonicalLexicalRepresentation());
            boolean noContent = (buffer == null || buffer.length()==0);
            if (defaultValue != null && noContent) {
                // Text node appended after the end of this element
                characters(defaultValue, 0, 0);
            } else if (fixedValue != null) {
                if (noContent) {
                    // Text node appended after the end of this element
                    characters(fixedValue, 0, 0);
                } else {
                    // Compared as strings against the canonical lexical form, so content like "01"
                    // does not match a fixed value whose canonical form is "1".
                    if (!buffer.toString().equals(fixedValue.toString())) {
                        String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " +
                        getContainingElementName() + " does not match the fixed value " + Err.wrap(fixedValue, Err.VALUE);
                        ValidationException err = new ValidationException(message);
                        err.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                        reportValidationError(err, true, getContainingElementLocationId());
                    }
                }
            }
        }
		super.endElement();
	}

}
