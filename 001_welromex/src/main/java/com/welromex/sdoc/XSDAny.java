/*
 * Reads the attributes of an element wildcard in a schema document and builds an ElementWildcard
 * from them, which the owner collects through getWildcard after prepareAttributes has run. The
 * namespace list is split on whitespace. Each token then adds an allowed namespace, records a
 * disallowed one, or is rejected. Occurrence bounds and the processContents mode are then checked
 * and copied across. The namespace keyword constants and isProcessName are also used by the
 * attribute-wildcard handler.
 */
package com.welromex.sdoc;

import com.welromex.schema.ElementWildcard;

import java.util.StringTokenizer;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
* Handler for <any> elements in a schema document
*/

public class XSDAny extends AnnotationParent {

    /**
     * Null until prepareAttributes runs; each call replaces it with a fresh wildcard.
     */
    private ElementWildcard wildcard = null;


    public XSDAny() {}

	/**
	 * Prepare attributes
	 */

    public void prepareAttributes() throws SchemaException {
    	wildcard = new ElementWildcard();
        wildcard.setLocator(this);
		wildcard.setConfiguration(getSchema().getConfiguration());
        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[] {"id", "maxOccurs", "minOccurs", "namespace", "processContents"});
        String namespace = atts.getValue("", "namespace");
        if (namespace != null) {
            StringTokenizer st = new StringTokenizer(namespace);
            // The token count is taken before the loop so a keyword can be rejected whenever it is
            // one of several entries; e.g. "##other ##local" gives a count of 2 and fails on its
            // first token.
            int count = st.countTokens();
            if (count==0) {
                // an empty namespace list allows no namespace at all
                wildcard.setNoNamespacesAllowed();
            } else {
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (count>1 && (NAMESPACE_ANY.equals(token) || NAMESPACE_OTHER.equals(token))) {
                        // Returning here also skips the occurrence, processContents and id
                        // handling below.
                        error(token + " is not valid when multiple namespaces are listed.");
                        // avoid further errors
                        return;
                    }
                    if (token.equals(NAMESPACE_TARGET)) {
                        wildcard.addNamespace(getXSDSchema().getTargetNamespace());
                    } else if (token.equals(NAMESPACE_LOCAL)) {
                        wildcard.addNamespace("");
                    } else if (token.equals(NAMESPACE_OTHER)) {
                        // ##other is recorded as excluding the schema's target namespace rather
                        // than as an added namespace.
                        wildcard.setDisallowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (token.equals(NAMESPACE_ANY)) {
                        // no action
                    } else if (token.indexOf("##") >= 0) {
                        // Any other token containing ## is an unrecognised keyword, not a URI.
                        error("Invalid namespace URI " + Err.wrap(token));
                    } else {
                        wildcard.addNamespace(token);
                    }
                }
            }
        }

        String maxOccurs = atts.getValue("", "maxOccurs");
        if (maxOccurs != null) {
            int occ = processMaxOccurs(maxOccurs);
            wildcard.setMaxOccurs(occ);
        }

        String minOccurs = atts.getValue("", "minOccurs");
        if (minOccurs != null) {
            int occ = processMinOccurs(minOccurs);
            wildcard.setMinOccurs(occ);
        }

        // Checked after both bounds are set, so values the wildcard already holds take part; e.g.
        // minOccurs=3 with maxOccurs=2 is reported.
        int maxo = wildcard.getMaxOccurs();
        // -1 means unbounded
        if (maxo != -1 && wildcard.getMinOccurs() > maxo) {
            error("maxOccurs must not be less than minOccurs");
        }

        String processContents = atts.getValue("", "processContents");
        if (processContents != null) {
            if (isProcessName(processContents)) {
                wildcard.setProcessContents(processContents);
            } else {
                invalidAttributeValue("processContents", processContents, null);
            }
        }

        processId();

    }

    public ElementWildcard getWildcard() {
        return wildcard;
    }

    protected static final String NAMESPACE_ANY = "##any";
    protected static final String NAMESPACE_LOCAL = "##local";
    protected static final String NAMESPACE_OTHER = "##other";
    protected static final String NAMESPACE_TARGET = "##targetNamespace";

    /**
     * Accepts exactly the three processContents keywords, compared case-sensitively.
     */
    protected static boolean isProcessName(String s) {
        return "lax".equals(s) || "skip".equals(s) || "strict".equals(s);
    }

}
