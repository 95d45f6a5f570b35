package com.welromex.extra;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.ObjectValue;

/**
 * A first-class function. It wraps a call on a user-defined function, so that
 * the function can be passed around as a value and invoked dynamically.
 */

public class FirstClassFunction extends ObjectValue {

    /**
     * The type label is xs:anyAtomicType, so the wrapped call travels as an atomic value.
     */
    public FirstClassFunction(UserFunctionCall ufc) {
        super(ufc);
        setTypeLabel(BuiltInAtomicType.ANY_ATOMIC);
    }

    /**
     * The arity is fixed when the function is bound: it is the argument count of the wrapped call.
     */
    public int getArity() {
        return ((UserFunctionCall)getObject()).getNumberOfArguments();
    }

    /**
     * Bind the user-defined function with the given name and arity, its arguments
     * being references to the parameters supplied at call time
     */

    public static FirstClassFunction bind(int nameFp, String uri, String local, int arity,
                                          StaticContext env) throws XPathException {
        FunctionLibrary functions = env.getFunctionLibrary();

        // Each argument refers by position to a parameter supplied at call time: slot i reads
        // arguments[i] passed to invoke.
        Expression[] svr = new Expression[arity];
        for (int i=0; i<arity; i++) {
            svr[i] = new SuppliedParameterReference(i);
        }
        Expression bc = functions.bind(new StructuredQName("", uri, local), svr, env);
        // Only a confirmed user-defined function call is accepted; any other binding result
        // becomes a static error such as "{uri}f with 2 arguments".
        if (bc instanceof UserFunctionCall && ((UserFunctionCall)bc).isConfirmed()) {
            return new FirstClassFunction((UserFunctionCall)bc);
        } else {
            throw new StaticError("There is no user-defined function named " +
                                  "{" + uri + "}" + local + " with " +
                                  arity + VendorFunctionLibrary.pluralArguments(arity));
        }
    }

    /**
     * The arguments array is expected to have one entry per parameter. DynamicFunctionCall checks
     * this, while ContextCall and ForEachGroupFunction always pass exactly one.
     */
    public ValueRepresentation invoke(ValueRepresentation[] arguments, XPathContext context) throws XPathException {
        return ((UserFunctionCall)getObject()).dynamicCall(arguments, context);
    }

}
