/*
 * Runs each job's main class as a child JVM, collects its exit code, stdout and stderr, and checks
 * the output and errors against the sample files. The ptree test also writes and reads temporary
 * files and compares DOM trees, and the last test uses the JAXP factories in-process. Sample paths
 * are relative, so the tests must run with the repository root as the working directory.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * One test per 001_welromex job, each started as the README says (a separate JVM on the same
 * class path), on the sample inputs in 001_welromex/src/main/resources/samples.
 */
public class WelromexJobsTest {

    static final String S = "001_welromex/src/main/resources/samples/";

    /** Runs a main class; returns exit code, then stdout and stderr joined */
    static String[] run(String... args) throws Exception {
        // Command layout: run("M", "a", "b") gives [java, -cp, <class path>, M, a, b], so args[0]
        // is the main class and the rest are copied from index 4. The child uses this JVM's java
        // binary and class path.
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = args[0];
        System.arraycopy(args, 1, cmd, 4, args.length - 1);
        Process p = new ProcessBuilder(cmd).start();
        // stdout is read to its end before stderr, then waitFor gives the exit code, which is
        // returned as a string so it fits in the same array as the two texts.
        String out = read(p.getInputStream());
        String err = read(p.getErrorStream());
        return new String[] {String.valueOf(p.waitFor()), out, err};
    }

    /**
     * Reads until the end of the stream and decodes the whole buffer as UTF-8 at once, so
     * multi-byte characters split across reads stay intact.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        return b.toString("UTF-8");
    }

    static Document parse(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing and normalizeDocument make both trees comparable with
        // isEqualNode, which compares names, attributes and children node by node.
        dbf.setNamespaceAware(true);
        Document d = dbf.newDocumentBuilder().parse(f);
        d.normalizeDocument();
        return d;
    }

    @Test
    public void queryRunsWithExtensionFunctions() throws Exception {
        String[] r = run("com.welromex.Query", "-s:" + S + "books.xml", S + "books.xq");
        // assertEquals takes stderr as its message, so a nonzero exit code is reported together
        // with the child's error output.
        assertEquals(r[2], "0", r[0]);
        assertTrue(r[1], r[1].contains("<book year=\"1999\" price=\"40.0\">Data on the Web</book>"));
        assertTrue(r[1], r[1].contains("<book year=\"1999\" price=\"25.0\">XML Schema</book>"));
        assertTrue(r[1], r[1].contains("<author books=\"2\">Abiteboul</author>"));
        assertTrue(r[1], r[1].contains("<author books=\"1\">Katz</author>"));
        assertTrue(r[1], r[1].contains("<total>38.31333333333333</total>"));
        // The licence notice appears on stderr while the exit code is 0, so the query still runs.
        assertTrue(r[2], r[2].contains("No license was found"));

        // A query that calls saxon:find on a plain name must end with exit code 2 and the
        // indexed-sequence message.
        File mistake = File.createTempFile("mistake", ".xq");
        java.nio.file.Files.write(mistake.toPath(),
                "declare namespace saxon='http://saxon.sf.net/'; saxon:find('books', 'Katz')".getBytes("UTF-8"));
        r = run("com.welromex.Query", mistake.getPath());
        assertEquals("2", r[0]);
        assertTrue(r[2], r[2].contains("The first argument to saxon:find must be an indexed sequence"));
    }

    @Test
    public void ptreeRoundTripAndQueryOverPtree() throws Exception {
        File tree = File.createTempFile("catalog", ".ptree");
        File back = File.createTempFile("catalog", ".xml");
        String[] w = run("com.welromex.ptree.PTreeWriter", S + "catalog.xml", tree.getPath());
        assertEquals(w[2], "0", w[0]);
        String[] r = run("com.welromex.ptree.PTreeReader", tree.getPath(), back.getPath());
        assertEquals(r[2], "0", r[0]);
        // The round trip passes only if the XML rebuilt from the ptree equals the original as a
        // DOM.
        assertTrue(parse(new File(S + "catalog.xml")).isEqualNode(parse(back)));

        String[] q = run("com.welromex.Query", "-p", "-s:" + tree.getPath(), "-wrap:off", S + "catalog.xq");
        assertEquals(q[2], "0", q[0]);
        assertTrue(q[1], q[1].contains("<count>3</count>"));

        // Handing the reader an XML file instead of a ptree must produce the not-a-ptree message;
        // the exit code is not checked here.
        r = run("com.welromex.ptree.PTreeReader", S + "catalog.xml", back.getPath());
        assertTrue(r[2], r[2].contains("Input file is not a Saxon PTree"));
    }

    @Test
    public void transformRunsStylesheet() throws Exception {
        String[] r = run("com.welromex.Transform", "-s:" + S + "books.xml", "-xsl:" + S + "books.xsl");
        assertEquals(r[2], "0", r[0]);
        assertTrue(r[1], r[1].contains("<author name=\"Abiteboul\" books=\"2\" total=\"64.95\"/>"));
        assertTrue(r[1], r[1].contains("<author name=\"Katz\" books=\"1\" total=\"49.99\"/>"));

        // Adding -val:strict makes Transform exit with 2, with a message saying that -val needs a
        // schema-aware processor.
        r = run("com.welromex.Transform", "-val:strict", "-s:" + S + "books.xml", "-xsl:" + S + "books.xsl");
        assertEquals("2", r[0]);
        assertTrue(r[2], r[2].contains("The -val option requires a schema-aware processor"));
    }

    @Test
    public void validateIsRefusedWithoutLicence() throws Exception {
        String[] r = run("com.welromex.Validate", S + "books.xml", S + "books.xsd");
        assertEquals("2", r[0]);
        assertTrue(r[2], r[2].contains("No license was found"));
        assertTrue(r[2], r[2].contains("Fatal error during validation"));
    }

    @Test
    public void jaxpFactoriesRunStylesheetAndXPath() throws Exception {
        // The factory is chosen by class name; with a null class loader, JAXP uses the thread's
        // context class loader.
        TransformerFactory tf = TransformerFactory.newInstance("com.welromex.SchemaAwareTransformerFactory", null);
        Transformer t = tf.newTransformer(new StreamSource(new File(S + "books.xsl")));
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new File(S + "books.xml")), new StreamResult(out));
        assertTrue(out.toString(), out.toString().contains("total=\"64.95\""));
        ((SchemaAwareTransformerFactory)tf).addSchema(new StreamSource(new File(S + "books.xsd")));
        // After addSchema the no-namespace schema is available, yet a stylesheet that imports a
        // schema is still refused when it is compiled.
        assertTrue(((com.welromex.validate.SchemaAwareConfiguration)
                ((SchemaAwareTransformerFactory)tf).getConfiguration()).isSchemaAvailable(""));
        try {
            tf.newTransformer(new StreamSource(new StringReader(
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:import-schema namespace='urn:x'/></xsl:stylesheet>")));
            throw new AssertionError("xsl:import-schema must be refused");
        } catch (TransformerConfigurationException expected) {
            // schema-aware XSLT is refused at the licence
        }

        XPathFactory xf = XPathFactory.newInstance(XPathFactory.DEFAULT_OBJECT_MODEL_URI,
                "com.welromex.SchemaAwareXPathFactory", null);
        // evaluate returns the XPath string value of the sum, so the expected total is compared as
        // text.
        assertEquals("114.94", xf.newXPath().evaluate("sum(//price)", new InputSource(S + "books.xml")));
    }
}
