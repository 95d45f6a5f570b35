package com.welromex.sdoc;

import com.welromex.schema.Compositor;
import com.welromex.schema.GroupReference;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element representation (not a Saxon node!) of an
 * <xs:group> element in the schema document.
 */

public class XSDGroup extends SchemaElement {

    private ModelGroupDefinition groupDeclaration = null;
    private GroupReference groupReference = null;
    private boolean foundMinOccurs = false;
    private boolean foundMaxOccurs = false;
    private boolean isRedefinition;

    public XSDGroup() {
    }

    /**
     * Process the attribute list for the element.
     *
     * @throws SchemaException on any error in the schema document
     */

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        // A group directly under xs:redefine is handled specially in postValidate.
        isRedefinition = (getParent() instanceof XSDRedefine);
        AttributeCollection atts = getAttributeList();
        // A top-level group is a definition that needs a name. Any other group is a reference that
        // needs ref and may carry occurrence bounds.
        if (isTopLevel()) {
            groupDeclaration = new ModelGroupDefinition(schema, this);
            allowAttributes(atts, new String[]{"id", "name"});
            requireAttribute(atts, "name");
        } else {
            groupReference = new GroupReference(schema, this);
            // The reference is added to the schema as a component, presumably so that it can be
            // resolved by fingerprint later.
            schema.addComponent(groupReference);
            allowAttributes(atts, new String[]{"id", "maxOccurs", "minOccurs", "ref"});
            requireAttribute(atts, "ref");
        }

