/*
 * Turns XQuery files named on the command line into generated Java source. run reads the leading
 * options into the fields. It then treats the first non-option argument and everything after it as
 * query files, passing each in turn to one QueryCompiler. That compiler's shared settings are
 * fixed before the loop, while its base URI and class name change for each file. Class names come
 * from -class for a lone query, otherwise from makeClassName on the file name, with the -package
 * name prefixed when given.
 */
package com.welromex;

import com.welromex.codegen.QueryCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.trans.XPathException;

/**
 * Command line interface for compiling XQuery queries to Java source code.
 */

public class CompileQuery {

    /**
     * Main program: command line interface to the query compiler.
     * @param args command line arguments
     */

    public static void main(String[] args) throws Exception {
        new CompileQuery().run(args);
    }

    /**
     * Created at the start of run, because the -t option and help both read its product title
     * while options are still being parsed.
     */
    Configuration config = null;
    String packageName = null;
    String className = null;
    String queryFile = null;
    /**
     * Stays empty unless -jdir is given; it is handed to the compiler as the output directory for
     * every query.
     */
    String javaDir = "";
    String superClassName = null;
    boolean servlet = false;
    /**
     * Set by -t. Besides printing the version lines at once, it makes each query report its input
     * path and its generated file path.
     */
    boolean info = false;
    boolean schemaAware = false;
    boolean explain = false;

    public void run(String[] args) throws Exception {

        config = new SchemaAwareConfiguration();
        // Stays -1 unless a non-option argument is found, and that argument then starts the list
        // of query files.
        int firstArgument = -1;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-package")) {
                // i + 1 == args.length means the option is the last argument, so there is no value
                // to consume; quit then exits with status 2.
                if (i + 1 == args.length) quit("No package name follows -package");
                packageName = args[++i];
            } else if (args[i].equals("-class")) {
                if (i + 1 == args.length) quit("No class name follows -class");
                className = args[++i];
            } else if (args[i].equals("-jdir")) {
                if (i + 1 == args.length) quit("No directory name follows -jdir");
                javaDir = args[++i];
            } else if (args[i].equals("-e")) {
                explain = true;
            } else if (args[i].equals("-servlet")) {
                servlet = true;
            } else if (args[i].equals("-superclass")) {
                if (i + 1 == args.length) quit("No class name follows -superclass");
                superClassName = args[++i];
            } else if (args[i].equals("-t")) {
                System.err.println(config.getProductTitle());
                System.err.println(Configuration.getPlatform().getPlatformVersion());
                info = true;
            } else if (args[i].equals("-sa")) {
                schemaAware = true;
            } else if (args[i].equals("-?")) {
                help();
                break;
            } else if (args[i].startsWith("-")) {
                quit("Unrecognized option " + args[i]);
            } else {
                // Options must come before file names, because parsing stops at the first argument
                // that does not start with '-'.
                firstArgument = i;
                break;
            }
        }
        if (firstArgument == -1) {
            quit("No input queries supplied");
        }
        // -class names exactly one class, so it is only accepted when the first query file is also
        // the last argument.
        if (className != null && (firstArgument != args.length-1)) {
            quit("-class specified with more than one query");
        }

        // One compiler serves all queries, so the settings applied here carry over to every file
        // in the loop.
        QueryCompiler compiler = new QueryCompiler(config);
        compiler.setOutputDirectory(new File(javaDir));
        compiler.setExplain(explain);
        compiler.setServletMode(servlet);
        compiler.setSuperClassName(superClassName);

        for (int q=firstArgument; q<args.length; q++) {
            File inputFile = new File(args[q]);
            // The file's URI becomes the base URI, so relative references inside that query
            // resolve against the query's own location.
            compiler.setBaseURI(inputFile.toURI().toString());

            // For example, with -package org.ex and the file my-query.xq, local is MyQuery and
            // qName is org.ex.MyQuery.
            String local = (q == firstArgument && className != null ? className : makeClassName(inputFile));
            String qName = (packageName==null ? local : packageName + "." + local);
            compiler.setClassName(qName);
            compiler.setOutputDirectory(new File(javaDir));

            try {
                if (info) {
                    System.err.println("Compiling " + inputFile.getAbsolutePath());
                }

                File generatedFile = compiler.compileQueryToJava(new FileInputStream(inputFile), null);

                if (info) {
                    System.err.println("Generated " + generatedFile.getAbsolutePath());
                }
            } catch (IOException err) {
                // An I/O failure prints a stack trace, and the loop then goes on to the next query
                // file.
                err.printStackTrace();
            } catch (XPathException err) {
                // An XPathException the compiler has already reported is not printed a second
                // time; in both cases the loop continues.
                if (!err.hasBeenReported()) {
                    System.err.println(err.getMessage());
                }
                System.err.println("Query compilation failed");
            }
        }
    }

    private void quit(String msg) {
        System.err.println(msg);
        System.exit(2);
    }

    private void help() {
        System.err.println(config.getProductTitle());
        System.err.println("Usage: com.welromex.CompileQuery [options] query-file...");
        System.err.println("Options: ");
        System.err.println("  -package packagename   Name of target package");
        System.err.println("  -class classname       Name of target class within package");
        System.err.println("  -jdir directory        Directory containing target package");
        System.err.println("  -e                     Explain optimized query expression");
        System.err.println("  -sa                    Query is schema-aware");
        System.err.println("  -servlet               Compile as servlet");
        System.err.println("  -superclass classname  Qualified name of user-supplied superclass");
        System.err.println("  -t                     Provide progress messages");
    }

    /**
     * Keeps the name up to its first dot, drops characters that cannot appear in a Java
     * identifier, and capitalises each word that follows one. For example, my-query.xq gives
     * MyQuery, ABC.xq gives Abc, and 2nd.xq gives _2Nd, since a leading digit is prefixed with an
     * underscore. A name whose only dot is at position 0, such as .hidden, keeps its full text and
     * gives Hidden.
     */
    private String makeClassName(File in) {
        String s = in.getName();
        int dot = s.indexOf('.');
        if (dot > 0) {
            s = s.substring(0, dot);
        }
        FastStringBuffer sb = new FastStringBuffer(s.length());
        boolean afterPunctuation = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isJavaIdentifierPart(c)) {
                if (i == 0 && !Character.isJavaIdentifierStart(c)) {
                    sb.append("_");
                }
                if (Character.isUpperCase(c)) {
                    sb.append(afterPunctuation ? c : Character.toLowerCase(c));
                    afterPunctuation = false;
                } else if (Character.isLowerCase(c)) {
                    sb.append(afterPunctuation ? Character.toUpperCase(c) : c);
                    afterPunctuation = false;
                } else {
                    sb.append(c);
                }
            } else {
                afterPunctuation = true;
            }
        }
        return sb.toString();
    }
}
