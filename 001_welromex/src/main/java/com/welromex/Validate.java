/*
 * Checks an XML instance document, a schema document, or both, from the command line. doValidate
 * reads options into the protected fields and into the configuration made by setConfiguration. It
 * then takes a source file name, unless -s is given, followed by an optional schema file name. A
 * given schema is read into a Source and checked with a SchemaCompiler; the source document is
 * opened by loadDocument and parsed by processFile under the chosen validation mode. Each failure
 * path ends in quit or badUsage, which print to System.err and stop the process with System.exit.
 */
package com.welromex;

import com.welromex.schema.SchemaCompiler;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;

import org.xml.sax.InputSource;

/**
 * Command line entry point to check a source instance document
 * against a given schema, using a schema-aware configuration
 */

public class Validate {

    /**
     * Assigned by setConfiguration at the start of doValidate; badUsage reads it, so it must be
     * set before any option is examined.
     */
    protected SchemaAwareConfiguration config;
    /**
     * Set by -u so that the source and schema arguments are resolved as URIs, as names starting
     * with http: or file: already are.
     */
    protected boolean useURLs = false;
    protected boolean showTime = false;
    /**
     * Number of times processFile parses the source document; no command line option changes it.
     */
    protected int repeat = 1;
    protected int validationMode = 1;  // 1 = strict, 2 = lax

    /**
     * Main program, can be used directly from the command line.
     * <p>The format is:</p>
     * <p>com.welromex.Validate options source-document schema_document</p>
     * <p>This program uses a schema-aware configuration. It reads the source document
     * and validates it against the schema.</p>
     * <p>The following options are recognized:</p>
     * <ul>
     * <li><code>-u</code> indicates that the source-document and
     * schema-document arguments
     * are URLs rather than being filenames</li>
     * <li><code>-s</code> indicates that only the schema is to be
     * processed; no source document is given</li>
     * <li>-limits min,max sets the occurrence limits</li>
     * <li>-t displays version and timing information on System.err</li>
     * <li>-vlax requests lax validation mode</li>
     * <li>-x classname requests a specific XML parser to use for the
     * source document</li>
     * <li>-r classname requests a specific URIResolver to use for resolving the URL
     * of the source document, schema document, or any secondary documents</li>
     * <li>-xi expands XInclude before validation</li>
     * <li>-1.1 allows XML 1.1 documents</li>
     * <li>-?   displays a usage message</li>
     * </ul>
     *
     * @param args array of strings containing the command-line arguments. Options
     *             must precede the file names.
     */

    public static void main(String[] args)
            throws Exception {
        Validate o = new Validate();
        o.doValidate(args, " java com.welromex.Validate");
    }

    /**
     * Here to be redefined in a subclass with a different schema-aware configuration
     */

    protected void setConfiguration() {
        // A subclass overriding this must assign config, because doValidate uses it on the very
        // next step.
        config = new SchemaAwareConfiguration();
    }

