/*
 * Checks that a schema element's children hold at most one annotation element, reporting a second
 * annotation or any other non-text child through the inherited error helpers.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * AnnotationParent - a specific SchemaElement that allows an optional annotation as its
 * only significant child element node
 */
public abstract class AnnotationParent
    extends SchemaElement {

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean annotationFound = false;
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            // Running out of children ends validation normally, so an element with no children
            // passes.
            if(child == null) {
                return;
            }
            if (("annotation").equals(child.getLocalPart())) {
                if (annotationFound) {
                    // The error listener may choose not to throw, so the loop can go on and report
                    // later children too.
                    duplicateElement("annotation");
                }
                annotationFound = true;
            } else {illegalElement(child);}
        }
    }
}
