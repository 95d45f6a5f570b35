/*
 * Generates Java for normalize-space(): it collapses whitespace in the string value of either the
 * context item or the single argument and declares a StringValue variable named from the function
 * name plus a unique number.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NormalizeSpace;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Generate Java code for normalize-space()
 */

public class NormalizeSpaceCompiler extends SingletonExpressionCompiler {

    public NormalizeSpaceCompiler() {
    }

    public String compileToItem(/*@NotNull*/ CompilerService compiler, Expression expr) {
        NormalizeSpace call = (NormalizeSpace)expr;
        String name = call.getDetails().name;
        Expression[] args = call.getArguments();
        int n = compiler.getUniqueNumber();
        String ls = compiler.makeValidJavaName(name) + n;
        // With no arguments the context item is used and no null check is emitted.
        if (args.length == 0) {
            compiler.declare(StringValue.class, ls,
                    "StringValue.makeStringValue(" +
                    "Whitespace.collapseWhitespace(" +
                     compiler.getContextItemVariableName() + ".getStringValueCS()))", true);
        } else {
            String arg0 = compiler.compileToItem(args[0]);
            boolean mightBeEmpty = Cardinality.allowsZero(args[0].getCardinality());
            // For a possibly empty argument, the variable is declared unassigned and an if/else is
            // opened. Null yields the empty string, and the else arm is left open for the
            // assignment below.
            if (mightBeEmpty) {
                compiler.declare(StringValue.class, ls, null, false);
                compiler.emit("if (" + arg0 + " == null) {");
                compiler.emit(ls + " = StringValue.EMPTY_STRING;");
                compiler.emit("} else {");
            }
            String fn = "StringValue.makeStringValue(" +
                          "Whitespace.collapseWhitespace(" +
                           arg0 + ".getStringValueCS()))";
            // The closing brace must follow the assignment so that it falls inside the else arm
            // opened above.
            if (mightBeEmpty) {
                compiler.assign(ls, fn);
                compiler.emit("}");
            } else {
                compiler.declare(StringValue.class, ls, fn, true);
            }

        }
        return ls;
    }

}
