/*
 * Generates Java for root() in three forms: pushing the root to the outputter, an iterator over
 * it, and a single node value. Each form compiles the argument to an item, casts it to NodeInfo
 * and calls getRoot. When the argument's cardinality allows empty, the code tests for null first
 * and then skips the append, yields an empty iterator, or yields null.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Root;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.Cardinality;

public class RootFunctionCompiler extends SingletonExpressionCompiler
{

    public RootFunctionCompiler()
    {
    }

    public void compilePush(CompilerService compiler, Expression exp)
    {
        Root func = (Root)exp;
        Expression arg = func.getArguments()[0];
        String node_item = compiler.compileToItem(arg);
        boolean maybe_empty = Cardinality.allowsZero(arg.getCardinality());
        if(maybe_empty)
            compiler.emit("if (" + node_item + " != null) {");
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + compiler.cast(node_item, NodeInfo.class) + ".getRoot(), 0, NodeInfo.ALL_NAMESPACES);");
        if(maybe_empty)
            compiler.emit("}");
    }

    public String compileToIterator(CompilerService compiler, Expression exp)
    {
        Root func = (Root)exp;
        Expression arg = func.getArguments()[0];
        String node_item = compiler.compileToItem(arg);
        String s = "s" + compiler.getUniqueNumber();
        String item_expr = "SingleNodeIterator.makeIterator(" + compiler.cast(node_item, NodeInfo.class) + ".getRoot())";
        if(Cardinality.allowsZero(arg.getCardinality()))
            item_expr = "(" + node_item + " == null ? EmptyIterator.getInstance() : " + item_expr + ")";
        compiler.declare(AxisIterator.class, s, item_expr, true);
        return s;
    }

    public String compileToItem(CompilerService compiler, Expression exp)
    {
        Root func = (Root)exp;
        Expression arg = func.getArguments()[0];
        String node_item = compiler.compileToItem(arg);
        String root = "root" + compiler.getUniqueNumber();
        String root_value = compiler.cast(node_item, NodeInfo.class) + ".getRoot()";
        if(Cardinality.allowsZero(arg.getCardinality()))
            root_value = "(" + node_item + " == null ? null : " + root_value + ")";
        compiler.declare(NodeInfo.class, root, root_value, true);
        return root;
    }
}
