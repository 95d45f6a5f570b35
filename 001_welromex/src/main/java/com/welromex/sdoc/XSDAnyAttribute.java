/*
 * Reads the attributes of an attribute wildcard in a schema document and builds an
 * AttributeWildcard, which the owner fetches through getWildcard after prepareAttributes. The
 * namespace list is tokenised on whitespace and interpreted with the keyword constants from
 * XSDAny. processContents is checked with XSDAny's isProcessName, and there are no occurrence
 * bounds here.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeWildcard;

import java.util.StringTokenizer;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
* Handler for <anyAttribute> elements in a schema document
*/

public class XSDAnyAttribute extends AnnotationParent {

    private AttributeWildcard wildcard = null;


    public XSDAnyAttribute() {}

	/**
	 * Prepare attributes
	 */

    public void prepareAttributes() throws SchemaException {
    	wildcard = new AttributeWildcard();
        wildcard.setLocator(this);
        AttributeCollection atts = getAttributeList();

        // Only id, namespace and processContents are permitted; minOccurs and maxOccurs are not
        // accepted on this element.
        allowAttributes(atts, new String[] {"id", "namespace", "processContents"});
        String namespace = atts.getValue("", "namespace");
        if (namespace != null) {
            StringTokenizer st = new StringTokenizer(namespace);
            int count = st.countTokens();
            if (count==0) {
                // an empty namespace list allows no namespace at all
                wildcard.setNoNamespacesAllowed();
            } else {
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    // A keyword that must stand alone is reported when the count exceeds one, and
                    // the early return skips processContents and id handling.
                    if (count>1 && (XSDAny.NAMESPACE_ANY.equals(token) || XSDAny.NAMESPACE_OTHER.equals(token))) {
                        error(token + " is not valid when multiple namespaces are listed.");
                        // avoid further errors
                        return;
                    }
                    if (token.equals(XSDAny.NAMESPACE_TARGET)) {
                        wildcard.addNamespace(getXSDSchema().getTargetNamespace());
                    } else if (token.equals(XSDAny.NAMESPACE_LOCAL)) {
                        wildcard.addNamespace("");
                    } else if (token.equals(XSDAny.NAMESPACE_OTHER)) {
                        // The target namespace becomes the one excluded namespace.
                        wildcard.setDisallowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (token.equals(XSDAny.NAMESPACE_ANY)) {
                        // no action
                    } else if (token.indexOf("##") >= 0) {
                        error("Invalid namespace URI " + Err.wrap(token));
                    } else {
                        wildcard.addNamespace(token);
                    }
                }
            }
        }

        String processContents = atts.getValue("", "processContents");
        if (processContents != null) {
            // Any value other than lax, skip or strict is reported, and the wildcard keeps
            // whatever mode it already holds.
            if (XSDAny.isProcessName(processContents)) {
                wildcard.setProcessContents(processContents);
            } else {
                invalidAttributeValue("processContents", processContents, null);
            }
        }
        processId();
    }

    public AttributeWildcard getWildcard() {
        return wildcard;
    }

}
