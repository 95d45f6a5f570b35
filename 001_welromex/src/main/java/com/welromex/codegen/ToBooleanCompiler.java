/*
 * Derives every evaluation form from a subclass's compileToEffectiveBooleanValue. The private
 * helper has the subclass declare a fresh Java boolean, and each public form then turns that
 * boolean into a BooleanValue item, iterator, string or pushed item. Each call of a public form
 * emits its own evaluation of the boolean.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.BooleanValue;

/**
 * Base class for compilers of expressions whose result is a single boolean. Subclasses implement
 * compileToEffectiveBooleanValue; the other forms of evaluation are derived from it.
 */

public abstract class ToBooleanCompiler extends ExpressionCompiler {

    /**
     * Evaluate the expression into a new Java boolean variable, returning its name
     */

    private String compileToBoolean(CompilerService compiler, Expression expression) {
        String b = "b" + compiler.getUniqueNumber();
        // JavaDeclaration makes the subclass emit a declaration of b, so the returned name is a
        // variable ready to read, for example b12 when the unique number is 12.
        return compileToEffectiveBooleanValue(compiler, expression, new JavaDeclaration(Boolean.TYPE, b));
    }

    public String compileToItem(CompilerService compiler, Expression expression) {
        String b = compileToBoolean(compiler, expression);
        String item = "bv" + compiler.getUniqueNumber();
        compiler.declare(BooleanValue.class, item, "BooleanValue.get(" + b + ")", true);
        return item;
    }

    public void compilePush(CompilerService compiler, Expression expression) {
        String b = compileToBoolean(compiler, expression);
        compiler.emit(compiler.getOutputterVariableName() + ".append(BooleanValue.get(" + b + "), 0, 0);");
    }

    public String compileToIterator(CompilerService compiler, Expression expression) {
        String b = compileToBoolean(compiler, expression);
        String s = "s" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, s, "SingletonIterator.makeIterator(BooleanValue.get(" + b + "))", true);
        return s;
    }

    public void compileAsLoop(CompilerService compiler, Expression expression, LoopAction action) {
        compileItemAsLoop(compiler, compileToItem(compiler, expression), action);
    }

    public String compileToCharSequence(CompilerService compiler, Expression expression) {
        String b = compileToBoolean(compiler, expression);
        // Returns an inline conditional rather than a variable, giving the XPath string forms
        // "true" and "false".
        return "(" + b + " ? \"true\" : \"false\")";
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expression) {
        // The BooleanValue item variable serves directly as the value representation, with no
        // further wrapping.
        return compileToItem(compiler, expression);
    }
}
