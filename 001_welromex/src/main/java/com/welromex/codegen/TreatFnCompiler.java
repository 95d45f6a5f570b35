package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.TreatFn;

/**
* TreatFnCompiler compiles calls on the TreatFn function by compiling its first argument
*/
public class TreatFnCompiler extends SingletonExpressionCompiler {

	public TreatFnCompiler() {
	}

    /**
     * Every form in this class delegates to the first argument only, so the generated code is
     * exactly that argument's code.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        TreatFn f = (TreatFn)expr;
        return compiler.compileToItem(f.getArguments()[0]);
    }

    /**
     * Compile an expression to produce a push model executable
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        TreatFn f = (TreatFn)expr;
        compiler.compilePush(f.getArguments()[0]);
    }

    /**
    * Compile an expression to a SequenceIterator. The result may be an expression that
    * when evaluated uses run-time code to return the desired Iterator, or it may be generated code
    * that is injected into the caller's runtime code, returning an Iterator as its result, or it may
    * be a combination.
    */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        TreatFn f = (TreatFn)expr;
        // Matches compileToItem: the iterator comes from the first argument alone.
        return compiler.compileToIterator(f.getArguments()[0]);
    }

    /**
     * Compile this expression as a loop, executing an "action" for each item
     * returned by the expression.
     *
     * @param action an object to be instantiated and called repeatedly for each item in the loop.
     */

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        TreatFn f = (TreatFn)expr;
        // The action runs for each item of the first argument.
        compiler.compileAsLoop(f.getArguments()[0], action);
    }

    /**
    * Compile an expression to produce a value representation.
    */
    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        TreatFn f = (TreatFn)expr;
        // The value representation comes from the first argument alone.
        return compiler.compileToValueRepresentation(f.getArguments()[0]);
    }

}
