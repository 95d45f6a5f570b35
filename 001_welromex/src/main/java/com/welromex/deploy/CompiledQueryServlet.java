/*
 * Base servlet that runs a query compiled into Java against each GET request and streams the
 * serialized result to the HTTP response. init picks a Configuration, from a shared handler stored
 * in the servlet context or else a new SchemaAwareConfiguration, then builds one Executable and
 * calls the subclass's initializeGlobals. Each doGet makes a fresh Controller over that shared
 * Executable, binds request parameters, allocates the subclass's global-variable slots and hands
 * each parameter to setExternalVariable. runQuery then opens the output receiver and calls the
 * subclass's process. generalCompare and the error helpers support the generated query body.
 */
package com.welromex.deploy;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SaxonOutputKeys;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trace.TraceListener;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

public abstract class CompiledQueryServlet extends HttpServlet {

    protected Configuration config;
    protected Executable exec;
    protected NamePool namePool;
    protected TypeHierarchy th;

    /**
     * Set only when the servlet-context attribute holds a SharedApplicationDataHandler; while it
     * stays null, doGet copies request parameters itself instead of delegating to the handler.
     */
    protected SharedApplicationDataHandler sharedData;

    public void init() throws ServletException {
        ServletContext context = getServletContext();
        Object first = context.getAttribute("com.welromex.servlet.applicationdata");
        Configuration config = null;
        if (first instanceof SharedApplicationDataHandler) {
            sharedData = (SharedApplicationDataHandler)first;
            config = sharedData.getConfiguration(context);
        }
        // Covers both a missing or foreign attribute and a handler that returns no configuration.
        if (config == null) {
            config = new SchemaAwareConfiguration();
        }
        setConfiguration(config);
        try {
            // Runs after setConfiguration, so the subclass can rely on exec, namePool and th being
            // set. Its XPathException is wrapped so the container sees a ServletException.
            initializeGlobals();
        } catch (XPathException tce) {
            throw new ServletException(tce);
        }
    }

    /**
     * Called once per init, after the configuration and Executable exist.
     */
    public abstract void initializeGlobals() throws XPathException;

    /**
     * Set the configuration for this servlet. Called by the init() method.
     * @param config the configuration to be used
     */

     public final void setConfiguration(Configuration config) {
        // Every call replaces exec with a new Executable and KeyManager, so controllers created
        // before the call keep the old one.
        this.config = config;
        namePool = config.getNamePool();
        exec = new Executable(config);
        exec.setKeyManager(new KeyManager(config));
        th = config.getTypeHierarchy();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        Controller controller = newController();

        Properties props = new Properties();
        // This html default reaches runQuery only on the parameter-copying path; with a shared
        // handler, props is replaced by the controller's own output properties.
        props.setProperty("method", "html");

        if (sharedData != null) {
            sharedData.handleServletRequest(req, controller);
            props = controller.getOutputProperties();
        } else {
            Enumeration enu = req.getParameterNames();
            while (enu.hasMoreElements()) {
                String pname = (String) enu.nextElement();
                String pvalue = req.getParameter(pname);
                System.out.println("Set parameter " + pname + " to " + pvalue);
                // Each parameter is bound as an untyped atomic value; with several values for one
                // name, only the value from getParameter is used.
                controller.setParameter(pname, new UntypedAtomicValue(pvalue));
            }
        }
        try {
            // Must run before the loops below, so that global parameters are defined before slots
            // are allocated and external variables are set.
            controller.defineGlobalParameters();
        } catch (XPathException err) {
            throw new ServletException(err);
        }

        // Slot count comes from the subclass and must cover every global variable the generated
        // code indexes.
        controller.allocateGlobalVariables(getNumberOfGlobalVariables());

        for (Iterator it = controller.iterateParameters(); it.hasNext();) {
            String exp = (String) it.next();
            ValueRepresentation val = (ValueRepresentation) controller.getParameter(exp);
            // Every parameter known to the controller is passed on, whether it came from the
            // handler or from the request loop above.
            setExternalVariable(exp, val, controller);
        }

        StreamResult result = new StreamResult(res.getOutputStream());
        try {
            runQuery(controller, result, props);
        } catch (XPathException err) {
            throw new ServletException(err);
        }

    }

