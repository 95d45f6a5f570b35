package com.welromex.sdoc;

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

    /**
     * The compiler supplies the schema document manager handed to each xs:schema element built by
     * this factory.
     */
    private SchemaCompiler compiler;
    private PipelineConfiguration pipe;
    private SchemaAwareConfiguration config;
    /**
     * Maps id attribute values to the SchemaElement that declared them; one table per factory, so
     * ids are unique within a single schema document.
     */
    private HashMap idTable = new HashMap(32);
    /**
     * Passed to every XSDSchema created here via setReferrer.
     */
    private SchemaElement referrer;

    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        // The cast requires the pipeline to carry a SchemaAwareConfiguration; any other
        // configuration fails here with ClassCastException.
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

        // Both stay at their defaults (null and -1) when no location provider is supplied.
        String systemId = null;
        int lineNumber = -1;
        if (locationProvider!=null) {
            systemId = locationProvider.getSystemId(sequence);
            lineNumber = locationProvider.getLineNumber(sequence);
        }

        // keep only the fingerprint part of the name code
        int namecode = nameCode & 0xfffff;
        // The switch below compares against bare fingerprints, so the masked value is used for the
        // choice while the full nameCode is still passed to initialise.
        SchemaElement node = makeXSDElement(namecode, parent.getFingerprint());
        // Set before initialise so the element can reach this factory, for example to register
        // ids, while its attributes are processed.
        node.setSchemaNodeFactory(this);
        node.setNamespaceDeclarations(namespaces, nscount);
        node.setLineNumber(lineNumber);
        // The line argument is stored separately from the lineNumber taken from the location
        // provider.
        node.initialise(nameCode, atts, parent, systemId, -1, line);
        return node;
    }

    // The case values are fingerprints of element names in the XML Schema namespace
    private SchemaElement makeXSDElement(int namecode, int parentFingerprint) {
        // Every name not listed yields an UnknownElement, so this method never returns null.
        switch(namecode) {
            case 531:
            case 596:
            case 599:
            case 606:
            case 608:
            case 609:
            case 612:
            case 613:
            case 614:
            case 615:
            case 617:
            case 626:
            case 629:
                // All of these fingerprints share one element class; the distinction between them
                // is left to XSDFacet.
                return new XSDFacet();

            case 582:
                return new XSDCompositor();

            case 583:
                return new XSDAnnotation();

            case 584:
                return new XSDAny();

            case 585:
                return new XSDAnyAttribute();

            case 586:
            case 594:
                return new XSDDocumentation();

            case 587:
                return new XSDAttribute();

            case 588:
                return new XSDAttributeGroup();

            case 589:
                return new XSDCompositor();

            case 592:
                return new XSDComplexContent();

            case 593:
                return new XSDComplexType();

            case 595:
                return new XSDElement();

            case 597:
                return new XSDExtension();

            case 598:
            case 622:
                return new XSDFieldOrSelector();

            case 600:
                return new XSDGroup();

            case 602:
                return new XSDImport();

            case 603:
                return new XSDInclude();

            case 604:
                return new XSDIdentityConstraint();

            case 605:
                return new XSDIdentityConstraint();

            case 607:
                return new XSDList();

            case 616:
                return new XSDNotation();

            case 618:
                return new XSDRedefine();

            case 619:
                // The same element name maps to three classes depending on its parent; 625 and 624
                // are the fingerprints that also create XSDSimpleType and XSDSimpleContent below.
                if (parentFingerprint == 625) {
                    return new XSDSimpleTypeRestriction();
                } else if (parentFingerprint == 624) {
                    return new XSDSimpleContentRestriction();
                } else {
                    return new XSDComplexContentRestriction();
                }

            case 620:
                XSDSchema schema= new XSDSchema();
                // Each xs:schema element gets a fresh PreparedSchema built on this factory's
                // configuration.
                schema.setSchema(new PreparedSchema(config));
                schema.setSchemaDocumentManager(compiler.getSchemaDocumentManager());
                schema.setReferrer(referrer);
                return schema;

            case 623:
                return new XSDCompositor();

            case 624:
                return new XSDSimpleContent();

            case 625:
                return new XSDSimpleType();

            case 627:
                return new XSDUnion();

            case 628:
                return new XSDIdentityConstraint();

            default:
                return new UnknownElement();

        }
    }

    /**
     * Problems are returned rather than thrown; a null result means the id was accepted and
     * recorded.
     */
    public SchemaException registerId(String id, SchemaElement node) throws SchemaException {
        if (!node.getSchema().getConfiguration().getNameChecker().isValidNCName(id)) {
            return new SchemaException("Invalid id value " + Err.wrap(id));
        }
        // The first node registered under an id keeps it; a duplicate is reported and not stored.
        if (idTable.get(id) != null) {
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        }
        idTable.put(id, node);
        return null;
    }

}
