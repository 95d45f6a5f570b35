package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
* TraceCompiler compiles calls on the trace() function, which traces the execution
* of an expression.
*/
public class TraceCompiler extends ExpressionCompiler {

    /**
     * Compile an expression to produce a push model executable
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        // The label is printed before the value is compiled, so in the generated code it appears
        // before args[0] is evaluated.
        outputLabel(expr, compiler);
        Expression[] args = ((Trace)expr).getArguments();
        compiler.compilePush(args[0]);
    }

    /**
     * Method shared by the compile methods of this class:
     * here, we just output the trace label to System.err
     */

    private void outputLabel(Expression expr, CompilerService compiler) {
        // Shared by all the compile methods, so every form prints the label exactly once per
        // evaluation of the generated code.
        Expression[] args = ((Trace)expr).getArguments();
        // if the label is a constant string, then output it now
        Value label = null;
        // Only a literal can be inlined; a label given by any other expression is left null here
        // and goes to the run-time branch.
        if (args[1] instanceof Literal) {
            label = ((Literal)args[1]).getValue();
        } 

        // A literal that is not a StringValue also takes the run-time branch.
        if (label instanceof StringValue) {
            // If the label is a constant string it can be loaded now
            compiler.emit("System.err.println(" + CompilerService.javaEscape(((StringValue)label).getStringValue()) + ");");
        } else {
            // The label is compiled as an item, so it must yield a single item whose string value
            // is printed at run time.
            String labelItem = compiler.compileToItem(args[1]);
            compiler.emit("System.err.println(" + labelItem + ".getStringValue());");
        }

    }

    /**
    * Compile an expression to produce an Item. The result may be an expression that
    * when evaluated uses run-time code to return the desired Item, or generated code
    * that is injected into the caller's runtime code, returning an Item as its result, or
    * a combination.
    */
    public String compileToItem(CompilerService compiler, Expression expr) {
        // The value of the trace call is that of args[0]; the label only adds output on
        // System.err.
        outputLabel(expr, compiler);
        Expression[] args = ((Trace)expr).getArguments();
        return compiler.compileToItem(args[0]);
    }

    /**
    * Compile an expression to a SequenceIterator. The result may be an expression that
    * when evaluated uses run-time code to return the desired Iterator, or generated code
    * that is injected into the caller's runtime code, returning an Iterator as its result, or
    * a combination.
    */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        outputLabel(expr, compiler);
        Expression[] args = ((Trace)expr).getArguments();
        return compiler.compileToIterator(args[0]);
    }

    /**
     * Compile an expression to produce an effective boolean value. The result may be an expression that
     * when evaluated uses run-time code to return an effective boolean value, or it may be generated code
     * that is injected into the caller's runtime code, returning a boolean as its result, or it may
     * be a combination. The result returned is usually a string of the form v37, which is a Java variable holding
     * the desired value.
     *
     * @param action object to be called to generate statements executed when the result of the
     * expression is true
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler,
                                                             Expression expr,
                                                             ReturnAction action) {
        // The label is printed before the first argument is compiled.
        outputLabel(expr, compiler);
        Expression[] args = ((Trace)expr).getArguments();
        return compiler.compileToEffectiveBooleanValue(args[0], action);
    }

    /**
    * Compile an expression to produce a CharSequence value. The result may be an expression that
    * when evaluated uses run-time code to return the desired value, or generated code
    * that is injected into the caller's runtime code, or
    * a combination. The result returned is a Java expression of type CharSequence.
    */
    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        outputLabel(expr, compiler);
        Expression[] args = ((Trace)expr).getArguments();
        // Compiled as a CharSequence so that callers needing text get args[0] in that form.
        return compiler.compileToCharSequence(args[0]);
    }

}
