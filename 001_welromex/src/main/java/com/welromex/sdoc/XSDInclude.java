/*
 * Resolves an xs:include element to the PreparedSchema of the included document. prepareAttributes
 * reuses a document the schema document manager has already read and warns and stops on a
 * recursive include. Otherwise it reads the document, makes this element its referrer and records
 * it as read. Failing to resolve or locate the document yields an empty schema, while other read
 * errors are reported and rethrown.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Class representing the xs:include element in the schema document
 */

public class XSDInclude extends AnnotationParent {

    /**
     * Null only when schemaLocation is missing or the document is already being read.
     */
    private PreparedSchema includedSchema;

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "schemaLocation"});

        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            return;
        }

        XSDSchema includingSchemaDoc = getXSDSchema();
        SchemaDocumentManager sdm = includingSchemaDoc.getSchemaDocumentManager();
        String baseURI = getBaseURI();
        Source source;
        try {
            source = SchemaReader.getSource(baseURI, schemaLocation, sdm.getPipelineConfiguration(), null);
        } catch (SchemaException err) {
            // A failure to resolve the location is reported against this element rather than
            // thrown, and an empty schema keeps the field from being null.
            err.setLocator(this);
            error(err);
            includedSchema = new PreparedSchema((SchemaAwareConfiguration)getConfiguration());
            return;
        }
        // A document that has already been read is reused instead of being parsed a second time.
        XSDSchema includedDoc = sdm.getExistingSchemaDocument(source.getSystemId());
        if (includedDoc != null) {
            includedSchema = includedDoc.getSchema();
            return;
        }

        if (sdm.isBeingRead(source.getSystemId())) {
            warning("Module " + source.getSystemId() + " includes itself recursively");
            return;
        }

        // load and parse the file referenced in the schemaLocation attribute value
        try {
            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
            SchemaDocument doc = SchemaReader.read(source, getSchemaNodeFactory().getSchemaCompiler(), pipe, this);

            XSDSchema xsdSchema = doc.getXSDSchema();

            // The included XSDSchema is told which include element brought it in.
            xsdSchema.setReferrer(this);

            includedSchema = xsdSchema.getSchema();
            // Recording the system ID lets a later include of the same location take the reuse
            // path above.
            sdm.markAsRead(source.getSystemId(), xsdSchema);
        } catch (SchemaException err) {
            Throwable e = err.getException();
            if (e instanceof IOException) {
                // unresolvable include is a warning only
                warning("Included schema document " + schemaLocation + " cannot be located: " +
                        e.getClass().getName() + " (" + e.getMessage() + ")");
                includedSchema = new PreparedSchema((SchemaAwareConfiguration)getConfiguration());
            } else {
                error("Failed to process included schema document " + schemaLocation);
                // After reporting, the original exception is rethrown, so includedSchema stays
                // unset in this case.
                throw err;
            }
        }
    }

    /**
     * Get the included schema module
     *
     * @return the included schema module
     */

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }
}
