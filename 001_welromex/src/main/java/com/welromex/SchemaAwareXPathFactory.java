package com.welromex;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.xpath.XPathFactoryImpl;

/**
 * An example of a schema-aware JAXP XPathFactory
 */

public class SchemaAwareXPathFactory extends XPathFactoryImpl {

    public SchemaAwareXPathFactory() {
    }

    /**
     * Create the Configuration object
     */

    protected Configuration makeConfiguration() {
        // Every configuration made by this factory is schema-aware and, when the licence grants
        // schema validation, uses strict validation (mode 1).
        Configuration config = new SchemaAwareConfiguration();
        if (config.isSchemaAware(Configuration.XML_SCHEMA)) {
            config.setSchemaValidationMode(1);  // strict
        }
        return config;
    }

    
}
