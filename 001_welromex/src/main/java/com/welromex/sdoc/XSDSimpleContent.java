/*
 * Checks an xs:simpleContent element. prepareAttributes allows only an id attribute. validate
 * requires exactly one xs:restriction or xs:extension child, optionally preceded by a single
 * xs:annotation, and reports duplicates, misordering and any other child.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
* SchemaDoc: an xs:simpleContent element
*/

public class XSDSimpleContent extends SchemaElement {

    public XSDSimpleContent() {}

    /**
     * Process the attributes of this element
     *
     */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"id"});

        processId();
    }

    /**
    * Validate this element
    */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // These flags record which children have appeared so far, so order and repetition are
        // judged as the loop goes.
        boolean seenAnnotation = false;
        boolean seenExtension = false;
        boolean seenRestriction = false;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo ref = (NodeInfo)iter.next();
            if (ref == null) {
                break;
            }
            String localname = ref.getLocalPart();
            if ("extension".equals(localname)) {
                if (seenExtension) {
                    duplicateElement("extension");
                }
                if (seenRestriction) {
                    mutuallyExclusive("extension", "restriction");
                }
                seenExtension = true;
            } else if ("restriction".equals(localname)) {
                if (seenRestriction) {
                    duplicateElement("restriction");
                }
                if (seenExtension) {
                    mutuallyExclusive("extension", "restriction");
                }
                seenRestriction = true;
            } else if (localname.equals("annotation")) {
                if (seenAnnotation) {
                    duplicateElement("annotation");
                }
                // An annotation after the restriction or extension is misplaced, and checking
                // stops at once; for example, restriction then annotation gives only the
                // mustBeFirstElement error, not the missing-content error below.
                if (seenRestriction || seenExtension) {
                    mustBeFirstElement("annotation");
                    return;
                } else {
                    seenAnnotation = true;
                }
            } else {
                illegalElement(ref);
            }
        }
        // An empty simpleContent, or one holding only an annotation, reaches this error.
        if (!(seenRestriction || seenExtension)) {
            error("A 'simpleContent' must contain either a 'restriction' or an 'extension'");
        }
    }
}
