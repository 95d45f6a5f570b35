/*
 * Handles an xs:restriction inside xs:simpleContent, which derives the containing complex type by
 * restriction and gives it a simple content type. prepareAttributes marks the complex type as a
 * restriction and creates and registers an anonymous SimpleTypeDefinition as that content type. It
 * also points the complex type's base at the type named by base. validate checks the order of the
 * children: annotation, then simpleType, then facets, then attributes and attribute groups, then
 * anyAttribute. With no local simpleType, validate bases the content type on the complex type's
 * base. postValidate then attaches a local simpleType as that base, collects facets on the content
 * type, and adds attribute uses, attribute group references and the wildcard to the complex type.
 */
package com.welromex.sdoc;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.FacetCollection;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
* SchemaDoc: an xs:restriction element within an xs:simpleContent
*/

public class XSDSimpleContentRestriction extends SchemaElement {

    /**
     * The complex type that owns this restriction, fetched in prepareAttributes and extended again
     * in validate and postValidate.
     */
    private UserComplexType complexType = null;
    /**
     * The anonymous content type built in prepareAttributes; the later phases attach its base type
     * and facets.
     */
    private SimpleTypeDefinition simpleTypeDef = null;

    public XSDSimpleContentRestriction() {}

    /**
     * Process the attributes of this element
     *
     */

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        // Derivation is marked before base is checked, so the complex type records a restriction
        // even when base is missing.
        complexType = getContainingComplexType();
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        // create an anonymous simple type to act as the content type

        simpleTypeDef = new SimpleTypeDefinition(schema);
        // The anonymous type is created and added to the schema before the base attribute is
        // checked, so it exists even when base is missing or cannot be resolved.
        simpleTypeDef.setLocator(this);
        simpleTypeDef.setNamePool(getNamePool());
        simpleTypeDef.setIsSimpleContent(true);
        simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
        // A freshly allocated anonymous type code names the content type; masking it with
        // NamePool.FP_MASK gives the fingerprint the TypeReference uses to reach that same type.
        int typeCode = allocateAnonymousTypeCode();
        simpleTypeDef.setNameCode(typeCode);
        schema.addSimpleType(simpleTypeDef);

        TypeReference st =
                new TypeReference(typeCode & NamePool.FP_MASK, (SchemaAwareConfiguration)getConfiguration(), this);
        complexType.setSimpleContentTypeReference(st);

        AttributeCollection atts = getAttributeList();
        processId();

        allowAttributes(atts, new String[]{"base", "id"});

        String baseName = atts.getValue("", "base");

        // Without a base attribute the error is reported and no base type reference is set on the
        // complex type.
        if (baseName == null) {
            missingAttribute("base");
            return;
        }

