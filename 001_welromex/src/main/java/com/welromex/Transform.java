package com.welromex;

import com.welromex.ptree.PTreeURIResolver;

import com.welromex.validate.SchemaAwareConfiguration;
import java.util.Arrays;
import net.sf.saxon.Configuration;

/**
 * Command line entry point for XSLT transformation using a schema-aware configuration
 */

public class Transform extends net.sf.saxon.Transform {

    private boolean pOption = false;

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
        // The useNS argument is ignored: true is always passed on, and without a class name the
        // schema-aware configuration is this project's own.
        super.setFactoryConfiguration(true, configClass == null ? SchemaAwareConfiguration.class.getName() : configClass);
        if (pOption) {
            setPOption(getConfiguration());
        }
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
     * Note whether -p (or -p:on) is given, so that the ptree URI resolver is installed
     */
    public void doTransform(String[] args, String command) {
        pOption = Arrays.asList(args).contains("-p") || Arrays.asList(args).contains("-p:on");
        super.doTransform(args, command);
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