        String value = atts.getValue("", "name");
        if (value != null && groupDeclaration != null) {
            groupDeclaration.setName(value);
            int fingerprint;
            try {
                fingerprint = getFingerprint(value, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                // If the name cannot be resolved, this fixed fingerprint is used so that the
                // definition still has one.
                fingerprint = StandardNames.XS_INVALID_NAME;
            }
            groupDeclaration.setFingerprint(fingerprint);
        }

        value = atts.getValue("", "maxOccurs");
        // Occurrence attributes are read only for references. On a definition, allowAttributes has
        // already rejected them, so the inner name check cannot trigger.
        if (value != null && groupReference != null) {
            // validate reads this flag, because a group whose content is xs:all may not carry
            // minOccurs or maxOccurs.
            foundMaxOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "maxOccurs");
            } else {
                int maxOccurs = processMaxOccurs(value);
                groupReference.setMaxOccurs(maxOccurs);
            }
        }


        value = atts.getValue("", "minOccurs");
        if (value != null && groupReference != null) {
            foundMinOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "minOccurs");
            } else {
                int minOccurs = processMinOccurs(value);
                groupReference.setMinOccurs(minOccurs);
            }
        }

        if (groupReference != null) {
            int max = groupReference.getMaxOccurs();
            // -1 means maxOccurs is unbounded
            if (max != -1 && groupReference.getMinOccurs() > max) {
                error("maxOccurs must not be less than minOccurs");
            }
        }

        value = atts.getValue("", "ref");
        if (value != null && groupReference != null) {
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                int fingerprint;
                try {
                    fingerprint = getFingerprint(value, USE_DEFAULT_NS);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    // Returning here leaves the reference without a fingerprint and skips
                    // processId.
                    return;
                }
                groupReference.setFingerprint(fingerprint);
            }
        }
        processId();
    }

    /**
     * Get the underlying ModelGroup object for this XSD construct; or null if the
     * object represents a ref="name" usage
     */

    public ModelGroupDefinition getGroupDeclaration() {
        return groupDeclaration;
    }

    /**
     * Get the group reference for this XSD construct; or null if the
     * object represents a top-level group definition
     */

    public GroupReference getGroupReference() {
        return groupReference;
    }

    /**
     * Validate that the content of the element conforms to its schema definition
     *
     * @throws net.sf.saxon.type.SchemaException if the document fails to conform to its schema
     * @param compiler The schema compiler
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        boolean foundAnnotation = false;
        NodeInfo previousParticle = null;

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String local = child.getLocalPart();

            if ("annotation".equals(local)) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (previousParticle != null) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (XSDCompositor.isCompositorName(local)) {
                if ("all".equals(local)) {
                    if (foundMinOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "minOccurs");
                    }
                    if (foundMaxOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "maxOccurs");
                    }
                }

                if (previousParticle != null) {
                    // Only one compositor is allowed among the children.
                    mutuallyExclusive(local, previousParticle.getDisplayName());
                }
                previousParticle = child;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Map all the schema elements in the schema document to schema components in the
     * configuration.
     *
     * @throws net.sf.saxon.type.SchemaException
     *          if invalid attributes or content are found
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (groupDeclaration == null) {
            // only a group definition has content to map
            return;
        }
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String local = child.getLocalPart();
            if (XSDCompositor.isCompositorName(local)) {
                Compositor particle = ((XSDCompositor)child).getCompositor();
                groupDeclaration.addParticle(particle);
            } else if ("group".equals(local)) {
                // This branch handles a nested child named group.
                ModelGroupDefinition particle = ((XSDGroup)child).getGroupDeclaration();
                groupDeclaration.addParticle(particle);
            }
        }

        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefiningSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
            // If either schema is missing, the redefined group is not registered.
            if (externalSchema == null || redefiningSchema == null) {
                return;
            }
            // The redefined group has the same name as the original, so it is looked up by the
            // same fingerprint in the schema being redefined.
            ModelGroupDefinition redefined = externalSchema.getGroup(groupDeclaration.getFingerprint());
            if (redefined == null) {
                throw new SchemaException("Group " + Err.wrap(groupDeclaration.getName()) +
                        " is not defined in the schema being redefined");
            }

            // A self reference inside the new definition is pointed at the original group.
            // Otherwise, the new definition records the original as the group it redefines.
            boolean selfReferenceFound = patchUpSelfReferences(groupDeclaration.iterateParticles(),
                    groupDeclaration.getFingerprint(),
                    redefined, false);
            if (!selfReferenceFound) {
                groupDeclaration.setRedefinedModelGroupDefinition(redefined);
            }
            // The new definition is registered in the redefining schema in every case.
            redefiningSchema.addGroup(groupDeclaration);
        }
    }

    /*
     * This routine checks for self references in the redefined schema. This is part of the mechanism for xs:redefine.
     * If a self reference is found, it is changed to refer to the redefined group in the external schema that is being redefined.
     * The self reference is checked to see if it has minOccurs and maxOccurs both equal to 1.
     * Returns true if a self reference was found.
     * @param particleIterator an iterator over the particles in a group or compositor
     * @param fingerprint, the fingerprint that corresponds to this group name
     * @param definition, a group definition from the externalSchema
     * @param selfReferenceFound, true if a self reference has already been found
     */

    private boolean patchUpSelfReferences(Iterator particleIterator, int fingerprint, ModelGroupDefinition definition, boolean selfReferenceFound)
            throws SchemaException {

        PreparedSchema redefiningSchema = ((XSDRedefine)getParent()).getRedefinedSchema();

        while (particleIterator.hasNext()) {
            Object particle = particleIterator.next();
            if (particle instanceof GroupReference) {
                if (((GroupReference)particle).getFingerprint() == fingerprint) {
                    // XSD allows at most one self reference in a redefined group. The flag is
                    // passed into recursive calls so that references nested in compositors are
                    // counted too.
                    if (selfReferenceFound) {
                        throw new SchemaException("Redefined group " + Err.wrap(groupDeclaration.getName()) +
                                " contains more than one reference to itself");
                    }
                    selfReferenceFound = true;
                    GroupReference ref = ((GroupReference)particle);
                    if (ref.getMinOccurs() != 1) {
                        throw new SchemaException("Redefined group " + Err.wrap(groupDeclaration.getName()) +
                                " must have minOccurs=1");
                    }
                    if (ref.getMaxOccurs() != 1) {
                        throw new SchemaException("Redefined group " + Err.wrap(groupDeclaration.getName()) +
                                " must have maxOccurs=1");
                    }

                    // Give the self reference and the original group a new, unique name so that
                    // the reference resolves to the group being redefined
                    String uri = getXSDSchema().getTargetNamespace();
                    NamePool pool = getNamePool();
                    String baseName = pool.getLocalName(ref.getFingerprint());
                    // The suffix comes from the identity hash of the reference, so each self
                    // reference gets its own synthetic name, for example "items_12345".
                    String newName = baseName + '_' + ref.hashCode();
                    // The mask keeps only the low 20 bits of the NamePool code, which form the
                    // fingerprint.
                    int newFingerprint = pool.allocate("", uri, newName) & NamePool.FP_MASK;

                    ref.setFingerprint(newFingerprint);
                    definition.setFingerprint(newFingerprint);
                    // The original group is registered under its new name, so the patched
                    // reference can resolve to it.
                    redefiningSchema.addGroup(definition);
                }
            } else if (particle instanceof Compositor) {
                // Walks into nested compositors, passing the flag along, so a duplicate found
                // deeper down is still detected.
                selfReferenceFound = patchUpSelfReferences(((Compositor)particle).iterateParticles(), fingerprint, definition, selfReferenceFound);
            }
        }

        return selfReferenceFound;
    }

}
