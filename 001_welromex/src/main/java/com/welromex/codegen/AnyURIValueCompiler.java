/*
 * Turns an anyURI value into Java source, either a constructor call that rebuilds it or code that
 * yields its effective boolean value.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Value Compiler for anyURI values.
 */

public class AnyURIValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType itemType = value.getTypeLabel();
        // The type label is passed only when it differs from xs:anyURI.
        String typeName = (itemType.equals(BuiltInAtomicType.ANY_URI) ? "" : ", " + compiler.compileItemType(itemType));
        return "new AnyURIValue(" +
                CompilerService.javaEscape(((StringValue)value).getStringValue()) +
                typeName + ")";
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction action) {
        // The value is known now, so the result is fixed: false for a zero-length URI, true
        // otherwise.
        compiler.emit(action.output(compiler, ((StringValue)value).isZeroLength() ? "false" : "true"));
        return action.getVariableName();
    }

}
