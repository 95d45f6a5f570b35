/*
 * Implements saxon:function(name, arity) at compile time. The QName is resolved against the static
 * namespace context, the user-defined function with that arity is bound with
 * FirstClassFunction.bind, and the call is returned as a literal value.
 */
package com.welromex.extra;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.functions.CompileTimeFunction;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

public class DynamicFunction extends CompileTimeFunction {

    /**
     * Bind the named user-defined function at compile time and return it as a literal value
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        StaticContext env = visitor.getStaticContext();
        Expression arg0 = argument[0];
        Expression arg1 = argument[1];
        // Both arguments must be literals because binding happens now: the name must be a string
        // literal and the arity an integer literal.
        if (!(arg0 instanceof StringLiteral && arg1 instanceof Literal &&
                ((Literal)arg1).getValue() instanceof Int64Value)) {
            throw new StaticError("Arguments to saxon:function() must be literals");
        }

        final NamePool noDefaultNamePool = env.getNamePool();
        // Masking with FP_MASK keeps only the fingerprint, so the prefix plays no part in the URI
        // and local-name lookups below.
        int fp = noDefaultNamePool.allocateLexicalQName(((StringLiteral)arg0).getStringValue(),
            false, env.getNamespaceResolver(), env.getConfiguration().getNameChecker()) & NamePool.FP_MASK;
        String uri = noDefaultNamePool.getURI(fp);
        String local = noDefaultNamePool.getLocalName(fp);

        FirstClassFunction fcf = FirstClassFunction.bind(
                fp, uri, local,
                (int)((Int64Value)((Literal)arg1).getValue()).longValue(),
                env);

        UserFunctionCall ufc = (UserFunctionCall)fcf.getObject();
        // The bound call is adopted as a child of this expression so that it is linked into the
        // expression tree, even though only the literal is returned.
        adoptChildExpression(ufc);

        return new Literal(fcf);
    }


}
