/*
 * Compiles a deep-equal() call into Java that compares the two argument sequences as iterators and
 * delivers the boolean result through the supplied ReturnAction.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.DeepEqual;

/**
 * Extension (binding) to Compiler to compile a call to deep-equal()
 */

public class DeepEqualCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction action) {

        DeepEqual call = (DeepEqual)exp;
        Expression[] args = call.getArguments();
        String iter0 = compiler.compileToIterator(args[0]);
        String iter1 = compiler.compileToIterator(args[1]);
        String coll = "new GenericAtomicComparer(null, "+compiler.getContextVariableName()+")";
        // The generated call refers to a variable named config, so the surrounding generated code
        // must already declare it.
        compiler.emit(action.output(compiler, "DeepEqual.deepEquals(" + iter0 + ", " + iter1 + ", " + coll + ", config, 0)"));
        return action.getVariableName();
    }

}
