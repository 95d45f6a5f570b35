package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.om.AllElementStripper;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.DocumentImpl;
import net.sf.saxon.tree.TreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
  * This class is used to locate and read schema documents.
  * After the tree for a schema document has been built, the schema document
  * is checked for errors.
*/

public abstract class SchemaReader {

    /**
     * Private constructor on an abstract class: only the static methods are used.
     */
    private SchemaReader() {}

    /**
    * Get a source representing the schema document to be read
    * @param baseURI Absolute URI used as the base for resolving the schemaLocation
    * @param schemaLocation relative URI of the schema document to be read
    * @param targetNamespace target namespace
    * @return the Source of the document to be read
    */


    public static Source getSource(String baseURI, String schemaLocation,
                                        PipelineConfiguration pipe, String targetNamespace)
        throws SchemaException {

        try {
            String[] s = new String[1];
            s[0] = schemaLocation;
            Source[] result = pipe.getSchemaURIResolver().resolve(targetNamespace, baseURI, s);
            // An empty result means the location could not be resolved, reported to the caller as
            // null.
            if (result.length==0) {
                return null;
            }
            // Only single-source results are supported here; several sources for one location
            // raise an unchecked exception rather than a SchemaException.
            if (result.length != 1) {
                throw new UnsupportedOperationException(
                    "SchemaURIResolver is currently restricted to return one source for each schemaLocation");
            }
            return result[0];
        } catch (XPathException err) {
            throw new SchemaException(err);
        }
    }

    /**
    * Get an array of sources for a collection of schemaLocation URLs.
    */

    public static Source[] getSources(String baseURI, String[] schemaLocations, PipelineConfiguration pipe,
                                      String targetNamespace) throws SchemaException {
        // Unlike getSource, the resolver's array is returned as is, whatever its length.
        try {
            return pipe.getSchemaURIResolver().resolve(targetNamespace, baseURI, schemaLocations);
        } catch (XPathException err) {
            throw new SchemaException(err);
        }
    }


    /**
    * Read a new schema document.
    */

