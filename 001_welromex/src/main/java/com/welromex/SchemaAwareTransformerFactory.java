package com.welromex;

import com.welromex.schema.SchemaCompiler;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.TransformerFactoryImpl;

/**
 * An example of a schema-aware TransformerFactory
 */

public class SchemaAwareTransformerFactory extends TransformerFactoryImpl {

    /**
     * The schema-aware configuration is set at construction, so addSchema can rely on the cast to
     * SchemaAwareConfiguration.
     */
    public SchemaAwareTransformerFactory() {
        setConfiguration(new SchemaAwareConfiguration());
    }


    /**
     * Add a schema document to the Configuration
     *
     * @param schemaSource a Source representing the textual form of the schema document
     * @throws TransformerException if schema processing fails
     */

    public void addSchema(Source schemaSource) throws TransformerException {
        // This cast fails with ClassCastException if setConfiguration has since been given a
        // configuration that is not schema-aware.
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)this.getConfiguration();
        SchemaCompiler sc = config.newSchemaCompiler();
        // The schema is read, then checked by the compiler, and only the validated result is added
        // to the configuration. If any step fails, nothing is added.
        config.addSchema(sc.validate(SchemaReader.read(schemaSource, sc, config.makePipelineConfiguration(), null)));

    }

}
