/*
 * Resolves an xs:import element to the PreparedSchema for the imported namespace, which
 * getImportedSchema returns. prepareAttributes tries, in order: a document the schema document
 * manager has already read, a schema the configuration already holds for that namespace, the
 * built-in XML namespace schema when no location is given, and finally reading the document at
 * schemaLocation. When nothing can be found or read, it falls back to an empty schema with the
 * target namespace set. It leaves the field null when the document is still being read or the
 * configuration holds a surrogate schema.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Class representing the xs:import element in the schema document
 */


public class XSDImport extends AnnotationParent {

    /**
     * Null until prepareAttributes resolves it. It stays null for an empty import, a namespace
     * clash, a document still being read, or a surrogate schema.
     */
    private PreparedSchema importedSchema;

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "namespace", "schemaLocation"});

        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        String namespace = atts.getValue("", "namespace");

        // With neither attribute there is nothing to locate, so importedSchema stays null.
        if (schemaLocation == null && namespace == null) {
            // an empty xs:import: nothing to do
            return;
        }

        XSDSchema thisSchema = getXSDSchema();
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        SchemaDocumentManager sdm = thisSchema.getSchemaDocumentManager();

        // A missing namespace attribute means no namespace, and from here on it is compared as the
        // empty string.
        if (namespace == null) {
            namespace = "";
        }

        String baseURI = getBaseURI();
        Source source = null;
        // source stays null when only namespace is given, which skips the lookups by system ID
        // below.
        if (schemaLocation != null) {
            source = SchemaReader.getSource(baseURI, schemaLocation, sdm.getPipelineConfiguration(), namespace);
        }

        // Example: a schema with targetNamespace "urn:a" that imports namespace "urn:a" reports
        // this error and stops.
        if (namespace.equals(thisSchema.getTargetNamespace())) {
            error("The 'namespace' attribute in the 'import' element cannot be the same as the " +
                    "'targetNamespace' of the containing schema");
            return;
        }

        if (source != null) {
            // A document still being read, for instance one that imports this one back, is not
            // read again, and importedSchema is left null.
            if (sdm.isBeingRead(source.getSystemId())) {
                return;
            }
            XSDSchema readAlready = sdm.getExistingSchemaDocument(source.getSystemId());
            if (readAlready != null) {
                // This value can still be replaced by the configuration lookup just below.
                importedSchema = readAlready.getSchema();
            }
        }

        PreparedSchema existing = config.getSchema(namespace);
        if (existing != null) {

            if (existing instanceof SchemaAwareConfiguration.SurrogateSchema) {
                // a surrogate schema: leave the imported schema unset
                return;
            }

            // there exists a schema already with the correct namespace
            importedSchema = existing;
            return;
        }

        if (schemaLocation == null) {
            // no schema with the expected namespace has been loaded and there is no schemaLocation
            // attribute: only the XML namespace schema can be built here

            if (namespace.equals("http://www.w3.org/XML/1998/namespace")) {
                importedSchema = XMLNamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
            } else {
                warning("Cannot locate a schema for namespace " + namespace);
                // Any other namespace gets an empty schema that carries only the target namespace,
                // so getImportedSchema returns a schema rather than null, and only a warning is
                // given.
                importedSchema = new PreparedSchema((SchemaAwareConfiguration)getConfiguration());
                importedSchema.setTargetNamespace(namespace);
            }
            return;
        }

        boolean valid = false;
        SchemaDocument doc;

        try {
            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
            doc = SchemaReader.read(source, getSchemaNodeFactory().getSchemaCompiler(), pipe, null);
            XSDSchema xsdSchema = doc.getXSDSchema();
            int errors = doc.getXSDSchema().getErrorCount();
            importedSchema = xsdSchema.getSchema();
            // valid records whether the imported document reported zero errors, but it is acted on
            // only after the catch.
            valid = errors==0;
        } catch (SchemaException err) {
            Throwable e = err.getException();
            // An IOException cause means the document could not be fetched, which is only a
            // warning. Any other failure is an error. Both cases end with an empty schema for the
            // namespace.
            if (e instanceof IOException) {
                // unresolvable import is a warning only
                warning("Imported schema document " + schemaLocation + " cannot be located: " +
                        e.getClass().getName() + " (" + e.getMessage() + ")");
            } else {
                error("Failed to process imported schema document: " + err.getMessage());
            }
            importedSchema = new PreparedSchema((SchemaAwareConfiguration)getConfiguration());
            importedSchema.setTargetNamespace(namespace);
            return;
        }

        // discard any schema registered for this namespace before adding the imported one
        config.removeSchema(namespace);

        // The throw comes after removeSchema, so an invalid import leaves the configuration with
        // no schema registered for this namespace.
        if (!valid) {
            throw new SchemaException("Imported schema is invalid");
        }

        String targetNamespace  = doc.getTargetNamespace();
        if (thisSchema.getTargetNamespace().equals(targetNamespace)) {
            error("The targetNamespace of the imported schema must not be the same as " +
                    "the targetNamespace of the importing schema");
        }

        // Example: namespace "urn:a" with a document whose targetNamespace is "urn:b" reports this
        // error, but the schema is still registered below.
        if (!namespace.equals(targetNamespace)) {
            error("The namespace attribute in xs:import differs from the targetNamespace of the imported schema");
        }

        importedSchema.setSchemaLocation(schemaLocation);

        try {
            config.addSchema(importedSchema);
        } catch (TransformerConfigurationException err) {
            // not expected here
            throw new AssertionError(err);
        }
    }

    /**
     * Get the PreparedSchema that this xs:import refers to
     *
     * @return the imported schema
     */

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }

    /**
     * Get the targetNamespace of the imported schema
     * @return the targetNamespace
     */

    public String getTargetNamespace() {
        // Reads the attribute directly, so the result is what the import declares, not the
        // namespace of the schema actually read. An absent attribute gives "".
        String ns = getAttributeList().getValue("", "namespace");
        if (ns == null) {
            return "";
        } else {
            return ns;
        }
    }

}
