/*
 * Provides the runtime base for a query compiled into Java: subclasses bind external variables,
 * evaluate globals and run the query body, and this class supplies the Saxon plumbing around them.
 * setConfiguration must be called first, because it creates the Executable and caches the name
 * pool and type hierarchy that the other methods read. setDynamicContext passes each parameter to
 * the subclass's setExternalVariable. run builds a Controller over the shared Executable, merges
 * output properties, installs the context item, opens the output receiver and then calls
 * initializeGlobals before process. mainCommand parses command-line arguments, loads documents and
 * calls run one or more times, optionally timing each run.
 */
package com.welromex.deploy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.Version;
import net.sf.saxon.event.SaxonOutputKeys;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.Validation;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.trace.TraceListener;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

public abstract class CompiledUserQuery {

    protected Configuration config;
    /**
     * Created once per setConfiguration call and shared by every Controller that run creates, so
     * each run rebinds this Executable's bindery to its new Controller.
     */
    protected Executable exec;
    /**
     * Stays null until setDynamicContext is called; run then falls back to a new
     * DynamicQueryContext built from config.
     */
    protected DynamicQueryContext dqc;
    protected NamePool namePool;
    protected TypeHierarchy th;

    /**
     * Set the configuration to be used by this query. A new Executable (with its own
     * key manager) is created for the query.
     *
     * @param config the Configuration to be used
     */

    public void setConfiguration(Configuration config) {
        this.config = config;
        namePool = config.getNamePool();
        exec = new Executable(config);
        // Each Executable gets its own KeyManager here, so key definitions are not shared with
        // other queries built on the same Configuration.
        exec.setKeyManager(new KeyManager(config));
        th = config.getTypeHierarchy();
    }

    /**
     * Set the value of an external variable of the query
     */

    public abstract void setExternalVariable(String name, ValueRepresentation value);

    /**
     * Supply the dynamic context for a compiled query
     * @param context the dynamic context
     */

    public void setDynamicContext(DynamicQueryContext context) {
        dqc = context;
        HashMap params = context.getParameters();
        // Parameter names are cast to String, so the context's parameter map must be keyed by
        // strings; each value goes through the subclass's setExternalVariable.
        for (Iterator i=params.keySet().iterator(); i.hasNext();) {
            String parameter = (String)i.next();
            ValueRepresentation val = (ValueRepresentation)params.get(parameter);
            setExternalVariable(parameter, val);
        }
    }

    /**
     * Evaluate the query, sending the output to a supplied destination
     * @param results The destination for the result of the query
     * @param props the output properties to be used
     * @throws XPathException if a dynamic evaluation problem occurs
     */

    public void run(Result results, Properties props) throws XPathException {

        // The local variable shadows the field so that a missing context is replaced only for this
        // run and the field stays null.
        DynamicQueryContext dqc = this.dqc;
        if (this.dqc == null) {
            dqc = new DynamicQueryContext(config);
        }
        Controller controller = newController();
        initializeController(dqc, controller);

        // The merged properties are passed straight to changeOutputDestination below, so any
        // change made to this object affects how the output is written.
        Properties outputProps = controller.getOutputProperties();
        if (props != null) {
            Enumeration keys = props.propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = props.getProperty(key);
                try {
                    // checkOutputProperty throws DynamicError for a bad name or value; the key is
                    // then removed from the caller's props and reported as a warning. Because
                    // props is changed, a caller that reuses it, as mainCommand does, gets the
                    // warning only on the first run.
                    SaxonOutputKeys.checkOutputProperty(key, value, config.getNameChecker());
                    outputProps.setProperty(key, value);
                } catch (DynamicError err) {
                    // invalid output property: issue a warning and ignore it
                    try {
                        props.remove(key);
                        controller.getErrorListener().warning(err);
                    } catch (TransformerException e) {
                        throw DynamicError.makeDynamicError(e);
                    }
                }
            }
        }
        // Serialization defaults to XML unless the controller or the caller chose another method.
        if (outputProps.getProperty(OutputKeys.METHOD)==null) {
            outputProps.setProperty(OutputKeys.METHOD, "xml");
        }

