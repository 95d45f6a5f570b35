/*
 * Implements saxon:call(f, args...): at run time it checks that the first argument came from
 * saxon:function() and that the number of remaining arguments matches the function's arity. It
 * then evaluates those arguments lazily and invokes the wrapped user-defined function.
 */
package com.welromex.extra;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

public class DynamicFunctionCall extends SystemFunction {

    /**
     * Pre-evaluation is suppressed: a call on saxon:call() is always evaluated at run time
     * @param context the expression visitor
     * @return this expression, unchanged
     */
    public Expression preEvaluate(ExpressionVisitor context) throws XPathException {
        return this;
    }

    /**
     * Invoke the function
     */

    public SequenceIterator iterate(final XPathContext context) throws XPathException {
        Item fcf = argument[0].evaluateItem(context);
        if (!(fcf instanceof FirstClassFunction)) {
            DynamicError err = new DynamicError (
                    "First argument to saxon:call() must be a value obtained from saxon:function()");
            err.setXPathContext(context);
            throw err;
        }
        FirstClassFunction fcfval = (FirstClassFunction)fcf;
        int arity = fcfval.getArity();
        // The first argument is the function itself, so the arity counts only the remaining
        // arguments: for saxon:call($f, 1, 2) the function must take 2 parameters.
        if (arity != getNumberOfArguments()-1) {
            DynamicError err = new DynamicError(
                    "Number of arguments required = " + arity +
                    "; number supplied = " + (getNumberOfArguments()-1));
            err.setXPathContext(context);
            throw err;
        }
        ValueRepresentation[] args = new ValueRepresentation[arity];
        for (int i=0; i<arity; i++) {
            // Each argument is shifted by one position, so argument[i+1] becomes parameter i of
            // the called function.
            args[i] = ExpressionTool.lazyEvaluate(argument[i+1], context, 10);
        }
        return Value.getIterator(fcfval.invoke(args, context));
    }

    /**
     * Every argument is declared as any sequence, so no type conversion is applied to the values
     * passed through to the called function.
     */
    protected SequenceType getRequiredType(int arg) {
        return SequenceType.ANY_SEQUENCE;
    }

}