        int fp;
        try {
            // The base name is turned into a name-pool fingerprint; if that fails, its message is
            // reported and the base stays unset.
            fp = getFingerprint(baseName, USE_DEFAULT_NS);
        } catch (SchemaException err) {
            error(err.getMessage());
            return;
        }
        TypeReference baseTypeRef =
                new TypeReference(fp, (SchemaAwareConfiguration)getConfiguration(), this);
        complexType.setBaseTypeReference(baseTypeRef);


    }

    /**
    * Validate this element
    */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean seenAnnotation = false;
        boolean seenSimpleType = false;
        boolean seenAttribute = false;
        boolean seenAttributeGroup = false;
        boolean seenAnyAttribute = false;
        // Holds the local name of the most recent facet rather than a flag, so error messages can
        // name the facet that came out of order.
        String seenFacet = null;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo ref = (NodeInfo)iter.next();
            if (ref == null) {
                break;
            }

            String localname = ref.getLocalPart();
            if (localname.equals("annotation")) {
                // An annotation must come before any facet, simpleType, attribute or
                // attributeGroup child; a second annotation is reported as well.
                if (seenFacet!=null || seenSimpleType || seenAttribute || seenAttributeGroup) {
                    mustBeFirstElement("annotation");
                }

                if (seenAnnotation) {
                    duplicateElement("annotation");
                }
                seenAnnotation = true;

            } else if ("simpleType".equals(localname)) {
                if (seenSimpleType) {
                    duplicateElement("simpleType");
                }
                // For example, children minLength then simpleType report that simpleType must
                // precede minLength.
                if (seenFacet!=null) {
                    mustPrecede("simpleType", seenFacet);
                }
                if (seenAttribute) {
                    mustPrecede("simpleType", "attribute");
                }
                if (seenAttributeGroup) {
                    mustPrecede("simpleType", "attributeGroup");
                }
                if (seenAnyAttribute) {
                    mustPrecede("simpleType", "anyAttribute");
                }
                seenSimpleType = true;

            } else if (XSDFacet.isFacet(localname)) {
                // Facets may follow a simpleType but not any attribute, attributeGroup or
                // anyAttribute child.
                seenFacet = localname;
                if (seenAttribute) {
                    mustPrecede(seenFacet, "attribute");
                }
                if (seenAttributeGroup) {
                    mustPrecede(seenFacet, "attributeGroup");
                }
                if (seenAnyAttribute) {
                    mustPrecede(seenFacet, "anyAttribute");
                }

            } else if ("attribute".equals(localname)) {
                // anyAttribute must come after every attribute and attributeGroup child.
                if (seenAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                seenAttribute = true;

            } else if ("attributeGroup".equals(localname)) {
                if (seenAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                XSDAttributeGroup group = (XSDAttributeGroup)ref;
                // Only referring attributeGroups are allowed here; a defining one ends validation
                // at once with an error.
                if (group.isReference()) {
                    seenAttributeGroup = true;
                } else {
                    error("A complexType may contain referring attributeGroups, but not defining ones");
                    return;
                }

            } else if ("anyAttribute".equals(localname)) {
                if (seenAnyAttribute) {
                    duplicateElement("anyAttribute");
                }
                seenAnyAttribute = true;

            } else {
                illegalElement(ref);
            }
        }
        // Without a local simpleType, the content type's base is the complex type's base from the
        // base attribute; for example, base="xs:decimal" makes the anonymous type a restriction of
        // that type.
        if (!seenSimpleType) {
            TypeReference baseRef = new TypeReference(complexType.getBaseTypeFingerprint(),
                    (SchemaAwareConfiguration)getConfiguration(), this);
            simpleTypeDef.setBaseTypeReference(baseRef);
        }

    }

    /**
    * Validate this element (post-processing of children)
    */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo ref = (NodeInfo)iter.next();
            if (ref == null) {
                break;
            }
            int fp = ref.getFingerprint();
            switch (fp) {
                case StandardNames.XS_SIMPLE_TYPE:   // xs:simpleType
                {
                    // A local simpleType becomes the content type's base here, because validate
                    // set a base only when no simpleType child was present.
                    SimpleTypeDefinition childType = ((XSDSimpleType)ref).getSimpleTypeDefinition();
                    TypeReference baseRef = new TypeReference(childType.getFingerprint(),
                        (SchemaAwareConfiguration)getConfiguration(), this);
                    simpleTypeDef.setBaseTypeReference(baseRef);
                    break;
                }
                case StandardNames.XS_ATTRIBUTE:   // xs:attribute
                {
                    // Attribute uses, attribute group references and the wildcard go on the
                    // complex type, not on the anonymous content type.
                    AttributeUse ai = ((XSDAttribute)ref).getAttributeUse();
                    complexType.addAttributeUse(ai);
                    break;
                }
                case StandardNames.XS_ATTRIBUTE_GROUP:   // xs:attributeGroup
                {
                    AttributeGroupReference ai = ((XSDAttributeGroup)ref).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(ai);
                    break;
                }
                case StandardNames.XS_ANY_ATTRIBUTE:   // xs:anyAttribute
                {
                    AttributeWildcard aw = ((XSDAnyAttribute)ref).getWildcard();
                    complexType.setAnyAttribute(aw);
                    break;
                }
                default:
                // Facet elements are recognised by local name, and the FacetCollection is created
                // on the first facet and reused for later ones; children that are neither facets
                // nor handled above, such as annotation, need no action.
                if (XSDFacet.isFacet(ref.getLocalPart()) && simpleTypeDef != null) {
                    FacetCollection fc = simpleTypeDef.getFacetCollection();
                    if (fc == null) {
                        fc = new FacetCollection(simpleTypeDef, new ArrayList(5));
                        simpleTypeDef.setFacetCollection(fc);
                    }
                    fc.addFacet(((XSDFacet)ref).getFacet());
                    }               // ignore other elements
            }
        }
    }
}
