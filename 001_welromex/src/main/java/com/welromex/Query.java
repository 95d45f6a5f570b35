package com.welromex;

import com.welromex.ptree.PTreeURIResolver;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;

/**
 * Command line interface to XQuery using a schema-aware configuration
 */

public class Query extends net.sf.saxon.Query {

    /**
     * Every query run from this entry point uses a schema-aware configuration; the
     * forStreamedQuery flag is ignored.
     */
    protected Configuration makeConfiguration(boolean forStreamedQuery) {
        return new SchemaAwareConfiguration();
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
