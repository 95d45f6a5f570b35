/*
 * Generates Java that writes a comment node to the current outputter. A literal select is escaped
 * into a Java string literal at compile time; any other select is evaluated at run time, and its
 * string value is checked before output.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.instruct.Comment;

public class CommentCompiler extends PushExpressionCompiler {

    public CommentCompiler() {
    }

    public void compilePush(CompilerService compiler, Expression exp) {
        Comment inst = (Comment)exp;
        int c = compiler.getUniqueNumber();

        String commentContent = null;
        Expression eSelect = inst.getSelect();
        // A literal's text goes straight into the generated call, and no run-time check on its
        // characters is emitted.
        if (eSelect instanceof StringLiteral) {
            commentContent = CompilerService.javaEscape(((StringLiteral)eSelect).getStringValue());
        } else {
            String select = compiler.compileToItem(eSelect);
            commentContent = "commentContent" + c;
            compiler.declare(String.class, commentContent, select + ".getStringValue()", false);
            // Rejects content that contains "--" or ends in "-", such as "a--b" or "note-". The
            // length guard stops charAt from reading index -1, so an empty string passes.
            compiler.emit("if (" + commentContent + ".indexOf(\"--\") >= 0 || (" +
                commentContent + ".length() > 0 && " +
                commentContent + ".charAt(" + commentContent + ".length()-1) == '-')) {");
            compiler.emitDynamicError("Invalid characters in content of comment", "XQDY0072");
            compiler.emit("}");
        }

        String target = compiler.getOutputterVariableName();
        compiler.emitComment("create comment");
        compiler.emit(target + ".comment(" + commentContent + ", 0, 0);");

    }
}
