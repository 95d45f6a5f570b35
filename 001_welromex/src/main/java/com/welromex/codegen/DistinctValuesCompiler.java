/*
 * Compiles distinct-values() in two ways. The iterator form wraps the compiled argument in
 * DistinctValues.DistinctIterator. The loop form filters each item of the argument through a
 * HashSet of comparison keys before running the caller's action. Both forms need the atomic
 * comparer at compile time and throw UnsupportedOperationException when it is null.
 */
package com.welromex.codegen;

import java.util.HashSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler class for the function call distinct-values(). The collation must be known statically.
 */


public class DistinctValuesCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression exp) {

        DistinctValues fn = (DistinctValues)exp;
        int num = compiler.getUniqueNumber();
        String distinct = "distinct" + num;

        AtomicComparer comparer = fn.getAtomicComparer();
        if (comparer == null) {
            throw new UnsupportedOperationException("Collation must be known statically");
        }

        String seq0 = compiler.compileToIterator(fn.getArguments()[0]);

        compiler.declare(SequenceIterator.class,
                distinct,
                "new DistinctValues.DistinctIterator(" + seq0 + ", " + compiler.compileAtomicComparer(comparer) + ")",
                true);
        return distinct;
    }

     /**
     * Compile code to evaluate the iteration as a loop
     */

    public void compileAsLoop(CompilerService compiler, Expression exp, final LoopAction action) {

        DistinctValues fn = (DistinctValues)exp;
        int num = compiler.getUniqueNumber();
        AtomicComparer comparer = fn.getAtomicComparer();
        if (comparer == null) {
            throw new UnsupportedOperationException("Collation must be known statically");
        }
        final String distinct = "distinctSet" + num;
        final String collComp = compiler.compileAtomicComparer(comparer);
        // The set is declared once, before the loop, so keys seen in earlier iterations persist
        // across all of them. The 100 is only the initial capacity.
        compiler.declare(HashSet.class, distinct,
                "new HashSet(100)",
                true);
        LoopAction la = new LoopAction() {
            public void compileAction(CompilerService c, String var) {
                // HashSet.add returns false for a key already present, so the caller's action runs
                // only for the first item with each comparison key. For keys a, b, a the action
                // runs twice. Items that are equal under the comparer collapse even when their
                // values differ.
                c.emit("if (" + distinct + ".add(" + collComp + ".getComparisonKey(" +
                        c.cast(var, AtomicValue.class) +
                        "))) {");
                action.compileAction(c, var);
                c.emit("}");
            }
        };
        // The argument is compiled as the loop, not the distinct-values call itself. The wrapped
        // action supplies the filtering.
        compiler.compileAsLoop(fn.getArguments()[0], la);
    }

}
