/*
 * Reports XQuery warnings and errors through the inherited StandardErrorListener handling. For
 * dynamic errors that carry an XPath context, it then writes a trace of the evaluation stack to
 * the same error output. The static printStackTrace walks from the failing context through each
 * caller, printing one line per recognised construct. A per-instance flag turns the trace off, and
 * makeAnother picks the listener class for a host language.
 */
package com.welromex.extra;

import net.sf.saxon.om.StructuredQName;
import java.io.PrintStream;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trace.InstructionInfoProvider;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.DynamicError;

/**
  * An ErrorListener for XQuery that reports errors in the standard way and, for dynamic errors,
  * follows the report with a stack trace derived from the XPath context.
  */

public class XQueryErrorListener extends StandardErrorListener {

    /**
     * Traces are printed by default, and only setProduceStackTrace changes this; the flag governs
     * error and fatalError alike.
     */
    private boolean doStackTrace = true;

    public XQueryErrorListener() {}

    public void setProduceStackTrace(boolean on) {
        doStackTrace = on;
    }

    /**
     * Receive notification of a warning
     */

    public void warning(TransformerException exc) throws TransformerException {
        super.warning(exc);
    }

    /**
     * Receive notification of a recoverable error
     */

    public void error(TransformerException exc) throws TransformerException {
        // The standard report is written first so the trace lines follow the message. The trace is
        // added only when the exception is a DynamicError with a non-null context and the flag is
        // set.
        super.error(exc);
        if (exc instanceof DynamicError) {
            XPathContext context = ((DynamicError)exc).getXPathContext();
            if (context != null && doStackTrace) {
                printStackTrace(errorOutput, context);
            }
        }
    }

    /**
     * Receive notification of a non-recoverable error
     */

    public void fatalError(TransformerException exc) throws TransformerException {
        // Same sequence as error: the standard report first, then the optional trace.
        super.fatalError(exc);
        if (exc instanceof DynamicError) {
            XPathContext context = ((DynamicError)exc).getXPathContext();
            if (context != null && doStackTrace) {
                printStackTrace(errorOutput, context);
            }
        }
    }

    /**
     * Diagnostic method to print a stack trace, based on the contents of the supplied XPath context object
     */

    public static void printStackTrace(PrintStream out, XPathContext context) {

        NamePool pool = context.getNamePool();
        // Each pass describes one context and moves to its caller, so the output runs from the
        // innermost frame outward until getCaller yields null. Construct types that match none of
        // the branches print nothing but are still stepped over.
        while (context != null) {
            try {
                int type = context.getOriginatingConstructType();
                InstructionInfoProvider info0 = context.getOrigin();
                InstructionInfo info = null;
                if (info0 instanceof InstructionInfoProvider) {
                    info = (info0).getInstructionInfo();
                }

                if (type == Location.CONTROLLER) {
                    out.println("    Called from external application");

                } else if (type == Location.FUNCTION_CALL) {

                    // Function frames take the called UserFunction from the instruction info's
                    // target property, and take the line number and system ID from the same info.
                    String tracedName =
                            ((UserFunction)info.getProperty("target")).getFunctionName().getDisplayName();
                    out.println("    In function " + tracedName +
                        " called from line " + info.getLineNumber() + " in " + info.getSystemId());


                } else if (type == StandardNames.XSL_VARIABLE) {

                    String tracedName;
                    StructuredQName name = info.getObjectName(context.getNamePool());
                    // A missing name is shown as an empty name.
                    tracedName = (name == null ? "" : name.getDisplayName());

                    out.println("    In evaluation of global variable " + tracedName +
                            " at line " + info.getLineNumber() + " of " + info.getSystemId());


                } else if (type == Location.FILTER_EXPRESSION) {

                    out.println("    In predicate of filter expression");

                } else if (type == Location.PATH_EXPRESSION) {

                    out.println("    In step of path expression");

                } else if (type == Location.SORT_KEY) {

                    out.println("    In evaluation of sort key");

                }

                context = context.getCaller();

            } catch (Exception e) {
                // Any exception while describing a frame, such as a failed cast or a missing
                // property, lands here. A placeholder line is printed and the walk still advances
                // to the caller.
                out.println("    In unidentified location");
                context = context.getCaller();
            }
        }
    }

    public StandardErrorListener makeAnother(int hostLanguage) {
        // XQuery gets this class and every other host language gets the XSLT listener. The new
        // instance starts with traces on, because the flag is not carried over.
        if (hostLanguage == Configuration.XQUERY) {
            return new XQueryErrorListener();
        } else {
            return new XSLTErrorListener();
        }
    }

}
