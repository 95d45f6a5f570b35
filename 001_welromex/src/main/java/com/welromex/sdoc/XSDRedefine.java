/*
 * Handles an xs:redefine element in three steps that must run in order. prepareAttributes reads
 * the document named by schemaLocation into externalSchema, refusing one that is being read or has
 * already been read. validate checks the children, reporting any name redefined twice within a
 * kind, and copies externalSchema into a new composite redefinedSchema. postValidate then copies
 * that composite into the schema of the redefining document. If the external document was not
 * read, validate leaves redefinedSchema null and postValidate does nothing.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Class representing a redefine element in the schema document
 */

public class XSDRedefine extends SchemaElement {

    private PreparedSchema externalSchema;  // the module before redefinition
    private PreparedSchema redefinedSchema; // a composite of the declarations after redefinition

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "schemaLocation"});

        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            // A missing location aborts with an exception after reporting, instead of returning.
            throw new SchemaException("Processing abandoned");
        }

        String baseURI = getBaseURI();
        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
        SchemaDocumentManager sdm = getXSDSchema().getSchemaDocumentManager();
        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, null);

        // Both checks report an error and return with externalSchema null, which makes validate
        // and postValidate skip all their work.
        if (sdm.isBeingRead(source.getSystemId())) {
            error("The schema document " + source.getSystemId() + " includes or redefines itself recursively");
            return;
        }

        if (sdm.getExistingSchemaDocument(source.getSystemId()) != null) {
            error("Saxon can't handle redefinition of a schema document that has already been imported");
            return;
        }

        try {
            SchemaDocument doc = SchemaReader.read(source, getSchemaNodeFactory().getSchemaCompiler(), pipe, this);
            XSDSchema redefinedDoc = doc.getXSDSchema();
            externalSchema = redefinedDoc.getSchema();
        } catch (SchemaException err) {
            Throwable e = err.getException();
            if (e instanceof IOException) {
                // unresolvable redefine is a warning only
                warning("Failed to locate redefined schema document " + schemaLocation);
                // An unlocatable document gives an empty external schema, so the later steps still
                // run. Other read failures propagate.
                externalSchema = new PreparedSchema((SchemaAwareConfiguration)getConfiguration());
            } else {
                throw err;
            }
        }
    }

    /**
     * Get the resulting composite schema
     *
     * @return the composite schema, after redefinitions have been applied
     */

    public PreparedSchema getRedefinedSchema() {
        return redefinedSchema;
    }

    /**
     * Get the original, external schema
     * @return the schema before redefinition
     */

    public PreparedSchema getExternalSchema() {
        return externalSchema;
    }


    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (externalSchema == null) {
            // the redefined schema document was not read
            return;
        }
        // There is one name set per kind. simpleType and complexType share the types set, so a
        // simpleType and a complexType both named T count as a repeat.
        HashSet types = new HashSet();
        HashSet attGroups = new HashSet();
        HashSet modelGroups = new HashSet();
        // Fingerprint of the unprefixed name attribute, used to read each child's name.
        int nameFingerprint = getNamePool().allocate("", "", "name");
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo n = (NodeInfo)kids.next();
            if (n == null) {
                break;
            }
            String local = n.getLocalPart();
            if (local.equals("annotation")) {
                continue;
            } else if (local.equals("attributeGroup")) {
                String name = n.getAttributeValue(nameFingerprint);
                // HashSet.add returns false on a repeat, and unnamed children are never counted.
                // Example: two attributeGroup children named G report one error, at the second.
                if (name != null && !attGroups.add(name)) {
                    error("Attempting to redefine the same attribute group more than once");
                }

            } else if (local.equals("complexType") || local.equals("simpleType")) {
                String name = n.getAttributeValue(nameFingerprint);
                if (name != null && !types.add(name)) {
                    error("Attempting to redefine the same type more than once");
                }

            } else if (local.equals("group")) {
                String name = n.getAttributeValue(nameFingerprint);
                if (name != null && !modelGroups.add(name)) {
                    error("Attempting to redefine the same model group more than once");
                }

            } else {
                illegalElement(n);
            }
        }

        // build a composite schema from the external schema

        redefinedSchema = new PreparedSchema(externalSchema.getConfiguration());
        // The composite is built only after the scan of the children, and only when externalSchema
        // exists.
        externalSchema.copyTo(redefinedSchema, compiler);
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (redefinedSchema != null) {
            // Merges the composite into this document's own schema, so it relies on validate
            // having built redefinedSchema.
            redefinedSchema.copyTo(getSchema(), compiler);
        }
    }

}
