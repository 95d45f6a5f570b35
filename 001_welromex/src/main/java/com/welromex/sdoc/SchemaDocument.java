package com.welromex.sdoc;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.Type;

/**
 * The input to schema processing is a document containing (in the simple case) a single xs:schema element
 * or (in redefinition/inclusion cases) multiple such elements. This class wrappers the document node
 * of such a schema document, and includes convenience methods to process it
 */

public class SchemaDocument {

    /**
     * Holds the document node passed to the constructor; this class never changes it.
     */
    private DocumentInfo document;

    public SchemaDocument(DocumentInfo doc) {
        this.document = doc;
    }

    /**
     * Get the document node wrapped by this SchemaDocument object
     * @return the underlying document node
     */

    public DocumentInfo getDocument() {
        return document;
    }

    /**
     * Get the XSDSchema object corresponding to the first element child of the document node,
     * that is, the xs:schema element.
     * @return the equivalent Schema object
     */

    public XSDSchema getXSDSchema() {
        // Assumes the first element child is an XSDSchema. If it is another type, this throws
        // ClassCastException. If the document has no element child, next() is expected to yield
        // null and the method returns null.
        return (XSDSchema)document.iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT)).next();
    }

    public String getTargetNamespace() {
        // Throws NullPointerException if the document has no element child.
        return (getXSDSchema()).getTargetNamespace();
    }

}
