package com.welromex;

import com.welromex.ptree.PTreeURIResolver;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Arrays;
import java.util.Properties;
import javax.xml.transform.TransformerException;
import net.sf.saxon.Configuration;
import net.sf.saxon.query.DynamicQueryContext;

/**
 * Command line interface to XQuery using a schema-aware configuration
 */

public class Query extends net.sf.saxon.Query {

    /**
     * Every query run from this entry point uses a schema-aware configuration; the
     * schemaAware flag and the class name are ignored.
     */
    protected Configuration makeConfiguration(boolean schemaAware, String configurationClass) {
        return new SchemaAwareConfiguration();
    }

    /**
     * After the library has read the options, -p (or -p:on) installs the ptree URI resolver.
     */
    protected void parseOptions(String[] args, String command, DynamicQueryContext dynamicEnv, Properties outputProps)
            throws TransformerException {
        super.parseOptions(args, command, dynamicEnv, outputProps);
        if (Arrays.asList(args).contains("-p") || Arrays.asList(args).contains("-p:on")) {
            setPOption(config);
            dynamicEnv.setURIResolver(config.getURIResolver());
        }
    }

    /**
     * With the -p option, URIs are resolved through PTreeURIResolver.
     */
    public void setPOption(Configuration config) {
        config.setURIResolver(new PTreeURIResolver());
    }


    public static void main(String[] args)
            throws Exception {
        Query q = new Query();
        q.doQuery(args, "java com.welromex.Query");
    }


}
