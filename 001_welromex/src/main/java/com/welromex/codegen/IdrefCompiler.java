/*
 * Generates Java source for fn:idref, declaring an iterator over the nodes that refer to the
 * argument ID values within the document root that IdCompiler.compileRootArgument resolves and
 * null-checks.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Idref;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class IdrefCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        Idref instr = (Idref)expr;
        int slot = compiler.getUniqueNumber();
        String resultName = "idref" + slot;

        String root = IdCompiler.compileRootArgument(slot, instr, compiler);

        Expression arg = instr.getArguments()[0];
        // A multi-item argument is passed as its iterator, together with the dynamic context
        // variable.
        if (Cardinality.allowsMany(arg.getCardinality())) {
            String idSeq = compiler.compileToIterator(arg);
            compiler.declare(SequenceIterator.class, resultName,
                    "Idref.getIdrefMultiple(" + root + ", " + idSeq + ", " + compiler.getContextVariableName() + ")", true);
        } else {
            String idval = compiler.compileToItem(arg);
            // A single value is looked up on the checked root as a one-item sequence: the
            // library's getIdrefMultiple sets up the IDREFS index that the lookup needs.
            String result =
                    "Idref.getIdrefMultiple(" + root + ", SingletonIterator.makeIterator(" +
                        compiler.cast(idval, AtomicValue.class) + "), " +
                            compiler.getContextVariableName() + ")";
            // An optional argument may compile to null, and the ternary then gives an empty
            // iterator instead of wrapping null in a singleton.
            if (Cardinality.allowsZero(arg.getCardinality())) {
                result = "(" + idval + " == null ? EmptyIterator.getInstance() : " + result + ")";
            }
            compiler.declare(SequenceIterator.class, resultName, result, true);
        }
        return resultName;

    }
}
