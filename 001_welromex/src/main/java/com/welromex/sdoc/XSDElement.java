/*
 * Turns an xs:element in a schema document into schema components across three phases that share
 * the fields below. prepareAttributes builds an ElementDecl for a top-level or named element and
 * an ElementParticle for a local or ref element, then copies the attribute values onto them.
 * validate checks the order and mix of child elements and records the nearest enclosing complex
 * type. postValidate attaches inline simple or complex types and identity constraints to the
 * declaration. validate reads isReference and foundTypeReference, and postValidate reads element
 * and elementNameCode, so prepareAttributes must run first.
 */
package com.welromex.sdoc;

import net.sf.saxon.om.StandardNames;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaTypeImpl;
import com.welromex.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.StringValue;

public class XSDElement extends SchemaElement {

    private ElementDecl element = null;
        // the element declaration, if this is a declaration

    private ElementParticle elementParticle = null;
        // the element particle, if this is a particle

    private boolean foundTypeReference = false;

    /**
     * Set from the name attribute, then overwritten by a ref that resolves. postValidate passes it
     * to inline types as their containing declaration.
     */
    private int elementNameCode;

    private boolean isReference = false;
        // true if this is a reference to an element declared elsewhere

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        AttributeCollection atts = getAttributeList();

        // detect whether the element is a reference (ref= attribute present)

        isReference = (atts.getValue("", "ref") != null);

