/*
 * Compiles the base-URI function into generated Java that evaluates its single argument to an item
 * and yields an AnyURIValue variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.BaseURI;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AnyURIValue;

public class BaseURICompiler extends SingletonExpressionCompiler {

    public BaseURICompiler() {
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        BaseURI uri = (BaseURI)expr;
        String node = compiler.compileToItem(uri.getArguments()[0]);
        int n = compiler.getUniqueNumber();
        String baseVar = "base" + n;
        String out = "baseuri" + n;
        // The result is declared without an initializer and assigned in both branches, so it holds
        // null when the argument item is null or when the node reports no base URI.
        compiler.declare(AnyURIValue.class, out, null, false);
        compiler.emit("if (" + node + " == null) {");
        compiler.emit(out + " = null;");
        compiler.emit("} else {");
        compiler.declare(String.class, baseVar,
                            compiler.cast(node, NodeInfo.class)
                                + ".getBaseURI()",
                                true);
        compiler.emit(out + " = (" + baseVar + " == null ? null" + " : new AnyURIValue(" + baseVar + "));");
        compiler.emit("}");
        return out;
    }
}
