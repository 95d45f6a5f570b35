package com.welromex.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * A <b>DocumentValidator</b> is the first stage of the validation pipeline. It checks the document
 * node: a document being validated must have exactly one element child and no text children
 * other than whitespace. Everything passes through to the next stage unchanged.
 */

public class DocumentValidator extends ProxyReceiver {

    /**
     * Document and element nesting share this one count, so depth 1 means the direct children of
     * the outermost document.
     */
    private int depth = 0;
    private int topLevelElements = 0;
    private boolean inDocument = false;

    public DocumentValidator() {
    }

    public void startDocument(int properties) throws XPathException {
        // Only the outermost document resets the count; a nested startDocument just goes one level
        // deeper.
        if (depth++ == 0) {
            inDocument = true;
            topLevelElements = 0;
        }
        super.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        if (--depth == 0 && inDocument) {
            inDocument = false;
            // Checked before the end is passed on, so a failing document never reaches the next
            // stage's endDocument. An empty document reports "it has 0", two roots "it has 2".
            if (topLevelElements != 1) {
                throw new ValidationException("A document node being validated must have exactly one element child; it has "
                        + topLevelElements);
            }
        }
        super.endDocument();
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        if (inDocument && depth == 1) {
            topLevelElements++;
        }
        depth++;
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        depth--;
        super.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace between top-level nodes passes; any other text directly under the document
        // fails.
        if (inDocument && depth == 1 && !Whitespace.isWhite(chars)) {
            throw new ValidationException("A document node being validated must not have text children");
        }
        super.characters(chars, locationId, properties);
    }
}
