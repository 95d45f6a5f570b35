/*
 * Handles an xs:extension element inside a complex type definition in three phases that share the
 * containing complex type. prepareAttributes marks the type as derived by extension and turns the
 * base attribute into a type reference. validate walks the children and checks their order and
 * counts. postValidate copies the attribute uses, attribute wildcard, attribute group references
 * and content particle from the children onto the same type. postValidate uses the complexType
 * field that prepareAttributes sets, so prepareAttributes must run first.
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

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element representation (not a Saxon node!) of an
 * <xs:extension> element in the schema document.
 */

public class XSDExtension extends SchemaElement {

    /**
     * Set by prepareAttributes and used by postValidate; stays null until prepareAttributes has
     * run.
     */
    private UserComplexType complexType = null;
    /**
     * True when the parent element is xs:simpleContent; validate then rejects group and compositor
     * children.
     */
    private boolean isSimpleContent;

    /**
     * Process the attribute list for the element.
     *
     * @throws net.sf.saxon.type.SchemaException on any error in the schema document
     */

    public void prepareAttributes() throws SchemaException {
        complexType = getContainingComplexType();
        isSimpleContent = (getParent() instanceof XSDSimpleContent);
        // Set before the base attribute is checked, so the type is marked as an extension even
        // when base is missing or cannot be resolved.
        complexType.setDerivationMethodName("extension");
        AttributeCollection atts = getAttributeList();
        // Only base and id are permitted; allowAttributes reports any other attribute.
        allowAttributes(atts, new String[]{"base", "id"});

        String base = atts.getValue("", "base");
        // With no base, no base type reference is set and processId is skipped.
        if (base==null) {
            missingAttribute("base");
        } else {
            int baseTypeFingerprint;
            try {
                // USE_DEFAULT_NS makes an unprefixed base name resolve in the default namespace.
                baseTypeFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                // Stop here after reporting the error, so no base reference is set and the id is
                // not processed.
                return;
            }
            // The reference holds the base type's fingerprint together with the configuration and
            // this element.
            TypeReference baseRef =
                    new TypeReference(baseTypeFingerprint, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(baseRef);
            processId();
        }
    }

    /**
     * Validate that the content of the element conforms to its schema definition
     * @throws net.sf.saxon.type.SchemaException if the content of the element is invalid
     * @param compiler The schema compiler
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The element must be one of the following: (annotation?,((group|all|choice|sequence)?,
        // ((attribute|attributeGroup)*,anyAttribute?)))

        boolean foundAnnotation = false;
        // These three variables track order. foundAnyAttribute marks a seen xs:anyAttribute.
        // previousAttributeDeclaration becomes non-null once any attribute-related child is seen.
        // previousParticleDeclaration keeps the first group or compositor.
        boolean foundAnyAttribute = false;
        String previousAttributeDeclaration = null;
        String previousParticleDeclaration = null;
        AxisIterator kids = this.iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child==null) {
                break;
            }
            String local = child.getLocalPart();
            if ("anyAttribute".equals(local)) {
                // A second anyAttribute is reported, but the loop goes on checking later children.
                if (foundAnyAttribute) {
                    duplicateElement("anyAttribute");
                }
                foundAnyAttribute = true;
                previousAttributeDeclaration = local;
            } else if ("attribute".equals(local)) {
                // An attribute after anyAttribute is reported because anyAttribute must be the
                // last child.
                if (foundAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                previousAttributeDeclaration = local;
            } else if ("attributeGroup".equals(local)) {
                if (foundAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                // The child is cast to XSDAttributeGroup. Only the ref form is allowed here; a
                // named definition is an error.
                if (!((XSDAttributeGroup)child).isReference()) {
                    error("A complexType may contain referring attribute groups, but not defining ones.");
                }
                previousAttributeDeclaration = local;
            } else if (local.equals("group")) {
                if (isSimpleContent) {
                    error("A group cannot appear in simple content");
                    return;
                } else {
                    // A particle after an attribute child is reported and validation stops. For
                    // example, attribute followed by group gives mustPrecede("group",
                    // "attribute").
                    if (previousAttributeDeclaration != null) {
                        mustPrecede(local, previousAttributeDeclaration);
                        return;
                    } else if (previousParticleDeclaration != null) {
                        mutuallyExclusive(previousParticleDeclaration, local);
                        return;
                    } else {
                        previousParticleDeclaration = local;
                    }
                }
            } else if (XSDCompositor.isCompositorName(local)) {
                if (isSimpleContent) {
                    // The article before the element name depends on the name, so "all" gets "An"
                    // and the others get "A".
                    error((local.equals("all") ? "An" : "A") + ' ' + Err.wrap(local, Err.ELEMENT)
                            + " compositor cannot appear in simple content");
                    return;
                } else {
                    if (previousAttributeDeclaration != null) {
                        mustPrecede(local, previousAttributeDeclaration);
                        return;
                    } else if (previousParticleDeclaration != null) {
                        mutuallyExclusive(local, previousParticleDeclaration);
                        return;
                    } else {
                        previousParticleDeclaration = local;
                    }
                }
            } else if (local.equals("annotation")) {
                // An annotation found after any particle or attribute child is reported because it
                // must come first.
                if (previousAttributeDeclaration != null || previousParticleDeclaration != null) {
                    mustBeFirstElement("annotation");
                }
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else {
                // Any other element name is reported as illegal here.
                illegalElement(child);
            }
        }
    }

    /**
     * Map all the schema elements in the schema document to schema components in the
     * configuration.
     * @throws net.sf.saxon.type.SchemaException if the content of the element is invalid
     * @param compiler The schema compiler
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // The copying relies on the order checks already made by validate. The group and
        // compositor branches both call setParticle, so if there were more than one particle, only
        // the last would stay.
        AxisIterator kids = this.iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child==null) {
                break;
            }
            String local = child.getLocalPart();
            if ("anyAttribute".equals(local)) {
                AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                complexType.setAnyAttribute(wildcard);
            } else if ("attribute".equals(local)) {
                AttributeUse attributeUse = ((XSDAttribute)child).getAttributeUse();
                complexType.addAttributeUse(attributeUse);
            } else if ("attributeGroup".equals(local)) {
                AttributeGroupReference attributeGroup = ((XSDAttributeGroup)child).getAttributeGroupReference();
                complexType.addAttributeGroupReference(attributeGroup);
            } else if (local.equals("group")) {
                GroupReference particle = ((XSDGroup)child).getGroupReference();
                complexType.setParticle(particle);
            } else if (XSDCompositor.isCompositorName(local)) {
                Compositor particle = ((XSDCompositor)child).getCompositor();
                complexType.setParticle(particle);
            } else if ("annotation".equals(local)) {
                // Annotations add nothing to the type, and unrecognised names fall through without
                // any action.
                continue;
            }
        }
    }

}
