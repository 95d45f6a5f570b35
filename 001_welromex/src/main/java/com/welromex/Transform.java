package com.welromex;

import com.welromex.ptree.PTreeURIResolver;

import net.sf.saxon.Configuration;

/**
 * Command line entry point for XSLT transformation using a schema-aware configuration
 */

public class Transform extends net.sf.saxon.Transform {

    public Transform() {
        super();
    }

    /**
     * Set the Configuration that will be used
     *
     * @param useNS       ignored; true is always passed to the superclass
     * @param configClass the name of the Configuration class to use
     */

    public void setFactoryConfiguration(boolean useNS, String configClass) {
        // The useNS argument is ignored: true is always passed on.
        super.setFactoryConfiguration(true, configClass);
    }

    /**
     * Get the configuration in use
     */

    public Configuration getConfiguration() {
        // This returns the configuration held by the inherited factory field.
        return factory.getConfiguration();
    }


    public void setPOption(Configuration config) {
        config.setURIResolver(new PTreeURIResolver());
    }


    /**
     * Run as a command line application
     */

    public static void main(String[] args)
            throws Exception {
        Transform o = new Transform();
        o.doTransform(args, "java com.welromex.Transform");
    }


}
