/*
 * Generates Java source that writes a processing instruction node to the current outputter. The
 * name and the content are each handled in one of two ways. A string literal is escaped and
 * inlined at compile time. Any other expression is compiled to an item, and emitted runtime checks
 * on its string value raise XQDY0041 or XQDY0026. The outputter call is emitted last, after both
 * branches.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.ProcessingInstruction;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

public class ProcessingInstructionCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression exp) {
        ProcessingInstruction inst = (ProcessingInstruction)exp;
        // The unique number is used only to name the generated content variable, so that name
        // stays distinct within the generated code.
        int uniq = compiler.getUniqueNumber();

        // process the name

        Expression nameExp = inst.getNameExpression();
        // Only a literal whose value is a StringValue takes the inlined path; a literal of another
        // type, or any other expression, goes through the runtime checks.
        Value nameVal = (nameExp instanceof Literal ? ((Literal)nameExp).getValue() : null);
        String nameExpr;
        if (nameVal instanceof StringValue) {
            nameExpr = CompilerService.javaEscape(((StringValue)nameVal).getStringValueCS());
            // no compile-time validation
        } else {
            String nameItem = compiler.compileToItem(nameExp);
            nameExpr = nameItem + ".getStringValue()";
            // The emitted code first tests the name's string value for NCName validity with the
            // configuration's name checker, and then separately rejects 'xml' in any case.
            compiler.emit("if (!getConfiguration().getNameChecker().isValidNCName(" + nameExpr + ")) {");
            compiler.emitDynamicError("Invalid processing instruction name", "XQDY0041");
            compiler.emit("}");
            // Check it's not equal to "xml"
            compiler.emit("if (" + nameExpr + ".equalsIgnoreCase(\"xml\")) {");
            compiler.emitDynamicError("Processing instruction cannot be named 'xml' in upper or lower case", "XQDY0041");
            compiler.emit("}");
        }

        // process the content

        Expression selectExp = inst.getSelect();
        Value selectVal = (selectExp instanceof Literal ? ((Literal)selectExp).getValue() : null);
        String dataExpr;
        if (selectVal instanceof StringValue) {
            // Leading whitespace is removed at compile time here, the same trimming that the
            // emitted code applies to dynamic content.
            dataExpr = CompilerService.javaEscape(
                    Whitespace.removeLeadingWhitespace(
                            ((StringValue)selectVal).getStringValueCS()));
        } else {
            String selectItem = compiler.compileToItem(selectExp);
            dataExpr = "piContent" + uniq;
            compiler.declare(String.class, dataExpr, selectItem + ".getStringValue()", false);
            // The '?>' test runs on the untrimmed string, and the variable is then reassigned with
            // its leading whitespace removed.
            compiler.emit("if (" + dataExpr + ".indexOf(\"?>\") >= 0) {");
            compiler.emitDynamicError("Invalid characters (?>) in processing instruction", "XQDY0026");
            compiler.emit("}");
            compiler.emit(dataExpr + " = Whitespace.removeLeadingWhitespace(" + dataExpr + ").toString();");
        }

        // output the node

        String out = compiler.getOutputterVariableName();
        compiler.emitComment("create processing instruction");
        // nameExpr and dataExpr are either escaped literals or runtime variables and calls, so
        // this one call serves both paths.
        compiler.emit(out + ".processingInstruction(" + nameExpr + ", " + dataExpr + ", 0, 0);");
    }

}
