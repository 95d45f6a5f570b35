package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.ValueOf;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
* ValueOfCompiler: generates Java source code corresponding to an xsl:value-of element
*/

public class ValueOfCompiler extends PushExpressionCompiler {

    /**
    * Generate Java code for element xsl:value-of.
    * @param service provides services such as generating unique identifiers
    * @param exp the expression to be compiled. This is an xsl:value-of
    *     instruction, in the form ValueOf
    */

    public void compilePush(CompilerService service, Expression exp) {
        ValueOf inst = (ValueOf)exp;
        Expression select = inst.getSelect();
        // Only a literal select is inspected here; any other select expression leaves literal as
        // null.
        Value literal = (select instanceof Literal ? ((Literal)select).getValue() : null);
        if (literal instanceof StringValue) {
            // A literal string is escaped and written inline, which avoids creating an item
            // variable at run time.
            String s = CompilerService.javaEscape(((StringValue)literal).getStringValueCS());
            service.emit(service.getOutputterVariableName() + ".characters(" + s +
                    ", " + inst.getLocationId() + ", 0);");
        }
        else if (Cardinality.allowsZero(select.getCardinality())) {
            final String r = service.compileToItem(select);
            service.emit("if (" + r + " != null) {");
            service.emit(service.getOutputterVariableName() + ".characters(" +
                        r + ".getStringValueCS(), " + inst.getLocationId() + ", 0);");
            service.emit("}");

        } else {
            // When the select can never be empty, no null check is generated.
            final String r = service.compileToItem(select);
            service.emit(service.getOutputterVariableName() + ".characters(" +
                        r + ".getStringValueCS(), " + inst.getLocationId() + ", 0);");


        }
    }

}
