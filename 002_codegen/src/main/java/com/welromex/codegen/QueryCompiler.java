package com.welromex.codegen;

import com.welromex.deploy.CompiledUserQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * The QueryCompiler is used to compile an XQuery query to Java. Compilation fails
 * if a Javac compiler is not available.
 */


public class QueryCompiler {

    private Configuration config;
    private String baseURI;
    private String className;
    private String superClassName;
    private File errorFile;
    private File outputDirectory;
    private boolean explain;
    private boolean servletMode;

    private static Method javac = null;

    static Class stringArrayClass;
    static Class printWriterClass;
    static {

        // The Java compiler of the running JDK is in its module jdk.compiler. If it is absent (a
        // runtime without the compiler) or any reflective step fails, javac stays null.
        try {
            Class m_class = classForName("com.sun.tools.javac.Main");
            // Extract the javac.compile( args, printwriter ) method
            javac = m_class.getMethod("compile", new Class[] { stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass, printWriterClass == null ? (printWriterClass = classForName("java.io.PrintWriter")) : printWriterClass });
        } catch (Throwable e) {
            // A null javac makes compileQueryToJava fail before any query is read.
            javac = null;
        }
    }

    /**
     * Create a JavaCompiler, supplying a Configuration object that has already been established
     * @param config
     */

    public QueryCompiler(Configuration config) {
        this.config = config;
    }

    /**
     * Set the base URI of the query (whether the query is file-based or not)
     * @param baseURI
     */

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Get the base URI set using #setBaseURI
     * @return
     */

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Set a file to receive error messages
     * @param file
     */

    public void setErrorFile(File file) {
        this.errorFile = file;
    }

    /**
     * Get the file set using #setErrorFile
     * @return the error file
     */

    public File getErrorFile() {
        return errorFile;
    }

    /**
     * Say whether debugging output is wanted (by default, it isn't)
     * @param explain
     */

    public void setExplain(boolean explain) {
        this.explain = explain;
    }

    /**
     * Ask whether debugging output is wanted (by default, it isn't)
     * @return whether debugging output is wanted
     */

    public boolean isExplain() {
        return explain;
    }

    /**
     * Say whether compilation is to generate a class to run under a servlet
     * @param servletMode true if the generated code is to run under a servlet;
     * false otherwise.
     */

    public void setServletMode(boolean servletMode) {
        this.servletMode = servletMode;
    }

    /**
     * Ask whether the compilation is to generate a class to run under a servlet
     * @return true if the generated code is to run under a servlet; false otherwise.
     */

    public boolean isInServletMode() {
        return servletMode;
    }

    /**
     * Set the class name to be used for the query
     * @param className the name to be used for the query class
     */

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Get the class name that was set using #setClassName
     * @return the class name
     */

    public String getClassName() {
        return className;
    }

    /**
     * Set the superclass to be used for the query
     * @param superClassName the name of the required superclass
     */

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    /**
     * Get the superclass name that was set using #setSuperClassName
     * @return the superclass name
     */

    public String getSuperClassName() {
        return superClassName;
    }

    /**
     * Set the output directory for the compiled code
     * @param directory the directory in which the output is to be written
     */

    public void setOutputDirectory(File directory) {
        this.outputDirectory = directory;
    }

    /**
     * Get the output directory set using #setOutputDirectory
     * @return the output directory
     */

    public File getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * Compile a query to Java
     * @param inputStream a stream containing the source text of the query
     * @param uri the system ID corresponding to the location of the query
     * @return a File containing the generated Java source code (NOT the compiled query itself)
     * @throws XPathException
     */

