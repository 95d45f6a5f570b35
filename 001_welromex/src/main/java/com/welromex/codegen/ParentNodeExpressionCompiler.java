/*
 * Compiles ".." by declaring one final NodeInfo variable, named "parent" plus a fresh unique
 * number, set to the parent of the context node taken from the current context item variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;

/**
 * Compiles the expression "..", the parent of the context node
 */

public class ParentNodeExpressionCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {
        String parent = "parent" + compiler.getUniqueNumber();
        compiler.declare(NodeInfo.class, parent,
                "getContextNode(" + compiler.getContextItemVariableName() + ").getParent()", true);
        return parent;
    }
}
