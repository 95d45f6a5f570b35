/*
 * Emits Java for insert-before: the original and the inserted sequences are compiled to iterators
 * and the position to an item. All three are passed to Insert.InsertIterator.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Insert;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.IntegerValue;

public class InsertCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expression) {
        Insert function = (Insert) expression;
        Expression seq = function.getArguments()[0];
        Expression pos = function.getArguments()[1];
        Expression seq2 = function.getArguments()[2];
        int itid = compiler.getUniqueNumber();
        String t = "afterInsert" + itid;
        String is = compiler.compileToIterator(seq);
        String ps = compiler.compileToItem(pos);
        String is2 = compiler.compileToIterator(seq2);
        // The generated call reads the position as a long from the IntegerValue and casts it to
        // int.
        compiler.declare(SequenceIterator.class,
                         t, "new Insert.InsertIterator(" + is + ", " + is2 + ", (int)" +
                             compiler.cast(ps, IntegerValue.class)
                             + ".longValue())", true);
        return t;
    }
}
