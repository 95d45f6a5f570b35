/*
 * Generates Java that turns a string into an iterator over its code points, declaring a
 * SequenceIterator variable over the compiled argument.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringToCodepoints;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.StringValue;

public class StringToCodepointsCompiler extends SequenceExpressionCompiler {

    public StringToCodepointsCompiler() {
        super();
    }

    /**
     * Return an Iterator to iterate over the values of a sequence.
     */

    public String compileToIterator(CompilerService compiler, Expression expression) {
        StringToCodepoints sc = (StringToCodepoints)expression;
        String string = compiler.compileToItem(sc.getArguments()[0]);
        int uniq = compiler.getUniqueNumber();
        String iter = "codes" + uniq;
        // A null item, meaning the argument was empty, yields an empty iterator instead of a cast
        // of null.
        compiler.declare(SequenceIterator.class, iter,
                "(" + string + "==null ? EmptyIterator.getInstance() : " +
                compiler.cast(string, StringValue.class) + ".iterateCharacters())",
                true);
        return iter;
    }
}