        Item initialContextItem = dqc.getContextItem();
        // Global parameters are defined on the controller before the XPath context is created, so
        // the context sees them.
        controller.defineGlobalParameters();
        XPathContextMajor context = controller.newXPathContext();


        if (initialContextItem != null) {
            // The iterator is advanced once so that its current item is the context item at
            // position 1, as the query body expects when it reads the current iterator.
            SequenceIterator iter = SingletonIterator.makeIterator(initialContextItem);
            context.setCurrentIterator(iter);
            iter.next();
            controller.setInitialContextItem(initialContextItem);
        }

        TraceListener tracer = config.getTraceListener();
        if (tracer!=null) {
            // When tracing is on, globals are evaluated before the tracer opens, so their
            // evaluation is not part of the trace.
            controller.preEvaluateGlobals(context);        
            tracer.open();
        }

        // allocate space for local variables

        context.openStackFrame(getStackFrameMap());

        // if the StreamResult has no OutputStream yet, Saxon opens one itself;
        // that stream is closed again when the query has finished

        boolean streamingDestination = (results instanceof StreamResult && ((StreamResult)results).getOutputStream() == null);

        // Output is routed to the results destination with XQuery serialization rules, and type
        // annotations in the result are preserved.
        context.changeOutputDestination(outputProps, results, true, Configuration.XQUERY, Validation.PRESERVE, null);
        // The receiver must be open before process writes to it; it is closed only after the body
        // has finished without an error.
        context.getReceiver().open();

