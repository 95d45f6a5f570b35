/*
 * Builds a UserComplexType from a complexType element in three phases that must run in order.
 * prepareAttributes creates the type and sets its name code, mixed, abstract, block and final
 * settings. validate checks how the child elements may be combined and ordered. postValidate
 * settles the base type and then copies each child's compiled component onto the type. Unnamed
 * types get an allocated anonymous code and are registered with the schema; named ones get a name
 * code from the name pool. When the element is a direct child of a redefine, postValidate renames
 * the existing type in the redefined schema and makes the new type derive from it.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.Compositor;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.GroupReference;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaTypeImpl;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Err;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

/**
* Schema element <b>complexType</b> in the source document
*/

public class XSDComplexType extends SchemaElement {

    /**
     * Created fresh in prepareAttributes and filled in by every later phase; getComplexType
     * returns null before that call.
     */
    private UserComplexType complexType = null;
    /**
     * True when the parent element is a redefine. This changes the duplicate check, the required
     * children and how the base type is resolved.
     */
    private boolean isRedefinition;

    public XSDComplexType() { }

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        complexType = new UserComplexType(schema, this);
        // Fixed once here from the parent's class, and read again by validate and postValidate.
        isRedefinition = (getParent() instanceof XSDRedefine);
        AttributeCollection atts = getAttributeList();
        // A top-level definition may carry naming and derivation-control attributes and must have
        // a name. A local (anonymous) definition may carry only id and mixed.
        if (isTopLevel()) {
            allowAttributes(atts, new String[] {
                "abstract", "block", "final", "id", "mixed", "name"
            });
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[] {
                "id", "mixed"
            });
        }

        // A debug attribute in the Saxon namespace is trimmed and accepts true or 1; any other
        // value is silently ignored.
        String debugAtt = atts.getValue("http://saxon.sf.net/", "debug");
        if (debugAtt != null) {
            debugAtt = debugAtt.trim();
            if ("true".equals(debugAtt) || "1".equals(debugAtt)) {
                complexType.setSaxonDebug(true);
            }
        }

        processId();

        // The local name is stored even when it is null, which is the anonymous case.
        String name = atts.getValue("", "name");
        complexType.setLocalName(name);
        if (name!=null) {
            int nameCode;
            try {
                nameCode = getNameCode(name, true);
            } catch (SchemaException err) {
                // getting name details failed, probably because it is invalid; use a fallback name code
                nameCode = StandardNames.XS_INVALID_NAME;
                // The replacement name is used only in the duplicate-type message below. The
                // object's hash code keeps it distinct from other invalid definitions.
                name = "invalid-complex-type-definition-" + hashCode();
                error(err.getMessage());
            }
            complexType.setNameCode(nameCode);

            // Masking the name code with FP_MASK leaves the fingerprint, which is the key for
            // schema type lookup.
            int fp = nameCode & NamePool.FP_MASK;
            // The duplicate check is skipped inside a redefine, where the same name is expected to
            // exist already. Fingerprints of 1023 or less are also exempt.
            if (!isRedefinition && schema.getSchemaType(fp)!=null && fp > 1023) {
                duplicate("type", name);
            }

        } else {
            // Anonymous types receive an allocated code instead of a pooled name and are listed
            // separately on the schema.
            int fp = allocateAnonymousTypeCode();
            complexType.setNameCode(fp);
            schema.addAnonymousType(complexType);
        }

        // Accepts true, 1, false or 0 without trimming, so " true" is reported as an invalid
        // value.
        String mixed = atts.getValue("", "mixed");
		if (mixed!=null) {
		    if (mixed.equals("true") || mixed.equals("1")){
                complexType.setMixed(true);
            } else if (mixed.equals("false") || mixed.equals("0")) {
                complexType.setMixed(false);
            } else {
                invalidAttributeValue("mixed", mixed, "Must be true(1) or false(0)");
            }
		}

        // Unlike mixed, abstract is trimmed first, so " 1 " is accepted as true.
        String abstractAtt = atts.getValue("", "abstract");
        if (abstractAtt!=null) {
            abstractAtt = abstractAtt.trim();
            if (abstractAtt.equals("false") || abstractAtt.equals("0")) {
                complexType.setAbstract(false);
            } else if (abstractAtt.equals("true") || abstractAtt.equals("1")) {
                complexType.setAbstract(true);
            } else {
                invalidAttributeValue("abstract", abstractAtt, "Must be true(1) or false(0)");
            }
		}

		// If block is absent, the type inherits the schema element's blockDefault; final below
		// follows the same rule with finalDefault.
		String blockAtt = atts.getValue("", "block");
		if (blockAtt==null) {
		    complexType.setBlock(getXSDSchema().getBlockDefault());
		} else {
		    int block = parseFinalOrBlock("block", blockAtt, 3);
			complexType.setBlock(block);
		}

		String finalAtt = atts.getValue("", "final");
		if (finalAtt==null) {
		    complexType.setFinalProhibitions(getXSDSchema().getFinalDefault());
		} else {
            int f = parseFinalOrBlock("final", finalAtt, 3);
			complexType.setFinalProhibitions(f);
		}
    }

    public UserComplexType getComplexType() throws SchemaException {
        return complexType;
    }

    /**
     * Check consistency of model.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // This flag is true only until the first child of any kind has been seen. The annotation
        // branch reads it to tell whether an annotation is in first position.
        boolean nextAttributeAllowed = true;
        boolean hadAnnotation = false;

        boolean hadAnyAttribute = false;
        // Holds the name of the latest attribute or attributeGroup child, so later errors can name
        // the conflicting element.
        String attributeChild = null;

        boolean hadSimpleContent = false;
        boolean hadComplexContent = false;

        String contentModelChild = null;

        AxisIterator kids = iterateAxis(Axis.CHILD);

        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }

            String childName = child.getLocalPart();
            if ("anyAttribute".equals(childName)) {
                if (hadAnyAttribute) {
                    duplicateElement("anyAttribute");
                }
                if (hadComplexContent) {
                    mutuallyExclusive("anyAttribute", "complexContent");
                }
                if (hadSimpleContent) {
                    mutuallyExclusive("anyAttribute", "simpleContent");
                }
                hadAnyAttribute = true;
                nextAttributeAllowed = false;

            } else if ("attribute".equals(childName)) {
                if (hadComplexContent) {
                    mutuallyExclusive("attribute", "complexContent");
                }
                if (hadSimpleContent) {
                    mutuallyExclusive("attribute", "simpleContent");
                }
                if (hadAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                attributeChild="attribute";
                nextAttributeAllowed = false;

            } else if ("attributeGroup".equals(childName)) {
	            // A defining attributeGroup is reported as an error, but the same child still goes
	            // through the remaining order checks.
	            XSDAttributeGroup ag = (XSDAttributeGroup)child;
    	        if (!ag.isReference()) {
        	        error("A <complexType> may contain referring attributeGroups, but not defining ones.");
            	}
                if (hadComplexContent) {
                    mutuallyExclusive("attributeGroup", "complexContent");
                }
                if (hadSimpleContent) {
                    mutuallyExclusive("attributeGroup", "simpleContent");
                }
                if (hadAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                attributeChild = childName;

                nextAttributeAllowed = false;

            } else if ("simpleContent".equals(childName)) {

                if (attributeChild!=null) {
                    mutuallyExclusive(childName, attributeChild);
                }
                if (hadComplexContent) {
                    mutuallyExclusive(childName, "complexContent");
                }
                if (hadSimpleContent) {
                    duplicateElement(childName);
                }
                if (contentModelChild!=null) {
                    mutuallyExclusive(childName, contentModelChild);
                }
                if (hadAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                hadSimpleContent = true;
                nextAttributeAllowed = false;
                // The simple-content flag is set on the type during validate, before any
                // postValidate work reads the type.
                complexType.setSimpleContent(true);

            } else if ("complexContent".equals(childName)) {

                if (attributeChild!=null) {
                    mutuallyExclusive(childName, attributeChild);
                }
                if (hadSimpleContent) {
                    mutuallyExclusive("simpleContent", "complexContent");
                }
                if (hadComplexContent) {
                    duplicateElement(childName);
                }
                if (contentModelChild!=null) {
                    mutuallyExclusive(childName, contentModelChild);
                }
                if (hadAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                hadComplexContent = true;
                nextAttributeAllowed = false;
                complexType.setComplexContent(true);

            } else if (childName.equals("group")) {

                if (attributeChild!=null) {
                    mustPrecede(childName, attributeChild);
                }
                if (hadComplexContent) {
                    mutuallyExclusive("group", "complexContent");
                }
                if (hadSimpleContent) {
                    mutuallyExclusive("group", "simpleContent");
                }
                if (contentModelChild!=null) {
                    mutuallyExclusive(childName, contentModelChild);
                }
                if (hadAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                contentModelChild = childName;

                nextAttributeAllowed = false;

            } else if (XSDCompositor.isCompositorName(childName)) {

                if (attributeChild!=null) {
                    mustPrecede(childName, attributeChild);
                }
                if (hadComplexContent) {
                    mutuallyExclusive(childName, "complexContent");
                }
                if (hadSimpleContent) {
                    mutuallyExclusive(childName, "simpleContent");
                }
                if (contentModelChild!=null) {
                    mutuallyExclusive(childName, contentModelChild);
                }
                if (hadAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                contentModelChild = childName;

                nextAttributeAllowed = false;

            } else if (childName.equals("annotation")) {

                // Example: for annotation then sequence, the first child sees the flag true and is
                // accepted. For sequence then annotation, the flag is false and hadAnnotation is
                // false, so the annotation must be first. For two leading annotations, the second
                // is reported as a duplicate.
                if (nextAttributeAllowed) {
                    nextAttributeAllowed = false;
                    hadAnnotation = true;
                } else {
                    if (hadAnnotation) {
                        duplicateElement("annotation");
                    } else {
                        mustBeFirstElement("annotation");
                    }
                }
            } else {
                illegalElement(child);
            }
        }

        // Inside a redefine, the type must derive through simpleContent or complexContent.
        // Otherwise it would have no link to the type it replaces.
        if (isRedefinition && !hadSimpleContent && !hadComplexContent) {
            error("A redefined complex type must be derived by extension or restriction");
        }
    }

    /**
     * Fixes the base type and then gathers the child components. The redefine branch can return
     * early, and then assembleParticles is skipped.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (isRedefinition) {
            // The parent casts are valid because isRedefinition was derived from an instanceof
            // XSDRedefine check.
            PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefined = ((XSDRedefine)getParent()).getRedefinedSchema();

            // The base reference here comes from the derivation child, such as a complexContent
            // restriction's base attribute. It has to name this type itself.
            if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
                error("A redefined complex type must be based on the type with the same name");
            }

            SchemaTypeImpl externalType = (SchemaTypeImpl)
                externalSchema.getSchemaType(complexType.getFingerprint());
            if (externalType == null) {
                error("Cannot refine complex type " + Err.wrap(complexType.getLocalName()) +
                    " because it is not present in the redefined schema");
                return;
            } else if (externalType instanceof SimpleType) {
                error("Cannot refine a simple type " + Err.wrap(complexType.getLocalName()) +
                        " as a complex type");
            }

            // The old definition is renamed by appending an underscore and this type's hash code.
            // For a hash code of 77, address becomes address_77. The new name uses the target
            // namespace and the prefix from the redefining type's name code.
            String targetNamespace = getXSDSchema().getTargetNamespace();
            NamePool pool = getNamePool();
            String oldLocalname = pool.getLocalName(complexType.getFingerprint());
            String localname = oldLocalname + '_' + (complexType.hashCode());
            String prefix = pool.getPrefix(complexType.getNameCode());
            int nameCode = pool.allocate(prefix, targetNamespace, localname) & NamePool.FP_MASK;

            externalType.setNameCode(nameCode);
            externalType.setLocalName(localname);
            // The redefining type now derives from the renamed original. Both types are then added
            // to the redefined schema, so the old definition stays reachable under its new name.
            TypeReference td = new TypeReference(nameCode, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(td);
            redefined.addType(externalType);
            redefined.addType(complexType);

        } else {

            // 572 is the fingerprint of xs:anyType
            if (complexType.getBaseTypeReference()==null) {
	            // With no derivation child, the base defaults to xs:anyType, and the reference's
	            // target is set directly rather than left for later resolution.
	            TypeReference td =
    	    		new TypeReference(572,
    	            	complexType.getConfiguration(),
        	    		this);
            	AnyType anyType = AnyType.getInstance();
                td.setTarget(anyType);
                complexType.setBaseTypeReference(td);
            }
            if (complexType.getBaseTypeFingerprint() == complexType.getFingerprint()) {
                // Self-derivation is reported for every type except fingerprint 572, which would
                // otherwise trip over its own default base.
                if (complexType.getFingerprint() != 572) {
		            error("A complex type must not be based on itself");
		        }
            }
        }

        assembleParticles();
    }

    /**
     * Copies the compiled components of direct children onto the type in document order.
     * simpleContent and complexContent children add nothing here, because their own derivation
     * elements, such as the complexContent restriction handler, write onto this same type in their
     * postValidate. Annotations are ignored.
     */
    private void assembleParticles() throws SchemaException {

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child==null) {
                break;
            }

            String childName = child.getLocalPart();

            if ("anyAttribute".equals(childName)) {
                AttributeWildcard wildcard =
                	((XSDAnyAttribute)child).getWildcard();
            	complexType.setAnyAttribute(wildcard);

        	} else if ("attribute".equals(childName)) {
	 			AttributeUse attDecl = ((XSDAttribute)child).getAttributeUse();
            	complexType.addAttributeUse(attDecl);

        	} else if ("attributeGroup".equals(childName)) {
        	    AttributeGroupReference ag = ((XSDAttributeGroup)child).getAttributeGroupReference();
        	    complexType.addAttributeGroupReference(ag);

            } else if ("element".equals(childName)) {
                // An element child's particle goes through the same setParticle call as group
                // references and compositors.
                ElementParticle particle = ((XSDElement)child).getElementParticle();
                complexType.setParticle(particle);

            } else if ("group".equals(childName)) {
                GroupReference ref = ((XSDGroup)child).getGroupReference();
                complexType.setParticle(ref);

            } else if (childName.equals("simpleContent") || childName.equals("complexContent")){
                // no action

            } else if (XSDCompositor.isCompositorName(childName)) {
                Compositor particle = ((XSDCompositor)child).getCompositor();
                complexType.setParticle(particle);

            } else if ("annotation".equals(childName)) {
                // ignore
            }
        }
    }

    }
