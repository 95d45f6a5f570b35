/*
 * Records an xs:list element's item type on the simple type that contains it. prepareAttributes
 * marks that type's derivation as list and, when itemType is present, sets a TypeReference by
 * name. validate checks that the children are at most one annotation followed by at most one
 * simpleType, and that exactly one of itemType or an inline simpleType is used. postValidate then
 * points the item type at the inline simpleType's definition. All three methods share
 * typeDefinition, and the other two rely on prepareAttributes having set it first.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Helper class to hold information about an xs:list definition in the schema document
 */

public class XSDList extends SchemaElement {

    /**
     * The containing simple type. It is set at the start of prepareAttributes and written again by
     * postValidate.
     */
    private SimpleTypeDefinition typeDefinition;
    /**
     * Set in prepareAttributes and read by validate to reject an inline simpleType alongside
     * itemType.
     */
    private boolean foundItemType = false;

    public void prepareAttributes() throws SchemaException {

        // get the parent simpleType element
        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("list");

        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "itemType"});

        processId();

        int fp;
        String itemType = atts.getValue("", "itemType");
        if (itemType != null) {
            foundItemType = true;
            try {
                // If the QName cannot be resolved, the error is reported and no reference is set,
                // but foundItemType is already true, so validate still counts the attribute as
                // present.
                fp = getFingerprint(itemType, false);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            TypeReference reference = new TypeReference(fp, (SchemaAwareConfiguration)getConfiguration(), this);
            typeDefinition.setItemTypeReference(reference);
        }
    }


    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundType = false;
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo n = (NodeInfo)kids.next();
            if (n == null) {
                break;
            }
            String local = n.getLocalPart();
            if (local.equals("annotation")) {
                if (foundType) {
                    mustBeFirstElement("annotation");
                }
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else if ("simpleType".equals(local)) {
                if (foundItemType) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
                }
                if (foundType) {
                    duplicateElement("simpleType");
                }
                foundType = true;
            } else {
                illegalElement(n);
            }
        }

        // Example: <xs:list/> with no itemType and no children reaches this error, while <xs:list
        // itemType="xs:int"/> passes.
        if (!(foundItemType || foundType)) {
            error("A <list> element must either have an @itemType attribute or a <simpleType> child");
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // set the item type definition for the contained list
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo n = (NodeInfo)kids.next();
            if (n == null) {
                break;
            }
            if ("simpleType".equals(n.getLocalPart())) {
                // The cast relies on the simpleType child being an XSDSimpleType.
                SimpleTypeDefinition st = ((XSDSimpleType)n).getSimpleTypeDefinition();
                TypeReference p = new TypeReference(st.getFingerprint(), (SchemaAwareConfiguration) getConfiguration(), (XSDSimpleType)n);
                // setTarget attaches the inline definition to the reference directly, in addition
                // to its fingerprint.
                p.setTarget(st);
                typeDefinition.setItemTypeReference(p);
            }
        }

    }
}
