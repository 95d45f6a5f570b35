package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.DocumentInfo;

/**
 * Compiles the expression "/", the document node at the root of the tree holding the context node.
 * It is an error (XPDY0050) if that root is not a document node.
 */

public class RootExpressionCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {
        String root = "root" + compiler.getUniqueNumber();
        compiler.declare(DocumentInfo.class, root,
                "getContextNode(" + compiler.getContextItemVariableName() + ").getDocumentRoot()", true);
        compiler.emit("if (" + root + " == null) {");
        compiler.emitDynamicError("The root of the tree containing the context item is not a document node", "XPDY0050");
        compiler.emit("}");
        return root;
    }
}
