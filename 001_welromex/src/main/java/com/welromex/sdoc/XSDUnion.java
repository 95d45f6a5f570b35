/*
 * Handles xs:union by adding member-type references to the enclosing SimpleTypeDefinition: named
 * members come from the memberTypes attribute in prepareAttributes and inline simpleType children
 * are added in postValidate. numberOfMemberTypes counts both kinds, so prepareAttributes must run
 * before validate for the at-least-one-member check to see the named ones.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
* Handler for xs:union elements in a schema document
*/

public class XSDUnion extends SchemaElement {

    private SimpleTypeDefinition typeDefinition;
    /**
     * Named members are counted in processMemberTypes and inline ones in validate.
     */
    private int numberOfMemberTypes = 0;

    // The element-specific attributes of xs:union are: id, memberTypes

    public void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "memberTypes"});
        processId();
        typeDefinition.setDerivationMethodName("union");

        String memberTypes = atts.getValue("", "memberTypes");
        processMemberTypes(memberTypes);
    }

    /**
     * An annotation may appear once, before any simpleType; other children are reported but the
     * loop continues.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child==null) break;
            String localName = child.getLocalPart();

            if ("annotation".equals(localName)) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if ("simpleType".equals(localName)) {
                foundSimpleType = true;
                numberOfMemberTypes++;
            } else {
                illegalElement(child);
            }
        }
        // For example memberTypes="xs:int xs:string" with no children gives a count of 2, while no
        // attribute and no children gives 0 and an error.
        if (numberOfMemberTypes==0) {
            error("A union type must have at least one member type");
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child==null) break;

            if ("simpleType".equals(child.getLocalPart())) {
                SimpleTypeDefinition simpleTypeDef = ((XSDSimpleType)child).getSimpleTypeDefinition();
                int fp = (((XSDSimpleType)child).getSimpleTypeDefinition()).getFingerprint();
                // The reference is tied to the child element and bound straight to the inline
                // definition through setTarget.
                TypeReference ref = new TypeReference(fp, compiler.getConfiguration(), (SchemaElement)child);
                ref.setTarget(simpleTypeDef);
                // Named members were added in prepareAttributes, so they come before inline
                // members in the member list.
                typeDefinition.addMemberType(ref);
            }
        }
    }


    /**
    * Process the memberTypes attribute, adding a reference to each named type
    * as a member type of the containing simple type definition.
    * @param attValue the value of the memberTypes attribute, may be null
    * @throws SchemaException
    */

    private void processMemberTypes(String attValue)
        throws SchemaException {
        // A null or empty attribute adds no members.
        if (attValue==null || attValue.length()==0) {
            return;
        }
        // StringTokenizer's default delimiters split the list on spaces, tabs, newlines, carriage
        // returns and form feeds.
        StringTokenizer st = new StringTokenizer(attValue);
        while (st.hasMoreTokens()) {
            String simpleTypeName = st.nextToken();
            int nameCode;
            try {
                nameCode = getFingerprint(simpleTypeName, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                // Stops at the first unresolvable name: earlier names stay added and counted, and
                // later ones are ignored.
                error(err.getMessage());
                return;
            }
            TypeReference ref = new TypeReference(nameCode, typeDefinition.getConfiguration(), this);
            typeDefinition.addMemberType(ref);
            numberOfMemberTypes++;
        }
    }

}
