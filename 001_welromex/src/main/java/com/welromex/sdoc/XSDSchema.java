/*
 * Represents the xs:schema root of one schema document and builds its PreparedSchema in phases.
 * prepareAttributes reads the root attributes. It fixes the target namespace, inheriting it from
 * the including schema for a chameleon include or redefine, and records the form, block and final
 * defaults. It needs setSchema and, for included documents, setReferrer to have been called first.
 * validate then checks that the element is outermost and that each child is a permitted top-level
 * kind. postValidate registers each top-level component in the PreparedSchema, reporting
 * duplicates, and copies in the components of imported, included and redefined schemas.
 */
package com.welromex.sdoc;

import net.sf.saxon.om.StandardNames;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Notation;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

/**
* SchemaDoc: an xs:schema element
*/

public class XSDSchema extends SchemaElement {

    /**
     * The PreparedSchema that collects this document's components; it must be supplied through
     * setSchema before prepareAttributes, which writes the target namespace, version and schema
     * location into it.
     */
    private PreparedSchema schema = null;
    /**
     * Taken from the document root in prepareAttributes and cast to SchemaAwareConfiguration so
     * each target namespace can be registered as a surrogate schema.
     */
    private Configuration config;
    private SchemaDocumentManager manager;
    private int errorCount = 0;
    /**
     * Left null unless setReferrer is called; prepareAttributes treats it specially only when it
     * is an XSDInclude or XSDRedefine, whose own schema supplies the namespace to match or
     * inherit.
     */
    private SchemaElement referrer;
    private String attributeFormDefault = null;
    /**
     * Bit-significant value produced by parseFinalOrBlock; stays 0 when the blockDefault attribute
     * is absent.
     */
    private int blockDefault = 0;
    private String elementFormDefault = null;
    /**
     * Bit-significant value produced by parseFinalOrBlock; stays 0 when the finalDefault attribute
     * is absent.
     */
    private int finalDefault = 0;
    /**
     * Stays null until prepareAttributes decides it; getTargetNamespace turns a remaining null
     * into "".
     */
    private String targetNamespace;
    /**
     * Set only when an included or redefined document has no targetNamespace and takes on the
     * including schema's namespace.
     */
    private boolean isChameleon = false;
    /**
     * Built on the first isImportedNamespace call and then reused, so the xs:import children are
     * scanned just once.
     */
    private Set importedNamespaces = null;              // set of imported namespaces

    public PreparedSchema getSchema() {
        return schema;
    }

    public void setSchema(PreparedSchema schema) {
        this.schema = schema;
    }

    /**
     * Save the SchemaDocumentManager
     * @param manager the schema document manager responsible for processing this document
     */

    public void setSchemaDocumentManager(SchemaDocumentManager manager) {
        this.manager = manager;
    }

    /**
     * Get the SchemaDocumentManager
     * @return the schema document manager associated with this schema document
     */

    public SchemaDocumentManager getSchemaDocumentManager() {
        return manager;
    }

    /**
     * Save the referring element (source of include, redefine, etc)
     * @param referrer the element responsible for the inclusion/redefinition
     */

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    /**
     * True when this document inherited its target namespace from an including or redefining
     * schema; meaningful only after prepareAttributes has run.
     */
    public boolean isChameleon() {
        return isChameleon;
    }

    /**
     * Determine whether a namespace is imported by an xs:import child of this schema document.
     */

