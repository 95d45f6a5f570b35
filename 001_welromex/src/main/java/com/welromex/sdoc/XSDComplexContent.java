/*
 * Turns a complexContent element into settings on the complex type that encloses it, in two
 * phases. prepareAttributes finds that enclosing type, caches it in a field, checks the id and
 * mixed attributes, and copies the mixed flag onto the type. validate then walks the child
 * elements in document order. It allows at most one annotation, which must come first, and exactly
 * one of extension or restriction.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
* Schema element <b>complexContent</b> in the source document
*/

public class XSDComplexContent extends SchemaElement {

    /**
     * Enclosing complex type, looked up in prepareAttributes; it stays null until that call has
     * run.
     */
    private UserComplexType complexType = null;

    public void prepareAttributes() throws SchemaException {
        complexType = getContainingComplexType();
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[] {
            "id", "mixed"
        });
        processId();
        // Only the exact strings true and false are accepted. If the attribute is absent, the
        // type's existing mixed setting is left alone. Any other value, such as 1 or a padded "
        // true", is reported as invalid.
        String mixed = atts.getValue("", "mixed");
		if (mixed!=null) {
		    if (mixed.equals("true")) {
		        complexType.setMixed(true);
		    } else if (mixed.equals("false")) {
		        complexType.setMixed(false);
		    } else {
		        invalidAttributeValue("mixed", mixed, "Must be true or false");
		    }
        }
    }

    /**
     * Check consistency of model.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // These flags record only which children appeared earlier, so each check compares a child
        // against its preceding siblings.
        boolean hadAnnotation = false;
        boolean hadExtension = false;
        boolean hadRestriction = false;

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String childName = child.getLocalPart();
            if ("extension".equals(childName)) {
                if (hadExtension) {
                    duplicateElement("extension");
                }
                if (hadRestriction) {
                    mutuallyExclusive("extension", "restriction");
                }
                hadExtension = true;
            } else if ("restriction".equals(childName)) {
                if (hadRestriction) {
                    duplicateElement("restriction");
                }
                if (hadExtension) {
                    mutuallyExclusive("extension", "restriction");
                }
                hadRestriction = true;
            } else if (childName.equals("annotation")) {
                if (hadAnnotation) {
                    duplicateElement("annotation");
                }
                hadAnnotation = true;
                // Rejects an annotation that follows extension or restriction. The sequence
                // restriction, annotation fails here even though the annotation itself is not a
                // duplicate.
                if (hadRestriction || hadExtension) {
                    mustBeFirstElement("annotation");
                }
            } else {
                illegalElement(child);
            }
        }

        // The loop only rejects extra or misplaced children, so a missing derivation child must be
        // caught after it ends. For example, a complexContent holding just an annotation reaches
        // this line with both flags false.
        if (!hadExtension && !hadRestriction) {
            error("<complexContent> must contain <extension> or <restriction>");
        }
    }


};