    protected void runQuery(Controller controller, Result result, Properties props)
        throws XPathException
    {

        Properties outputProperties = controller.getOutputProperties();

        // Copy the supplied serialization properties into the output properties,
        // dropping any invalid ones with a warning

        if (props != null) {
             // Each property is checked before it is copied; a rejected one is removed from props
             // and reported as a warning instead of failing the request.
             Enumeration iter = props.propertyNames();
             while (iter.hasMoreElements()) {
                 String keyValue = (String)iter.nextElement();
                 String a = (String)props.getProperty(keyValue);
                 try {
                     SaxonOutputKeys.checkOutputProperty(keyValue, a, config.getNameChecker());
                     outputProperties.setProperty(keyValue, a);
                 } catch (DynamicError err) {
                     try {
                         props.remove(keyValue);
                         controller.getErrorListener().warning(err);
                     } catch (TransformerException e) {
                         // A warning that the error listener escalates to a TransformerException
                         // becomes a DynamicError, which ends the query.
                         throw DynamicError.makeDynamicError(e);
                     }
                 }
             }
         }

        if (outputProperties.getProperty(OutputKeys.METHOD) == null) {
            // Without any method property, output falls back to xml; doGet's html default counts
            // as one, so it is kept.
            outputProperties.setProperty(OutputKeys.METHOD, "xml");
        }

        XPathContextMajor initialContext = controller.newXPathContext();

        TraceListener traceListener = config.getTraceListener();
        if (traceListener != null) {
            // Globals are evaluated before the listener opens, so the trace covers only the main
            // body.
            controller.preEvaluateGlobals(initialContext);
            traceListener.open();
        }

        // if no output stream was supplied, any stream opened for the result is closed at the end
        boolean streaming = (result instanceof StreamResult && ((StreamResult)result).getOutputStream() == null);

        // Output is redirected to the supplied Result using the merged output properties.
        initialContext.changeOutputDestination(
                outputProperties,
                result,
                true,
                51,
                3,
                null);

        // The receiver must be opened before process writes into it and is closed only after
        // process returns normally.
        initialContext.getReceiver().open();

        try {
            process(initialContext);
        } catch (XPathException err) {
            // The error is reported to the controller's listener and then rethrown, so doGet still
            // sees it.
            controller.reportFatalError(err);
            throw err;
        }

        if (traceListener != null) {
            traceListener.close();
        }

        initialContext.getReceiver().close();

        // The flag is true only for a StreamResult that had no output stream when runQuery began,
        // so a stream supplied by the caller, such as doGet's response stream, is left open here.
        if (streaming) {
            OutputStream os = ((StreamResult)result).getOutputStream();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException err) {
                    throw new DynamicError(err);
                }
            }
        }
    }

    private Controller newController() {
        // A new Controller per request keeps parameter and variable bindings from leaking between
        // requests, while the compiled Executable is shared.
        Controller controller = new Controller(config);
        controller.setExecutable(exec);
        // Prepares the controller's bindery from the Executable before any parameter or global is
        // bound.
        exec.initializeBindery(controller.getBindery());
        return controller;
    }


    public final Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the Executable used by this servlet
     */

    public Executable getExecutable() {
        return exec;
    }

    /**
     * Used by doGet as the size passed to allocateGlobalVariables on every request.
     */
    protected abstract int getNumberOfGlobalVariables();

    /**
     * Called once per parameter, after global parameters are defined and slots are allocated.
     */
    protected abstract void setExternalVariable(String expression, ValueRepresentation val, Controller controller);

    /**
     * Evaluate the body of the compiled query, writing the result to the receiver of the context.
     *
     * @param context the evaluation context
     */
    public abstract void process(XPathContext context) throws XPathException;


    /**
     * Never returns normally: it always throws a DynamicError carrying the code and context.
     */
    protected void typeError(String message, String errorCode, XPathContext context) throws XPathException {
        DynamicError err = new DynamicError(message);
        err.setErrorCode(errorCode);
        err.setXPathContext(context);
        throw err;
    }

      /**
       * Same body as typeError: it always throws a DynamicError with the given code and context.
       */
      protected void dynamicError(String message, String errorCode, XPathContext context) throws XPathException {
          DynamicError err = new DynamicError(message);
          err.setErrorCode(errorCode);
          err.setXPathContext(context);
          throw err;
      }



    /**
     * Get the context node from the context item, or throw an exception if it is absent or of the wrong type
     *
     * @param item the context item
     * @return the context node
     * @throws net.sf.saxon.trans.DynamicError if there is no context item, or it is not a Node
     */

    protected NodeInfo getContextNode(Item item) throws XPathException {
        // A node passes through; null gives XPDY0002, and any other item, such as an atomic value,
        // gives XPTY0020, both flagged as type errors.
        if (item instanceof NodeInfo) {
            return (NodeInfo)item;
        } else if (item == null) {
            DynamicError err = new DynamicError("The context item for an axis step is undefined");
            err.setErrorCode("XPDY0002");
            err.setIsTypeError(true);
            throw err;
        } else {
            DynamicError err = new DynamicError("The context item for an axis step is not a node");
            err.setErrorCode("XPTY0020");
            err.setIsTypeError(true);
            throw err;
        }
    }

    protected boolean generalCompare(SequenceIterator iter1, SequenceIterator iter2, SimpleAtomicComparer comparer, XPathContext context)
    throws XPathException {
        try {
            // Only the second sequence is read into memory, because it may be scanned again for
            // every item of the first, which is read once as a stream.
            Value v1 = (Value)SequenceExtent.makeSequenceExtent(iter2);
            int len1 = v1.getLength();
            // An empty second sequence gives false without reading iter1 at all.
            if (len1 == 0) return false;

            if (len1 == 1) {
                AtomicValue one = (AtomicValue)v1.itemAt(0);
                for(;;) {
                    AtomicValue two = (AtomicValue)iter1.next();
                    if (two == null) return false;
                    // The iter1 item is always the first argument, so order-sensitive comparers
                    // such as less-than keep their meaning in both branches.
                    if (comparer.compare(two, one)) {
                        return true;
                    }
                }

            } else {
                for(;;) {
                    AtomicValue one = (AtomicValue)iter1.next();
                    if (one == null) return false;
                    // For iter1 = (1, 2) and iter2 = (3, 2) with equality, 1 fails against 3 and
                    // 2, then 2 fails against 3 and matches 2, returning true.
                    SequenceIterator iter3 = v1.iterate();
                    for (;;) {
                        AtomicValue two = (AtomicValue)iter3.next();
                        if (two == null) break;
                        if (comparer.compare(one, two)) {
                            return true;
                        }
                    }
                }
            }
        } catch (DynamicError err) {
            // Context is added only if the error has none, keeping the more specific one.
            if (err.getXPathContext() == null) {
                err.setXPathContext(context);
            }
            throw err;
        } catch (ValidationException err) {
            DynamicError derr = new DynamicError(err);
            derr.setXPathContext(context);
            // A validation failure becomes a DynamicError that keeps the local part of its error
            // code.
            derr.setErrorCode(err.getErrorCodeLocalPart());
            throw derr;
        }
    }

}
