/*
 * Generates Java that iterates a sequence in reverse. If the base iterator is a ReversibleIterator
 * at run time, its own reverse iterator is used; otherwise the items are gathered into a
 * SequenceExtent and iterated backwards. The returned name is the declared iterator variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.om.SequenceIterator;

public class ReverserCompiler extends SequenceExpressionCompiler
{

    public ReverserCompiler()
    {
    }

    public String compileToIterator(CompilerService compiler, Expression exp)
    {
        Reverse rev = (Reverse)exp;
        Expression base = rev.getArguments()[0];
        int n = compiler.getUniqueNumber();
        String afterReverse = "afterReverse" + n;
        String base_iterator = compiler.compileToIterator(base);
        compiler.declare(SequenceIterator.class, afterReverse, "(" + base_iterator + " instanceof ReversibleIterator ? " + "((ReversibleIterator)" + base_iterator + ").getReverseIterator() : " + "new SequenceExtent(" + base_iterator + ").reverseIterate()" + ")", true);
        return afterReverse;
    }
}
