/*
 * Compiles fn:remove by wrapping the iterator of the first argument in a Remove.RemoveIterator,
 * together with the position given by the second argument, and returns the new iterator's variable
 * name.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Remove;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.IntegerValue;

/**
 * Compiler class for the fn:remove() intrinsic function.
 */

public class RemoveCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression exp) {
        Remove remove = (Remove)exp;
        Expression seq = remove.getArguments()[0];
        Expression pos = remove.getArguments()[1];
        int uniq = compiler.getUniqueNumber();
        String remove_iter = "afterRemove" + uniq;

        String seqIter = compiler.compileToIterator(seq);
        String i2 = compiler.compileToItem(pos);

        // The sequence iterator is compiled before the position item, so its setup code comes
        // first in the output. The position is read as a long from an IntegerValue and cast to int
        // for the iterator's constructor.
        compiler.declare(SequenceIterator.class, remove_iter,
                "new Remove.RemoveIterator(" + seqIter + ", (int)" + compiler.cast(i2, IntegerValue.class) + ".longValue())",
                true);
        return remove_iter;
    }

}
