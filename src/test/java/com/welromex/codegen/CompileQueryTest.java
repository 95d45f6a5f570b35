/*
 * Checks the query-to-Java code generator end to end. Each test turns a query file from the
 * codegen resource folder into Java source through CompileQuery, compiles that source in-process
 * with the system javac, loads the class from a temporary folder and runs it. Plain classes are
 * judged by comparing their main's output with what com.welromex.Query prints for the same query
 * and input document. The servlet variant is mounted in an embedded Jetty server and fetched over
 * HTTP. Generated sources, classes and outputs all land in the TemporaryFolder rule, so tests
 * share only the fixed input document and query folder.
 */
package com.welromex.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.CompileQuery;
import com.welromex.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.Servlet;
import javax.tools.ToolProvider;

import net.sf.saxon.trans.XPathException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The query-to-Java jobs: CompileQuery writes Java source, the generated class compiles and its
 * main gives the same result as com.welromex.Query, and the generated servlet answers in Jetty.
 */
public class CompileQueryTest {

    /**
     * A fresh folder for each test method, removed afterwards; the helpers below create their
     * output folders and files inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolved against the working directory, so the tests must run from the project root.
     */
    private static final File DATA = new File("src/test/resources/codegen");
    private static final String INPUT = new File(DATA, "in.xml").getPath();

