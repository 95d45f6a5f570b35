/*
 * Handles an xs:sequence, xs:choice or xs:all element of a schema document in three phases that
 * must run in order. prepareAttributes picks the Compositor subclass from the element's local
 * name, then checks and stores minOccurs and maxOccurs. validate checks which child elements may
 * appear and in what order. postValidate runs once the whole schema has been read; it takes the
 * components already built by the child schema elements and adds them to the compositor as
 * particles. The compositor field is the state the phases share, and parents read it through
 * getCompositor.
 */
package com.welromex.sdoc;

import com.welromex.schema.AllCompositor;
import com.welromex.schema.ChoiceCompositor;
import com.welromex.schema.Compositor;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.GroupReference;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SequenceCompositor;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

public class XSDCompositor extends SchemaElement {

    /**
     * Stays null until prepareAttributes recognises the element name; validate and postValidate
     * test and use it, so prepareAttributes has to run first.
     */
    private Compositor compositor = null;



    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[] {
                "id",
                "maxOccurs",
                "minOccurs"
        });

        // Only the local name decides the compositor kind, so the same attribute checks below
        // serve all three kinds.
        if ("sequence".equals(getLocalPart())) {
            compositor = new SequenceCompositor();
        } else if ("choice".equals(getLocalPart())) {
            compositor = new ChoiceCompositor();
        } else if ("all".equals(getLocalPart())) {
            compositor = new AllCompositor();
        } else {
            error("Invalid compositor element name: " + Err.wrap(getLocalPart(), Err.ELEMENT));
            // The compositor is still null for an unrecognised name, so returning here keeps the
            // steps below from using it.
            return;
        }
        compositor.setLocator(this);
        NodeInfo parent = getParent();

        // It is the parent's local name 'group' that makes maxOccurs or minOccurs on an all or
        // choice compositor reportable; the value is still parsed and stored after the report.
        String max = atts.getValue("", "maxOccurs");
        if (max != null) {
            if (compositor instanceof AllCompositor &&
                    parent.getLocalPart().equals("group")) {
                error("Cannot specify 'maxOccurs' on an 'all' compositor within a group");
            }
            if (compositor instanceof ChoiceCompositor &&
                    parent.getLocalPart().equals("group")) {
                error("Cannot specify 'maxOccurs' on a 'choice' compositor within a group");
            }
            int maxOccurs = processMaxOccurs(max);
            compositor.setMaxOccurs(maxOccurs);
        }

        String min = atts.getValue("", "minOccurs");
        if (min != null) {
            if (compositor instanceof AllCompositor &&
                    parent.getLocalPart().equals("group")) {
                error("Cannot specify 'minOccurs' on an 'all' compositor within a group");
            }
            if (compositor instanceof ChoiceCompositor &&
                    parent.getLocalPart().equals("group")) {
                error("Cannot specify 'minOccurs' on a 'choice' compositor within a group");
            }
            int minOccurs = processMinOccurs(min);
            compositor.setMinOccurs(minOccurs);
        }

        // A maxOccurs of -1 stands for unbounded and skips the comparison; otherwise minOccurs
        // above maxOccurs is reported, for example minOccurs=3 with maxOccurs=2.
        int max2 = compositor.getMaxOccurs();
        if (max2 != -1 && compositor.getMinOccurs() > max2) {
            error("maxOccurs must not be less than minOccurs");
        }


        // These checks read the values the compositor now holds, so they apply whether or not the
        // attributes were written; maxOccurs="unbounded" comes back as -1 and is shown as
        // 'unbounded' in the report.
        if (compositor instanceof AllCompositor) {
        // check that maxOccurs is 1 and minOccurs is 0 or 1
            int maxOccurs = compositor.getMaxOccurs();
            if (maxOccurs != 1) {
                invalidAttributeValue("maxOccurs", (maxOccurs == -1 ? "unbounded" : maxOccurs+""), "Must be 1");
                return;
            }
            int minOccurs = compositor.getMinOccurs();
            if (minOccurs > 1) {
                invalidAttributeValue("minOccurs", minOccurs+"", "Must be 0 or 1");
                return;
            }
        }

        processId();

    }

    public Compositor getCompositor() {
        return compositor;
    }

    /**
     * Uses one pass with flags: an annotation must come before any element, group or nested
     * sequence or choice, and may appear only once. Inside all, only element children pass. A
     * nested all matches no branch, so it is reported as illegal under any compositor.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean elementSeen = false, compositorSeen = false, groupSeen = false;
        boolean annotationSeen = false;
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String local = child.getLocalPart();

           if ("annotation".equals(local)) {
                if (elementSeen || compositorSeen || groupSeen) {
                    mustBeFirstElement("annotation");
                }
                if (annotationSeen) {
                    duplicateElement("annotation");
                }
                annotationSeen = true;

            } else if ("element".equals(local)) {
                elementSeen = true;

            } else if ("group".equals(local)) {
                if (compositor instanceof AllCompositor) {
                    illegalElement(child);
                }
                groupSeen = true;

            } else if ("sequence".equals(local) || "choice".equals(local)) {
                if (compositor instanceof AllCompositor) {
                    illegalElement(child);
                }
                compositorSeen = true;

            } else if ("any".equals(local)) {
                if (compositor instanceof AllCompositor) {
                    illegalElement(child);
                }

            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Validate this element after the entire schema has been read, adding the particles
     * of the child elements to the compositor.
     *
     * @param compiler The schema compiler processing this schema
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Children are read in document order, so particles are added in the order they are
        // written. Each cast expects the child schema element to be the class matching its local
        // name, with its component already built in its own prepareAttributes.
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String local = child.getLocalPart();
            // 'any' is handled before the annotation check and matches none of the branches after
            // it, so it is added exactly once.
            if ("any".equals(local)) {
                ElementWildcard wc = ((XSDAny)child).getWildcard();
                compositor.addParticle(wc);
            }
            if ("annotation".equals(local)){
                // ignore the annotation
                continue;
            }
            if ("element".equals(local)) {
                ElementParticle particle = ((XSDElement)child).getElementParticle();
                // Inside all, each element particle is rechecked: minOccurs above 1 is reported,
                // and so is maxOccurs above 1 or -1, so maxOccurs="unbounded" is caught here. The
                // particle is still added after a report.
                if (compositor instanceof AllCompositor) {
                    // check that minOccurs, maxOccurs are 0 or 1
                    if (particle.getMinOccurs() > 1) {
                        error("Within <xs:all>, an <xs:element> must have @minOccurs equal to 0 or 1");
                    }
                    if (particle.getMaxOccurs() > 1 || particle.getMaxOccurs() == -1) {
                        error("Within <xs:all>, an <xs:element> must have @maxOccurs equal to 0 or 1");
                    }
                }
                compositor.addParticle(particle);

            } else if (local.equals("group")) {
                GroupReference ref = ((XSDGroup)child).getGroupReference();
                compositor.addParticle(ref);

            } else if (isCompositorName(local)) {
                Compositor comp = ((XSDCompositor)child).getCompositor();
                compositor.addParticle(comp);
            }
        }
    }

    /**
     * Differs from isCompositorName only by also accepting 'group'.
     */
    protected static boolean isGroupName(String localName) {
        return "group".equals(localName) ||
                "sequence".equals(localName) ||
                "choice".equals(localName) ||
                "all".equals(localName);
    }

    protected static boolean isCompositorName(String localName) {
        return "sequence".equals(localName) ||
                "choice".equals(localName) ||
                "all".equals(localName);
    }


}
