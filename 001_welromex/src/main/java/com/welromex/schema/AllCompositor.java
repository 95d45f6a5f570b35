package com.welromex.schema;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * An <b>xs:all</b> compositor in the schema
 */

public class AllCompositor extends Compositor {


    /**
     * Ask whether the compositor is emptiable (can match an empty sequence of elements)
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // With minOccurs 0 the whole group may be absent, so the particles need not be examined.
        if (getMinOccurs() == 0) {
            return true;
        }
        for (int i = 0; i < contentModel.size(); i++) {
            Particle cm = (Particle) contentModel.get(i);
            if (!cm.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    public boolean isPointless(Particle parentParticle) {
        // A group with at most one particle that occurs exactly once adds nothing beyond its
        // content.
        return contentModel.size() < 2 && getMinOccurs()==1 && getMaxOccurs()==1;
    }

    /**
     * Check the element/substitution group containment rule with set {x}
     *
     * @param actualDeclaredElements a HashMap to contain each of the actually declared elements. This is used
     * to enforce this element/substitution group rule in compositors "above" this one, since this rule states
     * that no element OR member of its substitution group should appear more than once.
     * @param compiler               the object for reporting errors
     * @return true if it satisfies the element/substitution group rule
     */
    protected boolean checkElements(IntHashMap actualDeclaredElements, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        // Any entry already present means this xs:all sits inside another compositor, which the
        // rule forbids.
        if (actualDeclaredElements.size() > 0) {
            // Nothing else can appear in the content model of another model group
            compiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;

        }

        // The cast assumes every particle of an xs:all is an element particle. A null entry ends
        // the check as a failure without reporting an error.
        for (ElementParticle p : (List<ElementParticle>) contentModel) {

            if (p == null) {
                return false;
            }
            int elementNameCode = p.getFingerprint();
            ElementDecl oldDecl = (ElementDecl)actualDeclaredElements.get(elementNameCode);
                // Entries are keyed by fingerprint, so a second particle with the same name is
                // caught here as a duplicate.
                if (oldDecl == null) {
                    actualDeclaredElements.put(elementNameCode, p.getDeclaration());
                } else {
                    compiler.error("Two elements with the same name " +
                                Err.wrap(p.getName(), Err.ELEMENT) +
                                " appear in the content model of <xs:all>", this);
                    return false;
                }
            }

        // Also check that no head of a substitution group appears in the content model along with any of its members.
        // The walk up the substitution group chain stops at the first head that is itself in the content model.
        Iterator iter = actualDeclaredElements.valueIterator();
        while (iter.hasNext()) {
            ElementDecl decl = (ElementDecl)iter.next();
            ElementDecl s = decl;
            ElementDecl sAsDeclared = null;
            // Climbs the substitution group chain until an ancestor head is found in the map or
            // the chain ends. A null owner or a fingerprint of -1 stops the walk.
            do {
                s = s.getSubstitutionGroupOwner();
                if (s == null) {
                    break;
                }
                int sFingerprint = s.getFingerprint();
                if (sFingerprint == -1) {
                    break;
                }
                sAsDeclared = (ElementDecl)actualDeclaredElements.get(sFingerprint);
            } while (sAsDeclared == null);
            // The error is raised only when the head found also lists this declaration among its
            // members.
            if (sAsDeclared != null &&
                    sAsDeclared.getSubstitutionGroupMembers().contains(decl)) {
                compiler.error("An element " +
                        Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                        " in the content model of <xs:all> is in the substitution group of another element " +
                        Err.wrap(sAsDeclared.getDisplayName(), Err.ELEMENT) +
                        " that is also in the content model", this);
                return false;
            }
        }

        return true;
    }

    /**
     * Output the content model as a serialized string.
     *
     * @param serializer The stream writer to which the content model should be written
     * @throws java.io.IOException
     *          if an IO error occurs
     */
    public void serialize(SchemaSerializer serializer) throws IOException {
        // The occurrence bounds, then the particles of the content model.
        serializer.emitInt(getMinOccurs());
        serializer.emitInt(getMaxOccurs());
        serializer.emitListOfLinks(contentModel);
    }

    public int getComponentTypeCode() {
        return SerializableSchemaComponent.ALL_COMPOSITOR;
    }


}