        // A top-level declaration must have a name and may carry abstract, final and
        // substitutionGroup; a local one instead allows ref, form, minOccurs and maxOccurs.
        if (isTopLevel()) {
            allowAttributes(atts, new String[]{
                    "abstract",
                    "block",
                    "default",
                    "final",
                    "fixed",
                    "id",
                    "name",
                    "nillable",
                    "substitutionGroup",
                    "type"
                });
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[]{
                    "block",
                    "default",
                    "fixed",
                    "form",
                    "id",
                    "maxOccurs",
                    "minOccurs",
                    "name",
                    "nillable",
                    "ref",
                    "type"
                });
        }

        // Resolves form in this order: the explicit attribute, then qualified for top level, then
        // the schema document's elementFormDefault, then unqualified. An invalid explicit value is
        // reported and left in form, where it counts as unqualified below.
        String form = atts.getValue("", "form");
        if (form != null) {
            if (!(form.equals("qualified") || form.equals("unqualified"))) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
            }
        } else if (isTopLevel()) {
            form = "qualified";   // always qualified for global elements
        } else {
            form = getXSDSchema().getElementFormDefault();
            if (form == null) {
                form = "unqualified";
            }
        }

        // process the element name and allocate a name code

        String name = atts.getValue("", "name");
        if (name != null) {

            // A named element gets a declaration in the schema document's target namespace, with
            // an in-scope namespace resolver built from this element.
            element = new ElementDecl(schema, getXSDSchema().getTargetNamespace(), isTopLevel(), this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));

            int fp;
            // A name that is not accepted falls back to StandardNames.XS_INVALID_NAME after the
            // message is reported, so the declaration and particle still receive a name code.
            try {
                if ("qualified".equals(form)) {
                    fp = getNameCode(name, REQUIRE_TARGET_NS);
                } else {
                    fp = getNameCode(name, REQUIRE_NULL_NS);
                }
            } catch (SchemaException e) {
                fp = StandardNames.XS_INVALID_NAME;
                error(e.getMessage());
            }

            elementNameCode = fp;
            element.setNameCode(fp);

            //  if this is a local element, also make an ElementParticle for it

            if (!isTopLevel()) {

                // A local named element is both a declaration and a particle. The particle carries
                // the same name code, points at the declaration through setReference and is
                // registered with the schema.
                elementParticle = new ElementParticle(schema, this);
                elementParticle.setNameCode(fp);

                elementParticle.setReference(element);
                schema.addComponent(elementParticle);
            }
        } else if (!isReference) {
            error("Either the @name or the @ref attribute must be supplied");
        }

        String ref = atts.getValue("", "ref");
        if (ref != null) {
            // fp stays -1 when ref cannot be resolved, and the particle is still built with it. A
            // ref particle records only the name code, not a declaration. If name was also given,
            // this particle replaces the one made above, and the first check below reports the
            // conflict.
            int fp = -1;
            try {
                fp = getNameCode(ref, USE_DEFAULT_NS);
                elementNameCode = fp;
            } catch (SchemaException e) {
                error(e.getMessage());
            }
            elementParticle = new ElementParticle(schema, this);
            elementParticle.setNameCode(fp);
            schema.addComponent(elementParticle);
            checkMutuallyExclusiveAttributes("ref", "name");
            checkMutuallyExclusiveAttributes("ref", "block");
           checkMutuallyExclusiveAttributes("ref", "default");
           checkMutuallyExclusiveAttributes("ref", "fixed");
           checkMutuallyExclusiveAttributes("ref", "form");
           checkMutuallyExclusiveAttributes("ref", "nillable");
           checkMutuallyExclusiveAttributes("ref", "type");
        }

        // Placeholder declaration for a top-level element without a name, named after its line
        // number, so the steps below and the later phases have a non-null declaration to work on.
        if (element == null && isTopLevel()) {
            element = new ElementDecl(schema, getXSDSchema().getTargetNamespace(), isTopLevel(), this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            element.setNameCode(getNamePool().allocate("", "", "unnamed-error-element-at-line-"+getLineNumber()));
        }

        // Only a local element with neither name nor ref reaches here. It gets a placeholder
        // declaration and particle that share one made-up name code; unlike the named case, this
        // particle is neither linked to the declaration nor added to the schema.
        if (elementParticle == null && !isTopLevel()) {
            element = new ElementDecl(schema, getXSDSchema().getTargetNamespace(), isTopLevel(), this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            int fp = getNamePool().allocate("", "", "unnamed-error-element-at-line-"+getLineNumber());
            element.setNameCode(fp);
            elementParticle = new ElementParticle(schema, this);
            elementParticle.setNameCode(fp);

        }

        processId();

        // element is null for a plain ref particle, so none of these declaration attributes are
        // read for it.
        if (element != null) {
            String abs = atts.getValue("", "abstract");
            if (abs != null) {
                abs = abs.trim();
                // Whitespace is trimmed first, so " true " is accepted; only true, false, 1 and 0
                // are valid.
                if (abs.equals("false") || abs.equals("0")) {
                    element.setAbstract(false);
                } else if (abs.equals("true") || abs.equals("1")) {
                    element.setAbstract(true);
                } else {
                    invalidAttributeValue("abstract", abs, "Must be true(1) or false(0)");
                }
            }

            String block = atts.getValue("", "block");
            // Without a block attribute the schema document's blockDefault applies; final follows
            // the same pattern below with finalDefault.
            if (block == null) {
                if (element != null) element.setBlock(getXSDSchema().getBlockDefault());
            } else {
                int b = parseFinalOrBlock("block", block, 19);
                element.setBlock(b);
            }

            String def = atts.getValue("", "default");
            if (def != null) {
                element.setDefaultValue(def);
            }

            String fin = atts.getValue("", "final");
            if (fin == null) {
                if (element != null) element.setFinalProhibitions(getXSDSchema().getFinalDefault());
            } else {
                int f = parseFinalOrBlock("final", fin, 3);
                element.setFinalProhibitions(f);
            }

            String fixed = atts.getValue("", "fixed");
            // default was already stored above, so when both are present the default stays on the
            // declaration, the conflict is reported and the fixed value is not stored.
            if (fixed != null) {
                def = atts.getValue("", "default");
                if (def != null) {
                    mutuallyExclusiveAttributes("default", "fixed");
                } else {
                    element.setFixedValue(StringValue.makeStringValue(fixed));
                }
            }

            String subGroup = atts.getValue("", "substitutionGroup");
            if (subGroup != null) {
                try {
                    // The substitution group head is stored as a name code resolved with the
                    // default namespace, not as a link to a declaration.
                    int fp = getNameCode(subGroup, USE_DEFAULT_NS);
                    element.setSubstitutionGroupHead(fp);
                } catch (SchemaException e) {
                    error(e.getMessage());
                }
            }

            String type = atts.getValue("", "type");
            if (type != null) {

                // Set before the name is resolved, so even a type attribute that fails to resolve
                // makes validate reject an inline simpleType or complexType.
                foundTypeReference = true;
                try {
                    int fp = getFingerprint(type, USE_DEFAULT_NS);
                    // Only the type's fingerprint is recorded here; for inline types, postValidate
                    // builds the reference and sets its target directly.
                    TypeReference typeReference = new TypeReference(fp, element.getConfiguration(), this);
                    element.setTypeReference(typeReference);
                } catch (SchemaException e) {
                    error(e.getMessage());
                }
            }

            String nillable = atts.getValue("", "nillable");
            if (nillable != null) {
                nillable = nillable.trim();
                // 'false' and '0' leave the declaration's nillable setting as it is.
                if (nillable.equals("true") || nillable.equals("1")) {
                    element.setNillable(true);
                } else if (nillable.equals("false") || nillable.equals("0")) {
                    // ok
                } else {
                    invalidAttributeValue("nillable", nillable, "Must be true(1) or false(0)");
                }
            }

        }

        // Applies to both local and ref particles. minOccurs defaults to 1 in this method, but it
        // is written to the particle only when the attribute is given.
        if (elementParticle != null) {
            String min = atts.getValue("", "minOccurs");
            int minOccurs = 1;
            if (min != null) {
                minOccurs = processMinOccurs(min);
                elementParticle.setMinOccurs(minOccurs);
            }

            String max = atts.getValue("", "maxOccurs");
            if (max != null) {

                int maxOccurs = processMaxOccurs(max);
                // -1 (unbounded) and 0 skip this test; for example, minOccurs=2 with maxOccurs=1
                // is reported.
                if (maxOccurs > 0 && maxOccurs < minOccurs) {
                    error("maxOccurs is less than minOccurs");
                }
                elementParticle.setMaxOccurs(maxOccurs);
            } else {
                // default value of maxOccurs depends on value of minOccurs:
                if (minOccurs > 0) {
                    // For example, minOccurs=3 with no maxOccurs gives maxOccurs 3, and
                    // minOccurs=0 gives 1.
                    elementParticle.setMaxOccurs(minOccurs);
                } else {
                    elementParticle.setMaxOccurs(1);
                }
                int max2 = elementParticle.getMaxOccurs();
                if (max2 != -1 && elementParticle.getMinOccurs() > max2) {
                    error("maxOccurs must not be less than minOccurs");
                }
            }
        }
    }

    public ElementDecl getElementDeclaration() {
        return element;
    }

    public ElementParticle getElementParticle() {
        return elementParticle;
    }

    /**
     * Besides the order of children, this also reports inline types or identity constraints on a
     * ref element, and an inline type next to a type attribute.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {

        // annotation?, (<xs:simpleType> | <xs:complexType>)?, identityConstraint*

        boolean xsdSimpleTypeSeen = false,
                xsdComplexTypeSeen = false;
        String identityConstraint = null;
        boolean xsdAnnotationSeen = false;

        // record the nearest enclosing complex type of the element declaration
        if (element != null) {
            // Walks ancestors outward, so the first XSDComplexType met is the nearest; if none is
            // found, nothing is set.
            AxisIterator ancestors = iterateAxis(Axis.ANCESTOR);
            while (true) {
                NodeInfo anc = (NodeInfo)ancestors.next();
                if (anc == null) break;
                if (anc instanceof XSDComplexType) {
                    element.setContainingComplexType(((XSDComplexType)anc).getComplexType());
                    break;
                }
            }
        }

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String local = child.getLocalPart();
            // Children are told apart by fingerprint; the local name only feeds error messages and
            // identityConstraint.
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:   // xs:annotation
                    // An annotation after a type or an identity constraint is out of place, and a
                    // second annotation is a duplicate.
                    if (xsdSimpleTypeSeen || identityConstraint != null || xsdComplexTypeSeen) {
                        mustBeFirstElement("annotation");
                    }
                    if (xsdAnnotationSeen) {
                        duplicateElement("annotation");
                    }
                    xsdAnnotationSeen = true;
                    break;

                case StandardNames.XS_SIMPLE_TYPE:   // xs:simpleType
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                    }
                    if (xsdSimpleTypeSeen) {
                        duplicateElement("simpleType");
                    }
                    if (xsdComplexTypeSeen) {
                        mutuallyExclusive("simpleType", "complexType");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    // identityConstraint holds the local name of the last constraint seen, so a
                    // type after one is reported; for example, key followed by simpleType gives
                    // mustPrecede("simpleType", "key").
                    if (identityConstraint != null) {
                        mustPrecede("simpleType", identityConstraint);
                    }
                    xsdSimpleTypeSeen = true;
                    break;

                case StandardNames.XS_COMPLEX_TYPE:   // xs:complexType
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "ref");
                    }
                    if (xsdComplexTypeSeen) {
                        duplicateElement("complexType");
                    }
                    if (xsdSimpleTypeSeen) {
                        mutuallyExclusive("simpleType", "complexType");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    if (identityConstraint != null) {
                        mustPrecede("complexType", identityConstraint);
                    }
                    xsdComplexTypeSeen = true;
                    break;

                case StandardNames.XS_KEY:   // identity constraints
                case StandardNames.XS_KEYREF:
                case StandardNames.XS_UNIQUE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(local, "ref");
                    }
                    identityConstraint = local;
                    break;


                // Any other child, such as an xs:sequence placed directly under the element, is
                // illegal.
                default:
                    illegalElement(child);

            }
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // A ref element has no inline content of its own to attach, and element is null for it
        // unless name was also given.
        if (isReference) {
            return;
        }

        AxisIterator kids = iterateAxis(Axis.CHILD);

        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                // The inline complex type becomes the declaration's type through a reference whose
                // target is set at once, and the type is told which element name contains it. This
                // replaces any reference from a type attribute, a combination validate has already
                // reported.
                case StandardNames.XS_COMPLEX_TYPE:   // xs:complexType
                    SchemaTypeImpl type = ((XSDComplexType)child).getComplexType();
                    TypeReference typeRef = new TypeReference(type.getFingerprint(), element.getConfiguration(), (XSDComplexType)child);
                    typeRef.setTarget(type);
                    element.setTypeReference(typeRef);
                    type.setContainingDeclaration(elementNameCode, true);
                    break;

                case StandardNames.XS_KEY:   // identity constraints
                case StandardNames.XS_KEYREF:
                case StandardNames.XS_UNIQUE:
                    IdentityConstraint ic = ((XSDIdentityConstraint)child).getIdentityConstraint();
                    element.addIdentityConstraint(ic);
                    break;

                // An inline simple type is wired up the same way as an inline complex type.
                case StandardNames.XS_SIMPLE_TYPE:   // xs:simpleType
                    SchemaTypeImpl sType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference typeRef2 = new TypeReference(sType.getFingerprint(), element.getConfiguration(), (XSDSimpleType)child);
                    typeRef2.setTarget(sType);
                    element.setTypeReference(typeRef2);
                    sType.setContainingDeclaration(elementNameCode, true);
                    break;
            }
        }
    }


}
