/*
 * Generates Java that computes string-length() as an Int64Value, reading either the context item
 * or the compiled argument, and declares the result in a uniquely named variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringLength;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class StringLengthCompiler extends SingletonExpressionCompiler {

    public StringLengthCompiler() {
        super();
    }

    /**
     * Compile a call to string-length(); with no argument, the context item is used.
     */

    public String compileToItem(CompilerService compiler, Expression expression) {
        StringLength sl = (StringLength)expression;
        // With no argument the context item variable is used, and this branch emits no null check.
        if (sl.getArguments().length == 0) {
            String len = "len" + compiler.getUniqueNumber();
            compiler.declare(Int64Value.class, len,
                    "Int64Value.makeIntegerValue(StringValue.getStringLength(" +
                    compiler.getContextItemVariableName() + ".getStringValueCS()))", true);
            return len;
        } else {
            String string = compiler.compileToItem(sl.getArguments()[0]);

            String len = "len" + compiler.getUniqueNumber();
            String expr =
                    "Int64Value.makeIntegerValue(StringValue.getStringLength(" +
                    string + ".getStringValueCS()))";
            // An argument whose cardinality allows the empty sequence may compile to a null item,
            // so the generated expression yields IntegerValue.ZERO in that case; for example,
            // string-length(()) gives 0.
            if (Cardinality.allowsZero(sl.getArguments()[0].getCardinality())) {
                expr = "( " + string + "==null ? IntegerValue.ZERO : " + expr + " )";
            }
            compiler.declare(Int64Value.class, len, expr, true);
            return len;
        }
    }
}
