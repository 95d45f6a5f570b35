package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
* This class strips whitespace text nodes from elements whose type
* has element-only content.
*/


public class IgnorableWhitespaceStripper extends ProxyReceiver {

	/**
	 * Index 0 is never written and stays false, so text outside any element is never stripped.
	 */
	private boolean[] stripStack = new boolean[100];
    private int top = 0;

	/**
	 * Notify the start of an element
	 */

	public void startElement(int nameCode, int typeCode, int locationId, int properties)
	throws XPathException {
		nextReceiver.startElement(nameCode, typeCode, locationId, properties);
		// Whitespace is stripped only inside elements whose type is a complex type
		// with element-only content; the type codes -1 and 630 are never stripped.
		boolean strip = false;
		if (typeCode!=-1  && typeCode!=StandardNames.XS_UNTYPED) {
            // Type codes may carry bits above the fingerprint; masking gives the schema type
            // lookup a plain fingerprint.
            SchemaType type = getConfiguration().getSchemaType(typeCode & NamePool.FP_MASK);
            if (type.isComplexType()) {
                if (!((ComplexType)type).isSimpleContent() &&
                    !((ComplexType)type).isMixedContent()) {
                    strip = true;
                }
            }
		}
		top++;
        // Grows by doubling when top reaches the length, e.g. 100 to 200, before top is written.
        if (top >= stripStack.length) {
            boolean[] b2 = new boolean[top * 2];
            System.arraycopy(stripStack, 0, b2, 0, top);
            stripStack = b2;
        }
        stripStack[top] = strip;
	}

	/**
	 * Notify the end of an element
	 */

	public void endElement() throws XPathException {
		nextReceiver.endElement();
        top--;
	}

	/**
	 * Notify character data; whitespace-only text in element-only content is dropped.
	 */

	public void characters(CharSequence chars, int locationId, int properties)
	throws XPathException {
		// Empty chunks are dropped in every context.
		if (chars.length() > 0) {
			// Only all-whitespace chunks in element-only content are dropped; any other text
			// passes on unchanged.
			if (!stripStack[top] || !Whitespace.isWhite(chars)) {
				nextReceiver.characters(chars, locationId, properties);
			}
		}
	}
}
