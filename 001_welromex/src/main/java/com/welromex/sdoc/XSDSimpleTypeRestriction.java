/*
 * Handles an xs:restriction inside a simple type, filling the enclosing SimpleTypeDefinition.
 * prepareAttributes turns a base attribute into the definition's base-type reference; validate
 * enforces the child order of annotation, then an optional inline simpleType, then facets;
 * postValidate copies the inline type's reference and each facet into the definition. foundBase
 * from prepareAttributes is read by validate, and typeDefinition from prepareAttributes is used by
 * postValidate, which skips every child when it is null.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.FacetCollection;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import java.util.ArrayList;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
* Handler for xs:restriction elements in a simple type definition in a schema document
*/

public class XSDSimpleTypeRestriction extends SchemaElement {

    /**
     * The definition this restriction writes into, fetched from the containing simple type.
     */
    private SimpleTypeDefinition typeDefinition = null;
        // typeDefinition is the simple type containing this restriction
    private boolean foundBase = false;

    // The element-specific attributes are: id, base

    public void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();
        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"base", "id"});
        processId();

        String baseType = atts.getValue("", "base");
        // Read by validate to forbid an inline simpleType alongside base.
        foundBase = (baseType!=null);
        if (foundBase) {
            int nameCode;
            try {
                // Unprefixed names use the default namespace; on failure the error is reported and
                // no base reference is set.
                nameCode = getFingerprint(baseType, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            TypeReference def = new TypeReference(nameCode, typeDefinition.getConfiguration(), this);
            this.typeDefinition.setBaseTypeReference( def );
        }

    }

    /**
     * Unlike the simpleType handler, this returns after the first ordering error, so later
     * children go unchecked.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundSimpleType = false;
        boolean foundAnnotation = false;

        String lastFacet = null;

        // xs:restriction must have either a simpleType child, or a base attribute

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child==null) break;
            String localName = child.getLocalPart();

            if (localName.equals("annotation")) {
                if (lastFacet!=null || foundSimpleType) {
                    mustBeFirstElement("annotation");
                    return;
                } else {
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                        return;
                    }
                    foundAnnotation = true;
                }
            } else if ("simpleType".equals(localName)) {
                if (foundBase) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "base");
                    return;
                } else if (foundSimpleType) {
                    duplicateElement("simpleType");
                    return;
                } else if (lastFacet!=null) {
                    // For example a length facet followed by a simpleType reports that simpleType
                    // must precede length.
                    mustPrecede("simpleType", lastFacet);
                    return;
                } else {
                    foundSimpleType = true;
                }
            } else if (XSDFacet.isFacet(localName)) {
                // Facets may repeat; only the name of the latest one is kept, for error messages.
                lastFacet = localName;
            } else {
                illegalElement(child);
            }
        }

        // A restriction must name its base one way or the other.
        if (!foundBase && !foundSimpleType) {
            error("A restriction element must either have a 'base' attribute or contain a 'simpleType' definition");
        }

    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child==null) break;
            String localName = child.getLocalPart();
            if (typeDefinition==null) continue;             // there was a previous error
            if (!"annotation".equals(localName)) {
                if (localName.equals("simpleType")) {
                    // The inline type got an allocated anonymous code, and was registered with the
                    // schema, when its own prepareAttributes ran, so the reference names it by
                    // that fingerprint.
                    SimpleTypeDefinition stt = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(stt.getFingerprint(), compiler.getConfiguration(), this);
                    typeDefinition.setBaseTypeReference(ref);
                } else if (XSDFacet.isFacet(localName)) {

                    Facet rstrct = ((XSDFacet)child).getFacet();
                    // Facet children that produced no facet are skipped.
                    if (rstrct != null) {
                        FacetCollection fcol = typeDefinition.getFacetCollection();
                        // The collection is created on the first non-null facet, so a restriction
                        // without facets leaves it as it was; facets are added in document order.
                        if (fcol == null) {
                            fcol = new FacetCollection(typeDefinition, new ArrayList(10));
                            typeDefinition.setFacetCollection(fcol);
                        }
                        fcol.addFacet(rstrct);
                    }
                }
            }
        }
    }

}
