/*
 * Handles one xs:simpleType element in three passes: prepareAttributes checks the allowed
 * attributes, creates the SimpleTypeDefinition and gives it a name code; validate checks the
 * children and records the derivation method; postValidate checks the base type and, inside a
 * redefine, rewires the definition. A named type gets the code of its declared name, while an
 * anonymous one gets an allocated code and is registered with the schema at once. The
 * foundRestriction flag set in validate is read in postValidate, so validate must run first.
 * Enclosing union and restriction handlers fetch the finished definition through
 * getSimpleTypeDefinition.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserSimpleType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
* Handler for xs:simpleType elements in a schema document
*/

public class XSDSimpleType extends SchemaElement {

    /**
     * True when the parent element is an XSDRedefine; it disables the duplicate-name check and
     * selects the redefine branch of postValidate.
     */
    private boolean isRedefinition;
    private SimpleTypeDefinition simpleTypeDef = null;
    /**
     * Package-visible and set only by validate; postValidate reads it to require a restriction
     * when redefining.
     */
    boolean foundRestriction = false;


    // The element-specific attributes are: id, name, final

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();

        isRedefinition = (getParent() instanceof XSDRedefine);

        AttributeCollection atts = getAttributeList();

        // Top-level types may carry final and name and must have a name, while local types may
        // carry only id.
        if (isTopLevel()) {
            allowAttributes(atts, new String[]{"final", "id", "name"});
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[]{"id"});
        }

        String name = atts.getValue("", "name");

        simpleTypeDef = new SimpleTypeDefinition(schema);
        simpleTypeDef.setLocator(this);
        simpleTypeDef.setNamePool(schema.getNamePool());
        processId();
        if (name != null) {
            int typeNameCode = -1;
            try {
                // The name must resolve in the target namespace; on failure the error is reported
                // and the code stays -1.
                typeNameCode = getNameCode(name, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
            simpleTypeDef.setNameCode(typeNameCode);
            // Masking keeps the low 20 bits, so two codes that differ only in the prefix bits
            // above bit 20 give the same fingerprint for the lookup.
            int n = typeNameCode & ((1<<20)-1);     // remove the prefix for test below
            // Inside a redefine the name must already exist, because postValidate requires the
            // base to carry this same name, so the duplicate check is skipped there; it is also
            // limited to fingerprints above 1023.
            if (!isRedefinition && schema.getSchemaType(n) != null && n > 1023) {
                duplicate("type", name);
            }
        }
        else {
            // Only anonymous types are added to the schema here; named types are not added
            // anywhere in this method.
            int nameCode = allocateAnonymousTypeCode();
            simpleTypeDef.setNameCode(nameCode);
            schema.addSimpleType(simpleTypeDef);
        }

        // Validate the finalValue attribute

        String finalAtt = atts.getValue("", "final");
        if (finalAtt == null) {
            // With no final attribute, the prohibitions come from the finalDefault of the
            // enclosing schema document.
            simpleTypeDef.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            int finalValue = parseFinalOrBlock("final", finalAtt, 13);
            simpleTypeDef.setFinalProhibitions(finalValue);
        }
    }

    /**
     * Returns null if prepareAttributes has not yet run.
     */
    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        return simpleTypeDef;
    }

    /**
     * Scans the children once, so the annotation must come first and appear at most once, and
     * exactly one of restriction, list or union is allowed; no error call is followed by a return,
     * so one pass can report several problems.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundList = false;
        boolean foundUnion = false;

        // xs:simpleType must contain one of list, restriction or union

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child==null) break;
            String localName = child.getLocalPart();

            if ("annotation".equals(localName)) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundRestriction || foundList || foundUnion) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if ("restriction".equals(localName)) {
                if (foundRestriction) {
                    duplicateElement("restriction");
                }
                if (foundList) {
                    mutuallyExclusive("list", "restriction");
                }
                if (foundUnion) {
                    mutuallyExclusive("union", "restriction");
                }
                foundRestriction = true;
                // The derivation method is stored as soon as the child is met, before the loop
                // ends.
                simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
            } else if ("list".equals(localName)) {
                if (foundList) {
                    duplicateElement("list");
                }
                if (foundRestriction) {
                    mutuallyExclusive("list", "restriction");
                }
                if (foundUnion) {
                    mutuallyExclusive("union", "list");
                }
                foundList = true;
                simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_LIST);
            } else if ("union".equals(localName)) {
                if (foundUnion) {
                    duplicateElement("union");
                }
                if (foundRestriction) {
                    mutuallyExclusive("union", "restriction");
                }
                if (foundList) {
                    mutuallyExclusive("union", "list");
                }
                foundUnion = true;
                simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_UNION);
            } else {
                illegalElement(child);
            }
        }

        // Catches an empty simpleType and one holding only an annotation.
        if (!foundList && !foundUnion && !foundRestriction) {
            error("A <simpleType> must contain <restriction>, <union>, or <list>");
        }
    }

    // For redefines, we need to reconfigure the definition as a restriction of itself

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (isRedefinition) {

            // If the base type has the same name as the type being redefined, Saxon needs
            // to play some tricks to get this to work with the simple type mechanism.

            PreparedSchema redefiningSchema = ((XSDRedefine)this.getParent()).getExternalSchema();
            // The original type is looked up in the external schema, while both renamed types are
            // later added to the redefined schema.
            PreparedSchema redefinedSchema = ((XSDRedefine)this.getParent()).getRedefinedSchema();

            if (!foundRestriction) {
                error("A redefined simple type must be a restriction");
                return;
            }

            // The restriction's base must be this type's own name, so a redefinition of size must
            // restrict size.
            if (simpleTypeDef.getBaseTypeFingerprint() != simpleTypeDef.getFingerprint()) {
                error("A redefined simple type must be based on the type with the same name");
                return;
            }

            SimpleType redefinedType = redefiningSchema.getSimpleType(simpleTypeDef.getFingerprint());

            if (redefinedType == null) {
                error("Cannot refine the simple type " + simpleTypeDef.getDescription() +
                        " because it is not present in the redefined schema");
                return;
            }

            // Only a UserSimpleType can be renamed below; any other type found under the name is
            // rejected.
            if (!(redefinedType instanceof UserSimpleType)) {
                error("Cannot refine a built-in simple type (" + simpleTypeDef.getDescription() + ')');
                return;
            }

            // Allocate a new local name for the redefined parent type, and make sure it is
            // known to the containing schema.

            UserSimpleType parentType = (UserSimpleType)redefinedType;

            String targetNamespace = this.getXSDSchema().getTargetNamespace();
            NamePool pool = this.getNamePool();
            String oldLocalName = pool.getLocalName(simpleTypeDef.getFingerprint());
            String prefix = pool.getPrefix(simpleTypeDef.getNameCode());
            // Appending the definition's hash code makes a fresh local name, so size becomes
            // something like size_12345678.
            String newLocalName = oldLocalName + '_' + simpleTypeDef.hashCode();
            // The new name keeps the original prefix and lives in the target namespace of this
            // schema document.
            int newFingerprint = pool.allocate(prefix, targetNamespace, newLocalName);

            parentType.setNameCode(newFingerprint);
            parentType.setLocalName(newLocalName);

            // Make the redefined type derive from the parent type

            TypeReference typeRef = new TypeReference(newFingerprint & ((1<<20)-1),
                                                      this.simpleTypeDef.getConfiguration(),
                                                      this);
            // Replaces the base reference set by the restriction child, so the definition now
            // derives from the renamed original, not from itself.
            simpleTypeDef.setBaseTypeReference(typeRef);

            // Save the renamed parent type in the redefined schema, and also the redefined
            // type which now has a new base type.

            redefinedSchema.addType(parentType);
            // Adds the renamed original under its new name and this definition under the reused
            // name.
            redefinedSchema.addType(simpleTypeDef);
        } else {
            // Check that the type is not derived from itself

            int fp = simpleTypeDef.getFingerprint();
            // A fingerprint of -1 skips the comparison.
            if (fp != -1 && fp == simpleTypeDef.getBaseTypeFingerprint()) {
                error("A simple type must not be based on itself");
                return;
            }
        }



    }

}
