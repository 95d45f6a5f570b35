package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Internal element representing xsd:annotation, for which Saxon does not retain any information
 */

public class XSDAnnotation extends SchemaElement {

    public XSDAnnotation() {}

    /**
     * Process the attributes of this element
     */

    public void prepareAttributes() throws SchemaException {
        // Only an id attribute is allowed on annotation.
        String[] allowed = {"id"};
        allowAttributes(getAttributeList(), allowed);
        processId();
    }

    /**
     * Additional validation checks: specifically, check there are no non-schema elements nested inside the
     * annotation
     * @param compiler the validation context
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            // next() returns null at the end of the child axis, which ends the loop.
            NodeInfo kid = (NodeInfo)kids.next();
            if (kid==null) {
                break;
            }
            String lname = kid.getLocalPart();
            // Only the local name is compared, so appinfo or documentation in any namespace is
            // accepted.
            if (!("appinfo".equals(lname) || "documentation".equals(lname))) {
                illegalElement(kid);
            }
        }
    }

}
