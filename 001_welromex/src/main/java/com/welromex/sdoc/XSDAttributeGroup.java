/*
 * Builds the components for an attribute group in a schema document: a top-level element becomes
 * an AttributeGroupDecl, and any other becomes an AttributeGroupReference. After
 * prepareAttributes, validate checks the order and kind of children. postValidate then copies the
 * children's attribute uses, nested references and wildcard into the declaration. When the parent
 * is a redefine element, postValidate also handles redefinition. A self-reference inside the new
 * group is redirected to the original group under a fresh name; otherwise the original group is
 * linked as the one being redefined. In both cases the new declaration is added to the redefined
 * schema.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Element representing an xsd:attributeGroup element in the schema document
 */
public class XSDAttributeGroup extends SchemaElement {

    /**
     * Set to the original group found in the external schema when the redefinition contains no
     * self-reference; stays null otherwise.
     */
    AttributeGroupDecl redefinedAttributeGroup = null;
    private AttributeGroupDecl attributeGroupDecl = null;    // set for top-level attribute definitions
    private AttributeGroupReference attributeGroupReference = null;     // set for local attribute definitions
                                        // (in fact they are always references)
    private boolean isRef = false;
    private boolean isRedefinition;

    /**
     * Constructor
     */

    public XSDAttributeGroup() {}

	/**
	 * Examine the attributes on the element
	 * @throws net.sf.saxon.type.SchemaException
	 *          if invalid
	 */

