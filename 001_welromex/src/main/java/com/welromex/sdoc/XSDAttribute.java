/*
 * Turns an attribute declaration or reference in a schema document into schema components, in
 * three passes that the caller runs in order: prepareAttributes, validate, then postValidate.
 * prepareAttributes builds an AttributeDecl when a name is given and an AttributeUse for local
 * declarations and references. It then routes the default, fixed, type and use values onto them.
 * validate checks the children and links the declaration to its nearest enclosing complex type,
 * and postValidate attaches a local simple type. The flags set in prepareAttributes are read by
 * validate, which is why the order matters.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Element representing an xsd:attribute element in the schema document
 */
public class XSDAttribute extends SchemaElement {

    private AttributeDecl attributeDecl = null;         // set when the @name attribute is present
    private AttributeUse attributeUse = null;           // set for local attribute declarations and references
    private boolean foundAnnotation = false;            // true if <xs:annotation> found
    private boolean foundSimpleType = false;            // true if local <xs:simpleType> found
    private boolean typeSpecified = false;              // true if the @type attribute is present
    private boolean isReference = false;                 // true if the @ref attribute is present

    /**
     * Constructor
     */

    public XSDAttribute() {}

	/**
	 * Examine the attributes on the element
	 * @throws net.sf.saxon.type.SchemaException
	 *          if invalid
	 */

    public void prepareAttributes() throws SchemaException {
		
		PreparedSchema schema = getSchema();
        AttributeCollection atts = getAttributeList();

        // Top-level declarations must carry a name and cannot use form, ref or use; local ones may
        // carry either name or ref.
        if (isTopLevel()) {
            allowAttributes(atts, new String[] {"default", "fixed", "id", "name", "type"});
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[] {"default", "fixed", "form", "id", "name", "ref", "type", "use"});
        }

        isReference = atts.getValue("", "ref") != null;

        String formValue = atts.getValue("", "form");

        if (formValue != null) {
            if (isReference) {
                mutuallyExclusiveAttributes("form", "ref");
            }
	        if (!(formValue.equals("qualified") || formValue.equals("unqualified"))) {
                invalidAttributeValue("form", formValue, "Must be 'qualified' or 'unqualified'");
                // After reporting, processing continues as if the form were qualified.
                formValue = "qualified";
            }
        } else {
            // Without a form attribute, top-level names are qualified and local names follow the
            // schema's attributeFormDefault, falling back to unqualified when that is absent.
            if (isTopLevel()) {
                formValue = "qualified";
            } else {
                formValue = getXSDSchema().getAttributeFormDefault();
                if (formValue == null) formValue = "unqualified";
            }
        }

		String name = atts.getValue("", "name");
		if (name != null) {
		    attributeDecl = new AttributeDecl(schema, isTopLevel());
            attributeDecl.setLocator(this);
            int nc = -1;
			if (name.equals("xmlns")) {
                error ("The attribute name 'xmlns' is reserved");
            }
            if (atts.getValue("", "ref") != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                try {
                    if (formValue.equals("qualified")) {
                        if (getXSDSchema().getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema-instance")) {
                            error ("Attributes cannot be declared in the 'xsi:' namespace");
                        }
                        // Qualified names go into the target namespace and unqualified ones into
                        // no namespace; a failing lookup is reported, and the invalid-name code is
                        // used so that later steps still have a name.
                        nc = getNameCode(name, REQUIRE_TARGET_NS);
                    } else {
                        nc = getNameCode(name, REQUIRE_NULL_NS);
                    }
                } catch (SchemaException err) {
                    error(err.getMessage());
    	            nc = StandardNames.XS_INVALID_NAME;
                }
                attributeDecl.setNameCode(nc);
            }
            // A local named declaration is wrapped in a use that shares its name code and points
            // at it.
            if (!isTopLevel()) {
                attributeUse = new AttributeUse(schema);
                attributeUse.setNameCode(attributeDecl.getNameCode());
                attributeUse.setTarget(attributeDecl);
                attributeUse.setLocator(this);
            }
        }

