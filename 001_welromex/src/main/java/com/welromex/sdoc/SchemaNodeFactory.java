/*
 * Builds the node tree of a schema document, creating a separate element subclass for each XSD
 * element name so that tree building yields typed schema elements instead of generic ones.
 * makeElementNode reads the location data, reduces the name code to its fingerprint, picks a
 * subclass through makeXSDElement, then links the node back to this factory and initialises it.
 * xs:restriction is resolved by the parent element's fingerprint, and xs:schema is also wired to a
 * new PreparedSchema, the compiler's document manager and the referrer. The factory keeps one id
 * table shared by every element it builds, and registerId uses it to reject invalid or repeated id
 * values.
 */
package com.welromex.sdoc;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashMap;

import net.sf.saxon.Err;
import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.tree.NodeFactory;
import net.sf.saxon.type.SchemaException;

/**
*  This class variant of NodeFactory is used when building the tree representation of a
 * schema document. It differs from the default NodeFactory in that it is capable of creating element nodes
 * corresponding to the individual XSD elements xs:element, xs:complexType, xs:sequence, etc. It also
 * implements id registration and checking and keeps track of the owning schema compiler and config.
 *
*/

public class SchemaNodeFactory implements NodeFactory {

    private SchemaCompiler compiler;
    private PipelineConfiguration pipe;
    private SchemaAwareConfiguration config;
    /**
     * Maps each registered id string to the SchemaElement that declared it. Ids are unique only
     * within the elements built by this one factory instance.
     */
    private HashMap idTable = new HashMap(32);
    /**
     * Used only when the xs:schema element is created, where it is handed to the new XSDSchema.
     */
    private SchemaElement referrer;

    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        // The pipeline's configuration must be a SchemaAwareConfiguration, otherwise construction
        // fails with a ClassCastException; it is later used to build the PreparedSchema for
        // xs:schema.
        this.config = (SchemaAwareConfiguration)pipe.getConfiguration();
        this.referrer = referrer;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
    * Create an Element node.
    */

    public ElementImpl makeElementNode(NodeInfo parent,
                                       int nameCode,
                                       AttributeCollectionImpl atts,
                                       int[] namespaces, int nscount,
                                       LocationProvider locationProvider,
                                       int sequence,
                                       int line) {

        // Without a location provider the node gets a null system id and a line number of -1.
        String systemId = null;
        int lineNumber = -1;
        if (locationProvider!=null) {
            systemId = locationProvider.getSystemId(sequence);
            lineNumber = locationProvider.getLineNumber(sequence);
        }

        // keep only the fingerprint part of the name code
        int namecode = nameCode & NamePool.FP_MASK;
        // The parent's fingerprint is passed because the subclass chosen for xs:restriction
        // depends on the element that contains it.
        SchemaElement node = makeXSDElement(namecode, parent.getFingerprint());
        // Set before initialise so that the node can reach this factory, and so registerId and the
        // compiler, while its attributes are processed.
        node.setSchemaNodeFactory(this);
        node.setNamespaceDeclarations(namespaces, nscount);
        node.setLineNumber(lineNumber);
        // The full name code, not the masked fingerprint, is passed here, so any prefix
        // information stays with the node.
        node.initialise(nameCode, atts, parent, systemId, -1, line);
        return node;
    }