    /** Runs CompileQuery with the given arguments; returns what it wrote on stderr */
    private String compileQuery(String... args) throws Exception {
        // System.err is swapped for a buffer so CompileQuery's diagnostics can be asserted on. The
        // finally restores the original stream even when main throws; otherwise later output would
        // keep going into this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            CompileQuery.main(args);
        } finally {
            System.setErr(err);
        }
        // Decoded with the platform default charset, which is enough for the error codes and
        // messages the tests search for.
        return bytes.toString();
    }

    /** Compiles query file q to Java class p.cls, compiles that with javac and loads it */
    private Class<?> compileAndLoad(String cls, String q, boolean servlet) throws Exception {
        // Each call gets its own output folder, so two classes compiled in one test cannot mix
        // their sources.
        File jdir = tmp.newFolder();
        // The two argument lists differ only in the leading -servlet flag, and the query path
        // always comes last.
        String[] args = servlet
                ? new String[] {"-servlet", "-package", "p", "-class", cls, "-jdir", jdir.getPath(), new File(DATA, q).getPath()}
                : new String[] {"-package", "p", "-class", cls, "-jdir", jdir.getPath(), new File(DATA, q).getPath()};
        String err = compileQuery(args);
        File java = new File(jdir, "p/" + cls + ".java");
        // The captured stderr is the assertion message, so a failed generation shows why no source
        // file was written.
        assertTrue(err, java.isFile());
        // Prefers surefire's published test classpath when it is set and falls back to
        // java.class.path; the generated source needs the library classes on it to compile.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Null streams make javac use the standard streams, and a return code of 0 means the
        // compilation succeeded.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-nowarn", "-cp", classPath, "-d", jdir.getPath(), java.getPath());
        assertEquals("javac of the generated " + java, 0, rc);
        // The test's own loader is the parent, so the generated class links against the same
        // library classes as the test. That is why an XPathException thrown inside it can be cast
        // in dynamicErrorReachesTheCaller.
        ClassLoader loader = new URLClassLoader(new URL[] {jdir.toURI().toURL()}, getClass().getClassLoader());
        return loader.loadClass("p." + cls);
    }

    /** Runs the generated class's main on the input document; returns its output */
    private String runCompiled(Class<?> c, String... params) throws Exception {
        File out = tmp.newFile();
        // The generated main takes separate -s and -o options followed by the extra parameters.
        // For example, params {"who=me"} gives {-s, in.xml path, -o, output path, who=me}.
        String[] args = new String[4 + params.length];
        args[0] = "-s";
        args[1] = INPUT;
        args[2] = "-o";
        args[3] = out.getPath();
        System.arraycopy(params, 0, args, 4, params.length);
        // The cast to Object passes the array as the single String[] argument instead of spreading
        // it as varargs. Anything main throws arrives wrapped in InvocationTargetException.
        c.getMethod("main", String[].class).invoke(null, (Object)args);
        // Trimmed so trailing newlines from either runner cannot break the string comparison.
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim();
    }

    /** Runs com.welromex.Query on the same query and input; returns its output */
    private String runQuery(String q, String... params) throws Exception {
        File out = tmp.newFile();
        String[] args = new String[4 + params.length];
        // Query takes options joined with a colon, unlike the generated main, which takes the
        // value as the next argument.
        args[0] = "-s:" + INPUT;
        args[1] = "-o:" + out.getPath();
        args[2] = new File(DATA, q).getPath();
        // Drops the XML declaration so that Query's output can equal the compiled class's output.
        args[3] = "!omit-xml-declaration=yes";
        System.arraycopy(params, 0, args, 4, params.length);
        Query.main(args);
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void compiledQueryPrintsTheResultOfQuery() throws Exception {
        // Two queries in one test: flwor.xq without parameters, then function.xq with an external
        // parameter passed in the same way to both runners.
        Class<?> c = compileAndLoad("Flwor", "flwor.xq", false);
        String expected = runQuery("flwor.xq");
        // Guards against both runners agreeing on an empty or wrong result.
        assertTrue(expected, expected.contains("<r n=\"3\">three</r>"));
        assertEquals(expected, runCompiled(c));

        c = compileAndLoad("Function", "function.xq", false);
        assertEquals(runQuery("function.xq", "who=me"), runCompiled(c, "who=me"));
    }

    @Test
    public void expressionsReplacingRemovedLibraryClassesCompile() throws Exception {
        // conditionals, reverse(), [2], "= 2 to 4" and [position() > 1] are built by this
        // library's parser as Choose, Reverse, ItemAt, IntegerRangeTest and TailExpression
        Class<?> c = compileAndLoad("Replaced", "replaced.xq", false);
        // Equality with Query's output is the only check, so any difference in how those
        // expressions evaluate fails here.
        assertEquals(runQuery("replaced.xq"), runCompiled(c));
    }

    @Test
    public void optionalAndFractionalOperandsGiveTheResultOfQuery() throws Exception {
        // empty, fractional and computed operands of predicates, casts, subsequence, lang(),
        // number(), castable, element(*, xs:anyType), an element()? parameter and an attribute value
        Class<?> c = compileAndLoad("Operands", "operands.xq", false);
        String expected = runQuery("operands.xq");
        assertTrue(expected, expected.contains("<subsequence>two,three</subsequence>"));
        assertEquals(expected, runCompiled(c));
    }

    @Test
    public void dynamicErrorReachesTheCaller() throws Exception {
        Class<?> c = compileAndLoad("Error", "error.xq", false);
        // With v=y the query yields a result and no error.
        assertEquals("<ok/>", runCompiled(c, "v=y"));
        try {
            runCompiled(c, "v=x");
            fail("error() did not raise an error");
        } catch (InvocationTargetException e) {
            // error() escapes the generated main as an XPathException, and reflection wraps it.
            // The cause carries the code's local part and the description given in the query.
            XPathException err = (XPathException)e.getCause();
            assertEquals("oops", err.getErrorCodeLocalPart());
            assertEquals("boom", err.getMessage());
        }
    }

    @Test
    public void staticErrorIsReported() throws Exception {
        File jdir = tmp.newFolder();
        // Without -servlet the call is the same as in compileAndLoad, but bad.xq fails static
        // analysis.
        String err = compileQuery("-package", "p", "-class", "Bad", "-jdir", jdir.getPath(), new File(DATA, "bad.xq").getPath());
        assertTrue(err, err.contains("XPST0008"));
        assertTrue(err, err.contains("Query compilation failed"));
        // A failed compilation must leave no half-written Java file behind.
        assertFalse(new File(jdir, "p/Bad.java").exists());
    }

    @Test
    public void compiledServletAnswersInJetty() throws Exception {
        Class<?> c = compileAndLoad("Hello", "hello.xq", true);
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        // The generated class must have a public no-argument constructor and implement
        // javax.servlet.Servlet for this cast and instantiation to work.
        context.addServlet(new ServletHolder((Servlet)c.newInstance()), "/hello");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
            // The query string parameter who=World reaches the query as its external parameter, as
            // the expected greeting shows.
            InputStream in = new URL("http://127.0.0.1:" + port + "/hello?who=World").openStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the whole response body; read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            in.close();
            assertEquals("<greeting>Hello World</greeting>", body.toString("UTF-8").trim());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
