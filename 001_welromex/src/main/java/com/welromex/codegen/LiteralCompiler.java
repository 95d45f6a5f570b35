/*
 * Generates Java for constant expressions, mostly by handing the literal's value to the
 * ValueCompiler supplied at construction; only the item and string forms add their own logic.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

/**
 * Handles compilation of Literal values, that is, Expressions that hold
 * a constant (literal) value.
 */

public class LiteralCompiler extends ExpressionCompiler {

    /**
     * Shared delegate that turns constant values into generated Java.
     */
    private ValueCompiler valueCompiler;

    public LiteralCompiler(ValueCompiler valueCompiler) {
        this.valueCompiler = valueCompiler;
    }

    public void compilePush(CompilerService compiler, Expression expression) {
        Literal in = (Literal)expression;
        valueCompiler.compilePush(compiler, in.getValue());
    }

    /**
     * Reduces the value first: an empty sequence becomes the Java text null and an atomic value is
     * delegated; anything else, or any exception thrown while reducing or delegating, ends in
     * UnsupportedOperationException.
     */
    public String compileToItem(CompilerService compiler, Expression expression) {
        try {
            Value val = ((Literal)expression).getValue().reduce();
            if (val instanceof EmptySequence) {
                return "null";
            }
            else  if (val instanceof AtomicValue) {
                AtomicValue av = (AtomicValue)val;
                return valueCompiler.compileToItem(compiler, av);
            }
            // otherwise fall through to default action
        } catch (Exception err) {
            // no action: this just happens to indicate that the literal can't be
            // reduced to a single value
        }
        throw new UnsupportedOperationException("compileToItem called on non-atomic value");
    }

    public String compileToIterator(CompilerService compiler, Expression expression) {
        return valueCompiler.compileToIterator(compiler, ((Literal)expression).getValue());
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {
        return valueCompiler.compileToEffectiveBooleanValue(compiler, ((Literal)expression).getValue(), action);
    }

    /**
     * Builds on compileToItem, so it accepts only empty or atomic literals; an empty literal
     * yields null unchanged, while an item expression e yields e.getStringValueCS().
     */
    public String compileToCharSequence(CompilerService compiler, Expression expression) {
        String literal = compileToItem(compiler, expression);
        if (literal.equals("null")) {
            return literal;
        }
        return literal + ".getStringValueCS()";
    }



}
