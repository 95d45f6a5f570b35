/*
 * Generates Java that lists the namespace prefixes in scope for a node. The node argument is
 * compiled to an item, cast to NodeInfo and wrapped in an InscopeNamespaceResolver, and the
 * emitted while loop walks that resolver's prefix iterator. compileToIterator collects the
 * prefixes as string values in a list and returns an iterator over it. compileAsLoop instead runs
 * the caller's action on each prefix inside the loop body.
 */
package com.welromex.codegen;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.InScopePrefixes;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.StringValue;

public class InScopePrefixesCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expression) {
        InScopePrefixes exp = (InScopePrefixes) expression;
        // One unique number suffixes every generated name, so two calls in the same method emit
        // distinct variables such as resolver3 and resolver4.
        int cid = compiler.getUniqueNumber();
        String rvar = "resolver" + cid;
        String rvs = "nslist" + cid;
        String is = "iter" + cid;
        String ps = "prefix" + cid;
        String iter = "prefixIter" + cid;

        Expression node = exp.getArguments()[0];
        String ctx = compiler.compileToItem(node);
        compiler.declare(NamespaceResolver.class,
                         rvar,
                         "new InscopeNamespaceResolver(" + compiler.cast(ctx, NodeInfo.class) + ")", true);
        compiler.declare(List.class, rvs, "new ArrayList(10)", true);
        compiler.declare(Iterator.class, is, rvar + ".iteratePrefixes()", true);
        compiler.emit("while (" + is + ".hasNext()) {");
        compiler.declare(String.class, ps, "(String)" + is + ".next()", true);
        // The empty prefix, which stands for the default namespace, cannot be an NCName, so it
        // becomes the empty string value. Every other prefix is built as a string restricted to
        // NCNAME.
        compiler.emit(rvs + ".add(" + ps + ".equals(\"\") ? StringValue.EMPTY_STRING : " +
                "StringValue.makeRestrictedString(" + ps + ", BuiltInAtomicType.NCNAME, null));");
        compiler.emit("}");
        compiler.declare(SequenceIterator.class,
                         iter, "new net.sf.saxon.om.ListIterator(" + rvs + ")", true);
        return iter;
    }

    public void compileAsLoop(CompilerService compiler, Expression expression, LoopAction action) {

        InScopePrefixes exp = (InScopePrefixes) expression;
        int cid = compiler.getUniqueNumber();
        String rvar = "resolver" + cid;
        String rvs = "nslist" + cid;
        String is = "iter" + cid;
        String ps = "prefix" + cid;

        Expression node = exp.getArguments()[0];
        String ctx = compiler.compileToItem(node);
        compiler.declare(NamespaceResolver.class,
                         rvar,
                         "new InscopeNamespaceResolver(" + compiler.cast(ctx, NodeInfo.class) + ")", true);
        compiler.declare(List.class, rvs, "new ArrayList(10)", true);
        compiler.declare(Iterator.class, is, rvar + ".iteratePrefixes()", true);
        compiler.emit("while (" + is + ".hasNext()) {");
        compiler.declare(StringValue.class, ps, "new StringValue((String)" + is + ".next())", true);
        // The action's code is emitted inside the while body, so it runs once per prefix with the
        // prefix variable in scope.
        action.compileAction(compiler, ps);
        compiler.emit("}");
    }
}
