package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.om.Item;

/**
 * A FirstItemExpressionCompiler compiles a FirstItemExpression, which returns the first item in the
 * sequence returned by its base expression, or the empty sequence if the base expression returns an
 * empty sequence
 */

public class FirstItemExpressionCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService cs, Expression exp) {
        FirstItemExpression feExp = (FirstItemExpression) exp;
        Expression base = feExp.getBaseExpression();
        // Only next() is called once on the iterator, so an empty base yields null, which stands
        // for the empty sequence.
        String baseExpr = cs.compileToIterator(base);

        int n = cs.getUniqueNumber();
        String s = "first" + n;
        cs.declare(Item.class, s, baseExpr + ".next()", true);
        return s;
    }



}
