package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailCallLoop;
import net.sf.saxon.instruct.UserFunction;

/**
* TailCallLoopCompiler compiles a TailCallLoop object.
*/
public class TailCallLoopCompiler extends SequenceExpressionCompiler {

    /**
     * Compile an expression to produce a SequenceIterator. The result may be an expression that
     * when evaluated uses run-time code to return the desired Iterator, or it may be generated code
     * that is injected into the caller's runtime code, returning an Iterator as its result, or it may
     * be a combination.
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        final TailCallLoop loop = (TailCallLoop)expr;

        // Only tail-recursive functions get the generated loop; otherwise the base expression is
        // compiled as if the TailCallLoop were absent.
        if (loop.getContainingFunction().isTailRecursive()) {
            prelude(compiler, loop);
            String expr1 = compiler.compileToIterator(loop.getBaseExpression());
            // The generated method leaves the loop only through this return, taken when doTailCall
            // is still false after the body; otherwise the loop runs again.
            compiler.emit("if (!doTailCall) return " + expr1 + ';');
            postlude(compiler);
            // you can never get to this point
            return null;
        } else {
            return compiler.compileToIterator(loop.getBaseExpression());
        }
    }

    // Generate the code for pushing the TailCallLoop, if appropriate
    
    private void prelude(CompilerService compiler, TailCallLoop loop) {
        final UserFunction function = loop.getContainingFunction();
        // Opens a block that postlude() closes, so every call to prelude() must be matched by
        // postlude() after the body is emitted.
        compiler.emit("while (true) {");
        // Declared inside the loop, so the flag starts as false again on every iteration.
        compiler.emit("boolean doTailCall = false;");
        // save the values of any XPath variables involved in tail calls in corresponding
        // Java variables, and set these as the new XPath variable values.
        for (int v=0; v<function.getNumberOfArguments(); v++) {
            // Each argument is copied into a variable named with the suffix "Final", and later
            // references to argument v in the body compile to that copy.
            String local = compiler.getXPathVariableName(v);
            String temp = local + "Final";
            compiler.declare(compiler.getJavaClassForFunctionParameter(function, v), temp, local, true);
            compiler.setXPathVariableName(v, temp);
        }
    }

    // Generate the code for popping the TailCallLoop, if appropriate

    private void postlude(CompilerService compiler) {
        // Closes the while loop opened in prelude().
        compiler.emit("}");
    }

    /**
     * Compile an expression to produce an Item. The result may be an expression that
     * when evaluated uses run-time code to return the desired Iterator, or it may be generated code
     * that is injected into the caller's runtime code, returning an Iterator as its result, or it may
     * be a combination. In general, if the expression has Cardinality.exactlyOne(), prefer the latter.
     * The result returned is usually a string of the form v27, which is a Java variable holding
     * the desired value.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        final TailCallLoop loop = (TailCallLoop)expr;

        if (loop.getContainingFunction().isTailRecursive()) {
            prelude(compiler, loop);
            String value = compiler.compileToItem(loop.getBaseExpression());
            // Same shape as compileToIterator, but the generated return yields the compiled item.
            compiler.emit("if (!doTailCall) return " + value + ';');
            postlude(compiler);
            // you can never get to this point
            return null;
        } else {
            return compiler.compileToItem(loop.getBaseExpression());
        }
    }

    /**
     * Compile this expression as a loop, executing an "action" for each item
     * returned by the expression.
     *
     * @param action an object to be instantiated and called repeatedly for each item in the loop.
     */

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        TailCallLoop loop = (TailCallLoop)expr;

        if (loop.getContainingFunction().isTailRecursive()) {
            prelude(compiler, loop);
            compiler.compileAsLoop(loop.getBaseExpression(), action);
            // compileAsLoop and compilePush return void, so the generated exit is a bare return.
            compiler.emit("if (!doTailCall) return;");
            postlude(compiler);
        } else {
            compiler.compileAsLoop(loop.getBaseExpression(), action);
        }
    }

    /**
     * Compile an expression to produce a push model executable
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        TailCallLoop loop = (TailCallLoop)expr;

        if (loop.getContainingFunction().isTailRecursive()) {
            prelude(compiler, loop);
            compiler.compilePush(loop.getBaseExpression());
            compiler.emit("if (!doTailCall) return;");
            postlude(compiler);
        } else {
            compiler.compilePush(loop.getBaseExpression());
        }
    }

}