    public void prepareAttributes() throws SchemaException {

        // Redefinition is decided by the parent element alone, and it drives the extra work in
        // postValidate.
        isRedefinition = (getParent() instanceof XSDRedefine);
		PreparedSchema schema = getSchema();
        AttributeCollection atts = getAttributeList();

        if (isTopLevel()) {
            allowAttributes(atts, new String[] {"id", "name"});
            requireAttribute(atts, "name");

            String name = atts.getValue("", "name");
			// A missing or unresolvable name leaves no declaration and skips processId; the error
			// has already been reported.
			if (name == null) return;
            int nc = -1;
			try {
                nc = getNameCode(name, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
	            error(err.getMessage());
			    return;
            }
            attributeGroupDecl = new AttributeGroupDecl(schema.getConfiguration());
            attributeGroupDecl.setLocator(this);
            attributeGroupDecl.setNameCode(nc);
		} else {
            allowAttributes(atts, new String[] {"id", "ref"});
            requireAttribute(atts, "ref");

            String ref = atts.getValue("", "ref");
			if (ref == null) return;
            int ncx = -1;
			try {
                // A reference is stored by fingerprint only, resolved in the USE_DEFAULT_NS mode.
                ncx = getFingerprint(ref, USE_DEFAULT_NS);
            } catch (SchemaException err) {
	            error(err.getMessage());
			    return;
            }
			// isRef is set only once the reference resolves, so a failed ref leaves it false.
			isRef = true;
            attributeGroupReference = new AttributeGroupReference(schema, ncx);
            attributeGroupReference.setLocator(this);
		}
        processId();
    }

    public boolean isReference() {
        return isRef;
    }

    /**
     * Get the corresponding attribute group declaration
     * @return the attribute group declaration for top-level attribute group definitions. This returns
     * null for local attribute group definitions and attribute group references.
     * @throws SchemaException (never)
     */

    public AttributeGroupDecl getAttributeGroupDecl() throws SchemaException {
		return attributeGroupDecl;
	}

    /**
     * Get the corresponding attribute group reference
     * @return the attribute group reference. This returns null for top-level attribute group
     *  definitions, but never for attribute group references.
     * @throws SchemaException (never)
     */

    public AttributeGroupReference getAttributeGroupReference() throws SchemaException {
		return attributeGroupReference;
	}

    /**
     * Validate this element
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean foundAnnotation = false;
        boolean foundAttribute = false;
        boolean foundAttributeGroup = false;
        boolean foundAnyAttribute = false;

        // Order rules: one optional annotation first, then attributes and attribute-group
        // references in any mix, then at most one anyAttribute last; a reference may contain only
        // an annotation.
        AxisIterator iterator = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo node = (NodeInfo)iterator.next();
            if (node == null) break;
            String loc = node.getLocalPart();
            if ("anyAttribute".equals(loc)) {
                if (isRef) {
                    error("attributeGroup references must not have children");
                }
                if (foundAnyAttribute) {
                    duplicateElement("anyAttribute");
                }
                foundAnyAttribute = true;
            } else if ("attribute".equals(loc)) {
                foundAttribute = true;
                if (isRef)
                    error("attributeGroup references must not have children");
                if (foundAnyAttribute)
                    mustBeLastElement("anyAttribute");
            } else if ("attributeGroup".equals(loc)) {
                foundAttributeGroup = true;
                if (isRef)
                    error("AttributeGroup references must not have children");
                if (foundAnyAttribute)
                    mustBeLastElement("anyAttribute");
            } else if (loc.equals("annotation")) {
                if (foundAnnotation)
                    duplicateElement("annotation");
                foundAnnotation = true;
                if (foundAttribute || foundAttributeGroup || foundAnyAttribute)
                    mustBeFirstElement("annotation");
            } else {
                illegalElement(node);
            }
        }
    }

    /**
     * Post-validation (fix up any references)
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator iterator = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo node = (NodeInfo)iterator.next();
            if (node == null) break;
            String loc = node.getLocalPart();
            if ("anyAttribute".equals(loc)) {
                AttributeWildcard any = ((XSDAnyAttribute)node).getWildcard();
                // Children only feed a declaration; a reference ignores them here, since they were
                // already reported in validate.
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.setAnyAttribute(any);
                }
            } else if ("attribute".equals(loc)) {
                AttributeUse au = ((XSDAttribute)node).getAttributeUse();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addAttribute(au);
                }
            } else if ("attributeGroup".equals(loc)) {
                AttributeGroupReference ar = ((XSDAttributeGroup)node).getAttributeGroupReference();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addReference(ar);

                }
            } else if ("annotation".equals(loc)) {
                // no action
            }
        }

        // The original group is looked up in ext and the new declaration is added to inc; if
        // either schema is unavailable, the step is abandoned without a message.
        if (isRedefinition) {
            PreparedSchema ext = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema inc = ((XSDRedefine)getParent()).getRedefinedSchema();
			if (ext == null || inc == null) {
				return;		// error recovery
			}
            // A namespace already sealed by the configuration cannot receive redefined components.
            if (getSchema().getConfiguration().isSealedNamespace(inc.getTargetNamespace())) {
                error("It is not possible to redefine schema components in " +
                        "namespace " + inc.getTargetNamespace() + " because components in " +
                        "this namespace have already been used "+
                        " for validating instance documents, or for compiling queries or stylesheets");
                return;
            }
            if (isRef) {
                throw new SchemaException("An attribute group redefinition must not be a reference");
            } else {
                // Self-references are rewritten first; a non-null result means the original was
                // already renamed and registered, so no separate link is needed.
                Iterator refs = attributeGroupDecl.getLocalAttributeGroupReferences();
                AttributeGroupDecl got = patchUpSelfReferences(refs, attributeGroupDecl.getFingerprint(), null);
                if (got == null) {
                    AttributeGroupDecl originalAg = ext.getAttributeGroup(attributeGroupDecl.getFingerprint());
                    if (originalAg == null) {
                        error("Attribute group " + Err.wrap(attributeGroupDecl.getDisplayName()) +
                            " is not defined in the schema being redefined");
                        return;
                    }
                    redefinedAttributeGroup = originalAg;
                    attributeGroupDecl.setRedefinedAttributeGroupDecl(originalAg);
                }
               // In both branches the new declaration is added to the redefined schema.
               inc.addAttributeGroup(attributeGroupDecl);
            }
        }
	}

    public AttributeGroupDecl getRedefinedAttributeGroup() {
        return redefinedAttributeGroup;
    }

    /**
     * Scans references for one to the group being redefined. On a match, the original group is
     * renamed and registered, the reference is redirected to it, and the original's own references
     * are scanned recursively. Returns the renamed original, or the passed-in original, or null
     * when no match occurs anywhere.
     */
    private AttributeGroupDecl patchUpSelfReferences(Iterator refs, int outerAg, AttributeGroupDecl original)
        throws SchemaException {

        PreparedSchema schema = getSchema();
        PreparedSchema inc = ((XSDRedefine)getParent()).getRedefinedSchema();
        PreparedSchema ext = ((XSDRedefine)getParent()).getExternalSchema();
        AttributeGroupDecl foundIt = original;
        while (refs.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)refs.next();
            if (ref.getFingerprint() == outerAg) {
                // foundIt is non-null on a second match, whether in the same list or in the
                // original group reached by recursion, so any second self-reference fails.
                if (foundIt != null) {
                    throw new SchemaException("Redefined attribute group " +
                        Err.wrap(inc.getNamePool().getDisplayName(outerAg)) +
                        " contains more than one reference to itself");
                }

                // transform the self-reference in the redefined attribute group into a reference
                // to the original attribute group, which is given a new name
                String targetNsX = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String lo = pool.getLocalName(ref.getFingerprint());
                // The new name is the local name, an underscore and the reference's hash code, in
                // the target namespace with no prefix; e.g. local name grp and hash 42 give
                // grp_42.
                int newCodeX = pool.allocate("", targetNsX, lo + '_' + ref.hashCode());
                AttributeGroupDecl ag = ext.getAttributeGroup(outerAg);
                if (ag == null) {
                    throw new SchemaException("Attribute group " +
                            Err.wrap(schema.getNamePool().getDisplayName(outerAg)) +
                            " is not defined in the schema being redefined");
                }
                // The reference keeps only the fingerprint bits of the new code, while the
                // original group takes the full name code.
                ref.setFingerprint(newCodeX & NamePool.FP_MASK);
                ag.setNameCode(newCodeX);
                // Registering the renamed original lets the redirected reference resolve in the
                // redefined schema.
                inc.addAttributeGroup(ag);

                // Recursing with ag as the found group makes a self-reference inside the original
                // also count as a second match.
                foundIt = patchUpSelfReferences(ag.getLocalAttributeGroupReferences(), outerAg, ag);
            }
        }
        return foundIt;
    }

}