    protected void doValidate(String[] args, String commandName) {
        String sourceFileName = null;
        String schemaFileName = null;
        int firstArg = 0;
        boolean schemaOnly = false;


        setConfiguration();
        config.setHostLanguage(52);  // XML Schema

        try {
            // Consumes options until the first argument that does not start with '-'. Each branch
            // either advances firstArg or leaves the loop, and badUsage never returns because it
            // calls System.exit.
            while (true) {
                if (firstArg >= args.length) {
                    badUsage(commandName, "No source file name");
                }
                if (args[firstArg].charAt(0) != '-') {
                    break;
                }
                if (args[firstArg].equals("-u")) {
                    useURLs = true;
                    firstArg++;
                } else if (args[firstArg].equals("-s")) {
                    schemaOnly = true;
                    firstArg++;
                } else if (args[firstArg].equals("-limits")) {
                    firstArg++;
                    // Requires the limits value plus at least one argument after it. For -limits
                    // 0,100 doc.xml, length is 3 and firstArg is 1, so 3 < 3 is false and parsing
                    // goes on.
                    if (args.length < firstArg + 2) {
                        badUsage(commandName, "No limits specified");
                    }
                    String limits = args[firstArg++];
                    int comma = limits.indexOf(',');
                    // comma < 1 rejects both a missing comma (-1) and an empty minimum such as
                    // ,100. For 0,100, comma is 1, min is 0 and max is 100. A non-numeric part
                    // makes parseInt throw, and the final catch reports that as a fatal error.
                    if (comma < 1) {
                        badUsage(commandName, "format: -limits min,max");
                    }
                    int min = Integer.parseInt(limits.substring(0, comma));
                    int max = Integer.parseInt(limits.substring(comma + 1));
                    config.setOccurrenceLimits(min, max);
                } else if (args[firstArg].equals("-t")) {
                    // Once showTime is true, badUsage does not print the product title a second
                    // time.
                    System.err.println(config.getProductTitle());
                    System.err.println(Configuration.getPlatform().getPlatformVersion());
                    config.setTiming(true);
                    showTime = true;
                    firstArg++;
                } else if (args[firstArg].equals("-vlax")) {
                    validationMode = 2;
                    firstArg++;
                } else if (args[firstArg].equals("-x")) {
                    firstArg++;
                    // As with -limits, the class name must be followed by at least one further
                    // argument.
                    if (args.length < firstArg + 2) {
                        badUsage(commandName, "No source parser class");
                    }
                    String sourceParser = args[firstArg++];
                    config.setSourceParserClass(sourceParser);
                } else if (args[firstArg].equals("-r")) {
                    firstArg++;
                    if (args.length < firstArg + 2) {
                        badUsage(commandName, "No URIResolver class");
                    }
                    String resolver = args[firstArg++];
                    config.setURIResolver(config.makeURIResolver(resolver));
                } else if (args[firstArg].equals("-xi")) {
                    config.setXIncludeAware(true);
                    firstArg++;
                } else if (args[firstArg].equals("-1.1")) {
                    config.setXMLVersion(11);
                    firstArg++;
                } else if (args[firstArg].equals("-?")) {
                    badUsage(commandName, "");
                } else if (args[firstArg].equals("-")) {
                    break;
                } else {
                    badUsage(commandName, "Unknown option " + args[firstArg]);
                }
            }

            // Without -s, the first remaining argument is the source document, so the schema
            // document comes second.
            if (!schemaOnly) {
                if (args.length < firstArg + 1) {
                    badUsage(commandName, "No source file name");
                }
                sourceFileName = args[firstArg++];
            }

            // The schema document is optional when a source is validated; with -s it is the only
            // file and must be present.
            if (args.length < firstArg + 1) {
                if (schemaOnly) {
                    badUsage(commandName, "No schema file name");
                }
            } else {
                schemaFileName = args[firstArg];
            }

            config.displayLicenseMessage();

            // Timing starts before the schema is loaded, so the reported schema time includes
            // reading it as well as checking it.
            long startTime = (new Date()).getTime();

            // Now get the schema
            Source schemaSource;

            if (schemaFileName != null) {
                // Names starting with http: or file: are resolved as URIs even without -u; if the
                // configured resolver returns null, the system resolver is tried.
                if (useURLs || schemaFileName.startsWith("http:") || schemaFileName.startsWith("file:")) {
                    schemaSource = config.getURIResolver().resolve(schemaFileName, null);
                    if (schemaSource == null) {
                        schemaSource = config.getSystemURIResolver().resolve(schemaFileName, null);
                    }
                } else if (schemaFileName.equals("-")) {
                    // '-' reads the schema from standard input. On the Java platform it is wrapped
                    // in a SAXSource using the style parser; elsewhere it becomes a plain
                    // StreamSource.
                    if (Configuration.getPlatform().isJava()) {
                        schemaSource = new javax.xml.transform.sax.SAXSource(config.getStyleParser(), new InputSource(System.in));
                    } else {
                        schemaSource = new StreamSource(System.in);
                    }
                } else {
                    File sourceFile = new File(schemaFileName);
                    if (!sourceFile.exists()) {
                        quit("Schema file " + sourceFile + " does not exist", 2);
                    }
                    if (Configuration.getPlatform().isJava()) {
                        InputSource sourceIn = new InputSource(sourceFile.toURI().toString());
                        schemaSource = new javax.xml.transform.sax.SAXSource(config.getStyleParser(), sourceIn);
                    } else {
                        schemaSource = new StreamSource(sourceFile.toURI().toString());
                    }
                }

                // Only the URI branch can leave schemaSource null, which happens when both
                // resolvers return null.
                if (schemaSource == null) {
                    quit("URIResolver for schema file must return a Source", 2);
                }

                // The mode is set here and also in the else branch, so processFile runs under the
                // -vlax choice or the strict default whether or not a schema is given.
                config.setSchemaValidationMode(validationMode);
                config.setValidationWarnings(true);

                // Compile the schema

                SchemaCompiler sc = config.newSchemaCompiler();
                // SchemaReader parses the schema document through a fresh pipeline configuration,
                // and the SchemaCompiler checks the result; a SchemaException raised here ends in
                // the first catch below.
                sc.validate(SchemaReader.read(schemaSource, sc, config.makePipelineConfiguration(), null));

                if (showTime) {
                    long endTime = (new Date()).getTime();
                    System.err.println("Schema checking successful. Time: " + (endTime - startTime) +
                            " milliseconds");
                }
            } else {
                // schemaFileName is null, only validate the source against a given validation mode
                config.setSchemaValidationMode(validationMode);
                config.setValidationWarnings(true);
            }


            if (!schemaOnly) {
                // The instance document is validated only after any schema has been compiled and
                // checked.
                processFile(loadDocument(sourceFileName, useURLs, config));
                if (showTime) {
                    System.err.println("Validation successful");
                }
            }

        } catch (SchemaException err) {
            quit("Schema processing failed: " + err.getMessage(), 2);
        } catch (ValidationException err) {
            // Validation errors are first passed to the configuration's fatal error reporting,
            // then followed by a summary line; every failure in this method exits with status 2.
            config.reportFatalError(err);
            quit("Validation of source document failed", 2);
        } catch (XPathException err) {
            config.reportFatalError(err);
            quit("Processing failed", 2);
        } catch (TransformerFactoryConfigurationError err) {
            // TransformerFactoryConfigurationError is an Error, not an Exception, so the final
            // catch would not handle it without this clause.
            quit("Validation failed: " + err.getMessage(), 2);
        } catch (Exception err2) {
            // Any other exception, such as a NumberFormatException from -limits, prints its stack
            // trace before quitting.
            err2.printStackTrace();
            quit("Fatal error during validation: " + err2.getMessage(), 2);
        }

    }

