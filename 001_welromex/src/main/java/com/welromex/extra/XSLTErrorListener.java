/*
 * Reports XSLT warnings and errors through the inherited StandardErrorListener handling and, for
 * dynamic errors carrying an XPath context, appends a trace of the evaluation stack to the same
 * error output. The static printStackTrace follows the context chain from the failing context
 * through each caller, printing one line per recognised construct: templates, apply-templates and
 * call-template sites, variables, functions and several expression kinds. A per-instance flag
 * disables the trace, recoverable errors also suppress it under the silent recovery policy, and
 * makeAnother selects the listener class for a host language.
 */
package com.welromex.extra;

import net.sf.saxon.om.StructuredQName;
import java.io.PrintStream;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.ApplyTemplates;
import net.sf.saxon.instruct.CallTemplate;
import net.sf.saxon.instruct.GeneralVariable;
import net.sf.saxon.instruct.Template;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trace.InstructionInfoProvider;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * An ErrorListener for XSLT that reports errors in the standard way and, for dynamic errors,
 * follows the report with a stack trace derived from the XPath context.
 */

public class XSLTErrorListener extends StandardErrorListener {

    /**
     * On by default; setProduceStackTrace is the only writer.
     */
    private boolean doStackTrace = true;

    public XSLTErrorListener() {}

    public StandardErrorListener makeAnother(int hostLanguage) {
        // XQuery gets the XQuery listener and every other host language gets this class. The new
        // instance starts with traces on because the flag is not copied.
        if (hostLanguage == Configuration.XQUERY) {
            return new XQueryErrorListener();
        } else {
            return new XSLTErrorListener();
        }
    }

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
        // The standard report is written before any trace, so the trace lines follow the message
        // on errorOutput.
        super.error(exc);
        if (exc instanceof DynamicError) {
            XPathContext context = ((DynamicError)exc).getXPathContext();
            // Unlike fatalError, a recoverable error also prints no trace while the recovery
            // policy is RECOVER_SILENTLY.
            if (context != null && doStackTrace && getRecoveryPolicy() != Configuration.RECOVER_SILENTLY) {
                printStackTrace(errorOutput, context);
            }
        }
    }

    /**
     * Receive notification of a non-recoverable error
     */

    public void fatalError(TransformerException exc) throws TransformerException {
        // Fatal errors print the trace whenever the flag is set and a context exists, whatever the
        // recovery policy.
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
        // Each iteration describes one context and steps to its caller, so lines run from the
        // innermost frame outward until getCaller returns null. Types with no branch print nothing
        // but are still passed over.
        while (context != null) {
            try {
                int type = context.getOriginatingConstructType();
                // getOrigin supplies both the InstructionInfo used by the function and template
                // branches and the instruction object itself, which the apply-templates,
                // call-template and variable branches cast directly.
                InstructionInfoProvider info0 = context.getOrigin();
                InstructionInfo info = null;
                if (info0 instanceof InstructionInfoProvider) {
                    info = (info0).getInstructionInfo();
                }

                if (type == Location.CONTROLLER) {
                    out.println("    Called from external application");

                } else if (type == Location.BUILT_IN_TEMPLATE) {

                    out.println("    Called from built-in template rule");

                } else if (type == Location.FUNCTION_CALL) {

                    String tracedName =
                            ((UserFunction)info.getProperty("target")).getFunctionName().getDisplayName();
                    out.println("    In function " + tracedName +
                        " called from line " + info.getLineNumber() + " in " + info.getSystemId());


                } else if (type == StandardNames.XSL_TEMPLATE) {

                    // This relies on the "template" property holding a Template. An unnamed
                    // template gives an empty name. Otherwise the name carries its own leading space, so
                    // both forms read "In template at line" or "In template t at line".
                    StructuredQName templateName = ((Template)info.getProperty("template")).getTemplateName();
                    String name = (templateName == null ? "" : ' ' + templateName.getDisplayName());
                    // A line number of -1 is reported as a simplified stylesheet, identified only
                    // by its system ID.
                    if (info.getLineNumber() == -1) {
                        out.println("    In simplified stylesheet " + info.getSystemId());
                    } else {
                        out.println("    In template" + name +
                                " at line " + info.getLineNumber() + " in " + info.getSystemId());
                    }

                } else if (type == StandardNames.XSL_APPLY_TEMPLATES) {

                    ApplyTemplates instruction = (ApplyTemplates)info0;
                    out.println("    Applied from line " + instruction.getLineNumber() +
                            " of " + instruction.getSystemId());


                } else if (type == StandardNames.XSL_CALL_TEMPLATE) {

                    CallTemplate instruction = (CallTemplate)info0;
                    Template target;
                    try {
                        // Resolving the called template needs the current context. If that fails,
                        // a single line is printed and the method returns, so no further callers
                        // are traced.
                        target = instruction.getTargetTemplate(context);
                    } catch (XPathException e) {
                        out.println("    In unknown template");
                        return;
                    }
                    out.println("    In template " + target.getTemplateName().getDisplayName() +
                            " called from line " + instruction.getLineNumber() + " of " + instruction.getSystemId());

                } else if (type == StandardNames.XSL_VARIABLE) {

                    // The variable's name and location come from the GeneralVariable instruction
                    // itself rather than from InstructionInfo.
                    GeneralVariable instruction = (GeneralVariable)info0;
                    String tracedName = instruction.getVariableQName().getDisplayName();
                    out.println("    In evaluation of variable " + tracedName +
                            " at line " + instruction.getLineNumber() + " of " + instruction.getSystemId());


                } else if (type == Location.FILTER_EXPRESSION) {

                    out.println("    In predicate of filter expression");

                } else if (type == Location.PATH_EXPRESSION) {

                    out.println("    In step of path expression");

                } else if (type == Location.SORT_KEY) {

                    out.println("    In evaluation of sort key");

                } else if (type == Location.GROUPING_KEY) {

                    out.println("    In evaluation of grouping key");

                }

                context = context.getCaller();

            } catch (Exception e) {
                // Any other exception while describing a frame, such as a failed cast or an absent
                // property, prints a placeholder that includes the exception text, and the walk
                // continues with the caller.
                out.println("    In unidentified location (" + e + ')');
                context = context.getCaller();
            }
        }
    }

}