    public boolean isImportedNamespace(String namespace) {
        // On the first call, collect the target namespace of every XSDImport child into the cache;
        // later calls only consult the set, so the answer reflects the children present at that
        // first call.
        if (importedNamespaces==null) {
            importedNamespaces = new HashSet(10);
            AxisIterator iter = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo ref = (NodeInfo)iter.next();
                if (ref == null) {
                    break;
                }
                if (ref instanceof XSDImport) {
                    String ns = ((XSDImport)ref).getTargetNamespace();
                    importedNamespaces.add(ns);
                }
            }
        }
        // Lookup uses equals on the cached values: if the only xs:import names "urn:a", then
        // "urn:a" gives true and "urn:b" gives false.
        return importedNamespaces.contains(namespace);
    }

    /**
     * Process the attributes of this element
     *
     */

    public void prepareAttributes() throws SchemaException {

        // The configuration is cached here because the namespace branches below register surrogate
        // schemas with it.
        this.config = getDocumentRoot().getConfiguration();

        AttributeCollection atts = getAttributeList();
        // allowAttributes reports any attribute outside this list; the checks below read only the
        // attributes they need.
        allowAttributes(atts, new String[]{
                                 "attributeFormDefault",
                                 "blockDefault",
                                 "elementFormDefault",
                                 "finalDefault",
                                 "id",
                                 "targetNamespace",
                                 "version"});

        String uri = atts.getValue("", "targetNamespace");

        // if the targetNamespace is an empty string, flag an error

        if (uri != null && uri.length()==0) {
            error("The zero-length string is not a legal namespace URI");
            // Clearing uri treats the empty value as absent, so the document drops into the
            // no-targetNamespace branch below and, if it is not included or redefined, gets the ""
            // namespace.
            uri = null;
        }

        // Set the target namespace

        if (uri != null) {
            // An included or redefined document that declares a namespace must match its
            // includer's, e.g. includer "urn:b" with included "urn:a" is an error; the early
            // return then skips processId, the version, the location and every default, and leaves
            // targetNamespace null.
            if ( (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) &&
                      (!referrer.getXSDSchema().getTargetNamespace().equals(uri)) ) {
                error("The target namespace of the included schema must be the same " +
                    "as the target namespace of the including schema");
                return;
            }
            // The namespace goes into the PreparedSchema, is registered as a surrogate schema with
            // the configuration, and is then kept in the field.
            schema.setTargetNamespace(uri);

            // Remember that a schema with this namespace will exist

            ((SchemaAwareConfiguration)config).addSurrogateSchema(uri);

            // Remember the target namespace

            targetNamespace = uri;

        } else {
            // Without a targetNamespace, an included or redefined document adopts the includer's
            // namespace and is marked chameleon, while any other document takes "" and registers
            // that as a surrogate; neither branch calls schema.setTargetNamespace.
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                targetNamespace = referrer.getXSDSchema().getTargetNamespace();
                isChameleon = true;
            } else {
                targetNamespace = "";
                ((SchemaAwareConfiguration)config).addSurrogateSchema(targetNamespace);
            }
        }

        processId();    // flag an error if this is a duplicate id value.

        String subVersion = atts.getValue("", "version");
        schema.setVersion(subVersion);

        // The document's system identifier is recorded as the schema location.
        schema.setSchemaLocation(getSystemId());

        String attr = atts.getValue("", "attributeFormDefault");
        if (attr != null) {
            // Only the exact strings "qualified" and "unqualified" are accepted; any other value
            // is reported through invalidAttributeValue and the default stays null.
            if (attr.equals("qualified") || attr.equals("unqualified")) {
                setAttributeFormDefault(attr);
            } else {
                invalidAttributeValue("attributeFormDefault", attr, "Must be 'qualified' or 'unqualified'");
            }
        }

        attr = atts.getValue("", "elementFormDefault");
        if (attr != null) {
            if (attr.equals("qualified") || attr.equals("unqualified")) {
                setElementFormDefault(attr);
            } else {
                invalidAttributeValue("elementFormDefault", attr, "Must be 'qualified' or 'unqualified'");
            }
        }

        attr = atts.getValue("", "blockDefault");
        if (attr != null) {
            // parseFinalOrBlock turns the attribute text into the bit-significant integer that
            // getBlockDefault returns; blockDefault and finalDefault pass different third
            // arguments to it.
            setBlockDefault(parseFinalOrBlock("blockDefault", attr, 19));
        }

        attr = atts.getValue("", "finalDefault");
        if (attr != null) {
            setFinalDefault(parseFinalOrBlock("finalDefault", attr, 15));
        }

        String version = atts.getValue("", "version");
        if (version!=null) {
            schema.setVersion(version);
        }
    }


    /**
    * Validate this element
    */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // A schema element whose parent is not the document node is reported, and none of its
        // children are checked.
        if (getParent().getNodeKind() != Type.DOCUMENT) {
            error(Err.wrap(getDisplayName(), Err.ELEMENT)
                + " must be the outermost element in a schema document");
            return;
        }

        // A child outside the top-level kinds listed below is reported through illegalElement, and
        // the loop carries on so that every offending child gets reported.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo ref = (NodeInfo)iter.next();
            if (ref == null) {
                break;
            }
            switch (ref.getFingerprint()) {
                case StandardNames.XS_SIMPLE_TYPE:   // xs:simpleType
                case StandardNames.XS_COMPLEX_TYPE:   // xs:complexType
                case StandardNames.XS_ELEMENT:   // xs:element
                case StandardNames.XS_ATTRIBUTE:   // xs:attribute
                case StandardNames.XS_GROUP:   // xs:group
                case StandardNames.XS_ATTRIBUTE_GROUP:   // xs:attributeGroup
                case StandardNames.XS_notation:   // xs:notation
                case StandardNames.XS_ANNOTATION:   // xs:annotation
                case StandardNames.XS_IMPORT:   // xs:import
                case StandardNames.XS_INCLUDE:   // xs:include
                case StandardNames.XS_REDEFINE:   // xs:redefine
                    break;
                default:
                    illegalElement(ref);
            }
        }
    }

    /**
    * Validate this element (post-processing of children)
    */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // The children are walked in document order, adding each named component to the
        // PreparedSchema and merging in schemas brought in by import, include and redefine;
        // annotations need no action.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo ref = (NodeInfo)iter.next();
            if (ref == null) {
                break;
            }
            int fp = ref.getFingerprint();
            switch (fp) {
                case StandardNames.XS_SIMPLE_TYPE:   // xs:simpleType
                {
                    SimpleTypeDefinition decl;
                    try {
                        // If the simple type definition cannot be built, its message is reported
                        // and the remaining children are not processed.
                        decl = ((XSDSimpleType)ref).getSimpleTypeDefinition();
                    } catch (SchemaException err) {
                        error(err.getMessage());
                        return;
                    }
                    fp = decl.getFingerprint();
                    // A type already present under this fingerprint counts as a duplicate only
                    // when the fingerprint is above 1023; at or below that value the definition is
                    // added anyway, the same test used for complex types below.
                    if (schema.getSchemaType(fp) != null && fp > 1023) {
                        duplicate("simple type", getNamePool().getDisplayName(fp));
                    } else {
                        schema.addSimpleType(decl);
                    }
                    break;
                }
                case StandardNames.XS_COMPLEX_TYPE:   // xs:complexType
                {
                    UserComplexType ct = ((XSDComplexType)ref).getComplexType();
                    fp = ct.getFingerprint();
                    if (schema.getSchemaType(fp) != null && fp > 1023) { // this test is to allow redefinition of built-in types.
                        duplicate("complex type", ct.getLocalName());
                    } else {
                        schema.addType(ct);
                    }
                    break;
                }
                case StandardNames.XS_ELEMENT:   // xs:element
                {
                    ElementDecl decl = ((XSDElement)ref).getElementDeclaration();
                    String name = decl.getName();
                    if (schema.getElementDecl(decl.getFingerprint()) != null) {
                        duplicate("element declaration", name);
                    }
                    schema.addElementDecl(decl);
                    break;
                }
                case StandardNames.XS_ATTRIBUTE:   // xs:attribute
                {
                    AttributeDecl decl = ((XSDAttribute)ref).getAttributeDeclaration();
                    // A null attribute declaration is skipped without touching the schema.
                    if (decl != null){
                        if (schema.getAttributeDecl(decl.getFingerprint()) != null) {
                            duplicate("attribute declaration", decl.getDisplayName());
                        }
                        schema.addAttribute(decl);
                    }
                    break;
                }
                case StandardNames.XS_ATTRIBUTE_GROUP:   // xs:attributeGroup
                {
                    AttributeGroupDecl attributeGroup = ((XSDAttributeGroup)ref).getAttributeGroupDecl();
                    if (attributeGroup != null){        // may be null in error situations
                        fp = attributeGroup.getFingerprint();
                        if (schema.getAttributeGroup(fp) != null) {
                            duplicate("attribute group", attributeGroup.getDisplayName());
                        } else {
                            schema.addAttributeGroup(attributeGroup);
                        }
                    }
                    break;
                }
                case StandardNames.XS_GROUP:   // xs:group
                {
                    ModelGroupDefinition group = ((XSDGroup)ref).getGroupDeclaration();
                    String name = group.getName();
                    if (name != null){        // may be null in error situations
                        if (schema.getGroup(group.getFingerprint()) != null) {
                            duplicate("group", name);
                        } else {
                            schema.addGroup(group);
                        }
                    }
                    break;
                }
                case StandardNames.XS_IMPORT:   // xs:import
                {
                    PreparedSchema imported = ((XSDImport)ref).getImportedSchema();
                    if (imported != null){
                        // Copy the imported schema into this one
                        imported.copyTo(schema, compiler);
                        // The compiler's error count covers every error reported so far, so any
                        // positive count after copyTo is attributed to this import.
                        if (compiler.getErrorCount() > 0) {
                            ((XSDImport)ref).error("The imported schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                case StandardNames.XS_INCLUDE:   // xs:include
                {
                    PreparedSchema included = ((XSDInclude)ref).getIncludedSchema();
                    // The included schema is copied only when it exists and the compiler has
                    // recorded no errors yet; a positive count beforehand is reported as errors in
                    // the included document and nothing is copied.
                    if (included == null){
                        // previous errors
                    } else if (compiler.getErrorCount() > 0) {
                        ((XSDInclude)ref).error("Errors were found in the included schema document");
                    } else {
                        included.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDInclude)ref).error("The included schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                case StandardNames.XS_notation:   // xs:notation
                {
                    Notation decl = ((XSDNotation)ref).getNotation();
                    if (schema.getNotation(decl.getFingerprint()) != null) {
                        duplicate("notation", getNamePool().getDisplayName(decl.getFingerprint()));
                    } else {
                        schema.addNotation(decl);
                    }
                    break;
                }
                case StandardNames.XS_REDEFINE:   // xs:redefine
                {
                    PreparedSchema redefined = ((XSDRedefine)ref).getRedefinedSchema();
                    if (redefined != null) {
                        // Redefined components are merged in the same way as imported ones, with
                        // conflicts detected through the compiler's error count.
                        redefined.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDRedefine)ref).error("The redefined schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                default:
                // no action for annotation elements.
            }
        }
    }

    public String getTargetNamespace() {
        // A null namespace becomes "" here, so callers always get a non-null string; an included
        // document's prepareAttributes relies on this when it calls equals on the includer's
        // namespace.
        if (targetNamespace==null) {
            targetNamespace = "";
        }
        return targetNamespace;
    }

    /**
     * Get the value of attributeFormDefault
     * @return the value, either "qualified" or "unqualified", or null if not set
     */

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    /**
     * Get the value of xs:blockDefault as a bit-significant integer
     */

    public int getBlockDefault() {
        return blockDefault;
    }

    /**
     * Get the value of elementFormDefault
     * @return the value, either "qualified" or "unqualified", or null if not set
     */

    public String getElementFormDefault() {
        return elementFormDefault;
    }

    /**
     * Get the value of xs:finalDefault as a bit-significant integer
     */

    public int getFinalDefault() {
        return finalDefault;
    }

    /**
     * Set the value of attributeFormDefault
     * @param attributeFormDefault the value, either "qualified" or "unqualified"
     */

    public void setAttributeFormDefault(String attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    /**
     * Set the value of xs:blockDefault
     */

    public void setBlockDefault(int blockDefault) {
        this.blockDefault = blockDefault;
    }

    /**
     * Set the value of elementFormDefault
     * @param elementFormDefault the value, either "qualified" or "unqualified"
     */

    public void setElementFormDefault(String elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    /**
     * Set the value of xs:finalDefault
     */

    public void setFinalDefault(int finalDefault) {
        this.finalDefault = finalDefault;
    }

    /**
     * The counter changes only through incrementErrorCount, and nothing in this class resets it.
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Increment the count of errors found in this schema document
     */

    public void incrementErrorCount() {
        errorCount++;
    }

}