		String ref = atts.getValue("", "ref");
        if (ref != null) {
            // For a reference the use carries the referenced name; if a name is also present, this
            // replaces the use built above. A name that fails to resolve leaves the code at -1.
            attributeUse = new AttributeUse(schema);
            attributeUse.setLocator(this);
            int refNameCode = -1;
            try {
                refNameCode = getNameCode(ref, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
            attributeUse.setNameCode(refNameCode);
        }

        String deflt = atts.getValue("", "default");
        if (deflt != null) {
            // A default goes on the use when one exists, so local declarations keep it on the use
            // and only top-level ones store it on the declaration.
            if (attributeUse != null) {
                attributeUse.setDefaultValue(deflt);
            } else if (attributeDecl != null) {
                attributeDecl.setDefaultValue(deflt);
            }
        }

        processId();

        String fixed = atts.getValue("", "fixed");
        if (fixed != null) {
            if (atts.getValue("", "default") != null) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            // Unlike default, fixed prefers the declaration, and it is stored as an untyped atomic
            // value.
            if (attributeDecl != null) {
                attributeDecl.setFixedValue(new UntypedAtomicValue(fixed));
            } else if (attributeUse != null) {
                attributeUse.setFixedValue(new UntypedAtomicValue(fixed));
            }
        }

        String type = atts.getValue("", "type");
        int typeCode = -1;
        if (type == null) {
            if (attributeDecl != null) {
                // With no type attribute, a named declaration gets a fixed type fingerprint; a
                // local simpleType child, if any, is attached in postValidate.
                attributeDecl.setTypeFingerprint(573);
            }
        } else {
            typeSpecified = true;
            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                // Returning here, or after a failed type lookup below, skips the use handling and
                // the namespace-resolver setup.
                return;
            }
            try {
                typeCode = getFingerprint(type, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            if (attributeDecl != null) {
                attributeDecl.setTypeFingerprint(typeCode);
            }
        }

        String use = atts.getValue("", "use");
        if (use != null) {
            // A default forces use to be optional; e.g. default="x" with use="required" is
            // reported and then treated as optional.
            boolean mustBeOptional = atts.getValue("", "default") != null;
            if (mustBeOptional && !use.equals("optional")) {
                error("When @default is present, the @use attribute must have the value \"optional\"");
                use = "optional";
            }
            short useCode;
            // Each keyword maps to a short code for the use; an unrecognised value is reported and
            // given the optional code.
            if (use.equals("required")) {
                useCode = 5;
            } else if (use.equals("optional")) {
                useCode = 3;
            } else if (use.equals("prohibited")) {
                useCode = 4;
            } else {
                invalidAttributeValue("use", use, "Must be required|optional|prohibited");
                useCode = 3;
            }
            // A top-level declaration has no use, so the computed code is dropped there.
            if (attributeUse != null) {
                attributeUse.setUse(useCode);
            }
        }

        // Default and fixed values may need prefixes resolved later, so the element's in-scope
        // namespaces are captured unless the declared type is a built-in simple type that is not
        // namespace-sensitive.
        if (atts.getValue("", "fixed") != null || atts.getValue("", "default") != null) {
            boolean requireNamespaceResolver = true;
            // Only fingerprints below 1024 are looked up among built-in types; when no type is
            // given, the resolver stays required.
            if (typeSpecified && typeCode < 1024) {
                SchemaType type0 = BuiltInType.getSchemaType(typeCode);
                if (type0 instanceof SimpleType && !((SimpleType)type0).isNamespaceSensitive()) {
                    requireNamespaceResolver = false;
                }
            }
            if (requireNamespaceResolver) {
                if (attributeDecl != null) {
                    attributeDecl.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
                if (attributeUse != null) {
                    attributeUse.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
            }
        }
    }

    /**
     * Get the corresponding attribute declaration
     * @return the attribute declaration, if the element has a name attribute
     */

    public AttributeDecl getAttributeDeclaration() {
		return attributeDecl;
	}

    /**
     * Get the corresponding attribute use
     * @return the attribute use for local attributes and attribute references
     */

    public AttributeUse getAttributeUse() {
		return attributeUse;
	}

	/**
	 * Check composition of the element
	 */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (attributeDecl != null) {
            // The nearest ancestor that is a complex-type element is recorded as the containing
            // type; when there is no such ancestor, nothing is recorded.
            AxisIterator iter = iterateAxis(Axis.ANCESTOR);
            while (true) {
	            NodeInfo node = (NodeInfo)iter.next();
            	if (node == null) break;
                if (node instanceof XSDComplexType) {
            	    attributeDecl.setContainingComplexType(
            	    	    ((XSDComplexType)node).getComplexType());
                    break;
            	}
            }
        }

        AxisIterator iterator = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo node = (NodeInfo)iterator.next();
            if (node == null) break;
            String loc = node.getLocalPart();
            // Order rules: at most one annotation, which must precede the simpleType; at most one
            // simpleType, which is not allowed alongside type or ref; any other child is illegal.
            if ("annotation".equals(loc)) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
			    foundAnnotation = true;
			} else if ("simpleType".equals(loc)) {
                if (typeSpecified) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                }
                if (isReference) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }
                foundSimpleType = true;
            } else {
                illegalElement(node);
            }
		}
    }

    /**
     * Post-validate the element
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iterator = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo node = (NodeInfo)iterator.next();
            if (node == null) break;
            String loc = node.getLocalPart();
            if ("simpleType".equals(loc)) {
                // Only a named declaration takes the local simple type, which is told the
                // declaration's fingerprint as its container.
                if (attributeDecl != null) {
                    SimpleTypeDefinition ast = ((XSDSimpleType)node).getSimpleTypeDefinition();
					attributeDecl.setSimpleType(ast);
					ast.setContainingDeclaration(attributeDecl.getFingerprint(), false);
                }
            }
        } 
    }

}