    // The case values are fingerprints of element names in the XML Schema namespace
    private SchemaElement makeXSDElement(int namecode, int parentFingerprint) {
        // Several names share one subclass: xs:all, xs:choice and xs:sequence all give an
        // XSDCompositor; xs:key, xs:keyref and xs:unique give an XSDIdentityConstraint; xs:appinfo
        // and xs:documentation give an XSDDocumentation.
        switch(namecode) {
            case 531:
            case StandardNames.XS_ENUMERATION:
            case StandardNames.XS_FRACTION_DIGITS:
            case StandardNames.XS_LENGTH:
            case StandardNames.XS_MAX_EXCLUSIVE:
            case StandardNames.XS_MAX_INCLUSIVE:
            case StandardNames.XS_MAX_LENGTH:
            case StandardNames.XS_MIN_EXCLUSIVE:
            case StandardNames.XS_MIN_INCLUSIVE:
            case StandardNames.XS_MIN_LENGTH:
            case StandardNames.XS_PATTERN:
            case StandardNames.XS_TOTAL_DIGITS:
            case StandardNames.XS_WHITE_SPACE:
                return new XSDFacet();

            case StandardNames.XS_ALL:
                return new XSDCompositor();

            case StandardNames.XS_ANNOTATION:
                return new XSDAnnotation();

            case StandardNames.XS_ANY:
                return new XSDAny();

            case StandardNames.XS_ANY_ATTRIBUTE:
                return new XSDAnyAttribute();

            case StandardNames.XS_APPINFO:
            case StandardNames.XS_DOCUMENTATION:
                return new XSDDocumentation();

            case StandardNames.XS_ATTRIBUTE:
                return new XSDAttribute();

            case StandardNames.XS_ATTRIBUTE_GROUP:
                return new XSDAttributeGroup();

            case StandardNames.XS_CHOICE:
                return new XSDCompositor();

            case StandardNames.XS_COMPLEX_CONTENT:
                return new XSDComplexContent();

            case StandardNames.XS_COMPLEX_TYPE:
                return new XSDComplexType();

            case StandardNames.XS_ELEMENT:
                return new XSDElement();

            case StandardNames.XS_EXTENSION:
                return new XSDExtension();

            case StandardNames.XS_FIELD:
            case StandardNames.XS_SELECTOR:
                return new XSDFieldOrSelector();

            case StandardNames.XS_GROUP:
                return new XSDGroup();

            case StandardNames.XS_IMPORT:
                return new XSDImport();

            case StandardNames.XS_INCLUDE:
                return new XSDInclude();

            case StandardNames.XS_KEY:
                return new XSDIdentityConstraint();

            case StandardNames.XS_KEYREF:
                return new XSDIdentityConstraint();

            case StandardNames.XS_LIST:
                return new XSDList();

            case StandardNames.XS_notation:
                return new XSDNotation();

            case StandardNames.XS_REDEFINE:
                return new XSDRedefine();

            case StandardNames.XS_RESTRICTION:
                // For example, a restriction inside xs:simpleType gives an
                // XSDSimpleTypeRestriction, and one inside xs:simpleContent gives an
                // XSDSimpleContentRestriction. Every other parent, including xs:complexContent,
                // falls through to the complex-content variant.
                if (parentFingerprint == StandardNames.XS_SIMPLE_TYPE) {
                    return new XSDSimpleTypeRestriction();
                } else if (parentFingerprint == StandardNames.XS_SIMPLE_CONTENT) {
                    return new XSDSimpleContentRestriction();
                } else {
                    return new XSDComplexContentRestriction();
                }

            case StandardNames.XS_SCHEMA:
                // Each xs:schema element starts its own PreparedSchema on the shared
                // configuration, so each document read gets a fresh schema object.
                XSDSchema schema= new XSDSchema();
                schema.setSchema(new PreparedSchema(config));
                schema.setSchemaDocumentManager(compiler.getSchemaDocumentManager());
                schema.setReferrer(referrer);
                return schema;

            case StandardNames.XS_SEQUENCE:
                return new XSDCompositor();

            case StandardNames.XS_SIMPLE_CONTENT:
                return new XSDSimpleContent();

            case StandardNames.XS_SIMPLE_TYPE:
                return new XSDSimpleType();

            case StandardNames.XS_UNION:
                return new XSDUnion();

            case StandardNames.XS_UNIQUE:
                return new XSDIdentityConstraint();

            default:
                // Names not matched above, including non-XSD elements, still get a node, so
                // building the tree does not fail on them.
                return new UnknownElement();

        }
    }

    /**
     * Problems are returned rather than thrown, and null means the id was accepted. The name check
     * runs first, so an invalid id is never stored. A duplicate leaves the first registration in
     * place; for example, a second "a1" returns a non-unique error and the table still maps "a1"
     * to the first node.
     */
    public SchemaException registerId(String id, SchemaElement node) throws SchemaException {
        if (!node.getSchema().getConfiguration().getNameChecker().isValidNCName(id)) {
            return new SchemaException("Invalid id value " + Err.wrap(id));
        }
        if (idTable.get(id) != null) {
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        }
        idTable.put(id, node);
        return null;
    }

}