        try {
            initializeGlobals(context);
            process(context);
        } catch (XPathException e) {
            // The error is reported through the controller's error listener first and then
            // rethrown to the caller unchanged.
            controller.reportFatalError(e);
            throw e;
        }
        if (tracer != null) tracer.close();
        context.getReceiver().close();
        if (streamingDestination) {
            // close the OutputStream that Saxon has opened on the destination file
            OutputStream stream = ((StreamResult)results).getOutputStream();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new DynamicError(e);
                }
            }
        }
    }

    private Controller newController() {
        // Each run gets a fresh Controller, but all of them share exec, and the bindery has to be
        // initialized for every new Controller.
        Controller controller2 = new Controller(config);
        controller2.setExecutable(exec);
        exec.initializeBindery(controller2.getBindery());
        return controller2;
    }

    private void initializeController(DynamicQueryContext dqc, Controller controller2) {
        // Unlike setDynamicContext, a null parameter map is tolerated here, and the values are
        // passed to the controller without being cast.
        HashMap params = dqc.getParameters();
        if (params != null) {
            for (Iterator i=params.keySet().iterator(); i.hasNext();) {
                String parameter = (String)i.next();
                Object val = params.get(parameter);
                controller2.setParameter(parameter, val);
            }
        }
        controller2.setURIResolver(dqc.getURIResolver());
        controller2.setErrorListener(dqc.getErrorListener());
        DateTimeValue currentDateTime = dqc.getCurrentDateTime();
        if (currentDateTime != null) {
            try {
                // A failure to set the supplied date and time is treated as impossible and
                // surfaces as an unchecked AssertionError.
                controller2.setCurrentDateTime(currentDateTime);
            } catch (XPathException e) {
                throw new AssertionError(e);
            }
        }

    }

    /**
     * Get the Configuration used by this query
     * @return the Configuration
     */

    public Configuration getConfiguration() {
        return config;
    }

    public Executable getExecutable() {
        return exec;
    }

    /**
     * Evaluate the global variables of the query.
     * @param context the dynamic context to be used
     * @throws XPathException if a dynamic error occurs
     */

    public abstract void initializeGlobals(XPathContext context) throws XPathException;


    protected SlotManager getStackFrameMap() {
        // Provides a stack frame with no variable slots; a subclass whose body uses local
        // variables must override this to size the frame.
        SlotManager map = config.makeSlotManager();
        map.setNumberOfVariables(0);
        return map;
    }

    /**
     * Execute the body of the compiled query.
     * @param context The XPath dynamic evaluation context
     * @throws XPathException if a dynamic error occurs
     */

    public abstract void process(XPathContext context) throws XPathException;


    /**
     * typeError and dynamicError build the same DynamicError with the given code and context. Both
     * always throw and never return normally.
     */
    protected void typeError(String message, String errorCode, XPathContext context) throws XPathException {
        DynamicError err = new DynamicError(message);
        err.setErrorCode(errorCode);
        err.setXPathContext(context);
        throw err;
    }

    protected void dynamicError(String message, String errorCode, XPathContext context) throws XPathException {
        DynamicError err = new DynamicError(message);
        err.setErrorCode(errorCode);
        err.setXPathContext(context);
        throw err;
    }

    /**
     * A node is returned as is. A null item means the context is absent and raises XPDY0002; any
     * other item raises XPTY0020. Both errors are flagged as type errors.
     */
    protected NodeInfo getContextNode(Item item) throws XPathException {
        if (item instanceof NodeInfo) {
            return (NodeInfo) item;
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

    /**
     * Implements existential comparison: the result is true as soon as any left item and any right
     * item satisfy comparer. op is fully materialized, while iter is read lazily. Items must be
     * atomic, or the casts fail.
     */
    protected boolean generalCompare(SequenceIterator iter, SequenceIterator op, SimpleAtomicComparer comparer, XPathContext context)
         throws XPathException {

        try {
            Value sv = (Value)SequenceExtent.makeSequenceExtent(op);
            int len = sv.getLength();
            // An empty right operand returns false without reading iter at all.
            if (len==0) {
                return false;
            } else if (len==1) {
                // Single right value: with iter (1, 2, 3), op (3) and an equality comparer, 1 and
                // 2 fail, 3 matches and true is returned.
                AtomicValue v1 = (AtomicValue)sv.itemAt(0);
                while (true) {
                    AtomicValue v0 = (AtomicValue)iter.next();
                    if (v0 == null) break;
                    if (comparer.compare(v0, v1)) {
                        return true;
                    }
                }
                return false;
            } else {
                while (true) {
                    AtomicValue v0 = (AtomicValue)iter.next();
                    if (v0 == null) break;
                    // With several right values, the materialized sequence is iterated again for
                    // every left item, so the cost grows with the product of the two lengths.
                    SequenceIterator siter = sv.iterate();
                    while (true) {
                        AtomicValue v1 = (AtomicValue)siter.next();
                        if (v1 == null) break;
                        if (comparer.compare(v0, v1)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (DynamicError err) {
            // A context already attached by an inner evaluation is kept; only a missing one is
            // filled in.
            if (err.getXPathContext() == null) {
                err.setXPathContext(context);
            }
            throw err;
        } catch (ValidationException err) {
            // Validation errors are converted into a DynamicError that keeps the local part of the
            // original error code.
            DynamicError e2 = new DynamicError(err);
            e2.setXPathContext(context);
            e2.setErrorCode(err.getErrorCodeLocalPart());
            throw e2;
        }
    }

    /**
     * Command line entry point. Recognized options are -t (timing), -s source, -o output,
     * -val, -vlax, -9 and -100 (repeated runs); name=value sets a parameter,
     * +name=file a document parameter and !name=value an output property.
     */

    public void mainCommand(String[] args) throws Exception {

        boolean timing = false;
        String sourceArg = null;
        String outputFileName = null;
        // By default, documents are loaded without schema validation; -val and -vlax switch to
        // strict or lax validation.
        int schemaValidation = Validation.STRIP;

        Configuration config2 = new Configuration();
        DynamicQueryContext dynamicQueryContext = new DynamicQueryContext(config2);
        Properties outputProperties = new Properties();
        outputProperties.setProperty(OutputKeys.METHOD, "xml");
        outputProperties.setProperty(OutputKeys.INDENT, "yes");
        outputProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        int repeat = 1;
        // Options -s and -o consume the following argument via ++i, so they must not be the last
        // argument.
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-t")) {
                timing = true;
            } else if (args[i].equals("-s")) {
                sourceArg = args[++i];
            } else if (args[i].equals("-o")) {
                outputFileName = args[++i];
            } else if (args[i].equals("-val")) {
                schemaValidation = Validation.STRICT;
            } else if (args[i].equals("-vlax")) {
                schemaValidation = Validation.LAX;
            } else if (args[i].equals("-9")) {
                repeat = 9;
                timing = true;
            } else if (args[i].equals("-100")) {
                repeat = 100;
                timing = true;
            } else {
                int eq = args[i].indexOf('=');
                // eq>0 rejects an argument that starts with '=', which is reported as
                // unrecognized.
                if (eq>0) {
                    String argname = args[i].substring(0, eq);
                    String argval = args[i].substring(eq+1);
                    // eq>1 requires a name after the prefix; "+=x" fails this test and, because
                    // the '!' test fails too, sets a parameter named "+".
                    if (argname.charAt(0) == '+' && eq > 1) {
                        String vname = argname.substring(1);
                        Source src = new StreamSource(argval);
                        // schemaValidation is read while the arguments are still being parsed, so
                        // validation applies only to +name documents that come after -val or
                        // -vlax.
                        if (schemaValidation != Validation.STRIP) {
                            src = AugmentedSource.makeAugmentedSource(src);
                            ((AugmentedSource)src).setSchemaValidationMode(schemaValidation);
                        }
                        dynamicQueryContext.setParameter(vname, config2.buildDocument(src));
                    } else {
                        if (argname.charAt(0) == '!' && eq > 1) {
                            outputProperties.setProperty(argname.substring(1), argval);
                        } else {
                            // Plain name=value parameters are passed as untyped atomic values.
                            dynamicQueryContext.setParameter(argname, new UntypedAtomicValue(argval));
                        }
                    }
                } else {
                    System.err.println("Unrecognized parameter " + args[i]);
                }
            }
        }
        // The first timing interval starts here, so the reported load time covers parsing the
        // source document.
        long startTime = System.currentTimeMillis();
        if (timing) {
            System.err.println("Running Saxon compiled query");
            System.err.println(Version.getProductTitle());
        }
        if (sourceArg != null) {
            Source src = new StreamSource(sourceArg);
            if (schemaValidation != Validation.STRIP) {
                src = AugmentedSource.makeAugmentedSource(src);
                ((AugmentedSource)src).setSchemaValidationMode(schemaValidation);
            }
            // The source document built from -s becomes the query's context item.
            dynamicQueryContext.setContextItem(config2.buildDocument(src));
            if (timing) {
                long endTime = System.currentTimeMillis();
                System.err.println("Source document loaded in " + (endTime-startTime) + "ms");
            }
        }
        // The same Configuration that built the documents is used for the query; it must be set
        // before setDynamicContext and run, which depend on exec and config.
        setConfiguration(config2);
        setDynamicContext(dynamicQueryContext);
        if (timing) startTime = System.currentTimeMillis();
        long totalTime = 0;
        int r = 0;
        // In -100 mode the loop runs with no fixed limit and is stopped by the 30-second check
        // below.
        if (repeat == 100) {
            // aim for a 30-second run
            repeat = Integer.MAX_VALUE;
        }
        for (r=0; r<repeat; r++) {
            OutputStream out = System.out;
            if (outputFileName != null) {
                // A file given with -o is reopened, and so overwritten, on every iteration.
                out = new FileOutputStream(outputFileName);
            }
            // The StreamResult already wraps a stream, so run does not close it; only a file
            // stream is closed here, and System.out is left open.
            run(new StreamResult(out), outputProperties);
            if (outputFileName != null) out.close();
            if (timing) {
                long endTime = System.currentTimeMillis();
                totalTime += (endTime - startTime);
                // Per-run times are printed for a single run and for -9 mode; in -100 mode only
                // the running total is checked.
                if (repeat < 100) {
                    System.err.println("Query execution time: " + (endTime - startTime) + "ms");
                } else {
                    // The loop stops only when the total exceeds 30000 ms and r is above 4.
                    if (totalTime > 30000 && r>4) {
                        break;
                    }
                }
                // Resetting startTime makes each interval cover exactly one iteration, including
                // the opening and closing of the output file.
                startTime = endTime;
            }
        }
        if (repeat >= 100) {
            // The average divides the accumulated time by r, the loop counter at the moment the
            // loop exits.
            System.err.println("Average query execution time (" + r + " runs): " + ((double)totalTime)/r + "ms");
        }
    }
}
