/*
 * Compiles doc-available() into Java that first sets the result variable to true. It then tries to
 * load the document and sets the variable to false if any exception is thrown.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.DocAvailable;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Extension of Compiler to compile a call to doc-available()
 */

public class DocAvailableCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction action) {

        DocAvailable f = (DocAvailable)exp;
        int num = compiler.getUniqueNumber();

        // Produce code to load the document

        String doc = "doc" + num;
        String docName;
        Expression var = f.getArguments()[0];
        Value fixed = (var instanceof Literal ? ((Literal)var).getValue() : null);
        // A string literal argument is escaped into a Java string constant at compile time. Any
        // other argument is evaluated at run time and its string value is used.
        if (fixed instanceof StringValue) {
            docName = CompilerService.javaEscape(((StringValue)fixed).getStringValue());
        } else {
            String docItem = compiler.compileToItem(var);
            docName = docItem + ".getStringValue()";
        }

        // Produce code to test whether the document is available

        compiler.emit(action.output(compiler, "true"));
        // The load sits inside try so that any failure to obtain the document yields false instead
        // of propagating. The declared node only triggers the load.
        compiler.emit("try {");
        compiler.declare(NodeInfo.class,
                doc,
                "Document.makeDoc(" + docName + ", " + CompilerService.javaEscape(f.getStaticBaseURI()) +
                        ", " + compiler.getContextVariableName() + ", null)",
                true);
        compiler.emit("} catch (Exception e) {");
        // The result variable is reassigned here, so the output call above must have declared it
        // before the try block.
        compiler.emit(action.getVariableName() + " = false;");
        compiler.emit("}");

        return action.getVariableName();
    }

}