    public static SchemaDocument read(Source source, SchemaCompiler compiler,
                                         PipelineConfiguration pipe,
                    SchemaElement referrer) throws SchemaException {

        boolean timing = pipe.getConfiguration().isTiming();
        if (timing) {
            System.err.println("Loading schema document " + source.getSystemId());
        }

        // get the tree corresponding to the schema document

        SchemaDocument sdoc = processModule(source, compiler, pipe, referrer);

        // get the xsd:schema wrapper element

        NodeInfo outerElement = (NodeInfo)sdoc.getDocument().iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT)).next();

        // next() is cast without a null check, so a document with no element child is expected to
        // have been rejected already by processModule.
        if (!(outerElement instanceof XSDSchema)) {
            throw new SchemaException("Outermost element of schema document must be xs:schema");
        }

        // do all processing of the schema document tree including
        // the compile-time validation of the schema document to ensure it is error-free.

        SchemaDocumentManager sdm = compiler.getSchemaDocumentManager();
        // The document is marked as being read before its attributes are processed, so includes
        // and imports reached during processing can see it is in progress.
        sdm.setPipelineConfiguration(pipe);
        sdm.setBeingRead(source.getSystemId());

        ((XSDSchema)outerElement).processAllAttributes();

        ((XSDSchema)outerElement).validateSubtree(compiler);

        // The document is recorded as read even when errors were found, before the error count is
        // checked.
        sdm.markAsRead(source.getSystemId(), (XSDSchema)outerElement);

        int errors = ((XSDSchema)outerElement).getErrorCount();
        if (errors > 0) {
            // For example 1 gives "One error was found" and 3 gives "3 errors were found".
            String msg = (errors == 1 ? "One error was" : errors + " errors were");
            throw new SchemaException(msg + " found while processing the schema");
        }

        if (timing) {
            System.err.println("Finished loading schema document " + source.getSystemId());
        }
        return sdoc;
    }

    /**
    * Process a Source containing a schema document
    * @param source A Source identifying the schema document to be processed
    * @param compiler the schema compiler
    * @param pipe the pipeline configuration
    * @return a SchemaDocument representing the schema document
    * @throws SchemaException if the schema document cannot be processed
    */

    private static SchemaDocument processModule(Source source, SchemaCompiler compiler,
                                                PipelineConfiguration pipe,
                                                SchemaElement referrer) throws SchemaException {

        // build a tree for the schema document using a TreeBuilder directly;
        // whitespace text nodes and comments are stripped at read time

        Stripper stripper = new AllElementStripper();
        // A new factory, and so a new id table, is created for each schema document.
        SchemaNodeFactory factory = new SchemaNodeFactory(compiler, pipe, referrer);
        TreeBuilder builder = new TreeBuilder();
        builder.setPipelineConfiguration(pipe);
        builder.setSystemId(source.getSystemId()); // may be modified later
        builder.setNodeFactory(factory);
        builder.setLineNumbering(true);

        // Events flow comment stripper, then whitespace stripper, then tree builder; a
        // LocationCopier may be placed in front of all of them.
        stripper.setUnderlyingReceiver(builder);
        CommentStripper commentStripper = new CommentStripper();
        commentStripper.setUnderlyingReceiver(stripper);
        ProxyReceiver startOfPipe = commentStripper;

        if (source instanceof NodeInfo) {
            // Start by extracting line numbering information if available
            String systemId = ((NodeInfo)source).getBaseURI();
            // When the source is an existing node, its base URI takes precedence over the system
            // id reported by the Source.
            if (!systemId.equals(source.getSystemId())) {
                builder.setSystemId(systemId);
            }

            LocationCopier copier = new LocationCopier();
            // The location copier becomes the pipeline's location provider, and the builder is
            // given the pipeline again so it sees the change.
            pipe.setLocationProvider(copier);
            builder.setPipelineConfiguration(pipe);
            copier.setUnderlyingReceiver(startOfPipe);
            startOfPipe = copier;
        }

        Configuration config = pipe.getConfiguration();
        AugmentedSource augmentedSource = AugmentedSource.makeAugmentedSource(source);

        DocumentImpl doc;

        try {

            Sender sender = new Sender(pipe);
            // The validation mode is set by its numeric code.
            augmentedSource.setSchemaValidationMode(3);
            // On Java with no reader supplied, a pooled parser is borrowed and handed back after a
            // successful send; if send throws, it is not handed back.
            if ((Configuration.getPlatform().isJava()) && augmentedSource.getXMLReader() == null) {
                XMLReader styleParser = config.getStyleParser();
                augmentedSource.setXMLReader(styleParser);
                sender.send(augmentedSource, startOfPipe);
                config.reuseStyleParser(styleParser);
            } else {
                sender.send(augmentedSource, startOfPipe);
            }
            doc = (DocumentImpl)builder.getCurrentRoot();
        } catch (XPathException err) {
            Throwable cause = err.getException();
            if (cause != null) {
                // see if it's a SAXParseException in which case unwrap it
                if (cause instanceof SAXParseException) {
                    cause = ((SAXParseException)cause).getException();
                    if (cause != null) {
                        if (cause instanceof SchemaException) {
                            throw (SchemaException)cause;
                        }
                        if (cause instanceof RuntimeException) {
                            // this would indicate an internal error...
                            cause.printStackTrace();
                        }
                        throw new SchemaException((Exception)cause);
                    }
                    throw new SchemaException("Failed to parse schema document");
                } else if (cause instanceof TransformerConfigurationException) {
                    // This cast succeeds only if the cause is also a SchemaException; otherwise a
                    // ClassCastException escapes.
                    throw (SchemaException)cause;
                }
                throw new SchemaException(cause);
            } else {
                throw new SchemaException(err);
            }

        } finally {
            // Streams opened on the caller's behalf are closed whether or not parsing succeeded.
            if (augmentedSource.isPleaseCloseAfterUse()) {
                augmentedSource.close();
            }
        }

        // Catches input that produced a document node with no element, such as an empty file.
        if (doc.getDocumentElement()==null) {
            throw new SchemaException("Schema document is empty or absent");
        }
        return new SchemaDocument(doc);
    }

}
