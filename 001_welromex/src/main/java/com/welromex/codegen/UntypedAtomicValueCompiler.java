/*
 * Generates Java source for a constant untypedAtomic value, as a constructor call on its escaped
 * string or as an effective boolean value.
 */
package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for UntypedAtomicValue objects
 */

public class UntypedAtomicValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        return "new UntypedAtomicValue(" +
            CompilerService.javaEscape(((StringValue)value).getStringValue()) + ")";
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction action) {
        // The value is a known constant, so its effective boolean value is settled here, with
        // false only for a zero-length string.
        String result = (((StringValue)value).isZeroLength() ? "false" : "true");
        compiler.emit(action.output(compiler, result));
        return action.getVariableName();
    }

}
