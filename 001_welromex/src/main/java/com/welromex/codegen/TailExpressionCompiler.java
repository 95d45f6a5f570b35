package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Value;

/**
* TailExpressionCompiler compiles a TailExpression object.
*/
public class TailExpressionCompiler extends SequenceExpressionCompiler {

	public TailExpressionCompiler() {
	}

    /**
     * Compile an expression to produce a SequenceIterator. The result may be an expression that
     * when evaluated uses run-time code to return the desired Iterator, or it may be generated code
     * that is injected into the caller's runtime code, returning an Iterator as its result, or it may
     * be a combination.
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        // getStart() is 1-based; the generated call passes start-1, so a start of 2 becomes
        // Tail.make(..., 1).
        TailExpression texp = (TailExpression)expr;
        Expression base = texp.getBaseExpression();
        int start = texp.getStart();
        // The base is compiled to a value representation and wrapped in Value.asValue, so
        // Tail.make receives a Value.
        String baseVal = compiler.compileToValueRepresentation(base);
        String var = "tail" + compiler.getUniqueNumber();

        // The iterator is obtained with the context variable of the generated code.
        String iteratorVar = compiler.declare(SequenceIterator.class,
        var,
        "Tail.make(Value.asValue(" + baseVal + "), " + (start-1) + ").iterate(" +
                   compiler.getContextVariableName() + ")",
        true);

        return iteratorVar;
    }

    /**
     * Compile an expression to produce a ValueRepresentation. The result may be an expression that
     * when evaluated uses run-time code to return the desired Value, or it may be generated code
     * that is injected into the caller's runtime code, returning an Value as its result, or it may
     * be a combination.
     */
    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        TailExpression texp = (TailExpression)expr;
        Expression base = texp.getBaseExpression();
        int start = texp.getStart();
        String baseVal = compiler.compileToValueRepresentation(base);
        String var = "tail" + compiler.getUniqueNumber();

        // Same construction as compileToIterator, but the Value itself is returned without
        // iterate().
        String iteratorVar = compiler.declare(Value.class,
        var,
        "Tail.make(Value.asValue(" + baseVal + "), " + (start-1) + ")",
        true);

        return iteratorVar;
    }

}
