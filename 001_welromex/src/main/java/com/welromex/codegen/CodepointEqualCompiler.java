/*
 * Generates Java source for codepoint-equal in a boolean context, comparing the two arguments'
 * string values with String.equals, which compares char by char.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CodepointEqual;

public class CodepointEqualCompiler extends ToBooleanCompiler {

        public String compileToItem(CompilerService compiler, Expression baseExp) {
            return super.compileToItem(compiler, baseExp);
        }

        public String compileToEffectiveBooleanValue(CompilerService compiler, Expression baseExp, ReturnAction action) {
            Expression[] args = ((CodepointEqual)baseExp).getArguments();
            String arg0 = compiler.compileToItem(args[0]);
            String arg1 = compiler.compileToItem(args[1]);

            ReturnAction r2 = action;
            // A declaring action becomes an assignment to the same variable, declared without
            // initializer, so both branches of the emitted if/else can set it.
            if (action instanceof JavaDeclaration) {
                compiler.declare(Boolean.TYPE, action.getVariableName(), null, false);
                r2 = new JavaAssignment(Boolean.TYPE, action.getVariableName());
            }
            // An empty argument, compiled as null, yields false.
            compiler.emit("if (" + arg0 + " == null || " + arg1 + " == null) {");
            compiler.emit(r2.output(compiler, "false"));
            compiler.emit("} else {");
            String condition = arg0 + ".getStringValue().equals(" + arg1 + ".getStringValue())";
            compiler.emit(r2.output(compiler, condition));
            compiler.emit("}");
            return action.getVariableName();
        }

    }