    /**
     * Prints the message and ends the process with the given status; callers rely on this method
     * never returning.
     */
    protected static void quit(String message, int code) {
        System.err.println(message);
        System.exit(code);
    }

    /**
     * Make a Source for a document given its file name or URI
     */

    public static Source loadDocument(String sourceFileName, boolean useURLs, Configuration config) throws TransformerException {
        Source sourceInput;
        // Works like the schema lookup in doValidate, but uses getSourceParser, the parser that -x
        // configures, where the schema lookup uses getStyleParser.
        if (useURLs || sourceFileName.startsWith("http:") || sourceFileName.startsWith("file:")) {
            sourceInput = config.getURIResolver().resolve(sourceFileName, null);
            if (sourceInput == null) {
                // fall back to the system resolver if the configured resolver returns null
                sourceInput = config.getSystemURIResolver().resolve(sourceFileName, null);
            }
        } else if (sourceFileName.equals("-")) {
            if (Configuration.getPlatform().isJava()) {
                sourceInput = new javax.xml.transform.sax.SAXSource(config.getSourceParser(), new InputSource(System.in));
            } else {
                sourceInput = new StreamSource(System.in);
            }

        } else {
            File sourceFile = new File(sourceFileName);
            if (!sourceFile.exists()) {
                // A missing file ends the process with status 2 instead of returning a Source.
                quit("Source file " + sourceFile + " does not exist", 2);
            }
            if (Configuration.getPlatform().isJava()) {
                InputSource sourceIn = new InputSource(sourceFile.toURI().toString());
                sourceInput = new javax.xml.transform.sax.SAXSource(config.getSourceParser(), sourceIn);
            } else {
                sourceInput = new StreamSource(sourceFile.toURI().toString());
            }
        }

        return sourceInput;
    }


    /**
     * Parses the source once per repeat into a Sink, which discards the events. The result comes
     * from the configuration's validation while the document is sent, and any failure reaches
     * doValidate's handlers as an exception.
     */
    public void processFile(Source streamSource) throws TransformerException {
        if (showTime) {
            System.err.println("Processing " + streamSource.getSystemId());
        }
        long startTime = (new Date()).getTime();
        for (int r = 0; r < repeat; r++) {
            // A fresh pipeline configuration and Sender are created for each round.
            PipelineConfiguration pipe = config.makePipelineConfiguration();
            Sender out = new Sender(pipe);
            out.send(streamSource, new Sink(), true);
        }
        if (showTime) {
            // The reported time covers all repeats together and does not include schema
            // compilation.
            long endTime = (new Date()).getTime();
            System.err.println("Execution time: " + (endTime - startTime) + " milliseconds");
        }

    }

    protected void badUsage(String command, String message) {
        if (!"".equals(message)) {
            System.err.println(message);
        }
        // When -t has already printed the product title, it is not printed again here.
        if (!showTime) {
            System.err.println(config.getProductTitle());
        }
        System.err.println("Usage: " + command + " [options] source-doc [schema-doc]");
        System.err.println("Options: ");
        System.err.println("  -r classname    Use specified URIResolver class");
        System.err.println("  -s              Schema check only (omit source-doc)");
        System.err.println("  -t              Display version and timing information");
        System.err.println("  -vlax           Lax schema validation");
        System.err.println("  -x classname    Use specified SAX parser for source file");
        System.err.println("  -xi             Expand XInclude before validation");
        System.err.println("  -1.1            Allow XML 1.1 documents");
        System.err.println("  -?              Display this message ");
        // An empty message means -? asked for the usage text, which exits with status 0; any real
        // error message exits with status 2.
        if ("".equals(message)) {
            System.exit(0);
        } else {
            System.exit(2);
        }
    }


}