    public File compileQueryToJava(InputStream inputStream, String uri) throws XPathException {
        if (javac==null) {
            throw new DynamicError("Failed to load Java compiler");
        }
        StaticQueryContext staticContext = new StaticQueryContext(config);
        // The base URI must be set before compiling; it is checked only after the Java compiler is
        // known to be present.
        if (baseURI==null) {
            throw new DynamicError("Base URI of query not supplied");
        } else {
            staticContext.setBaseURI(baseURI);
        }
        XQueryExpression query;
        try {
            query = staticContext.compileQuery(inputStream, uri);
        } catch (IOException err) {
            throw new DynamicError("Failed to read input query");
        }
        if (explain) {
            query.explain(new ExpressionPresenter(config));
        }

        Expression exp = query.getExpression();

        CompilerService compiler = new CompilerService();
        String className = this.className;
        String packageName = null;

        File fileName;
        PrintWriter writer;
        // A name with no dot, or one starting with a dot (dot == 0), goes in the default package,
        // with the whole name as the file name.
        int dot = className.lastIndexOf('.');
        if (dot > 0) {
            className = className.substring(dot+1);
            packageName = this.className.substring(0, dot);

            // Turns the package name into a relative path, e.g. "com.x.Q" gives package "com.x",
            // directory "com/x" and file "Q.java".
            FastStringBuffer packageDir = new FastStringBuffer(packageName.length());
            for (int i=0; i<packageName.length(); i++) {
                char c = packageName.charAt(i);
                packageDir.append(c=='.' ? '/' : c);
            }

            File dir = new File(outputDirectory + "/" + packageDir.toString());
            // The mkdirs result is not checked; if the directory cannot be made, the failure shows
            // up when the output file is opened below.
            dir.mkdirs();
            String className2 = this.className.substring(dot+1);
            fileName = new File(dir, className2 + ".java");
        } else {
            fileName = new File(outputDirectory + "/" + className + ".java");
        }
        try {
            writer = new PrintWriter(new FileOutputStream(fileName));
        } catch (IOException err) {
            throw new DynamicError("Failed to create writer for Java output file", err);
        }
        compiler.setPrintWriter(writer);
        compiler.setClassName(packageName, className);
        compiler.setBaseURI(baseURI);
        compiler.setServletMode(servletMode);
        compiler.setSuperClassName(superClassName);
        compiler.prologue(true);
        compiler.setConfiguration(config);
        compiler.setExecutable(query.getExecutable());

        // Generate functions and global variables

        // Compile the global variables. However, we must take care to compile them in dependency order;
        // we can't compile a variable that references another global variable that has not been compiled.

        Set compiledGlobals = new HashSet();
        Set globalsToCompile = new HashSet();
        // A null map means the query declares no global variables.
        HashMap uncompiledGlobals = query.getExecutable().getCompiledGlobalVariables();
        if (uncompiledGlobals!=null) {
            Iterator keys = uncompiledGlobals.values().iterator();
            while (keys.hasNext()) {
                GlobalVariable var = (GlobalVariable)keys.next();
                globalsToCompile.add(var);
            }
        }
        int maxLoops = 0; // protect against loss of control
        // Globals are compiled in dependency order. Each pass compiles every variable whose global
        // references are all compiled already, and repeats until none are left. A cycle, or a
        // reference to a global outside this set, would never complete, so the loop is capped at
        // 10000 passes and any variables still left after that are not generated.
        while (maxLoops++ < 10000 && !globalsToCompile.isEmpty()) {
            // compiledGlobals is updated during the pass, so a variable compiled earlier in this
            // pass already satisfies later ones. HashSet iteration order is unspecified, so the
            // order within a pass can vary.
            Iterator loop = globalsToCompile.iterator();
            while (loop.hasNext()) {
                GlobalVariable var = (GlobalVariable)loop.next();
                List references = new ArrayList(10);
                Expression select = var.getSelectExpression();

                boolean isComplete = true;
                // A variable with no select expression has no dependencies and is compiled in the
                // first pass.
                if (select != null) {
                    ExpressionTool.gatherReferencedVariables(select, references);
                    for (int i=0; i<references.size(); i++) {
                        Binding b = (Binding)references.get(i);
                        // Only global bindings count as dependencies; local variables in the
                        // select expression are ignored.
                        if (b.isGlobal()) {
                            if (!compiledGlobals.contains(b)) {
                                isComplete = false;
                            }
                        }
                    }
                }
                if (isComplete) {
                    compiler.compileGlobalVariable(var);
                    compiledGlobals.add(var);
                }
            }

            {   // remove the compiled globals from the set globalsToCompile
                // Removal is done after the pass rather than inside it, because removing from
                // globalsToCompile while iterating it would break that iterator.
                Iterator loop2 = compiledGlobals.iterator();
                while (loop2.hasNext()) {
                    Object o = loop2.next();
                    globalsToCompile.remove(o);
                }
            }
        }

        // Functions are generated after all globals and before the main expression, and the
        // epilogue is written last.
        Iterator functionLibrary = query.getStaticContext().getGlobalFunctionLibrary().getFunctionDefinitions();

        while (functionLibrary.hasNext()) {
            XQueryFunction fn = (XQueryFunction)functionLibrary.next();
            compiler.compileFunction(fn);
        }

        compiler.compileMainExpression(exp);

        compiler.epilogue();

        return fileName;
    }

    /**
     * Placeholder for compiling the generated Java to bytecode; currently does nothing
     * @throws XPathException
     */

    public void compileJavaToByteCode() throws XPathException {
    }

    /**
     * Wrapper method to avoid individual checked exceptions on java.lang.Class::forName.
     *
     * @param name The fully qualified name of the desired class.
     * @return The resulting Class object.
     */
    static Class classForName(String name)  {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException err) {
            // Turns the checked exception into an Error, with the original exception kept as its
            // cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(err);
        }
    }

    /**
     * Run the query.
     * @param dynamicContext The dynamic context for the query (contains values of runtime parameters as needed)
     * @param result the destination for the output of the query
     */

    public void runQuery(DynamicQueryContext dynamicContext, Result result) throws MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException, XPathException {
        // outputDirectory is used as a classpath root. The class must already be present there as
        // bytecode, under its fully qualified className in package layout. It must implement
        // CompiledUserQuery and have a public no-argument constructor.
        URLClassLoader loader = new URLClassLoader(new URL[] { outputDirectory.toURL() });
        Class m_class = loader.loadClass(className);
        CompiledUserQuery query = (CompiledUserQuery)m_class.newInstance();
        query.setConfiguration(config);
        query.setDynamicContext(dynamicContext);
        // The query runs with an empty set of output properties.
        query.run(result, new Properties());
    }

}
