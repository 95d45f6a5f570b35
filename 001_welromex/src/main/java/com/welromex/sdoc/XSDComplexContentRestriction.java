/*
 * Handles a restriction element that sits inside complexContent. In prepareAttributes it marks the
 * enclosing complex type as derived by restriction and records a reference to the named base type.
 * validate checks the child order: an optional leading annotation, then at most one content-model
 * child, then attributes and attribute-group references, then an optional anyAttribute last.
 * postValidate runs later and copies each child's compiled component (wildcard, attribute uses,
 * group references, particle) onto the same enclosing type. Because complexType is cached only in
 * prepareAttributes, that method must run before postValidate.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.Compositor;
import com.welromex.schema.GroupReference;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
* Schema element <b>restriction</b> in the source document
*/

public class XSDComplexContentRestriction extends SchemaElement {

    /**
     * Complex type that encloses this element. It is set in prepareAttributes and written to again
     * in postValidate.
     */
    private UserComplexType complexType = null;

    public void prepareAttributes() throws SchemaException {
        complexType = getContainingComplexType();
        // The derivation method and the restriction flag are set before any attribute checks, so
        // they are recorded even when the attributes turn out to be invalid.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[] {
            "base", "id"
        });
        processId();
        // Without a base attribute, no base type reference is set at this level.
        String base = atts.getValue("", "base");
		if (base!=null) {
		    int typeCode;
			try {
				// If the lexical name cannot be resolved, the message is reported and the method
				// returns, so the type is left with no base reference from this element.
				typeCode = getFingerprint(base, false);
			} catch (SchemaException e) {
				error(e.getMessage());
				return;
			}
            // The reference holds only the fingerprint of the base; it is stored on the type and
            // resolved to an actual type later.
            TypeReference td =
            	new TypeReference(typeCode, (SchemaAwareConfiguration)getConfiguration(), this);
			complexType.setBaseTypeReference(td);
		}
    }

    /**
     * Check consistency of model.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Each flag records whether a kind of child has appeared earlier. contentModelChild holds
        // the local name of the first content-model child, so later conflicts can name it in the
        // error.
        boolean hadAnnotation = false;
        boolean hadAttribute = false;
        boolean hadAnyAttribute = false;
        boolean hadAttributeGroup = false;
        String contentModelChild = null;

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String childName = child.getLocalPart();

            if (childName.equals("annotation")) {
                // An annotation is accepted only before every other kind of child. A second
                // annotation is reported as a duplicate as well.
                if (contentModelChild!=null || hadAttribute || hadAttributeGroup || hadAnyAttribute) {
                    mustBeFirstElement("annotation");
                }
                if (hadAnnotation) {
                    duplicateElement("annotation");
                }
                hadAnnotation = true;

            } else if (XSDCompositor.isGroupName(childName)) {

                // A content-model child must come before every attribute-related child. For
                // example, attribute followed by sequence reports that sequence must precede
                // attribute.
                if (hadAttribute) {
                    mustPrecede(childName, "attribute");
                }
                if (hadAttributeGroup) {
                    mustPrecede(childName, "attributeGroup");
                }
                if (hadAnyAttribute) {
                    mustPrecede(childName, "anyAttribute");
                }
                // Only one content-model child is allowed. For sequence followed by choice, choice
                // is reported as mutually exclusive with sequence.
                if (contentModelChild!=null) {
                    mutuallyExclusive(childName, contentModelChild);
                }
                contentModelChild = childName;

            } else if ("attribute".equals(childName)) {

                // Once anyAttribute has appeared, any later attribute or attributeGroup means
                // anyAttribute was not last.
                if (hadAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                hadAttribute = true;

            } else if ("attributeGroup".equals(childName)) {

                if (hadAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                // The cast depends on attributeGroup children being built as XSDAttributeGroup
                // nodes.
                XSDAttributeGroup ag = (XSDAttributeGroup)child;
                if (!ag.isReference()) {
                    error("A <complexType> may contain referring attributeGroups, but not defining ones.");
                    // Returning here stops the scan, so children after a defining attributeGroup
                    // are not checked in this pass.
                    return;
                }
                hadAttributeGroup = true;

            } else if ("anyAttribute".equals(childName)) {

                // The first anyAttribute sets the flag; any later one is reported as a duplicate.
                if (hadAnyAttribute) {
                    duplicateElement("anyAttribute");
                }
                hadAnyAttribute = true;

            } else {
                illegalElement(child);
            }
        }
    }


    /**
     * Walks the children again in document order and hands each compiled component to the
     * enclosing type. Attribute uses and group references are added one by one. The wildcard and
     * the particle are passed through setters. Annotations and unrecognised names fall through
     * without effect.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String childName = child.getLocalPart();

            // The wildcard object comes from the XSDAnyAttribute child itself. This element builds
            // nothing of its own here.
            if ("anyAttribute".equals(childName)) {
                AttributeWildcard wildcard =
                    ((XSDAnyAttribute)child).getWildcard();
                complexType.setAnyAttribute(wildcard);

            } else if ("attribute".equals(childName)) {
	            AttributeUse decl =
    	            ((XSDAttribute)child).getAttributeUse();
        	    complexType.addAttributeUse(decl);

            } else if ("attributeGroup".equals(childName)) {
                AttributeGroupReference ag =
                    ((XSDAttributeGroup)child).getAttributeGroupReference();
                complexType.addAttributeGroupReference(ag);

            } else if (XSDCompositor.isCompositorName(childName)) {
                Compositor particle =
                    ((XSDCompositor)child).getCompositor();
                complexType.setParticle(particle);

            } else if ("group".equals(childName)) {
                GroupReference ref =
                    ((XSDGroup)child).getGroupReference();
                complexType.setParticle(ref);

            }
        }

    }


};
